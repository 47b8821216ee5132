/*
 * Captures the microphone on a background thread in 50 ms blocks and marks each block as music or
 * not by its RMS level. While it runs it counts milliseconds heard, milliseconds of music, music
 * onsets and the loudest level, and it can also write the raw 16-bit little-endian samples to
 * recording.pcm. Every public entry point funnels into start and stop. Start first ends any
 * running session, and stop joins the listener thread, so the figures it returns are final.
 * getPosition turns the time of music heard into a score position.
 */
package com.soltavan.fame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A plain stand-in for the native audio engine, which is not here: a 50 ms block is music when its
 * RMS level reaches MUSIC_LEVEL, and the score position moves on at a fixed pace while music plays.
 */
public class EngineManager {

    static final int SAMPLE_RATE = 44100;
    /**
     * 44100 / 20 = 2205 samples, which is 50 ms at this rate.
     */
    static final int BLOCK_SAMPLES = SAMPLE_RATE / 20;
    static final double MUSIC_LEVEL = 0.02;
    /**
     * Two seconds of music move the position on by one measure in getPosition.
     */
    static final double SECONDS_PER_MEASURE = 2.0;

    private final ReactApplicationContext reactContext;
    private Thread listener;
    private volatile boolean listening;
    private volatile boolean isMusic;
    /**
     * These are written only by the listener thread and read by callers on other threads, hence
     * volatile.
     */
    private volatile int msHeard, msOfMusic, musicStarts, loudestPercent;
    private volatile double initialPosition;

    public EngineManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    File getRecordingFile() {
        return new File(reactContext.getFilesDir(), "recording.pcm");
    }

    public void StartEngine(Integer chosenInstrument, boolean withRecordings) {
        start(withRecordings);
    }

    public void StartEngineWithFeedbackFromRecording(Integer chosenInstrument, boolean isFeedback, boolean useRecording) {
        start(useRecording);
    }

    public void StartMTFollowing(Integer chosenInstrument, String scorePath, Double initialPosition,
                                 double[] searchPositions, String pieceParts, boolean withRecordings) {
        // Auto-unboxing a null Double here throws NullPointerException. Unlike the counters, this
        // value is not reset by start, so it carries over to later sessions.
        this.initialPosition = initialPosition;
        start(withRecordings);
    }

    public int[] StopEngine(boolean isFeedback) {
        return stop();
    }

    public int[] StopMTFollowing() {
        return stop();
    }

    public boolean IsMusic() {
        return isMusic;
    }

    /**
     * Example: initialPosition 2.0, 1000 ms of music and 0.3 s ahead give 2.0 + (1.0 + 0.3) / 2 =
     * 2.65.
     */
    public double getPosition(double secondsAhead) {
        return initialPosition + (msOfMusic / 1000.0 + secondsAhead) / SECONDS_PER_MEASURE;
    }

    private void start(boolean withRecordings) {
        // Ending the old session first keeps two listener threads from sharing the counters and
        // the microphone.
        if (listening) stop();
        FileOutputStream recording;
        try {
            // Opening the file truncates any earlier recording. A failure here is thrown before
            // the counters are reset or the microphone is opened.
            recording = withRecordings ? new FileOutputStream(getRecordingFile()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        msHeard = msOfMusic = musicStarts = loudestPercent = 0;
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BLOCK_SAMPLES * 4);
        recorder.startRecording();
        // The flag is set before the thread starts, so the loop's first check sees it true.
        listening = true;
        listener = new Thread(() -> listen(recorder, recording));
        listener.start();
    }

    private void listen(AudioRecord recorder, FileOutputStream recording) {
        short[] block = new short[BLOCK_SAMPLES];
        ByteBuffer bytes = ByteBuffer.allocate(BLOCK_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A null resource is allowed here and simply not closed. Otherwise the file is closed when
        // the loop ends.
        try (recording) {
            while (listening) {
                int read = recorder.read(block, 0, BLOCK_SAMPLES);
                // Reads of zero samples or error codes are skipped without counting any time.
                if (read <= 0)
                    continue;
                double sum = 0;
                for (int i = 0; i < read; i++)
                    sum += block[i] * block[i];
                // Normalises to full scale. A constant 16384 gives 16384 / 32768 = 0.5, which is
                // music, and loudestPercent becomes 50.
                double level = Math.sqrt(sum / read) / 32768;
                boolean music = level >= MUSIC_LEVEL;
                // Only silence-to-music transitions count. Because stop resets isMusic, a session
                // that opens with music counts one start.
                if (music && !isMusic)
                    musicStarts++;
                // Integer milliseconds: 2205 × 1000 / 44100 = 50 exactly. A shorter read is
                // truncated.
                int ms = read * 1000 / SAMPLE_RATE;
                msHeard += ms;
                if (music)
                    msOfMusic += ms;
                loudestPercent = Math.max(loudestPercent, (int) Math.round(level * 100));
                isMusic = music;
                if (recording != null) {
                    // A fresh short view starts at position 0 each time, so each block overwrites
                    // the buffer from its start in little-endian order.
                    bytes.asShortBuffer().put(block, 0, read);
                    recording.write(bytes.array(), 0, read * 2);
                }
            }
        } catch (IOException e) {
            // The thread ends on a write failure, but finally still stops and releases the
            // recorder.
            throw new UncheckedIOException(e);
        } finally {
            recorder.stop();
            recorder.release();
        }
    }

    private int[] stop() {
        listening = false;
        try {
            // Joining waits until the listener has made its last update and released the recorder.
            // If the join is interrupted, the interrupt flag is restored and the figures may still
            // be moving.
            if (listener != null) listener.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so that IsMusic reads false once stopped and the next session's first music
        // block counts as a start.
        isMusic = false;
        // The order is msHeard, msOfMusic, musicStarts, loudestPercent.
        return new int[]{msHeard, msOfMusic, musicStarts, loudestPercent};
    }
}
