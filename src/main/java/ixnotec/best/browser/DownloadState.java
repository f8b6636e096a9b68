/*
 * Holds one static flag, shared by all code in the process.
 */
package ixnotec.best.browser;

/**
 * Set once a download has been handed on, for the rest of the process.
 */
public class DownloadState {
    public static boolean downloadStarted = false;
}
