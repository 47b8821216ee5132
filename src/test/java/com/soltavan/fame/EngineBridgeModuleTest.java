/*
 * Drives the bridge module under Robolectric with Host's paced fake microphone and checks the
 * callbacks, events and WAV file it produces. Each session hears one second of half-scale samples
 * followed by zeros, so it reports music and then silence. Figures are checked by tracing the
 * engine's arithmetic on that input: 50 ms blocks, RMS 0.5 and two seconds per measure.
 */
package com.soltavan.fame;

import static org.junit.Assert.*;

import com.facebook.react.bridge.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgeModuleTest {

    private final Host.Context context = new Host.Context();
    private final EngineBridgeModule module = Host.module(context);
    private final Host.Cb cb = new Host.Cb();
    /**
     * These are the callback arguments each successful start is expected to give.
     */
    private final List<Object> started = Arrays.asList(null, 1);
    /**
     * 44100 samples is one second. Half scale gives RMS 0.5, well above the music level, and after
     * it the source supplies zeros.
     */
    private final ShortBuffer music = ShortBuffer.allocate(EngineManager.SAMPLE_RATE);

    {
        Arrays.fill(music.array(), (short) 16384);
    }

    private Object event() throws InterruptedException {
        // A five-second timeout returns null, so a missing event fails the assertion instead of
        // hanging.
        return context.events.poll(5, TimeUnit.SECONDS);
    }

    private void assertMusicThenSilence() throws InterruptedException {
        assertEquals(JavaOnlyMap.of("isMusicPlaying", true), event());
        assertEquals(JavaOnlyMap.of("isMusicPlaying", false), event());
    }

    @Test
    public void packageRegistersTheModuleAlone() {
        assertEquals("EngineBridge", module.getName());
        assertTrue(new EngineBridgePackage().createViewManagers(context).isEmpty());
    }

    @Test
    public void musicDetectionReportsChangesAndConvertsBeforeStopReturns() throws Exception {
        module.startIsMusic(0, true, cb);
        // Starting again while running must still call back, and it restarts the session.
        module.startIsMusic(0, true, cb);
        Host.play(music);
        assertEquals(started, cb.take());
        assertEquals(started, cb.take());
        assertMusicThenSilence();
        module.stopIsMusic(true, cb);
        // poll does not wait, so the stop's callback must already be queued, and the WAV written,
        // when stopIsMusic returns.
        assertEquals(Arrays.asList(null, null), cb.calls.poll());
        assertTrue(new File(context.getFilesDir(), "recording.wav").exists());
    }

    @Test
    public void feedbackSessionGivesFiguresThatTheWavAgreesWith() throws Exception {
        Host.play(music);
        module.toggleEngineToState(true, 0, true, true, cb);
        assertEquals(started, cb.take());
        assertMusicThenSilence();
        module.toggleEngineToState(false, 0, true, true, cb);
        List<Object> call = cb.take();
        byte[] wav = Files.readAllBytes(new File(context.getFilesDir(), "recording.wav").toPath());
        ByteBuffer data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The data chunk size must equal the bytes after the 44-byte header.
        assertEquals(wav.length - 44, data.getInt(40));
        // The first sample reads back as 16384, which shows the little-endian byte order. Dividing
        // the data bytes by 88.2 (× 5 / 441) gives the milliseconds heard, next to 1000 ms of
        // music, one onset and 50 percent loudest.
        assertEquals(16384, data.getShort(44));
        // 88.2 bytes a millisecond
        assertEquals(Arrays.asList(null, JavaOnlyArray.of(data.getInt(40) * 5 / 441.0, 1000.0, 1.0, 50.0)), call);
    }

    @Test
    public void failuresReachTheCallbackAsMessages() throws Exception {
        Host.play(ShortBuffer.allocate(0));
        File recording = new File(context.getFilesDir(), "recording.pcm");
        // Turning recording.pcm into a directory makes opening it for writing fail.
        recording.mkdirs();
        module.toggleEngineToState(true, 0, true, true, cb);
        // A failed start is expected to pass 0 as its second argument.
        assertEquals(0, cb.take().get(1));
        module.stopIsMusic(false, cb);
        module.stopMTFollowing(cb);
        cb.calls.clear();
        recording.delete();
        // Not running, so this starts the engine; nothing is recorded.
        module.toggleEngineToState(true, 0, true, false, cb);
        assertEquals(started, cb.take());
        module.stopIsMusic(true, cb);
        // With no recording.pcm, the conversion's FileNotFoundException message is what reaches
        // the callback.
        assertEquals(Arrays.asList(recording + " (No such file or directory)", null), cb.calls.poll());
    }

    @Test
    public void scoreFollowingMovesOnFromTheInitialPositionWhileMusicPlays() throws Exception {
        for (int start = 0; start < 2; start++)
            module.startMTFollowing(0, "score.xml", 2.0, JavaOnlyArray.of(1.0, 3.0), "all", cb);
        Host.play(music);
        assertEquals(started, cb.take());
        assertEquals(started, cb.take());
        // The gap of 0.15 measures is 0.3 s at two seconds a measure, and the position starts at
        // the initial 2.0.
        assertEquals(JavaOnlyMap.of("currentPosition", 2.0, "nextMeasurePosition", 2.15), event());
        // Waits past the one second of music, so msOfMusic reaches 1000.
        Thread.sleep(1500);
        module.stopMTFollowing(cb);
        assertEquals(1000, ((ReadableArray) cb.take().get(1)).getInt(1));
        Object position = null;
        while (!context.events.isEmpty())
            assertNotEquals(position, position = event());
        // 2.0 + 1.0 s / 2 = 2.5 once all the music has been counted.
        assertEquals(JavaOnlyMap.of("currentPosition", 2.5, "nextMeasurePosition", 2.65), position);
    }
}
