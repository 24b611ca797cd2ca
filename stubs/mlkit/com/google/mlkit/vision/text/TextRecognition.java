// Stand-in for Google ML Kit's TextRecognition entry point.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {}

    /** The Chinese recognizer reads Simplified Chinese and Latin text: tesseract's chi_sim and eng. */
    public static TextRecognizer getClient(ChineseTextRecognizerOptions options) {
        return new TextRecognizer("chi_sim+eng");
    }
}
