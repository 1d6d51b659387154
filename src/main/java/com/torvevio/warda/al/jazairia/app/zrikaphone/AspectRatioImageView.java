/*
 * An ImageView that sizes itself during measurement to match its drawable's aspect ratio, on the
 * axes chosen by the adjust attribute. It can also cap the space it may use to a fraction of the
 * size of a named ancestor. The constructor reads the XML attributes once into final fields.
 * onMeasure then combines them with the current drawable and padding to rewrite the measure specs
 * before handing them to ImageView's own measurement.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * Bit 1 of the adjust attribute sets this flag and bit 2 sets adjustHeight, so adjust=3 turns
   * both on and adjust=0, the default, leaves measurement to ImageView.
   */
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  /**
   * Both ratios default to 1.0. The ancestor cap runs only when a reference id is set and at least
   * one ratio differs from 1.0.
   */
  private final double widthRatio;
  private final double heightRatio;
  /**
   * -1 means no reference view was given.
   */
  private final int referenceViewId;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    int adjustFlags = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = (adjustFlags & 1) == 1;
    adjustHeight = (adjustFlags & 2) == 2;
    referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    // The TypedArray must be recycled once every value has been copied out; reading from it
    // afterwards is not allowed.
    array.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSpec = MeasureSpec.getSize(widthMeasureSpec);
    int heightSpec = MeasureSpec.getSize(heightMeasureSpec);
    int padWidth = getPaddingLeft() + getPaddingRight();
    int padHeight = getPaddingTop() + getPaddingBottom();
    // These are content sizes with padding removed, so they can be negative when padding exceeds
    // the spec size.
    double width = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
    double height = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

    // Limit the available size to a ratio of the ancestor with the reference id
    if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent p = getParent();
      View refView;
      // Walks up from the parent and stops at the nearest ancestor with the id; if none matches,
      // no cap applies. The walk ends at the top, where a window's root is no View.
      while ((refView = (p instanceof View ? (View) p : null)) != null) {
        if (refView.getId() == referenceViewId) {
          ViewGroup.LayoutParams params = refView.getLayoutParams();
          if (params != null) {
            // A positive layout width is a fixed pixel size. MATCH_PARENT, WRAP_CONTENT and 0 fall
            // back to the measured width, which may come from an earlier layout pass. Example:
            // refWidth 1000, widthRatio 0.5 and padding 20 give newWidth 480.
            int refWidth = (params.width > 0? params.width : refView.getMeasuredWidth());
            double refWidthPart = refWidth * widthRatio;
            double newWidth = refWidthPart - padWidth;
            int refHeight = (params.height > 0? params.height : refView.getMeasuredHeight());
            double refHeightPart = refHeight * heightRatio;
            double newHeight = refHeightPart - padHeight;
            // The cap only shrinks the space, so 700 becomes 480 but 300 stays 300. A non-positive
            // cap is ignored.
            if (newWidth > 0.0 && width > newWidth) width = newWidth;
            if (newHeight > 0.0 && height > newHeight) height = newHeight;
          }
          break;
        }
        p = refView.getParent();
      }
    }

    Drawable d = getDrawable();
    if (d == null) { // no image
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else if (adjustWidth && adjustHeight) { // adjust both
      double dw = d.getIntrinsicWidth();
      double dh = d.getIntrinsicHeight();
      // Drawables without an intrinsic size report -1, and then ImageView measures normally.
      if (dw <= 0 || dh <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // The image fits inside the box with its ratio kept. A 200x100 drawable in 480x400 of
        // space gives xScale 2.4 and yScale 4, so scale is 2.4 and the result is 480x240 plus
        // padding, with both axes EXACTLY. Math.abs keeps the scale non-negative when padding
        // exceeds the spec.
        double xScale = Math.abs(width / dw);
        double yScale = Math.abs(height / dh);
        double scale = Math.min(xScale, yScale);
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel.
        int drawWidth = (int) ((dw * scale) + 0.5);
        int drawHeight = (int) ((dh * scale) + 0.5);
        widthSpec = drawWidth + padWidth;
        heightSpec = drawHeight + padHeight;
        widthMode = MeasureSpec.EXACTLY;
        heightMode = MeasureSpec.EXACTLY;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpec, widthMode);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpec, heightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (adjustWidth) { // adjust width
      double dw = d.getIntrinsicWidth();
      double dh = d.getIntrinsicHeight();
      if (dw <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // The height follows from the capped width, for example 480 * 100 / 200 = 240. The
        // incoming width spec itself is passed on unchanged.
        int drawHeight = (int) ((width * dh / dw) + 0.5);
        heightSpec = drawHeight + padHeight;
        heightMode = MeasureSpec.EXACTLY;
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpec, heightMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else if (adjustHeight) { // adjust height
      double dw = d.getIntrinsicWidth();
      double dh = d.getIntrinsicHeight();
      if (dh <= 0) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      } else {
        // This mirrors the width case: for example, height 240 with a 200x100 drawable gives a
        // width of 480. Only the width spec is replaced.
        int drawWidth = (int) ((height * dw / dh) + 0.5);
        widthSpec = drawWidth + padWidth;
        widthMode = MeasureSpec.EXACTLY;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpec, widthMode);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else { // nothing to do
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
