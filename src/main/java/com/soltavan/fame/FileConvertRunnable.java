/*
 * Wraps recording.pcm's bytes in a 44-byte WAV header as recording.wav in the same folder, deletes
 * the PCM file, and then passes the error message or null, followed by the given results, to the
 * callback.
 */
package com.soltavan.fame;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Converts the raw recording into recording.wav when asked, then calls cb: error's message first.
 */
public class FileConvertRunnable implements Runnable {

    private final EngineManager engineManager;
    private final boolean convert;
    private final Callback cb;
    private final WritableArray results;

    public FileConvertRunnable(EngineManager engineManager, boolean convert, Callback cb, WritableArray results) {
        this.engineManager = engineManager;
        this.convert = convert;
        this.cb = cb;
        this.results = results;
    }

    @Override
    public void run() {
        String error = null;
        if (convert) {
            File pcm = engineManager.getRecordingFile();
            try (FileInputStream in = new FileInputStream(pcm);
                 FileOutputStream out = new FileOutputStream(new File(pcm.getParentFile(), "recording.wav"))) {
                // The header fields: RIFF size is 36 + data size, then a 16-byte fmt chunk with
                // format 1, one channel, byte rate 44100 × 2 = 88200, block align 2 and 16 bits
                // per sample.
                int size = (int) pcm.length();
                ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
                header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                        .putShort((short) 1).putShort((short) 1)
                        .putInt(EngineManager.SAMPLE_RATE).putInt(EngineManager.SAMPLE_RATE * 2)
                        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
                out.write(header.array());
                in.transferTo(out);
                // This is reached only after the copy succeeded, so a failure leaves the PCM file
                // in place.
                pcm.delete();
            } catch (IOException e) {
                error = e.getMessage();
            }
        }
        // Runs exactly once whatever happened. The error is null after success or when no
        // conversion was asked for.
        cb.invoke(error, results);
    }
}
