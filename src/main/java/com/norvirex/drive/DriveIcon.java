/*
 * Strokes one of several line icons, chosen by a kind string, on a 32-unit grid that is scaled to
 * the smaller side of the view. Every icon uses the same round-joined stroke paint, and any
 * unrecognised kind falls through to a page outline. The view is hidden from accessibility, so its
 * meaning has to come from the views around it.
 */
package com.norvirex.drive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class DriveIcon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private final String kind;
    private final int color;

    DriveIcon(Context context, String kind, int color) {
        super(context);
        this.kind = kind;
        this.color = color;
        // Decorative only, so screen readers skip it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // save and restore bracket the scale, so drawing that runs after onDraw is not scaled too.
        canvas.save();
        // A 48x64 view gives scale 1.5, so the icon fills a 48x48 square at the top-left and is
        // not centred.
        float scale = Math.min(getWidth(), getHeight()) / 32f;
        canvas.scale(scale, scale);
        paint.setColor(color);
        // Stroke width is in grid units and scales with the canvas, e.g. 1.8 x 1.5 = 2.7 pixels.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // The path object is reused across draws, so it must be cleared before a new outline is
        // added.
        shape.reset();
        // kind must not be null, since equals is called on it.
        if (kind.equals("folder")) {
            shape.moveTo(4, 11); shape.lineTo(4, 7); shape.lineTo(13, 7);
            shape.lineTo(16, 10); shape.lineTo(28, 10); shape.lineTo(28, 26);
            shape.lineTo(4, 26); shape.close(); canvas.drawPath(shape, paint);
            canvas.drawLine(5, 14, 27, 14, paint);
        } else if (kind.equals("transfer")) {
            canvas.drawLine(10, 6, 10, 26, paint);
            canvas.drawLine(5, 11, 10, 6, paint); canvas.drawLine(15, 11, 10, 6, paint);
            canvas.drawLine(22, 6, 22, 26, paint);
            canvas.drawLine(17, 21, 22, 26, paint); canvas.drawLine(27, 21, 22, 26, paint);
        } else if (kind.equals("person")) {
            canvas.drawCircle(16, 10, 5, paint);
            // The arc sweeps 170 degrees starting at 185, which is the upper half of the oval.
            // Only the shoulders show, even though the oval runs past the 32-unit grid.
            canvas.drawArc(5, 18, 27, 34, 185, 170, false, paint);
        } else if (kind.equals("search")) {
            canvas.drawCircle(13, 13, 8, paint); canvas.drawLine(19, 19, 27, 27, paint);
        } else if (kind.equals("image")) {
            canvas.drawRoundRect(4, 5, 28, 27, 3, 3, paint);
            canvas.drawCircle(11, 12, 2, paint);
            shape.moveTo(5, 24); shape.lineTo(14, 16); shape.lineTo(19, 21);
            shape.lineTo(23, 17); shape.lineTo(28, 23); canvas.drawPath(shape, paint);
        } else {
            // Default icon: a page with a cut top-right corner and two text lines.
            shape.moveTo(7, 4); shape.lineTo(20, 4); shape.lineTo(26, 10);
            shape.lineTo(26, 28); shape.lineTo(7, 28); shape.close();
            canvas.drawPath(shape, paint);
            canvas.drawLine(12, 16, 21, 16, paint); canvas.drawLine(12, 21, 21, 21, paint);
        }
        canvas.restore();
    }
}
