/*
 * Sizes an ImageView from its drawable's intrinsic proportions during measurement. The constructor
 * reads a two-bit mode, an optional ancestor id and two ratios from styled attributes. onMeasure
 * first caps the content space by a fraction of that ancestor's size. Depending on the mode bits,
 * it then derives height from width, derives width from height, or scales the drawable to fit both
 * limits. Without a drawable, without a positive intrinsic dimension, or with no mode bit set,
 * ImageView's own measurement is used unchanged.
 */
package com.bravenix.viavallen.ayah.the.best.lagu.via.vallen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both flags come from the same integer at index 0: a value of 1 sets only
        // heightFromWidth, 2 sets only widthFromHeight, and 3 sets both, which selects the
        // fit-inside branch of onMeasure.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        this.heightFromWidth = (0x1 == (a.getInt(0, 0) & 0x1));
        this.widthFromHeight = (0x2 == (a.getInt(0, 0) & 0x2));
        // A value of -1 means no ancestor is named, and onMeasure then skips the ancestor walk.
        this.relativeToId = a.getResourceId(2, -1);
        // Both ratios default to 1.0; when both stay at 1.0 the ancestor walk is skipped even if
        // an ancestor id is set.
        this.widthRatio = a.getFloat(3, 1.0f);
        this.heightRatio = a.getFloat(1, 1.0f);
        a.recycle();
    }
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // Content space is the spec size minus padding; padding is added back when the exact specs
        // are built below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
        if (relativeToId != -1 && (heightRatio != 1.0 || widthRatio != 1.0)) {
            // The window's root has a parent that is no View, which ends the walk.
            ViewParent parent = getParent();
            View p = parent instanceof View ? (View) parent : null;
            while (p != null) {
                // Only the nearest ancestor with a matching id is used, and the break ends the
                // walk there whether or not it has layout params.
                if (p.getId() == relativeToId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // prefer the ancestor's declared size over its measured size
                        double relativeWidth;
                        // A positive lp.width is an explicit pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the
                        // ancestor's last measured width. With a width of 1000, a widthRatio of
                        // 0.5 and a paddingX of 20, relativeWidth is 480.
                        if (lp.width > 0) {
                            relativeWidth = lp.width * widthRatio - paddingX;
                        } else {
                            relativeWidth = p.getMeasuredWidth() * widthRatio - paddingX;
                        }
                        double relativeHeight;
                        if (lp.height > 0) {
                            relativeHeight = lp.height * heightRatio - paddingY;
                        } else {
                            relativeHeight = p.getMeasuredHeight() * heightRatio - paddingY;
                        }

                        // The ancestor only ever shrinks the limit: with maxHeight 600 and
                        // relativeHeight 480 the limit becomes 480, while a relativeHeight of 700,
                        // or a non-positive one, leaves it at 600.
                        if (relativeHeight > 0 && maxHeight > relativeHeight) {
                            maxHeight = relativeHeight;
                        }

                        if (relativeWidth > 0 && maxWidth > relativeWidth) {
                            maxWidth = relativeWidth;
                        }
                    }

                    break;
                } else {
                    parent = p.getParent();
                    p = parent instanceof View ? (View) parent : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (heightFromWidth) {
                if (widthFromHeight) {
                    final double dwidth = (double) d.getIntrinsicWidth();
                    final double dheight = (double) d.getIntrinsicHeight();
                    // Drawables without an intrinsic size report -1, so this check sends them to
                    // the default measurement.
                    if (dwidth > 0 && dheight > 0) {
                        // With both bits set, the smaller scale keeps the drawable inside both
                        // limits. With maxWidth 400, maxHeight 300 and a 200x100 drawable, the
                        // ratios are 2 and 3, so the scale is 2 and the content becomes 400x200.
                        // Adding 0.5 before the int cast rounds to the nearest pixel.
                        final double resizeRatio = Math.min(
                                Math.abs(maxWidth / dwidth),
                                Math.abs(maxHeight / dheight));
                        final int w = (int) (dwidth * resizeRatio + 0.5);
                        final int h = (int) (dheight * resizeRatio + 0.5);
                        super.onMeasure(
                                MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    final double dwidth = (double) d.getIntrinsicWidth();
                    if (dwidth > 0) {
                        final double dheight = (double) d.getIntrinsicHeight();
                        // Only height is derived, and the width spec passes through unchanged.
                        // With maxWidth 300 and a 100x50 drawable, h is 150.
                        final int h = (int) (maxWidth * dheight / dwidth + 0.5);
                        super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(h + paddingY, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            } else if (widthFromHeight) {
                final double dheight = (double) d.getIntrinsicHeight();
                if (dheight > 0) {
                    final double dwidth = (double) d.getIntrinsicWidth();
                    // This mirrors the branch above: with maxHeight 200 and an 80x40 drawable, w
                    // is 400, and the height spec passes through unchanged.
                    final int w = (int) (dwidth * maxHeight / dheight + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(w + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
