/*
 * Loads the voice command table once, in the constructor, then keeps the platform recognizer in a
 * listen loop. start() sets the started flag and begins listening; while the flag holds, each
 * result or error starts a new listening session, and suspend() clears it and cancels. Each
 * result's alternatives are lower-cased and checked in turn against every command's words in table
 * order, and the first hit goes to the ResultListener. The started flag is the only state shared
 * between the public calls and the callbacks.
 */
package com.valdelix.macrochip.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.macrochip.mode.VoiceEnum;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Voice control: listens through the platform SpeechRecognizer from start() until suspend(),
 * and reports each result that matches a word of the voice command table. The recognizer's
 * callbacks arrive on the main thread, so the ResultListener is called there.
 */
public class SpeechRecognizerUtils implements RecognitionListener {
    private SpeechRecognizer recognizer;
    private Intent intent;
    private ResultListener resultListener;
    /**
     * Guards both callbacks: a result or error that arrives after suspend() neither reports nor
     * starts listening again.
     */
    private boolean started = false;
    // Command -> its words, in the table's order.
    private Map<VoiceEnum, List<String>> commands = new LinkedHashMap<>();

    /**
     * The commands are read before the recognizer exists, and the intent is built once and reused
     * by every startListening call.
     */
    public SpeechRecognizerUtils(Context context) {
        readCommands(context);
        recognizer = SpeechRecognizer.createSpeechRecognizer(context);
        recognizer.setRecognitionListener(this);
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // Asks for up to five alternative transcriptions; onResults scans them in the order given.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    }

    /**
     * Must be set before start(), because onResults calls it without a null check.
     */
    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void start() {
        started = true;
        recognizer.startListening(intent);
    }

    public void suspend() {
        // The flag is cleared before cancel(), so a callback still queued behind it is ignored
        // rather than restarting the loop.
        started = false;
        recognizer.cancel();
    }

    /**
     * Reads lines "ENUM_NAME=word1|word2" from the copied table.
     */
    private void readCommands(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(AssetsUtils.getVoiceFile(context)), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                int index = line.indexOf('=');
                // index <= 0 skips lines with no '=' and lines that start with '=', which would
                // give an empty name.
                if (index <= 0) continue;
                VoiceEnum voiceEnum = VoiceEnum.valueOf(line.substring(0, index).trim());
                List<String> words = new ArrayList<>();
                // Blank pieces are dropped, so "NAME=Take Off| up ||" gives the words [take off,
                // up].
                for (String word : line.substring(index + 1).split("\\|")) {
                    if (!word.trim().isEmpty()) words.add(word.trim().toLowerCase(Locale.ROOT));
                }
                // A repeated name replaces its earlier words but keeps its first position in the
                // LinkedHashMap order.
                commands.put(voiceEnum, words);
            }
            reader.close();
        } catch (IOException e) {
            LogUtils.e(e);
        }
    }

    /**
     * The first command one of whose words the text contains, or null.
     */
    private VoiceEnum match(String text) {
        // Matching is by substring, so a word also matches inside longer text, and an earlier
        // command wins when the text holds words of two commands; Locale.ROOT keeps the case
        // mapping the same whatever the device language.
        String lower = text.toLowerCase(Locale.ROOT);
        for (Map.Entry<VoiceEnum, List<String>> entry : commands.entrySet()) {
            for (String word : entry.getValue()) {
                if (lower.contains(word)) return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onResults(Bundle results) {
        if (!started) return;
        List<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        LogUtils.i("speech", texts);
        if (texts != null) {
            // Only the first alternative that matches any command is reported; the rest are
            // ignored.
            for (String text : texts) {
                VoiceEnum voiceEnum = match(text);
                if (voiceEnum != null) {
                    resultListener.onResult(voiceEnum);
                    break;
                }
            }
        }
        // Keep listening until suspended.
        recognizer.startListening(intent);
    }

    @Override
    public void onError(int error) {
        LogUtils.i("speech error", error);
        // The error is logged even after suspend(); only the restart is skipped.
        if (!started) return;
        // No match, timeout or a busy recognizer: start over.
        recognizer.cancel();
        recognizer.startListening(intent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    public interface ResultListener {
        void onResult(VoiceEnum voiceEnum);
    }
}
