/*
 * Paints one shared landscape bitmap, scaled to cover the drawable's bounds, anchored to the right
 * edge and centred vertically, then lays a flat colour wash over it. The bitmap is decoded once
 * into a static field on first construction and reused by every later instance.
 */
package com.norvirex.drive;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

final class BrandBackground extends Drawable {
    private static Bitmap artwork;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG |
        Paint.FILTER_BITMAP_FLAG);
    private final int wash;

    BrandBackground(Resources resources, int wash) {
        // Only the first construction decodes; inScaled false keeps the bitmap at its file's pixel
        // size, whatever the screen density.
        if (artwork == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            artwork = BitmapFactory.decodeResource(resources,
                R.drawable.brand_landscape, options);
        }
        this.wash = wash;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (artwork == null || bounds.isEmpty()) return;
        // Cover scaling takes the larger ratio, e.g. bounds 1080x1920 and art 2000x1000 give
        // max(0.54, 1.92) = 1.92, so the art becomes 3840x1920 and its left part falls outside the
        // bounds.
        float scale = Math.max((float) bounds.width() / artwork.getWidth(),
            (float) bounds.height() / artwork.getHeight());
        float width = artwork.getWidth() * scale;
        float height = artwork.getHeight() * scale;
        // Destination rectangle whose right edge is fixed at the bounds' right edge, so any
        // overflow is cropped on the left.
        RectF source = new RectF(bounds.right - width,
            bounds.centerY() - height / 2f, bounds.right,
            bounds.centerY() + height / 2f);
        canvas.drawBitmap(artwork, null, source, paint);
        // The wash covers the whole canvas after the bitmap and does not use the paint, so
        // setAlpha and setColorFilter do not change it.
        canvas.drawColor(wash);
    }

    @Override public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
