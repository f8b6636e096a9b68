package ixnotec.best.browser;

/**
 * Has no members.
 */
class UnusedMarker {
}
