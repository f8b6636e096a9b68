/*
 * Parses the page's JSON once in the constructor into one flat list of sentences, numbered from 0
 * in reading order. The listen-mode reader then moves through them by id: forward and back with
 * getNextSentence and getPreviousSentence, or back to the start of a paragraph with
 * getFirstSentenceIdInBlock. Every lookup goes through getSentence, which turns an id out of range
 * into null.
 */
package ixnotec.best.browser.util;

import org.json.JSONArray;
import org.json.JSONException;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The text of a page for listen mode, as the sentences of its paragraphs in reading order. The
 * page sends its paragraphs as a JSON array of [tagName, paragraphId, text].
 */
public class SpeechDocument implements Iterable<Paragraph> {
    private final List<Paragraph> sentences = new ArrayList<>();
    private final Locale locale;

    public SpeechDocument(String nodesJson, Locale locale) throws JSONException {
        this.locale = locale;
        JSONArray nodes = new JSONArray(nodesJson);
        for (int i = 0; i < nodes.length(); i++) {
            JSONArray node = nodes.getJSONArray(i);
            // Locale.ROOT makes "h1" always become "H1", whatever the device language.
            String tagName = node.getString(0).toUpperCase(Locale.ROOT);
            int paragraphId = node.getInt(1);
            // A node whose text yields no sentences adds nothing, so its paragraph id never
            // appears.
            List<String> parts = splitSentences(node.getString(2));
            for (int j = 0; j < parts.size(); j++) {
                // sentences.size() read before the add makes each id equal its index. For the text
                // "Hi. Bye." two sentences are added: "Hi." with firstInBlock true, then "Bye."
                // with lastInBlock true.
                sentences.add(new Paragraph(sentences.size(), paragraphId, tagName, parts.get(j), j == 0, j == parts.size() - 1));
            }
        }
    }

    private List<String> splitSentences(String text) {
        List<String> parts = new ArrayList<>();
        // The sentence rules follow the document's locale, such as its abbreviations and
        // punctuation.
        BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
        iterator.setText(text);
        int start = iterator.first();
        // Each pair of neighbouring boundaries encloses one sentence. Trimming drops the trailing
        // spaces, and pieces that are only white space are skipped.
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String sentence = text.substring(start, end).trim();
            if (!sentence.isEmpty()) {
                parts.add(sentence);
            }
        }
        return parts;
    }

    @Override
    public Iterator<Paragraph> iterator() {
        return sentences.iterator();
    }

    /** The number of sentences. */
    public int size() {
        return sentences.size();
    }

    public Locale getLocale() {
        return locale;
    }

    public Paragraph getSentence(Integer sentenceId) {
        return sentenceId != null && sentenceId >= 0 && sentenceId < sentences.size() ? sentences.get(sentenceId) : null;
    }

    /** The sentence after the given one, the first for null, and null after the last. */
    public Paragraph getNextSentence(Integer sentenceId) {
        return getSentence(sentenceId == null ? 0 : sentenceId + 1);
    }

    public Paragraph getPreviousSentence(Integer sentenceId) {
        // For sentence 0 this asks for -1, which getSentence turns into null.
        return sentenceId == null ? null : getSentence(sentenceId - 1);
    }

    /** The first sentence of the paragraph holding the given sentence. */
    public Integer getFirstSentenceIdInBlock(int sentenceId) {
        Paragraph sentence = getSentence(sentenceId);
        if (sentence == null) {
            return null;
        }
        int id = sentenceId;
        // Walks back while the previous sentence has the same paragraph id. Two adjacent nodes
        // that share an id therefore count as one block here.
        while (id > 0 && sentences.get(id - 1).getParagraphId() == sentence.getParagraphId()) {
            id--;
        }
        return id;
    }
}
