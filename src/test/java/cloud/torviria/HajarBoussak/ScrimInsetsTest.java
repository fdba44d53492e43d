/*
 * Checks that each of the two scrim layouts paints only the inset bands. Each layout gets a red
 * insetForeground and window insets of 10 on the left and right and 20 on the top and bottom. It
 * is then laid out at 100×100 inside a FrameLayout, drawn into a bitmap, and sampled at five
 * pixels.
 */
package cloud.torviria.HajarBoussak;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The scrim layouts paint their insetForeground over the inset bands given by the window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {

    @Test
    public void scrimCoversTheInsetBandsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build();
        // A new parent is made on each pass, so the two layouts never share a view tree.
        // FrameLayout's default params are MATCH_PARENT, so each scrim fills the whole 100×100.
        for (View scrim : new View[] {new ScrimInsetsFrameLayout(app, attrs), new ScrimInsetsLinearLayout(app, attrs)}) {
            FrameLayout parent = new FrameLayout(app);
            parent.addView(scrim);
            scrim.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 10, 20)).build());
            parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 100, 100);
            Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            parent.draw(new Canvas(picture));

            String name = scrim.getClass().getSimpleName();
            // Each point lies in one band: y=5 in the top band (rows 0–19), y=95 in the bottom
            // band (80–99), x=5 in the left band (0–9) and x=95 in the right band (90–99).
            int[][] bands = {{50, 5}, {50, 95}, {5, 50}, {95, 50}};
            for (int[] p : bands) {
                assertEquals(name + " at " + p[0] + "," + p[1], Color.RED, picture.getPixel(p[0], p[1]));
            }
            // A new ARGB_8888 bitmap starts with every pixel at zero, so (50,50), which is outside
            // every band, stays transparent unless the scrim paints its content area.
            assertEquals(name + " in the middle", Color.TRANSPARENT, picture.getPixel(50, 50));
        }
    }
}
