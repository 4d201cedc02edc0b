/*
 * An ImageView that sizes itself to keep its drawable's intrinsic aspect ratio, controlled by
 * styled attributes. The constructor reads a mode bit mask (bit 1 fits to width, bit 2 fits to
 * height), an optional ancestor id and two scale ratios. onMeasure can first cap the available
 * content size at a fraction of that ancestor's size. It then rewrites one or both measure specs
 * as EXACTLY and hands them to ImageView. With no drawable, or with neither mode bit set,
 * ImageView measures as usual.
 */
package net.mivorio.dev540217.app699010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthBased;
    private final boolean heightBased;
    private final double widthRatio;
    private final double heightRatio;
    private final int ratioTargetId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Values are read by index into R.styleable.AspectRatioImageView: 0 is the mode mask, 1
        // the height ratio, 2 the target id and 3 the width ratio; both ratios default to 1 and
        // the id to -1.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // A mask of 3 sets both flags, which selects the fit-inside-both branch in onMeasure.
        widthBased = (a.getInt(0, 0) & 1) == 1;
        heightBased = (a.getInt(0, 0) & 2) == 2;
        ratioTargetId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int addWidth = getPaddingLeft() + getPaddingRight();
        int addHeight = getPaddingTop() + getPaddingBottom();
        // Working sizes exclude padding, and the padding is added back when the new specs are
        // built.
        double width = MeasureSpec.getSize(widthMeasureSpec) - addWidth;
        double height = MeasureSpec.getSize(heightMeasureSpec) - addHeight;

        // The ancestor cap applies only when a target id is set and at least one ratio differs
        // from 1, so with both ratios at 1 the ancestor is never consulted.
        if (ratioTargetId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            View targetParent = null;

            // Walk up the ancestors until the target view or the top of the hierarchy is reached.
            ViewParent parent = getParent();
            while (true) {
                View view = parent instanceof View ? (View) parent : null;
                if (view == null) {
                    break;
                }
                if (view.getId() == ratioTargetId) {
                    targetParent = view;
                    break;
                }
                parent = view.getParent();
            }

            if (targetParent != null) {
                ViewGroup.LayoutParams params = targetParent.getLayoutParams();
                if (params != null) {
                    // Uses the ancestor's fixed layout size when positive, otherwise its last
                    // measured size; for example, a width of 400 with ratio 0.5 and padding 20
                    // gives a cap of 180. A cap can only lower a size, and a non-positive cap is
                    // ignored.
                    double parentWidth = (params.width > 0 ? params.width : targetParent.getMeasuredWidth()) * widthRatio - addWidth;
                    double parentHeight = (params.height > 0 ? params.height : targetParent.getMeasuredHeight()) * heightRatio - addHeight;
                    if (parentWidth > 0 && width > parentWidth) {
                        width = parentWidth;
                    }
                    if (parentHeight > 0 && height > parentHeight) {
                        height = parentHeight;
                    }
                }
            }
        }

        Drawable image = getDrawable();

        if (image == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (widthBased && heightBased) {
            double imageWidth = image.getIntrinsicWidth();
            double imageHeight = image.getIntrinsicHeight();
            // Scales by the smaller factor so the image fits both ways; content 300x300 with a
            // 200x100 image gives min(1.5, 3) = 1.5, so 300x150 plus padding. Adding 0.5 before
            // the int cast rounds to nearest.
            if (imageWidth > 0 && imageHeight > 0) {
                // Fit within both the width and the height.
                double factor = Math.min(
                        Math.abs((width) / imageWidth),
                        Math.abs(height / imageHeight));

                int dw = (int) (imageWidth * factor + 0.5) + addWidth;
                int dh = (int) (imageHeight * factor + 0.5) + addHeight;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (widthBased) {
            double imageWidth = image.getIntrinsicWidth();
            double imageHeight = image.getIntrinsicHeight();
            if (imageWidth > 0) {
                // Fit within the width.
                int dh = (int) (0.5 + width * imageHeight / imageWidth) + addHeight;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(dh, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else if (heightBased) {
            double imageHeight = image.getIntrinsicHeight();
            double imageWidth = image.getIntrinsicWidth();
            if (imageHeight > 0) {
                // Fit within the height.
                int dw = (int) (0.5 + height * imageWidth / imageHeight) + addWidth;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(dw, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
