/*
 * Supplies the test doubles: Java-only containers for Arguments, a context whose event emitter
 * prints and queues each event, a callback that checks and queues its arguments, and a microphone
 * source that hands out samples at real-time pace. The example test plays one WAV file through an
 * is-music session, a feedback session and a score-following session, each lasting as long as the
 * audio plus half a second.
 */
package com.soltavan.fame;

import com.facebook.react.bridge.*;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;

/**
 * The host's part: React Native's bridge, the app's JavaScript (printing what reaches it) and the
 * microphone. Its test is the example, run alone: mvn -B test -Dtest=Host -Daudio=file.wav
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    /**
     * Arguments then gives out JavaOnlyArray and JavaOnlyMap, which compare by content with the
     * tests' expected values.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }

        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }
    }

    public static class Context extends ReactApplicationContext {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        public Context() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
            // Every module request gets this emitter lambda. Casting it to any other JavaScript
            // interface throws ClassCastException.
            return jsInterface.cast((RCTDeviceEventEmitter) (name, data) -> {
                System.out.println(name + " " + data);
                events.add(data);
            });
        }
    }

    public static class Cb implements Callback {
        final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object... args) {
            // Arguments that a bridge callback could not carry fail the test here instead of
            // passing silently.
            for (Object arg : args)
                if (!(arg == null || arg instanceof Boolean || arg instanceof Number || arg instanceof String
                        || arg instanceof ReadableArray || arg instanceof ReadableMap))
                    throw new RuntimeException("Cannot convert argument of type " + arg.getClass());
            System.out.println(Arrays.toString(args));
            calls.add(Arrays.asList(args));
        }

        List<Object> take() throws InterruptedException {
            // Returns null after ten seconds without a call.
            return calls.poll(10, TimeUnit.SECONDS);
        }
    }

    static void play(ShortBuffer samples) {
        ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                // Sleeps for as long as the samples would take to arrive, for example 50 ms for
                // 2205, so engine time tracks wall-clock time and the tests' sleeps.
                LockSupport.parkNanos(size * 1_000_000_000L / EngineManager.SAMPLE_RATE);
                for (int i = offset; i < offset + size; i++)
                    buffer[i] = samples.hasRemaining() ? samples.get() : 0;
                // Always reports a full read, so the engine never sees a short or empty block.
                return size;
            }
        };
        // Every AudioRecord created after this call gets the same source.
        ShadowAudioRecord.setSourceProvider(audioRecord -> source);
    }

    static EngineBridgeModule module(Context context) {
        // Builds the module through the package so that registration is exercised too.
        return (EngineBridgeModule) new EngineBridgePackage().createNativeModules(context).get(0);
    }

    @Test
    public void example() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("audio")));
        // Treats everything after the first 44 bytes as 16-bit little-endian samples.
        ShortBuffer samples = ByteBuffer.wrap(wav, 44, wav.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // Example: 441000 samples give 10000 + 500 = 10500 ms, and the extra half second lets the
        // trailing silence be heard.
        long ms = samples.limit() * 1000L / EngineManager.SAMPLE_RATE + 500;
        EngineBridgeModule module = module(new Context());
        Cb cb = new Cb();
        // A duplicate has its own position, so each session replays the audio from the beginning.
        play(samples.duplicate());
        module.startIsMusic(0, true, cb);
        Thread.sleep(ms);
        module.stopIsMusic(true, cb);
        play(samples.duplicate());
        module.toggleEngineToState(true, 0, true, true, cb);
        Thread.sleep(ms);
        // Dropping the start's callback leaves take to return the stop's figures.
        cb.calls.clear();
        module.toggleEngineToState(false, 0, true, true, cb);
        cb.take();
        play(samples);
        module.startMTFollowing(0, "score.xml", 1.0, JavaOnlyArray.of(1.0, 5.0), "all", cb);
        Thread.sleep(ms);
        module.stopMTFollowing(cb);
    }
}
