/*
 * Takes base64 JPEG data URLs tagged with a caller-chosen request id, decodes them off the
 * caller's thread, and runs ML Kit image labeling and Chinese-script text recognition on the
 * resulting bitmap. Each accepted request produces one JSON result for the receiver. analyze
 * validates the input and queues work on a single-thread executor. run then decodes the image
 * within a deadline and hands the bitmap to a Job, which frees the models and the bitmap once both
 * callbacks have arrived. A static flag lets only one model job run at a time across all
 * instances.
 */
package com.garratix.room;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.label.ImageLabel;
import com.google.mlkit.vision.label.ImageLabeler;
import com.google.mlkit.vision.label.ImageLabeling;
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recognizes one image at a time on a single worker thread.
 *
 * <p>Image bounds are checked before the full decode, and the receiver gets only
 * labels, OCR text, and error codes.</p>
 */
final class PhotoRecognition implements AutoCloseable {

    interface Receiver { void receive(JSONObject result); }

    private static final long BUDGET_MILLIS = 30_000L;
    private static final int MAX_INPUT_CHARS = 6_291_456;
    /**
     * The flag is static and so shared by every instance. A job still running after its caller
     * timed out makes the next request from any instance fail with busy.
     */
    private static final AtomicBoolean MODEL_RUNNING = new AtomicBoolean();
    private static final String JPEG_PREFIX = "data:image/jpeg;base64,";

    private Receiver receiver;
    /**
     * One worker runs tasks from a queue of two. With one task running and two waiting, a further
     * execute call is rejected by AbortPolicy and the request is answered with busy.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2),
            runnable -> {
                Thread thread = new Thread(runnable, "garratix-photo-recognition");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Holds the ids of queued or running requests. A duplicate id is ignored until the earlier
     * request finishes.
     */
    private final Set<String> requests = ConcurrentHashMap.newKeySet();
    private final long budgetMillis;
    private volatile boolean closed;

    PhotoRecognition(Receiver receiver) {
        this(receiver, BUDGET_MILLIS);
    }

    PhotoRecognition(Receiver receiver, long budgetMillis) {
        this.receiver = receiver;
        this.budgetMillis = budgetMillis;
    }

    void analyze(String image, String requestId) {
        // A missing or malformed request id is dropped without any reply. A bad image below still
        // gets an error reply that carries its id.
        if (closed || requestId == null || !requestId.matches("[A-Za-z0-9:-]{1,180}")) return;
        if (image == null || image.length() > MAX_INPUT_CHARS || !image.startsWith(JPEG_PREFIX)) {
            emit(failure(requestId, "invalid_image"));
            return;
        }
        if (!requests.add(requestId)) return;
        // The deadline starts here, so time spent waiting in the queue counts against the budget,
        // which is 30 seconds by default.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        try {
            // The finally removes the id even if run throws, so the same id can be submitted
            // again.
            executor.execute(() -> { try { run(image, requestId, deadline); } finally { requests.remove(requestId); } });
        } catch (RejectedExecutionException ignored) {
            requests.remove(requestId);
            emit(failure(requestId, "busy"));
        }
    }

    private void run(String image, String requestId, long deadline) {
        if (closed) return;
        if (System.nanoTime() >= deadline) { emit(failure(requestId, "timeout")); return; }
        // The flag is claimed before decoding. Every exit before the job starts clears it again in
        // the finally below.
        if (!MODEL_RUNNING.compareAndSet(false, true)) { emit(failure(requestId, "busy")); return; }
        Bitmap bitmap = null;
        boolean analysisStarted = false;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below reports that as decode_failed.
            byte[] jpeg = Base64.decode(image.substring(JPEG_PREFIX.length()), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This pass reads only the type and size. A non-JPEG, or an image over 100,000,000
            // pixels, is therefore rejected before any pixel memory is allocated.
            BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            if (!"image/jpeg".equals(bounds.outMimeType) || bounds.outWidth <= 0
                    || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 100_000_000L) {
                throw new IllegalArgumentException("invalid image bounds");
            }
            // Doubles the sample size until the longer side, divided as an integer, fits within
            // 1920. A 4000x3000 JPEG goes 4000, then 2000, then 1000 at sample 4.
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / sample > 1920) sample *= 2;
            bounds.inJustDecodeBounds = false;
            bounds.inSampleSize = sample;
            bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            if (bitmap == null) throw new IllegalArgumentException("decode image");
            // Returning here leaves analysisStarted false, so the finally recycles the bitmap and
            // clears MODEL_RUNNING.
            if (closed || Thread.currentThread().isInterrupted()) return;
            if (System.nanoTime() >= deadline) { emit(failure(requestId, "timeout")); return; }
            InputImage input = InputImage.fromBitmap(bitmap, 0);
            Job job = new Job(bitmap, input);
            // The local is cleared so the finally no longer sees this bitmap. The Job recycles it
            // once both recognizers have reported.
            bitmap = null;
            // From here on the job owns the bitmap and clears MODEL_RUNNING itself.
            analysisStarted = true;
            job.start();
            // Waits only for the remaining budget, never a negative amount. After a timeout the
            // job keeps running in the background, and its result marks the unfinished subtasks as
            // timeout.
            try { job.finished.await(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS); }
            catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
            emit(job.result(requestId));
        } catch (IllegalArgumentException rejected) {
            emit(failure(requestId, "decode_failed"));
        } catch (RuntimeException unavailable) {
            emit(failure(requestId, "unavailable"));
        } finally {
            if (!analysisStarted) {
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
                MODEL_RUNNING.set(false);
            }
        }
    }

    private void emit(JSONObject result) {
        // Shares the lock with close, so once close returns no further result reaches the old
        // receiver.
        synchronized (this) {
            if (closed || receiver == null) return;
            try { receiver.receive(result); } catch (RuntimeException ignored) {
                // A failing receiver must not break recognition.
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        receiver = null;
        // shutdownNow interrupts the worker and drops queued tasks without sending any reply for
        // them.
        executor.shutdownNow();
        requests.clear();
        // A job that already started still owns bitmap/model cleanup and clears
        // MODEL_RUNNING only after both callbacks have completed.
    }

    /**
     * Collects the two asynchronous ML Kit results, and the latch counts both completions.
     * Whichever completion arrives second releases the resources, whether or not the caller is
     * still waiting.
     */
    private static final class Job {
        private JSONArray labels = new JSONArray();
        private String ocr = "";
        private String labelError;
        private String ocrError;
        private boolean labelsDone;
        private boolean ocrDone;
        final CountDownLatch finished = new CountDownLatch(2);
        private final AtomicBoolean released = new AtomicBoolean();
        final Bitmap bitmap;
        private final InputImage image;
        private ImageLabeler labeler;
        private TextRecognizer recognizer;

        Job(Bitmap bitmap, InputImage image) {
            this.bitmap = bitmap;
            this.image = image;
        }

        void start() {
            try {
                labeler = ImageLabeling.getClient(new ImageLabelerOptions.Builder()
                        .setConfidenceThreshold(0.65f).build());
                // Runnable::run makes the callback run on whichever thread completes the task. At
                // most 10 labels are kept, and labels with NaN or infinite confidence are skipped.
                labeler.process(image).addOnCompleteListener(Runnable::run, task -> {
                    JSONArray result = new JSONArray();
                    String error = null;
                    try {
                        if (!task.isSuccessful() || task.getResult() == null) error = "failed";
                        else for (ImageLabel label : task.getResult()) {
                            if (result.length() >= 10) break;
                            float confidence = label.getConfidence();
                            if (!Float.isNaN(confidence) && !Float.isInfinite(confidence)) {
                                result.put(new JSONObject().put("text", label.getText())
                                        .put("confidence", confidence));
                            }
                        }
                    } catch (RuntimeException | JSONException failed) { error = "failed"; }
                    completeLabels(result, error);
                });
            } catch (RuntimeException unavailable) { completeLabels(new JSONArray(), "unavailable"); }
            try {
                recognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
                recognizer.process(image).addOnCompleteListener(Runnable::run, task -> {
                    String text = ""; String error = null;
                    try {
                        if (!task.isSuccessful() || task.getResult() == null) error = "failed";
                        else { text = task.getResult().getText();
                            if (text.length() > 8000) text = text.substring(0, 8000); }
                    } catch (RuntimeException failed) { error = "failed"; }
                    completeOcr(text, error);
                });
            } catch (RuntimeException unavailable) { completeOcr("", "unavailable"); }
        }

        private void completeLabels(JSONArray result, String error) {
            boolean both;
            // The done flag turns a second completion into a no-op. The other flag is read under
            // the same lock, so exactly one of the two completions sees both done and performs the
            // release.
            synchronized (this) { if (labelsDone) return; labels = result; labelError = error; labelsDone = true; both = ocrDone; }
            if (both) release(); finished.countDown();
        }

        private void completeOcr(String result, String error) {
            boolean both;
            synchronized (this) { if (ocrDone) return; ocr = result; ocrError = error; ocrDone = true; both = labelsDone; }
            if (both) release(); finished.countDown();
        }

        private void release() {
            // The nested finally blocks recycle the bitmap and clear MODEL_RUNNING even if closing
            // a client throws something not caught here.
            if (!released.compareAndSet(false, true)) return;
            try {
                try { if (labeler != null) labeler.close(); } catch (RuntimeException ignored) { }
            } finally {
                try {
                    try { if (recognizer != null) recognizer.close(); } catch (RuntimeException ignored) { }
                } finally {
                    if (!bitmap.isRecycled()) bitmap.recycle();
                    MODEL_RUNNING.set(false);
                }
            }
        }

        /**
         * Synchronized with the completion methods, so each subtask is seen either as finished
         * with its values or as unfinished, which is reported as timeout. Status is done when
         * there is no error, error when both subtasks failed, and partial otherwise; OCR text with
         * a failed labeling gives partial.
         */
        synchronized JSONObject result(String requestId) {
            String finalLabelError = labelsDone ? labelError : "timeout";
            String finalOcrError = ocrDone ? ocrError : "timeout";
            boolean labelsOk = finalLabelError == null;
            boolean ocrOk = finalOcrError == null;
            try {
                // Errors are reported per subtask, so OCR text survives when only labels fail.
                JSONObject errors = new JSONObject();
                if (finalLabelError != null) errors.put("labels", finalLabelError);
                if (finalOcrError != null) errors.put("ocr", finalOcrError);
                return new JSONObject().put("requestId", requestId).put("version", 2)
                        .put("labels", labels).put("ocr", ocr).put("errors", errors)
                        .put("status", labelsOk && ocrOk ? "done" : (!labelsOk && !ocrOk ? "error" : "partial"));
            } catch (JSONException normallyImpossible) { throw new IllegalStateException(normallyImpossible); }
        }
    }

    /**
     * Builds the same version-2 shape as a job result, with empty labels and text and the same
     * code repeated for both subtasks.
     */
    private static JSONObject failure(String requestId, String code) {
        try {
            return new JSONObject().put("requestId", requestId).put("version", 2).put("status", "error")
                    .put("labels", new JSONArray()).put("ocr", "")
                    .put("errors", new JSONObject().put("labels", code).put("ocr", code));
        } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
    }
}
