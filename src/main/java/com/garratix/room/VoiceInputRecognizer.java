/*
 * Runs one Android speech-recognition capture at a time and reports its progress as JSON events to
 * a consumer that the caller supplies. start creates a Capture, makes it current, builds a
 * recognizer whose listener callbacks act only while that capture is still current, and posts a
 * timeout on the main looper. finish stops listening and waits for a transcript under a fresh
 * 8-second timeout, while cancel tears the capture down without an event. Every path that ends a
 * capture goes through close, which clears current, removes the pending timeout, and cancels and
 * destroys the recognizer, so any later callbacks from it are ignored.
 */
package com.garratix.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

final class VoiceInputRecognizer {
    private final Context context;
    /**
     * Every timeout runnable is posted to and removed from this one main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Holds the active capture, or null when idle; callbacks, fail and close compare against it by
     * identity, so callbacks from an ended capture do nothing.
     */
    private Capture current;

    VoiceInputRecognizer(Context context) {
        this.context = context;
    }

    void start(String requestId, String accountScope, int timeoutMillis, Consumer<JSONObject> events) {
        // A second start while one is active reports busy through a throwaway Capture that never
        // becomes current, so the running capture is left untouched.
        if (current != null) {
            emit(new Capture(requestId, accountScope, events), "error", "busy", "另一段语音输入尚未结束。");
            return;
        }
        Capture capture = new Capture(requestId, accountScope, events);
        // Set before the availability check so that fail, which acts only on the current capture,
        // can close it and emit the error.
        current = capture;
        try {
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                fail(capture, "unavailable", "系统语音输入不可用，请改用文字。");
                return;
            }
            capture.recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            capture.recognizer.setRecognitionListener(new RecognitionListener() {
                @Override
                public void onReadyForSpeech(Bundle params) {
                    // If finishing is already set, stop was requested before readiness, so
                    // recording_started is not reported.
                    if (current != capture || capture.finishing) {
                        return;
                    }
                    capture.ready = true;
                    // Sets the baseline for elapsedMs in later level events.
                    capture.started = SystemClock.elapsedRealtime();
                    emit(capture, "recording_started", null, null);
                }

                @Override public void onBeginningOfSpeech() {}

                @Override
                public void onRmsChanged(float rmsdB) {
                    // Level events are sent only between readiness and a stop request.
                    if (current != capture || !capture.ready || capture.finishing) {
                        return;
                    }
                    try {
                        // The level is rmsdB divided by 10 and clamped to 0..1, so 4.5 gives 0.45,
                        // 12 gives 1 and a negative value gives 0.
                        capture.events.accept(event(capture, "level")
                                .put("level", Math.max(0f, Math.min(1f, rmsdB / 10f)))
                                .put("elapsedMs", SystemClock.elapsedRealtime() - capture.started));
                    } catch (Exception ignored) {}
                }

                @Override public void onBufferReceived(byte[] buffer) {}

                @Override
                public void onEndOfSpeech() {
                    if (current == capture) {
                        waitForResult(capture);
                    }
                }

                @Override
                public void onError(int error) {
                    if (current != capture) {
                        return;
                    }
                    // No match or no speech ends the capture quietly, with heardSpeech false,
                    // rather than as an error.
                    if (error == SpeechRecognizer.ERROR_NO_MATCH
                            || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        close(capture);
                        try {
                            capture.events.accept(event(capture, "stopped").put("heardSpeech", false));
                        } catch (Exception ignored) {}
                        return;
                    }
                    // This is the fallback code for any error not mapped below.
                    String code = "recognition_failed";
                    String message = "系统未能识别这句话，请重试或改用文字。";
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        code = "permission_denied";
                        message = "麦克风权限未开启，请允许后再点击“说”。";
                    } else if (error == SpeechRecognizer.ERROR_NETWORK
                            || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                        code = "network";
                        message = "系统语音服务需要可用网络，请重试或改用文字。";
                    } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        code = "busy";
                        message = "系统语音输入正忙，请稍后再试或改用文字。";
                    } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                        code = "microphone";
                        message = "麦克风暂不可用，请检查权限或改用文字。";
                    }
                    fail(capture, code, message);
                }

                @Override
                public void onResults(Bundle results) {
                    if (current != capture) {
                        return;
                    }
                    // Only the first candidate is read; a null bundle, list or first entry gives
                    // an empty string.
                    ArrayList<String> values = results == null ? null
                            : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    String text = values == null || values.isEmpty() || values.get(0) == null
                            ? "" : values.get(0).trim();
                    // Closing before emitting leaves current null, so the consumer may start a new
                    // capture from inside its callback.
                    close(capture);
                    try {
                        // A blank result counts as no speech; otherwise the text is cut to at most
                        // 8000 characters.
                        capture.events.accept(text.isEmpty()
                                ? event(capture, "stopped").put("heardSpeech", false)
                                : event(capture, "transcript")
                                        .put("text", text.substring(0, Math.min(text.length(), 8000))));
                    } catch (Exception ignored) {}
                }

                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            // Sets the overall capture timeout; fail ignores it once this capture is no longer
            // current.
            capture.timeout = () -> fail(capture, "timeout", "这次语音输入已超时，请重新点击“说”或改用文字。");
            // timeoutMillis is clamped to 1000..30000, so 500 becomes 1000 and 60000 becomes
            // 30000.
            main.postDelayed(capture.timeout, Math.max(1000, Math.min(timeoutMillis, 30_000)));
            // Requests free-form zh-CN recognition with a single result, no partial results, and
            // on-device recognition where possible.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN")
                    .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                    .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
            capture.recognizer.startListening(intent);
        } catch (Exception exception) {
            fail(capture, "unavailable", "系统语音输入未能启动，请重试或改用文字。");
        }
    }

    /**
     * Ends recording at the user's request; it does nothing when idle or already finishing.
     */
    void finish() {
        Capture capture = current;
        if (capture == null || capture.finishing) {
            return;
        }
        try {
            capture.recognizer.stopListening();
            // stopListening may deliver callbacks that close the capture, so current is checked
            // again before waiting.
            if (current == capture) {
                waitForResult(capture);
            }
        } catch (Exception exception) {
            fail(capture, "recognition_failed",
                    "系统语音输入未能结束，请重新点击“说”或改用文字。");
        }
    }

    /**
     * Tears down the active capture without emitting any event.
     */
    void cancel() {
        Capture capture = current;
        if (capture != null) {
            close(capture);
        }
    }

    /**
     * Called from both onEndOfSpeech and finish; the finishing flag makes the second call a no-op.
     */
    private void waitForResult(Capture capture) {
        if (current != capture || capture.finishing) {
            return;
        }
        capture.finishing = true;
        // Replaces the recording timeout with an 8-second wait for the transcript.
        if (capture.timeout != null) {
            main.removeCallbacks(capture.timeout);
        }
        capture.timeout = () -> fail(capture, "timeout", "没有收到系统转写结果，请重试或改用文字。");
        main.postDelayed(capture.timeout, 8_000);
        try {
            capture.events.accept(event(capture, "stopped").put("awaitingTranscript", true));
        } catch (Exception ignored) {}
    }

    /**
     * Closes the capture and then emits an error, but only while it is still current, so at most
     * one terminal event is sent per capture.
     */
    private void fail(Capture capture, String code, String message) {
        if (current != capture) {
            return;
        }
        close(capture);
        emit(capture, "error", code, message);
    }

    /**
     * Repeated calls are harmless because current is cleared first; any callback that cancel or
     * destroy triggers then finds the capture stale.
     */
    private void close(Capture capture) {
        if (current != capture) {
            return;
        }
        current = null;
        if (capture.timeout != null) {
            main.removeCallbacks(capture.timeout);
            capture.timeout = null;
        }
        if (capture.recognizer != null) {
            SpeechRecognizer recognizer = capture.recognizer;
            // The field is cleared before teardown so that nothing reuses a destroyed recognizer.
            capture.recognizer = null;
            try { recognizer.cancel(); } catch (Exception ignored) {}
            try { recognizer.destroy(); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the fields shared by every event; callers add type-specific keys.
     */
    private JSONObject event(Capture capture, String type) throws Exception {
        return new JSONObject()
                .put("requestId", capture.id)
                .put("accountScope", capture.scope)
                .put("type", type);
    }

    /**
     * Exceptions from building the event or from the consumer are swallowed, so they never reach
     * recognizer callbacks or start.
     */
    private void emit(Capture capture, String type, String code, String message) {
        try {
            JSONObject event = event(capture, type);
            if (code != null) event.put("code", code);
            if (message != null) event.put("message", message);
            capture.events.accept(event);
        } catch (Exception ignored) {}
    }

    /**
     * Holds per-request state; a new instance is made for each start call, and identity with
     * current marks it live.
     */
    private static final class Capture {
        final String id;
        final String scope;
        final Consumer<JSONObject> events;
        /**
         * Null until the recognizer is created, and null again after close.
         */
        SpeechRecognizer recognizer;
        Runnable timeout;
        long started;
        /**
         * Becomes true on onReadyForSpeech and gates the level events.
         */
        boolean ready;
        /**
         * Becomes true once stop is requested; after that, only the result, an error or the
         * transcript timeout can end the capture.
         */
        boolean finishing;

        Capture(String id, String scope, Consumer<JSONObject> events) {
            this.id = id;
            this.scope = scope;
            this.events = events;
        }
    }
}
