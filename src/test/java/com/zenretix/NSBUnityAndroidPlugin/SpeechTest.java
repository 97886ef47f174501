/*
 * Checks that speech recognition, driven through MainActivity's static methods, reports its best
 * result and its errors to Unity's NSBManager object. listening launches, sets the language,
 * starts recording and idles the main looper. Only then does it take Robolectric's latest
 * recognizer, whose intent must carry the language set.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

public class SpeechTest extends PluginTest {
    private ShadowSpeechRecognizer listening() {
        launch();
        MainActivity.SettingSpeechToText("en-US");
        MainActivity.StartRecording();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        return recognizer;
    }

    @Test
    public void theBestResultGoesToUnity() {
        ShadowSpeechRecognizer recognizer = listening();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hello band", "hello bend")));
        recognizer.triggerOnResults(results);
        // The best result is the first entry of the list, and it is expected as the second message
        // recorded in this test.
        assertArrayEquals(new String[] {"NSBManager", "OnSpeechToTextResult", "hello band"}, UnityPlayer.messages.get(1));
    }

    @Test
    public void anErrorGoesToUnityWithItsCode() {
        ShadowSpeechRecognizer recognizer = listening();
        MainActivity.StopRecording();
        shadowOf(Looper.getMainLooper()).idle();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH is 7 and goes to Unity as its decimal text, and an error after
        // StopRecording is still reported.
        assertArrayEquals(new String[] {"NSBManager", "OnSpeechToTextError", "7"}, UnityPlayer.messages.get(1));
    }
}
