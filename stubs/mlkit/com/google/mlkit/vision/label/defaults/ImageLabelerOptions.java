// Stand-in for Google ML Kit's default image labeler options. The labeler stand-in finds no
// labels, so no threshold applies.
package com.google.mlkit.vision.label.defaults;

public final class ImageLabelerOptions {
    private ImageLabelerOptions() {}

    public static final class Builder {
        public Builder setConfidenceThreshold(float value) {
            return this;
        }

        public ImageLabelerOptions build() {
            return new ImageLabelerOptions();
        }
    }
}
