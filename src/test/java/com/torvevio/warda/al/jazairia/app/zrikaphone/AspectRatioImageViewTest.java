/*
 * Each view is built from an attribute set and given a 200×100 bitmap, so its natural ratio is
 * 2:1. It is then measured under AT_MOST width and height bounds. The tests check how the adjust
 * flags, widthRatio and a referenceView ancestor set the measured size.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;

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

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity context = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView inflate(String adjust, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, adjust)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.referenceView, "@id/scrollview")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[]{view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesFollowTheDrawableAndTheReferenceAncestor() {
        // With a 300×300 bound, the 2:1 drawable fills the width, 300, and its height follows as
        // 150.
        assertEquals(300, measure(inflate("width|height", "1.0"), 300, 300)[0]);
        assertEquals(150, measure(inflate("width|height", "1.0"), 300, 300)[1]);
        // Adjusting the width alone still gives a height of 150.
        assertEquals(150, measure(inflate("width", "1.0"), 300, 300)[1]);
        // With a height bound of 100, the height adjust makes the width 2 × 100 = 200.
        assertEquals(200, measure(inflate("height", "1.0"), 300, 100)[0]);

        FrameLayout ancestor = new FrameLayout(context);
        ancestor.setId(R.id.scrollview);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // Inside a 400×400 ancestor whose id matches referenceView, ratio 0.5 applies to that
        // ancestor.
        AspectRatioImageView capped = inflate("width|height", "0.5");
        capped.setPadding(10, 10, 10, 10);
        ancestor.addView(capped);
        int[] size = measure(capped, 300, 300);
        // The content measures 180×90, keeping the 2:1 ratio, and the 10-pixel padding on each
        // side adds 20 to both sizes.
        assertEquals(180 + 20, size[0]);
        assertEquals(90 + 20, size[1]);
    }

    @Test
    public void inAWindowAReferenceThatNamesNoAncestorCapsNothing() {
        // setup gives a window whose hierarchy has no view with the referenceView id, so nothing
        // caps the size and the width stays at the 300 bound.
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(shown);
        AspectRatioImageView view = inflate("width|height", "0.5");
        layout.addView(view);
        shown.setContentView(layout);
        assertEquals(300, measure(view, 300, 300)[0]);
    }
}
