// Stand-in for Google ML Kit's InputImage, which no registry here serves: only the member
// that the app calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/** An image handed to a recognizer: a bitmap and its rotation in degrees. */
public final class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap, rotationDegrees);
    }

    /** The bitmap turned upright. */
    public Bitmap upright() {
        if (rotationDegrees % 360 == 0) return bitmap;
        android.graphics.Matrix rotation = new android.graphics.Matrix();
        rotation.setRotate(rotationDegrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
    }
}
