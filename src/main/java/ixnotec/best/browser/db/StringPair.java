/*
 * Holds two public, mutable strings with no behaviour.
 */
package ixnotec.best.browser.db;

public class StringPair {
    public String second;
    public String first;
}
