/*
 * Checks that AspectRatioImageView sizes itself to the 3:2 shape of its drawable under AT_MOST
 * specs, for the "width", "height" and "width|height" adjust values, and that a targetView with
 * width and height ratios caps that size at a fraction of the ancestor. Each test builds the view
 * through view(), which passes the attributes with Robolectric's AttributeSetBuilder and sets a
 * 600x400 bitmap. measure() then applies the specs and returns the measured width and height.
 */
package ma.omaisa.aghaniwidad;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The target view and both ratios are added only when widthRatio is not null, so a caller that
     * gives widthRatio must also give heightRatio.
     */
    private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            builder.addAttribute(R.attr.targetView, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A 600x400 drawable at density 1.
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        // At 160 dpi, the platform's baseline density, the intrinsic size stays at the bitmap's
        // 600x400 pixels and is not scaled.
        drawable.setTargetDensity(160);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST makes the given sizes upper bounds, so the view may come out smaller than either
        // one.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheDrawableAspectRatioInEachMode() {
        // Mode 1 keeps the width and derives the height, mode 2 the reverse, mode 3 fits both.
        assertEquals(300, measure(view("width", null, null), 300, 1000)[0]);
        // A width of 300 at 600:400 gives 300 * 400 / 600 = 200.
        assertEquals(200, measure(view("width", null, null), 300, 1000)[1]);
        // A height of 100 gives a width of 100 * 600 / 400 = 150.
        assertEquals(150, measure(view("height", null, null), 1000, 100)[0]);
        // In a 300x300 box the width binds first, since 300 wide needs only 200 of the 300 height
        // available.
        int[] both = measure(view("width|height", null, null), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void capsAtAFractionOfTheTargetAncestor() {
        AspectRatioImageView view = view("width|height", "0.5", "0.5");
        FrameLayout target = new FrameLayout(activity);
        target.setId(android.R.id.content);
        // Halving a 400x400 target gives a 200 by 200 cap.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(view);
        int[] size = measure(view, 1000, 1000);
        assertEquals(200, size[0]);
        // A width of 200 gives a height of 200 * 400 / 600 = 133.33, cut to 133.
        assertEquals(133, size[1]);
    }

    @Test
    public void measuresInALayoutThatHoldsNoTarget() {
        // The walk passes the decor view, whose parent is the window's root, not a view.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.targetView, "@id/audio_cache_notification")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.5").build());
        // This 60x40 bitmap keeps the same 3:2 shape, and no target density is set on it.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
        // Attaching the view as content places it under the decor view, so the search for the
        // target climbs to the window's root.
        activity.setContentView(view);
        // A height of 200 means the full 300 width was kept, so no cap was applied when the id was
        // not found.
        assertEquals(200, measure(view, 300, 300)[1]);
    }
}
