/*
 * Draws one of ten small line icons into its bounds, picked by the kind passed to the constructor.
 * All shapes are plotted in a 24×24 design space that draw scales and centres to fit the bounds. A
 * single Paint and Path are reused across draws, so draw resets the paint style, stroke width and
 * path each time. Colour, alpha and colour filter changes go to that Paint and request a redraw.
 */
package com.lorvabex.parallax;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Tiny vector icon set (24×24 design space), tintable via its paint. */
final class Icon extends Drawable {

    /**
     * The kind values select a case in draw; any other value draws nothing because the switch has
     * no default.
     */
    static final int SEARCH = 0, REFRESH = 1, MENU = 2, HEART = 3, HEART_ON = 4,
            BACK = 5, INFO = 6, CLOSE = 7, CHECK = 8, DOWNLOAD = 9;

    private final int kind;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Read only inside draw, so a caller that changes it must also invalidate the drawable to see
     * the new angle.
     */
    float spin;                                  // rotation (degrees) for the refresh swirl

    Icon(int kind, int color) {
        this.kind = kind;
        p.setColor(color);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * invalidateSelf asks the host view to redraw with the new colour.
     */
    void setColor(int c) { p.setColor(c); invalidateSelf(); }

    @Override public void draw(Canvas canvas) {
        float w = getBounds().width(), h = getBounds().height();
        // The scale fits the smaller side, e.g. 48×36 bounds give s = 1.5, a 36×36 square offset
        // by 6 horizontally and 0 vertically.
        float s = Math.min(w, h) / 24f;
        canvas.save();
        canvas.translate(getBounds().left + (w - 24 * s) / 2, getBounds().top + (h - 24 * s) / 2);
        canvas.scale(s, s);
        // Style is reset on every draw because REFRESH, MENU, INFO and HEART_ON switch the shared
        // paint to fill; the 2.2 width is in design units, so it scales with the icon.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2.2f);
        path.reset();
        switch (kind) {
            case SEARCH:
                canvas.drawCircle(10.5f, 10.5f, 6.5f, p);
                canvas.drawLine(15.5f, 15.5f, 20.5f, 20.5f, p);
                break;
            case REFRESH:                        // swirl + arrowhead, rotated by spin
                canvas.rotate(spin, 12, 12);
                // The arc starts at -60 degrees and sweeps 290, leaving a 70-degree gap where the
                // filled arrowhead sits.
                canvas.drawArc(new RectF(4.5f, 4.5f, 19.5f, 19.5f), -60, 290, false, p);
                p.setStyle(Paint.Style.FILL);
                path.moveTo(20.6f, 3.6f); path.lineTo(20.6f, 10.2f); path.lineTo(14.2f, 8.6f); path.close();
                canvas.drawPath(path, p);
                break;
            case MENU:                           // vertical kebab
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 5.5f, 1.9f, p);
                canvas.drawCircle(12, 12, 1.9f, p);
                canvas.drawCircle(12, 18.5f, 1.9f, p);
                break;
            case HEART:
            case HEART_ON:
                path.moveTo(12, 20.3f);
                path.cubicTo(5.5f, 15.6f, 2.6f, 12.4f, 2.6f, 8.6f);
                path.cubicTo(2.6f, 5.6f, 4.9f, 3.6f, 7.6f, 3.6f);
                path.cubicTo(9.5f, 3.6f, 11.1f, 4.6f, 12, 6.2f);
                path.cubicTo(12.9f, 4.6f, 14.5f, 3.6f, 16.4f, 3.6f);
                path.cubicTo(19.1f, 3.6f, 21.4f, 5.6f, 21.4f, 8.6f);
                path.cubicTo(21.4f, 12.4f, 18.5f, 15.6f, 12, 20.3f);
                path.close();
                // Fill plus stroke makes the filled heart match the outline heart's size.
                if (kind == HEART_ON) p.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawPath(path, p);
                break;
            case BACK:
                canvas.drawLine(19.5f, 12, 5, 12, p);
                path.moveTo(11, 5.5f); path.lineTo(4.5f, 12); path.lineTo(11, 18.5f);
                canvas.drawPath(path, p);
                break;
            case INFO:
                canvas.drawCircle(12, 12, 9, p);
                canvas.drawLine(12, 11, 12, 16.5f, p);
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 7.6f, 1.3f, p);
                break;
            case CLOSE:
                canvas.drawLine(6, 6, 18, 18, p);
                canvas.drawLine(18, 6, 6, 18, p);
                break;
            case CHECK:
                path.moveTo(5, 12.5f); path.lineTo(10, 17.5f); path.lineTo(19.5f, 7);
                canvas.drawPath(path, p);
                break;
            case DOWNLOAD:
                canvas.drawLine(12, 4, 12, 15, p);
                path.moveTo(7, 10.5f); path.lineTo(12, 15.5f); path.lineTo(17, 10.5f);
                canvas.drawPath(path, p);
                canvas.drawLine(5, 20, 19, 20, p);
                break;
        }
        // Undoes the translate, scale and any spin rotation so they never leak to the caller's
        // canvas.
        canvas.restore();
    }

    @Override public void setAlpha(int a) { p.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { p.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
