// Stand-in for Google ML Kit's recognized Text: only the member that the app calls.
package com.google.mlkit.vision.text;

/** The text recognized in an image. */
public final class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
