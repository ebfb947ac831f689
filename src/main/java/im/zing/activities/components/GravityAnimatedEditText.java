/*
 * An EditText whose hint, drawn by hand in onDraw, slides between a centered position and the left
 * edge. A touch hides the built-in hint and starts a leftward slide. When that slide ends, the
 * view switches to left gravity and takes focus with the cursor shown. Losing focus while not
 * centered clears the text and starts a slide back to the center, after which the built-in hint is
 * shown again. Each slide lasts a fixed number of frames, and every frame ends with invalidate()
 * to request the next one.
 */
package im.zing.activities.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import im.zing.R;

public class GravityAnimatedEditText extends EditText implements View.OnFocusChangeListener {

    private final Paint mFloatingHintPaint;
    private final float mHintScale;
    /**
     * Frames per slide, set to 10; lerp divides by mAnimationSteps - 1, so this must be at least
     * 2.
     */
    private final int mAnimationSteps;
    private final ColorStateList mHintColors;
    /**
     * Direction of the slide in progress, or NONE when idle; onDraw draws nothing extra while it
     * is NONE.
     */
    private Animation mAnimation;
    private int mAnimationFrame;
    private Context mContext;
    /**
     * Lets only the first touch start a leftward slide; cleared by that touch and set again when
     * focus is lost away from center.
     */
    private boolean mCanTouch;
    /**
     * Tracks whether the text was empty, so onTextChanged reacts only when emptiness changes.
     */
    private boolean mWasEmpty;

    public GravityAnimatedEditText(Context context) {
        this(context, null);
    }

    public GravityAnimatedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.floatingHintEditTextStyle);
    }

    public GravityAnimatedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFloatingHintPaint = new Paint();
        mAnimation = Animation.NONE;
        // The view is its own focus listener, so focus changes drive both the soft keyboard and
        // the slide back to center.
        setOnFocusChangeListener(this);
        TypedValue scale = new TypedValue();
        getResources().getValue(R.dimen.hintedittext_hint_scale, scale, true);
        mHintScale = scale.getFloat();
        mAnimationSteps = 10;
        mCanTouch = true;
        // Saved once so the built-in hint can be hidden with TRANSPARENT and later restored; the
        // hand-drawn hint also takes its color from these.
        mHintColors = getHintTextColors();
        mWasEmpty = TextUtils.isEmpty(getText());
        mContext = context; // Used in onFocusChange
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean value = super.onTouchEvent(event);
        if (isShown() && mCanTouch) {
            // The built-in hint is made transparent so only the moving hand-drawn copy shows; the
            // result of super.onTouchEvent is returned unchanged.
            setHintTextColor(Color.TRANSPARENT);

            mAnimation = Animation.LEFT;
            mCanTouch = false;
        }
        return value;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        boolean isEmpty = TextUtils.isEmpty(getText());
        if (mWasEmpty != isEmpty) {
            mWasEmpty = isEmpty;

            // Becoming empty restores the built-in hint, but only while the view is shown.
            if (isShown() && isEmpty) {
                setHintTextColor(mHintColors);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && v != null) {
            if (hasFocus) {
                imm.showSoftInput(v, 0);
            } else {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        if (!hasFocus && getGravity() != Gravity.CENTER) {
            mCanTouch = true;
            setText("");
            // Must follow setText(""): clearing non-empty text runs onTextChanged, which restores
            // the hint colors and would show the built-in hint during the slide.
            setHintTextColor(Color.TRANSPARENT);
            mAnimation = Animation.RIGHT;

            // Touch no longer focuses the view until a leftward slide finishes and turns it back
            // on.
            setFocusableInTouchMode(false);
            setCursorVisible(false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isAnimating = mAnimation != Animation.NONE;
        if (isAnimating) {
            mFloatingHintPaint.set(getPaint());
            mFloatingHintPaint.setColor(mHintColors.getColorForState(getDrawableState(),
                    mHintColors.getDefaultColor()));

            // Init the positions and sizes
            float normalHintPosX = getCompoundPaddingLeft() + getScrollX();
            float normalHintPosY = getBaseline();
            // Centers the hint: with scroll and paddings 0, width 400 and hint width 100, this
            // gives 0 + 200 - 50 - 0 = 150.
            float floatingHintPosX = getCompoundPaddingLeft() + getScrollX() + (getWidth() / 2 - (getPaint().measureText(getHint(), 0, getHint().length()) / 2)) - getCompoundPaddingRight();
            float floatingHintPosY = getBaseline();
            float normalHintSize = getTextSize();
            float floatingHintSize = getTextSize() * mHintScale;

            if (!isAnimating) {
                mFloatingHintPaint.setTextSize(floatingHintSize);
                canvas.drawText(getHint().toString(), normalHintPosX, floatingHintPosY, mFloatingHintPaint);
            } else {
                // RIGHT moves from the left position at full text size to the center at the scaled
                // size; LEFT runs the same path in reverse.
                if (mAnimation == Animation.RIGHT) {
                    drawAnimationFrame(canvas, normalHintSize, floatingHintSize, normalHintPosX,
                            floatingHintPosX, normalHintPosY, floatingHintPosY);
                } else {
                    drawAnimationFrame(canvas, floatingHintSize, normalHintSize, floatingHintPosX,
                            normalHintPosX, floatingHintPosY, normalHintPosY);
                }

                // Incremented after drawing, so frames 0 to 9 are drawn and the slide finishes
                // when the counter reaches 10.
                mAnimationFrame++;

                if (mAnimationFrame == mAnimationSteps) {
                    if (mAnimation == Animation.LEFT) {
                        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        setFocusableInTouchMode(true);
                        requestFocus();
                        setCursorVisible(true);
                    } else {
                        setGravity(Gravity.CENTER);
                        setHintTextColor(mHintColors);
                    }

                    mAnimation = Animation.NONE;
                    mAnimationFrame = 0;
                }

                // Requests the next frame; after the final frame mAnimation is NONE, so that
                // redraw adds nothing.
                invalidate();
            }
        }
    }

    private void drawAnimationFrame(Canvas canvas, float fromSize, float toSize, float fromX,
            float toX, float fromY, float toY) {
        float textSize = lerp(fromSize, toSize);
        float hintPosY = lerp(fromY, toY);
        float hintPosX = lerp(fromX, toX);

        mFloatingHintPaint.setTextSize(textSize);
        canvas.drawText(getHint().toString(), hintPosX, hintPosY, mFloatingHintPaint);
    }

    private float lerp(float fromSize, float toSize) {
        // Frame 0 gives 0 and frame 9 gives 1, so the first and last frames land exactly on the
        // endpoints; frame 3 gives 3/9.
        float mixRatio = mAnimationFrame / (float) (mAnimationSteps - 1);
        // For example, from 40 to 20 at ratio 1/3: 40 × 2/3 + 20 × 1/3 ≈ 33.33.
        return fromSize * (1.0f - mixRatio) + toSize * mixRatio;
    }

    private enum Animation {
        NONE, RIGHT, LEFT
    }

}
