package ixnotec.best.browser;

/**
 * One word of the page's speed read content. Has no members.
 */
class SpeedReadItem {
}
