package com.lorvabex.parallax;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The leftover views draw a built-in pack through Pack, LayerSet and the renderer. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static Bitmap show(View v) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(270, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 270, 480);
        Host.settle();                                      // the load thread, then its post
        Bitmap out = Bitmap.createBitmap(270, 480, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(out));
        return out;
    }

    @Test
    public void parallaxViewShowsDusk() throws Exception {
        ParallaxView v = new ParallaxView(app);
        v.setPack(PackStore.byKey(app, "asset:dusk"));
        PackTest.seesDusk(show(v), true);
        v.release();
    }

    @Test
    public void tileViewShowsDuskPreview() throws Exception {
        Catalog.invalidate();
        Previews.clear();
        TileView t = new TileView(app);
        t.bind(Catalog.get(app).byId.get("dusk"), false, false, false);
        // The lower part lies under the tile's dark name band.
        PackTest.seesDusk(show(t), false);
    }
}
