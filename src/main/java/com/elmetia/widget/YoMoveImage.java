/*
 * An ImageView that toggles a 2x zoom on double tap, can be dragged, springs back to its home
 * centre on release, and reports single taps and scale changes to a ZoomListener. onTouchEvent
 * keeps tap counters and timestamps. A Handler message sent 320 ms after a counted down reports a
 * single tap if exactly one tap is still counted. The home centre is recomputed in each layout
 * that follows a measure. onTouchEvent returns true only while zoomed, so under Android's touch
 * rules, dragging and springing back happen only in zoomed state.
 */
package com.elmetia.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class YoMoveImage extends ImageView {
    public interface ZoomListener {
        public void onScale(float scale);
        public void onSingleTap();
    }

    public YoMoveImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    private void initHandler() {
        // The message arrives 320 ms after a counted down. A move, a second tap or an uncounted
        // event clears tapCount first, and then no single tap is reported.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(tapCount == 1) {
                    tapCount = 0;
                    if (scaleListener != null) {
                        scaleListener.onSingleTap();
                    }
                }
            }
        };
    }

    /**
     * A slop of 0 means any movement of at least one pixel counts as a drag or as an offset from
     * home.
     */
    private int touchSlop = 0;
    private float centerX;
    private float centerY;
    private ZoomListener scaleListener;
    private Handler handler;

    private float downX;
    private float downY;
    private boolean zoomed;
    private int tapCount;
    private long lastClickTime;
    private long lastTouchTime;
    private boolean animating;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long curtime = System.currentTimeMillis();
        // lastTouchTime is updated on every event, including moves, so a down counts as a tap only
        // after 320 ms of no touch events. For example, a down at t=0 counts and schedules a check
        // at t=320.
        if(event.getAction() == MotionEvent.ACTION_DOWN && curtime - lastTouchTime > 320) {
            tapCount++;
            handler.sendEmptyMessageDelayed(0, 320);
        }
        else if(!zoomed) tapCount = 0;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            // A down within 300 ms of the previous recorded down is a double tap. It clears both
            // tap counters, so the pending single-tap message does nothing.
            long spectime = System.currentTimeMillis() - lastClickTime;
            if (spectime < 300) {
                tapCount = 0;
                lastClickTime = 0;

                // Zooming in doubles the frame and zooming out halves it, so a 100px view goes to
                // 200px and back to 100px.
                float scale = zoomed ? 0.5f : 2.0f;
                scaleTo(scale);
                zoomed = !zoomed;

                // scaleTo has already resized the frame. The animation starts at 1/scale of the
                // new size, which is the old size, and grows or shrinks to the new size around the
                // centre.
                ScaleAnimation trans = new ScaleAnimation(1 / scale, 1, 1 / scale, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                trans.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // While this flag is set, drag and spring-back are skipped, so they cannot
                        // fight the 300 ms zoom animation.
                        animating = true;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
                    }
                });
                trans.setDuration(300);
                startAnimation(trans);
            } else {
                lastClickTime = System.currentTimeMillis();
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            tapCount = 0;

            float x = event.getRawX();
            float y = event.getRawY();
            // The drag is incremental: the view moves by the change since the last applied point,
            // and that point then becomes the new reference.
            if(!animating && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                moveBy(x - downX, y - downY);
                downX = x;
                downY = y;
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP) {
            float fromx = getLeft();
            float fromy = getTop();
            // Target left and top that put the view's centre on the home centre. A centreX of 300
            // and a width of 200 give a left of 200.
            int cx = (int)(centerX - getWidth() / 2);
            int cy = (int)(centerY - getHeight() / 2);

            if(!animating && (Math.abs(fromx - cx) > touchSlop || Math.abs(fromy - cy) > touchSlop)) {
                moveTo(cx, cy);

                // moveTo jumps straight to the target. The translation starts at the old offset
                // and runs to 0 over 500 ms, so the view appears to glide back.
                TranslateAnimation trans = new TranslateAnimation(fromx - cx, 0, fromy - cy, 0);
                trans.setDuration(500);
                startAnimation(trans);
            }
        }
        lastTouchTime = curtime;
        if(!zoomed) return false;
        return true;
    }

    boolean measured;
    @Override
    protected void onMeasure(int widthMeasureSpec,	int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measured = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The direct layout calls in moveBy and moveTo do not measure first. This flag therefore
        // keeps them from resetting zoom or moving the home centre; only layouts after a measure
        // do that.
        if(measured) {
            resetZoomState();
            measured = false;
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            // The centre uses the measured size, so the home point is the unzoomed view's centre.
            centerX = getLeft() + w / 2;
            centerY = getTop() + h / 2;
        }
    }

    private void resetZoomState() {
        zoomed = false;
    }

    private void moveBy(float x, float y) {
        layout((int)(getLeft() + x), (int)(getTop() + y), (int)(getRight() + x), (int)(getBottom() + y));
    }

    private void moveTo(float x, float y) {
        layout((int)x, (int)y, (int)(x + getWidth()), (int)(y + getHeight()));
    }

    private void scaleTo(float scale) {
        float w = getWidth() * scale;
        float h = getHeight() * scale;
        // Scales around the centre: a 100px width at scale 2 becomes 200px, and left moves back by
        // 50.
        float left = getLeft() - (w - getWidth()) / 2;
        float top = getTop() - (h - getHeight()) / 2;
        setFrame((int)left, (int)top, (int)(left + w), (int)(top + h));

        if(scaleListener != null) scaleListener.onScale(scale);
    }

    public void setScaleListener(ZoomListener listener) {
        scaleListener = listener;
    }
}
