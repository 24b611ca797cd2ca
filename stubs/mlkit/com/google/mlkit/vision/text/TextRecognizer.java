// Stand-in for Google ML Kit's on-device text recognizer. It hands the work on to Debian's
// libtesseract (tesseract-ocr, with the chi_sim and eng data) through JNA.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Recognizes the text of an image off the caller's thread; any failure fails the Task. */
public final class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tesseract");
        thread.setDaemon(true);
        return thread;
    });
    private final String languages;

    TextRecognizer(String languages) {
        this.languages = languages;
    }

    public Task<Text> process(InputImage image) {
        TaskCompletionSource<Text> result = new TaskCompletionSource<>();
        WORKER.execute(() -> {
            try {
                result.setResult(new Text(recognize(image.upright())));
            } catch (Throwable failure) {
                // A missing library is an UnsatisfiedLinkError, which is not an Exception.
                result.setException(failure instanceof Exception
                        ? (Exception) failure : new IllegalStateException(failure));
            }
        });
        return result.getTask();
    }

    public void close() {}

    private String recognize(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            rgb[i * 3] = (byte) (pixels[i] >> 16);
            rgb[i * 3 + 1] = (byte) (pixels[i] >> 8);
            rgb[i * 3 + 2] = (byte) pixels[i];
        }
        Tesseract api = Tesseract.LIBRARY;
        Pointer handle = api.TessBaseAPICreate();
        try {
            // A null data path takes Debian's tessdata folder.
            if (api.TessBaseAPIInit3(handle, null, languages) != 0) {
                throw new IllegalStateException("tesseract could not load " + languages);
            }
            api.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
            Pointer text = api.TessBaseAPIGetUTF8Text(handle);
            if (text == null) throw new IllegalStateException("tesseract gave no text");
            try {
                return text.getString(0, StandardCharsets.UTF_8.name()).trim();
            } finally {
                api.TessDeleteText(text);
            }
        } finally {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
        }
    }

    /** The part of libtesseract's C API that recognition uses. */
    interface Tesseract extends Library {
        Tesseract LIBRARY = load();

        Pointer TessBaseAPICreate();
        int TessBaseAPIInit3(Pointer handle, String dataPath, String language);
        void TessBaseAPISetImage(Pointer handle, byte[] data, int width, int height,
                int bytesPerPixel, int bytesPerLine);
        Pointer TessBaseAPIGetUTF8Text(Pointer handle);
        void TessDeleteText(Pointer text);
        void TessBaseAPIEnd(Pointer handle);
        void TessBaseAPIDelete(Pointer handle);

        private static Tesseract load() {
            // OpenMP's threads make tesseract several times slower on two cores.
            Native.load("c", C.class).setenv("OMP_THREAD_LIMIT", "1", 1);
            return Native.load("tesseract", Tesseract.class);
        }
    }

    interface C extends Library {
        int setenv(String name, String value, int overwrite);
    }
}
