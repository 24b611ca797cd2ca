// Stand-in for Google ML Kit's ImageLabel: only the members that the app calls.
package com.google.mlkit.vision.label;

/** One label found in an image, with its confidence from 0 to 1. */
public final class ImageLabel {
    private final String text;
    private final float confidence;

    ImageLabel(String text, float confidence) {
        this.text = text;
        this.confidence = confidence;
    }

    public String getText() {
        return text;
    }

    public float getConfidence() {
        return confidence;
    }
}
