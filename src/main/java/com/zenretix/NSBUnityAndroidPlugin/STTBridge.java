/*
 * Speech to text through Android's SpeechRecognizer, with every recognizer call posted to a
 * main-looper handler. The recognizer is created on the first StartRecording and reused after
 * that. The language is read at each start, so SettingSpeechToText affects the next start. The
 * best result or an error code goes to MainActivity.UnityObject through UnitySendMessage.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech to text for Unity: Android's SpeechRecognizer, driven on the main looper. The best result
 * goes to the Unity object as OnSpeechToTextResult, an error as OnSpeechToTextError with its code.
 */
public class STTBridge {
    private final MainActivity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created and used only inside runnables posted to the main looper.
     */
    private SpeechRecognizer recognizer;
    private String language;

    public STTBridge(MainActivity activity) {
        this.activity = activity;
    }

    // The language tag to listen for, such as "en-US"
    public void SettingSpeechToText(String setting) {
        // If this has not been set, the device's default locale tag is used.
        language = setting;
    }

    public void StartRecording() {
        // Posted, so the recognizer does not exist until the main looper has run this.
        mainHandler.post(() -> {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                recognizer.setRecognitionListener(listener);
            }
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language != null ? language : Locale.getDefault().toLanguageTag());
            recognizer.startListening(intent);
        });
    }

    public void StopRecording() {
        mainHandler.post(() -> {
            // Stopping before any start does nothing.
            if (recognizer != null)
                recognizer.stopListening();
        });
    }

    private final RecognitionListener listener = new RecognitionListener() {
        @Override
        public void onResults(Bundle results) {
            ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Android lists candidates best first. With ["hello band", "hello bend"], "hello band"
            // is sent; a missing or empty list sends nothing.
            if (texts != null && !texts.isEmpty())
                UnityPlayer.UnitySendMessage(MainActivity.UnityObject, "OnSpeechToTextResult", texts.get(0));
        }

        @Override
        public void onError(int error) {
            // Unity receives the error code as a decimal string.
            UnityPlayer.UnitySendMessage(MainActivity.UnityObject, "OnSpeechToTextError", String.valueOf(error));
        }

        // The remaining callbacks are ignored, so partial results and audio levels never reach
        // Unity.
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
    };
}
