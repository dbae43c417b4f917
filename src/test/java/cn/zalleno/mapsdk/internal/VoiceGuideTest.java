/*
 * VoiceGuide is checked to pass a Chinese turn prompt to the speech engine unchanged under the zh
 * locale and in English under the en locale. The spoken helper builds a guide, sets its locale and
 * requests speech. It then waits for the engine to be created, fires the engine's init success by
 * hand and returns the last text sent to synthesizeToFile.
 */
package cn.zalleno.mapsdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import app.tracking.DispatchAdapter;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceGuideTest {

    @Before
    public void setUp() {
        // Both locales must be marked available, or the shadow engine would reject them.
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("zh-CN"));
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("en-US"));
    }

    /** No clip assets ship, so the prompt falls back to the engine, which synthesizes the text. */
    private static String spoken(String locale, String text) throws InterruptedException {
        VoiceGuide voice = new VoiceGuide(RuntimeEnvironment.getApplication(), new DispatchAdapter(6, null));
        voice.locale = locale;
        voice.requestSpeech(text);
        // Waits up to 300 × 10 ms = 3 s of real time for the guide to create its engine.
        for (int i = 0; i < 300 && voice.tts == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextToSpeech tts = voice.tts;
        assertNotNull("engine not started", tts);
        // The shadow engine does not call its init listener itself, so success is delivered here.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(tts).getLastSynthesizeToFileText();
    }

    @Test
    public void turnPromptIsSpokenInChineseAndEnglish() throws Exception {
        assertEquals("前方50米，右转", spoken("zh", "前方50米，右转"));
        // The same Chinese input yields the English sentence when the locale is en.
        assertEquals("In 50 meters turn right", spoken("en", "前方50米，右转"));
    }
}
