/*
 * Draws one 9:16 wallpaper card. The card shows the wallpaper's layer set, drawn by
 * ParallaxRenderer with the current tilt, or a placeholder colour with a moving shimmer until that
 * set arrives, then a dark bottom band, the name, a LIVE or NEW pill and an optional heart. bind
 * sets the wall and its flags, and load fetches the layer set for the view's current size, from
 * Previews' cache first and otherwise asynchronously. A size change drops the set and loads again,
 * and setTilt redraws with new offsets.
 */
package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

/** One wallpaper card in the library grid, rendered with parallax from
 *  async previews. */
final class TileView extends View {

    Catalog.Wall wall;
    private final ParallaxRenderer renderer = new ParallaxRenderer();
    private LayerSet set;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shade = new Paint();
    private final TextPaint name = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint badge = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    /**
     * Pixels per dp, used to scale every inset, radius and badge padding.
     */
    private final float density;

    private boolean isNew;
    private boolean isFav;
    private boolean isLive;
    private float tiltX;
    private float tiltY;
    /**
     * Start of the shimmer cycle; it is reset only when a different wall is bound.
     */
    private long bindTime;
    /**
     * Used when the wall's colour string does not parse.
     */
    private int placeholder = 0xFF15151C;

    private final Icon heart;

    TileView(Context ctx) {
        super(ctx);
        density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
        name.setColor(MainActivity.TEXT);
        name.setTextSize(13 * getResources().getDisplayMetrics().scaledDensity);
        name.setTypeface(Typeface.create(Typeface.DEFAULT, 700, false));
        badge.setTextSize(9.5f * getResources().getDisplayMetrics().scaledDensity);
        badge.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        badge.setLetterSpacing(0.08f);
        heart = new Icon(Icon.HEART_ON, 0xFFFF5A6E);
        // With clipToOutline, the hardware renderer rounds the corners at 16dp; onDraw clips by
        // hand for software canvases.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 16 * density);
            }
        });
        setClipToOutline(true);
    }

    void bind(Catalog.Wall w, boolean isNew, boolean fav, boolean moving) {
        // Rebinding the same wall id keeps the loaded set and the shimmer phase, so refreshing the
        // flags does not flash the placeholder.
        boolean same = wall != null && wall.id.equals(w.id);
        wall = w;
        this.isNew = isNew;
        this.isFav = fav;
        this.isLive = moving;
        try { placeholder = Color.parseColor(w.color); } catch (Exception ignored) { placeholder = 0xFF15151C; }
        setContentDescription(w.name);
        if (!same) {
            set = null;
            bindTime = System.currentTimeMillis();
        }
        // Before layout, when width or height is still zero, load returns early; onSizeChanged
        // calls it again once the size is known.
        load();
        invalidate();
    }

    private void load() {
        int w = getWidth(), h = getHeight();
        if (wall == null || w <= 0 || h <= 0) return;
        LayerSet cached = Previews.peek(wall, w, h);
        if (cached != null) { set = cached; return; }
        String id = wall.id;
        Previews.request(getContext(), wall, w, h, (wid, s) -> {
            // The callback can arrive after the view was rebound or resized, so the set is applied
            // only if the wall id and the width still match the request.
            if (wall != null && wall.id.equals(wid) && s != null && getWidth() == w) {
                set = s;
                invalidate();
            }
        });
    }

    /** Sets the tilt offset used when rendering. */
    void setTilt(float x, float y) {
        tiltX = x;
        tiltY = y;
        // Without a set, the shimmer branch of onDraw already schedules its own redraws.
        if (set != null) invalidate();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        int w = MeasureSpec.getSize(wSpec);
        // Height is always width × 16/9, e.g. 180 px wide gives 320 px tall; the height spec is
        // ignored.
        int h = Math.round(w * 16f / 9f);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The gradient depends on the height, so it is rebuilt here; it fades from transparent at
        // 62% of the height to 0xC8 black at the bottom.
        shade.setShader(new LinearGradient(0, h * 0.62f, 0, h,
                0x00000000, 0xC8000000, Shader.TileMode.CLAMP));
        set = null; // wrong resolution; re-request for the new size
        load();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!canvas.isHardwareAccelerated()) {
            // software fallback: clip the rounded corners ourselves
            clip.reset();
            clip.addRoundRect(0, 0, w, h, 16 * density, 16 * density, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        if (set != null) {
            renderer.draw(canvas, set, w, h, tiltX, tiltY, Previews.TILE_STRENGTH, placeholder);
        } else {
            canvas.drawColor(placeholder);
            // slow diagonal shimmer while the preview loads
            float t = ((System.currentTimeMillis() - bindTime) % 1400) / 1400f;
            fill.setShader(new LinearGradient(w * (t * 2 - 1), 0, w * (t * 2), h,
                    0x00FFFFFF, 0x14FFFFFF, Shader.TileMode.MIRROR));
            canvas.drawRect(0, 0, w, h, fill);
            fill.setShader(null);
            // Redraws about every 32 ms until a set arrives; the other branch schedules no frames.
            postInvalidateDelayed(32);
        }
        // bottom protection band
        canvas.drawRect(0, h * 0.62f, w, h, shade);
        // name
        if (wall != null) {
            float pad = 10 * density;
            // Ellipsized to the card width minus 10dp padding on each side.
            CharSequence ell = TextUtils.ellipsize(wall.name, name,
                    w - pad * 2, TextUtils.TruncateAt.END);
            canvas.drawText(ell, 0, ell.length(), pad, h - pad - 2 * density, name);
        }
        // badges
        float bx = 8 * density, by = 8 * density;
        // LIVE takes precedence over NEW, so at most one pill is drawn.
        if (isLive) { drawBadge(canvas, bx, by, "● LIVE", 0xFF0B0B0F, MainActivity.GOLD); }
        else if (isNew) { drawBadge(canvas, bx, by, "NEW", 0xFF0B0B0F, MainActivity.GOLD); }
        if (isFav) {
            int sz = Math.round(20 * density);
            // A 20dp square inset 8dp from the top-right corner.
            heart.setBounds(w - sz - Math.round(8 * density), Math.round(8 * density),
                    w - Math.round(8 * density), Math.round(8 * density) + sz);
            heart.draw(canvas);
        }
    }

    private void drawBadge(Canvas c, float x, float y, String label, int fg, int bg) {
        float tw = badge.measureText(label);
        float ph = 7 * density, pv = 4.5f * density;
        Paint.FontMetrics fm = badge.getFontMetrics();
        float th = fm.descent - fm.ascent;
        // The pill is the text width plus 7dp on each side and the text height plus 4.5dp above
        // and below; a radius of half its height gives fully round ends.
        rect.set(x, y, x + tw + ph * 2, y + th + pv * 2);
        fill.setColor(bg);
        c.drawRoundRect(rect, rect.height() / 2, rect.height() / 2, fill);
        badge.setColor(fg);
        // ascent is negative, so y + pv − ascent puts the baseline just below the top padding.
        c.drawText(label, x + ph, y + pv - fm.ascent, badge);
    }

}
