/*
 * Draws a fixed globe-and-orbit emblem from eight precomputed paths laid out in a 160 by 160
 * design square. The constructor builds the geometry once, and draw scales it to the largest
 * centred square that fits the bounds. Each path takes its colour from the active three-colour
 * palette, chosen by name in setPalette. The drawable alpha multiplies every stroke and the halo,
 * while a colour filter applies to both paints.
 */
package com.garratix.room;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class PlanetWeaveDrawable extends Drawable {
    /**
     * Each palette holds three colours; only indices 0, 1 and 2 are read, through LINE_COLORS.
     */
    private static final int[] BRAND = { 0xff068b9b, 0xffd4a044, 0xffee876c };
    private static final int[] LAVENDER = { 0xff9274b9, 0xffd4a044, 0xffee876c };

    private static final int[] ROSE = { 0xff068b9b, 0xffd4a044, 0xffc57496 };
    private static final int[] SKY = { 0xff387fab, 0xffd4a044, 0xffee876c };
    private static final int[] MINT = { 0xff319985, 0xffd4a044, 0xffee876c };
    /**
     * Palette index for each path, parallel to paths: the three globe arcs use indices 0, 1 and 2,
     * and the remaining entries serve the ellipses and curves.
     */
    private static final int[] LINE_COLORS = { 0, 1, 2, 0, 2, 1, 2, 1 };
    /**
     * Per-path opacity factor, parallel to paths. draw multiplies it by the drawable alpha.
     */
    private static final float[] LINE_ALPHA = {
            0.68f, 0.68f, 0.68f, 1f, 0.94f, 1f, 0.62f, 0.68f
    };
    private final Path[] paths = new Path[8];
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always refers to one of the shared palette constants, so setPalette can detect a change with
     * reference equality.
     */
    private int[] colors = BRAND;
    private int alpha = 255;

    PlanetWeaveDrawable() {
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(1.5f);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeJoin(Paint.Join.ROUND);
        halo.setColor(0x70ffffff);
        // The globe has radius 68 around the design centre (80, 80), matching the halo circle
        // drawn in draw.
        RectF globe = new RectF(12f, 12f, 148f, 148f);
        for (int i = 0; i < 3; i++) {
            paths[i] = new Path();
            // Three 120-degree arcs start at the top (-90) and together close the full circle, so
            // each third can carry its own palette colour.
            paths[i].addArc(globe, -90f + i * 120f, 120f);
        }
        paths[3] = ellipse(68f, 35f, 18f);
        paths[4] = ellipse(68f, 42f, -28f);
        paths[5] = ellipse(35f, 68f, 22f);
        paths[6] = new Path();
        paths[6].moveTo(42f, 45f);
        paths[6].cubicTo(73f, 48f, 94f, 68f, 108f, 108f);
        paths[7] = new Path();
        paths[7].moveTo(53f, 119f);
        paths[7].cubicTo(70f, 95f, 98f, 82f, 130f, 77f);
    }

    /**
     * Builds an axis-aligned oval of radii rx and ry centred on (80, 80), then rotates it about
     * that same centre by rotation degrees.
     */
    private static Path ellipse(float rx, float ry, float rotation) {
        Path path = new Path();
        path.addOval(new RectF(80f - rx, 80f - ry, 80f + rx, 80f + ry),
                Path.Direction.CW);
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation, 80f, 80f);
        path.transform(matrix);
        return path;
    }

    /**
     * name must be non-null, because a switch on a null String throws. Any unknown name falls back
     * to BRAND.
     */
    void setPalette(String name) {
        final int[] next;
        switch (name) {
            case "sky":
                next = SKY;
                break;
            case "rose":
                next = ROSE;
                break;
            case "mint":
                next = MINT;
                break;
            case "lavender":
                next = LAVENDER;
                break;
            default:
                next = BRAND;
                break;
        }
        // Invalidates only on an actual change, so repeated calls with the same palette cost no
        // redraw.
        if (colors != next) {
            colors = next;
            invalidateSelf();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float dimension = Math.min(bounds.width(), bounds.height());
        // Skips empty bounds and full transparency.
        if (dimension <= 0f || alpha == 0) return;
        int saved = canvas.save();
        // Centres the square. For example, with 200 by 100 bounds the dimension is 100, x shifts
        // by 50, and the scale is 100/160 = 0.625.
        canvas.translate(bounds.left + (bounds.width() - dimension) / 2f,
                bounds.top + (bounds.height() - dimension) / 2f);
        canvas.scale(dimension / 160f, dimension / 160f);
        // At full alpha this gives 112, the same alpha as the halo colour set in the constructor.
        halo.setAlpha(Math.round(112f * alpha / 255f));
        canvas.drawCircle(80f, 80f, 68f, halo);
        for (int i = 0; i < paths.length; i++) {
            // setColor resets the paint alpha to the colour's own, so setAlpha must follow it. For
            // example, 0.68 times 255 rounds to 173.
            line.setColor(colors[LINE_COLORS[i]]);
            line.setAlpha(Math.round(LINE_ALPHA[i] * alpha));
            canvas.drawPath(paths[i], line);
        }
        canvas.restoreToCount(saved);
    }

    @Override
    public void setAlpha(int value) {
        alpha = Math.max(0, Math.min(255, value));
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        line.setColorFilter(filter);
        halo.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
