/*
 * An immutable record that only SpeechDocument creates, through the package-private constructor,
 * one for each sentence.
 */
package ixnotec.best.browser.util;

/**
 * One sentence of a listen-mode document, with the page paragraph it belongs to.
 */
public class Paragraph {
    /**
     * Equals the sentence's index in SpeechDocument's list, so getSentence can use it directly.
     */
    private final int sentenceId;
    /**
     * Shared by all sentences split from one page node, and the key getFirstSentenceIdInBlock
     * groups by.
     */
    private final int paragraphId;
    private final String tagName;
    private final String text;
    /**
     * firstInBlock and lastInBlock mark the first and last sentence of the node. A node with a
     * single sentence has both true.
     */
    private final boolean firstInBlock;
    private final boolean lastInBlock;

    Paragraph(int sentenceId, int paragraphId, String tagName, String text, boolean firstInBlock, boolean lastInBlock) {
        this.sentenceId = sentenceId;
        this.paragraphId = paragraphId;
        this.tagName = tagName;
        this.text = text;
        this.firstInBlock = firstInBlock;
        this.lastInBlock = lastInBlock;
    }

    public int getSentenceId() {
        return sentenceId;
    }

    public int getParagraphId() {
        return paragraphId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getText() {
        return text;
    }

    public boolean isFirstInBlock() {
        return firstInBlock;
    }

    public boolean isLastInBlock() {
        return lastInBlock;
    }
}
