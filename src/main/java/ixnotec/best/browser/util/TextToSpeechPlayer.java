/*
 * Reads a SpeechDocument aloud through an Android TextToSpeech engine and keeps track of which
 * sentence is playing. playFromSentence walks the document's items and queues each one as speech,
 * with silent pauses chosen by the item's tag name, a bullet earcon, and lower pitch between
 * double quotes. Every queued utterance gets an id of the form type_sentenceId_index, and
 * progressListener parses that id to update currentSentenceId and to broadcast when a new
 * paragraph starts. play builds a fresh engine and starts once it initialises; pause, resume and
 * the skip methods flush the queue and re-queue from the tracked sentence.
 */
package ixnotec.best.browser.util;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import ixnotec.best.browser.R;
import ixnotec.best.browser.SettingsHelper;
import ixnotec.best.browser.services.TextToSpeechMediaControllerService;

import java.util.Locale;

/**
 * Wrapper for TTS to track and interface spoken playback position in a Document.
 */
public class TextToSpeechPlayer {

    /**
     * Provides the Context for settings, the media player, toasts and broadcasts, and its
     * transportControls are stopped when the end marker finishes.
     */
    private final TextToSpeechMediaControllerService service;
    private final SettingsHelper settings;

    //state of speech playback
    private Integer currentSentenceId;
    /**
     * Set to null by stop(), so stop, pause and both skip methods do nothing until play() supplies
     * a new document.
     */
    private SpeechDocument document;

    //TextToSpeech engine:
    private TextToSpeech tts;
    /**
     * Only pause() sets this to true; playFromSentence and resume clear it.
     */
    private boolean paused=false;

    //silent audio clip, played to grab audio focus.
    private MediaPlayer mediaPlayer;



    /**
     * The silent clip is created once and reused by every grabAudioFocus call, while the engine
     * stays null until play() runs.
     */
    public TextToSpeechPlayer(TextToSpeechMediaControllerService service) {
        this.service = service;
        settings = new SettingsHelper(service);
        //silent audio clip, played to grab audio focus.
        mediaPlayer=MediaPlayer.create(service, R.raw.audio_focus_silent_wav_hack);
    }

    //scales the silent pauses by the speech rate
    private int scaleByRate(int milliseconds) {
        // The configured rate divides the base length, so a 1000 ms pause lasts 500 ms at rate 2.0
        // and 2000 ms at rate 0.5.
        return (int) (milliseconds / settings.getSpeechRate());
    }

    /**
     * Gives ids such as "sent_12_3", and a null sentence id becomes "end_null_40"; onStart reads
     * the sentence id from the second "_" field.
     */
    private static String makeUtteranceId(String type, Integer sentenceId, Integer paragraphNum){
        return type+"_"+sentenceId + "_" + paragraphNum;
    }



    /**
     * With a null start id every item is queued; otherwise items are skipped until one has the
     * same sentence id, and every item after it is queued as well.
     */
    private void playFromSentence(Integer startingSentenceId) {
        paused=false;
        Log.d("TTSMEDIAPLAYER","player.playFromSpeechBank(sentenceId "+startingSentenceId+")");
        grabAudioFocus();
        boolean lastEndedOnQuote=false;
        // Quote state is reset whenever the paragraph id changes, so a quote that runs across
        // sentences of one block keeps its lowered pitch.
        Integer lastBlockId=-1;
        boolean seeking=false;
        // Suppresses the lead-in pause for whichever item is played first, so a seek or resume
        // starts speaking right away.
        boolean isFirstParagraph=true;

        // Routes spoken text to the music stream, and the same bundle is reused for every speak
        // call in this pass.
        Bundle params = new Bundle();
        params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

        //playSilentUtterance placeholder. introduces a silent prelude.
        tts.playSilentUtterance(0, TextToSpeech.QUEUE_FLUSH, "start");

        // This counts every item, skipped or not, so it matches the item's position in the
        // document and marks the last item when it reaches size().
        int sentenceIndex=0;//for tracking trailing silence

        //document has sentences, and groups into paragraphs.

        for(Paragraph paragraph : document) {

            //seek to saved sentence.
            if(!seeking && startingSentenceId !=null) {
                // Once a match is found seeking stays true, so all later items are queued as well.
                if (startingSentenceId == paragraph.getSentenceId()) {
                    seeking = true;
                }
            }

            if(seeking || startingSentenceId == null) {
                //a new block resets the quote state
                if(paragraph.getParagraphId() != lastBlockId){
                    lastEndedOnQuote=false;
                }

                //pause BEFORE paragraph / phrase for block level
                playElementPause(paragraph, isFirstParagraph);

                //speak sentence / phrase
                lastEndedOnQuote=speakSentence(params, paragraph, sentenceIndex, lastEndedOnQuote);

                //pause AFTER paragraph / phrase for block level
                playBlockPause(paragraph,sentenceIndex);

                //track the previous paragraph id, to detect a new block
                lastBlockId=paragraph.getParagraphId();
                seeking=true;
                isFirstParagraph=false;
            }

            sentenceIndex++;
            // The end marker is queued even when the start id matched nothing. For example, with
            // 40 items the id is "end_null_40" and the 2000 ms silence is not scaled by rate;
            // onDone sees the "end" prefix and stops the transport.
            if(sentenceIndex == document.size()){
                //trailing silent pause marks the end of the document.
                String utteranceId = makeUtteranceId("end",null, sentenceIndex);
                tts.playSilentUtterance(2000, TextToSpeech.QUEUE_ADD, utteranceId);
            }
        }

    }

    /**
     * Adds a pause only after the last item of a block. The id carries the block's first sentence
     * id, so while this silence plays the tracked position points at the start of the block, and a
     * pause or resume there replays the whole block. H1 gets 1000 ms, H2 500, H3 250, H4 to H6
     * 150, P and DIV 100, and other tags get none, all scaled by rate.
     */
    private void playBlockPause(Paragraph paragraph, int i) {
        if(paragraph.isLastInBlock()){
            final Integer firstSentenceInBlock = document.getFirstSentenceIdInBlock(paragraph.getSentenceId());
            if(firstSentenceInBlock!=null){
                final String utteranceId = makeUtteranceId("pre",firstSentenceInBlock, i) ;
                switch (paragraph.getTagName()) {
                    case "H1":
                        tts.playSilentUtterance(scaleByRate(1000), TextToSpeech.QUEUE_ADD, utteranceId);
                    break;
                    case "H2":
                        tts.playSilentUtterance(scaleByRate(500), TextToSpeech.QUEUE_ADD, utteranceId);
                    break;
                    case "H3":
                        tts.playSilentUtterance(scaleByRate(250), TextToSpeech.QUEUE_ADD, utteranceId);
                    break;
                    case "H4":
                    case "H5":
                    case "H6":
                        tts.playSilentUtterance(scaleByRate(150), TextToSpeech.QUEUE_ADD, utteranceId);
                    break;
                    case "P":
                    case "DIV":
                        tts.playSilentUtterance(scaleByRate(100), TextToSpeech.QUEUE_ADD, utteranceId);
                    break;
                    default:
                    break;
                }

            }
        }

    }

    /**
     * Adds a lead-in pause before the first item of a block, except for the first item played. H1
     * gets 500 ms, H2 400, H3 300 and H4 to H6 250; H4 to H6 fall through to the empty P and DIV
     * case, and other tags match no case. The id "pre_<sentenceId>" has no third field, which
     * onStart does not need.
     */
    private void playElementPause(Paragraph paragraph, boolean isFirstParagraph) {
        if(paragraph.isFirstInBlock() && !isFirstParagraph){
            switch (paragraph.getTagName()) {
                case "H1":
                    tts.playSilentUtterance(scaleByRate(500), TextToSpeech.QUEUE_ADD,"pre_"+paragraph.getSentenceId());
                break;
                case "H2":
                    //pause BEFORE to separate headline
                    tts.playSilentUtterance(scaleByRate(400), TextToSpeech.QUEUE_ADD,"pre_"+paragraph.getSentenceId());
                break;
                case "H3":
                    //pause BEFORE to separate headline
                    tts.playSilentUtterance(scaleByRate(300), TextToSpeech.QUEUE_ADD,"pre_"+paragraph.getSentenceId());
                break;
                case "H4":
                case "H5":
                case "H6":
                    //pause BEFORE to separate headline
                    tts.playSilentUtterance(scaleByRate(250), TextToSpeech.QUEUE_ADD,"pre_"+paragraph.getSentenceId());
                case "P": //no pause before paragraphs
                case "DIV":
                break;

            }
        }

    }

    /**
     * The engine is rebuilt on every play(), so these bracketed markers must be registered again
     * after each successful init.
     */
    private void addEarcons(){
        tts.addEarcon ("[bullet]", "ixnotec.best.browser", R.raw.list_bullet_blip);
        tts.addEarcon ("[quote-start]", "ixnotec.best.browser", R.raw.quote_start_stecman);
        tts.addEarcon ("[quote-end]", "ixnotec.best.browser", R.raw.quote_stop_stecman);
    }

    /**
     * Straight and curly double quotes become the marker ["] and the text is split on "[", so each
     * part after the first begins with whatever followed a bracket. For example, A "B" C gives
     * parts "A ", "]B" and "] C" with a quote mark after each bracket; the second part toggles to
     * quoted and speaks B at pitch 0.75, the third toggles back and speaks C at 1.0, and false is
     * returned.
     */
    private boolean speakSentence(Bundle params, Paragraph paragraph, int paragraphIndex, boolean lastEndedOnQuote) {
        //check for [ for earcons
        String sentenceBody = paragraph.getText();
        String[] parts = sentenceBody.replace("\"","[\"]").replace("“","[\"]").replace("”","[\"]").split("\\[");
        String utteranceId;
        for(int i=0;i<parts.length;i++){
            String sentencePart = parts[i];
            // A bullet plays 500 ms of silence, the earcon, and another 500 ms, all under one
            // "pre" id, and then the text after the seven-character "bullet]" prefix is spoken.
            if(parts[i].startsWith("bullet]")){
                //bullet earcon surrounded by short pauses
                utteranceId = makeUtteranceId("pre", paragraph.getSentenceId(),paragraphIndex);
                tts.playSilentUtterance(scaleByRate(500), TextToSpeech.QUEUE_ADD,utteranceId);
                tts.playEarcon("[bullet]", TextToSpeech.QUEUE_ADD, null, utteranceId);
                tts.playSilentUtterance(scaleByRate(500), TextToSpeech.QUEUE_ADD,utteranceId);
                sentencePart=sentencePart.substring(7);
            }
            //drop matching quote block marks
            if(parts[i].startsWith("\"]")){
                sentencePart=sentencePart.substring(2);
                lastEndedOnQuote=!lastEndedOnQuote;
            }
            // The pitch is set before each speak call, so it applies to this part according to the
            // quote state after any toggle.
            if(lastEndedOnQuote){
                tts.setPitch(0.75f);
            }else{
                tts.setPitch(1.0f);
            }


            //speak sentence add sentence sentenceId as utteranceId
            tts.speak(sentencePart, TextToSpeech.QUEUE_ADD, params, makeUtteranceId("sent",paragraph.getSentenceId(),paragraphIndex));
        }
        return lastEndedOnQuote;
    }

    /**
     * At sentence 0, with no tracked sentence, or with no previous sentence, the position becomes
     * null and playback restarts from the top of the document.
     */
    public void skipBackward() {
        if (tts != null && document != null) {
            if (currentSentenceId != null && currentSentenceId > 0) {
                final Paragraph paragraph = document.getPreviousSentence(currentSentenceId);
                currentSentenceId= paragraph!=null ? paragraph.getSentenceId() : null;
            }else{
                currentSentenceId=null;
            }
            Log.d("TTSMEDIAPLAYER","Jumping back to sentence #"+ currentSentenceId);
            // An empty utterance with QUEUE_FLUSH drops whatever is still queued before the new
            // sequence is built.
            tts.speak("",TextToSpeech.QUEUE_FLUSH, null,"flush");
            playFromSentence(currentSentenceId);
        }
    }
    /////////////////////////////public interface for main activity///////////////////////////////////

    public void stop() {
        if(tts!=null && document!=null) {
            currentSentenceId = null;
            document = null;
            paused=false;
            tts.stop();
        }
    }

    /**
     * Returns true only when there is no next sentence, with the queue already flushed and the
     * position null, so the caller can move on. It returns false after a successful jump or when
     * nothing is loaded.
     */
    public boolean skipForward() {
        if(tts!=null && document!=null) {
            Log.d("TTSMEDIAPLAYER","Current sentence #"+ currentSentenceId);
            final Paragraph paragraph = document.getNextSentence(currentSentenceId);
            currentSentenceId= paragraph!=null ? paragraph.getSentenceId() : null;
            Log.d("TTSMEDIAPLAYER","Jumping forward to sentence #"+ currentSentenceId);
            tts.speak("",TextToSpeech.QUEUE_FLUSH, null,"flush");
            if(currentSentenceId !=null){
                playFromSentence(currentSentenceId);
            }else{
                //just move to next if we fell off the end.
                return true;
            }
        }
        return false;
    }

    /**
     * After this the engine and clip are shut down; play() would build a new engine, but
     * grabAudioFocus still uses the released clip.
     */
    public void release() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }

    }

    /**
     * Maps no position to 0, which cannot be told apart from sentence 0.
     */
    public long getCurrentSentenceId() {
        return currentSentenceId != null ? currentSentenceId : 0;
    }

    public SpeechDocument getDocument() {
        return document;
    }


    /**
     * Starts the short silent clip from the music player so that this player holds audio focus
     * before speech begins.
     */
    public void grabAudioFocus() {
        Log.d("TTSMEDIAPLAYER","player.grabFocusHack()");
        mediaPlayer.start();
    }

    /**
     * Only the missing-data and not-supported results produce a toast; in both cases playback
     * still goes on with whatever language the engine keeps.
     */
    public void applyLanguage(Locale lang) {
        int result = tts.setLanguage(lang);
        if (result == TextToSpeech.LANG_MISSING_DATA) {
            Toast.makeText(service, "Missing language data for "+ lang.getLanguage(), Toast.LENGTH_LONG).show();
        } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Toast.makeText(service, "Language not supported "+ lang.getLanguage(), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * This stays true after stop(), because stop() keeps the engine.
     */
    public boolean isActive() {
        return tts != null && !isPaused();
    }

    /**
     * Flushes the queue but keeps currentSentenceId, so resume restarts from the beginning of the
     * last sentence (or block) that started.
     */
    public void pause() {
        if(tts!=null && document!=null){
            paused=true;
            //silent filler
            tts.speak("",TextToSpeech.QUEUE_FLUSH, null,"pause");
        }
    }

    /**
     * Each call tears down the old engine and builds a new one whose init is asynchronous, so
     * speech starts only in onInit. The document is stored before the engine is built so that
     * stop, pause and skip see it during init.
     */
    public void play(SpeechDocument document) {//and update
        if(document==null){
            return;
        }
        Log.d("TTSMEDIAPLAYER","player.playNew()");
        if(tts!=null && tts.isSpeaking()){
            tts.stop();
        }
        // Each play makes a new engine, so the old one is released.
        if(tts!=null){
            tts.shutdown();
        }
        this.document = document;
        tts = new TextToSpeech(service, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                // The rate, language, earcons and listener must all be set before
                // playFromSentence, because queued utterances use the engine settings at queue
                // time.
                if(status==TextToSpeech.SUCCESS) {
                    tts.setSpeechRate(settings.getSpeechRate());
                    applyLanguage(document.getLocale());
                    addEarcons();
                    tts.setOnUtteranceProgressListener(progressListener);

                    playFromSentence(null);
                }else{
                    Toast.makeText(service, R.string.text_to_speech_engine_not_found_on_device, Toast.LENGTH_LONG).show();
                    // Opens the TTS data installer for the Google engine if it exists; if starting
                    // the activity throws, the error is ignored.
                    final Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    installIntent.setPackage("com.google.android.tts");
                    try {
                        service.startActivity(installIntent);
                    } catch (Exception e) {
                        //TTS engine not found.
                    }

                    //stop the spinner
                    Intent broadcast = new Intent("ixnotec.best.browser.services.starting_paragraph");
                    // Paragraph id -1 tells receivers that playback will not start; onStart never
                    // broadcasts a negative id.
                    broadcast.putExtra("ixnotec.best.browser.services.starting_paragraph_id", -1);
                    service.sendBroadcast(broadcast);

                }
            }

        });
    }

    /**
     * With a null position this replays the document from the start.
     */
    public void resume() {
        paused=false;
        grabAudioFocus();
        playFromSentence(currentSentenceId);
    }

    /**
     * A single shared instance lives for the player's lifetime, so lastParagraphId carries over
     * across play() calls and seeks.
     */
    public final UtteranceProgressListener progressListener = new UtteranceProgressListener() {

        private Integer lastParagraphId;

        @Override
        public void onDone(String utteranceId) {
            //auto stop at end of playlist.
            if(utteranceId.split("_")[0].startsWith("end")){
                service.transportControls.stop();
            }
        }
        @Override
        public void onError(String utteranceId) {
        }

        @Override
        public void onStart(String utteranceId) {
            if(utteranceId == null){
                return;
            }
            //parse sentence ID from the utterance id.
            String[] parts = utteranceId.split("_");
            //pre utterances also carry a sentence id,
            //so the position updates before the text starts speaking.
            if(parts[0].startsWith("sent")){
                // Both "sent" and "pre" ids carry the sentence id in the second field; other ids
                // leave the position unchanged.
                currentSentenceId = Integer.valueOf(parts[1]);
            }else if(parts[0].startsWith("pre")){
                currentSentenceId = Integer.valueOf(parts[1]);
            }
            if(document!=null && currentSentenceId!=null) {
                final Paragraph paragraph = document.getSentence(currentSentenceId);
                // Broadcasts once per change of paragraph id and never for negative ids, so
                // speaking several sentences of one paragraph sends a single broadcast.
                if(paragraph!=null && paragraph.getParagraphId()>=0 && (lastParagraphId == null || paragraph.getParagraphId() != lastParagraphId)) {
                    final Intent broadcast = new Intent("ixnotec.best.browser.services.starting_paragraph");
                    broadcast.putExtra("ixnotec.best.browser.services.starting_paragraph_id", paragraph.getParagraphId());
                    service.sendBroadcast(broadcast);
                    lastParagraphId = paragraph.getParagraphId();
                }
            }
        }
    };
}
