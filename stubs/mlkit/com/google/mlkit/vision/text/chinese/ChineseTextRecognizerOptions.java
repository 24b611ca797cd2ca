// Stand-in for Google ML Kit's Chinese text recognizer options: Chinese and Latin script.
package com.google.mlkit.vision.text.chinese;

public final class ChineseTextRecognizerOptions {
    private ChineseTextRecognizerOptions() {}

    public static final class Builder {
        public ChineseTextRecognizerOptions build() {
            return new ChineseTextRecognizerOptions();
        }
    }
}
