/*
 * A FrameLayout that puts an inflated refresh header above its children and lets the user pull the
 * content down to start a refresh. Touches pass through dispatchTouchEvent into a GestureDetector.
 * onScroll moves every child by a damped pull distance and switches between pulling (2) and
 * release-to-refresh (1), depending on whether the header has been fully revealed. When the finger
 * lifts, state 1 starts a refresh (state 4, content held down by the header height,
 * RefreshListener.onRefresh called) and state 2 snaps back. The refresh ends with finishRefresh or
 * onRefreshFinished, which resets to state 3 and updates the last-update time.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmetia.res.AppResources;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PullRefreshView extends FrameLayout implements GestureDetector.OnGestureListener {
    /**
     * These strings are static, so all instances share them, and every constructor loads them
     * again through loadStrings.
     */
    private static String pullText;
    private static String releaseText;
    private static String loadingText;
    private static String lastUpdatePrefix;

    /**
     * Stores a child's unshifted bounds as its view tag, so offsetContent can place the child
     * relative to its resting position.
     */
    class LayoutBounds {
        int left, right, top, bottom;
        LayoutBounds(int left, int right, int top, int bottom){
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * The header's measured height, recorded in onLayout. It is the distance the content is held
     * down while refreshing, and it is 0 before the first layout.
     */
    private int overHeight;
    private View overView;
    /**
     * Set in onLayout to the last AdapterView child found. It stays null until then, or when there
     * is none, which lets onScroll skip the top-of-list checks.
     */
    private AdapterView<?> adapterView;
    private GestureDetector gestureDetector;
    private RotateAnimation flipUpAnimation;
    private RotateAnimation flipDownAnimation;

    private ImageView arrowImage;
    private RefreshListener refreshListener;
    private TextView lastUpdateText;
    private TextView stateText;
    private ProgressBar progressBar;

    public PullRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadStrings();
        gestureDetector = new GestureDetector(getContext(), this);
        initHeader();
        initAnimations();
        // initHeader and initAnimations must run first, because setState uses the header views and
        // the flip animations. Case 3 sets the arrow icon and the pull text.
        setState(3);
    }

    private void loadStrings() {
        pullText = getContext().getString(AppResources.StringIds.pullToRefresh);
        releaseText = getContext().getString(AppResources.StringIds.releaseToRefresh);
        loadingText = getContext().getString(AppResources.StringIds.refreshing);
        lastUpdatePrefix = getContext().getString(AppResources.StringIds.lastUpdated);
    }

    private void initHeader() {
        overView = inflate(getContext(), AppResources.LayoutIds.refreshHeader, null);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(overView, params);

        arrowImage = (ImageView) overView.findViewById(AppResources.ViewIds.refreshArrow);
        progressBar = (ProgressBar) overView.findViewById(AppResources.ViewIds.refreshProgress);
        stateText = (TextView) overView.findViewById(AppResources.ViewIds.refreshStateText);
        lastUpdateText = (TextView) overView.findViewById(AppResources.ViewIds.refreshLastUpdate);
        // Both labels start hidden, but setStateText and setLastUpdateTime still update their
        // text.
        stateText.setVisibility(View.GONE);
        lastUpdateText.setVisibility(View.GONE);
    }

    boolean touching = false;
    int scrollOffset = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each new touch records its raw Y as startY. onScroll measures the pull from this point,
        // not from the last move.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            scrollOffset = 0;
            startY = (int) ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // Only states 1 and 2 act when the finger lifts. A refresh in progress (4) and idle or
            // reset states are left as they are.
            if (state == 1) {
                triggerRefresh();
            } else if (state == 2) {
                resetHeader();
            }
        }
        // The detector sees each event before the children. When onScroll consumes a pull, the
        // event is rewritten to ACTION_CANCEL before it is passed on, so the child list sees a
        // cancelled touch.
        boolean consumed = gestureDetector.onTouchEvent(ev);
        if (consumed) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            return super.dispatchTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    private int startY;
    private float lastRawX;
    // 1: horizontal, 2: vertical
    private byte scrollDirection;

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (state == 4) {
            return false;
        }
        // The direction is fixed once per gesture: e1 is the gesture's down event, so its raw X
        // differs from lastRawX only when a new gesture starts. The larger axis wins and ties
        // count as vertical: dx 5 and dy 12 gives vertical.
        if (Math.abs(e1.getRawX() - lastRawX) > 1e-7) {
            lastRawX = e1.getRawX();
            float disx = e2.getRawX() - e1.getRawX();
            float disy = e2.getRawY() - e1.getRawY();
            if (Math.abs(disy) >= Math.abs(disx)) {
                scrollDirection = 2;
            } else {
                scrollDirection = 1;
            }
        }
        if (scrollDirection == 1) {
            return false;
        }

        // Pulling is allowed only when the list shows its first item with that item's top at or
        // below 0. Otherwise the list scrolls normally.
        if (adapterView != null && adapterView.getChildAt(0) != null) {
            if (adapterView.getFirstVisiblePosition() != 0) {
                return false;
            } else if (adapterView.getFirstVisiblePosition() == 0 && adapterView.getChildAt(0) != null) {
                if (adapterView.getChildAt(0).getTop() < 0) {
                    return false;
                }
            }

            // GestureDetector's distanceY is positive when the finger moves up. If the list sits
            // at or above its resting top, that upward motion is left to the list.
            if (adapterView.getTop() <= 0 && distanceY > 0) {
                return false;
            }
        }
        // The pull is damped by 2.2: a finger 220px below startY moves the content 100px. Moving
        // above startY gives a negative shift.
        int dis = (int) ((e2.getRawY() - startY) / 2.2);
        offsetContent(dis);
        // The header rests at minus its height, so its top goes above 0 only once the shift
        // exceeds that height. With an 80px header, that means a shift of more than 80px, a pull
        // of about 177px.
        if (overView != null && overView.getTop() > 0) {
            setState(1);
        } else {
            setState(2);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * The current shift of all children. onLayout adds it, so a relayout during a pull or refresh
     * keeps the content displaced.
     */
    private int offsetY;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            // The header is laid out at minus its own height and every other child at 0, each
            // shifted by offsetY. The tag keeps the unshifted bounds.
            int _top = 0;
            if (overView != null && overView == view) {
                overHeight = height;
                _top -= height;
            } else if (view instanceof AdapterView<?>) {
                adapterView = (AdapterView<?>) view;
            }
            // Children are placed in this view's own coordinates, so their left edge is 0.
            view.layout(0, _top + offsetY, width, _top + offsetY + height);
            view.setTag(new LayoutBounds(0, width, _top, _top + height));
        }
    }

    // 0: idle, 1: release to refresh, 2: pulling, 3: reset, 4: refreshing
    private int state = 0;

    /**
     * Cases 1 and 2 animate only when coming from the other state, so the repeated calls during
     * one scroll do not restart the arrow flip. The new state is always stored.
     */
    private void setState(int newState) {
        switch (newState) {
            case 1:
                if (state == 2) {
                    arrowImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipUpAnimation);
                    setStateText(releaseText);
                }
                break;
            case 2:
                if (state == 1) {
                    arrowImage.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    arrowImage.clearAnimation();
                    arrowImage.startAnimation(flipDownAnimation);
                    setStateText(pullText);
                }
                break;
            case 3:
                // Zeroing offsetY does not move the views. resetHeader follows this with
                // offsetContent(0).
                offsetY = 0;
                arrowImage.setImageResource(AppResources.DrawableIds.refreshArrow);
                arrowImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                setStateText(pullText);
                break;
            case 4:
                progressBar.setVisibility(View.VISIBLE);
                arrowImage.clearAnimation();
                arrowImage.setVisibility(View.INVISIBLE);
                setStateText(loadingText);
                break;
            default:
        }
        state = newState;
    }

    private void resetHeader() {
        setState(3);
        offsetContent(0);
    }

    /**
     * Holds the content down by the header height so the header stays fully visible. With no
     * listener set, the refresh finishes immediately with the current time, which resets the
     * header.
     */
    private void triggerRefresh() {
        setState(4);
        offsetContent(overHeight);
        if (refreshListener != null) {
            refreshListener.onRefresh();
        } else {
            onRefreshFinished(false, System.currentTimeMillis(), "");
        }
    }

    /**
     * Lets code start a refresh without a touch. Before the first layout, overHeight is 0, so
     * nothing visibly moves.
     */
    public void startRefresh() {
        triggerRefresh();
    }

    private void offsetContent(int dis) {
        offsetY = dis;
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            View view = getChildAt(i);
            // Children tagged in onLayout are shifted from their stored resting bounds. An
            // untagged child is shifted from its current position instead.
            LayoutBounds bounds = (LayoutBounds)view.getTag();
            if (view.getTag() == null) {
                LayoutBounds newBounds = new LayoutBounds(view.getLeft(), view.getLeft() + view.getWidth(), view.getTop(), view.getTop() + view.getHeight());
                view.layout(newBounds.left, newBounds.top + dis, newBounds.right, newBounds.bottom + dis);
            } else {
                view.layout(bounds.left, bounds.top + dis, bounds.right, bounds.bottom + dis);
            }
        }
        invalidate();
    }

    private void initAnimations() {
        // The arrow turns 180 degrees about its centre in 150 ms. setFillAfter keeps the final
        // angle after the animation ends.
        flipUpAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        flipUpAnimation.setInterpolator(new LinearInterpolator());
        flipUpAnimation.setDuration(150);
        flipUpAnimation.setFillAfter(true);

        flipDownAnimation = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
        flipDownAnimation.setInterpolator(new LinearInterpolator());
        flipDownAnimation.setDuration(150);
        flipDownAnimation.setFillAfter(true);
    }

    private void setStateText(String text) {
        stateText.setText(text);
    }

    private long lastUpdateTime = 0;

    public void onRefreshFinished(boolean isSuccess, long time, String message) {
        setLastUpdateTime(time);
        // Only pulling, release or refreshing states reset the header. In idle or reset states,
        // only the time label changes.
        if (state != 0 && state != 3) {
            resetHeader();
        }
    }

    public void finishRefresh() {
        onRefreshFinished(true, System.currentTimeMillis(), null);
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    public void setLastUpdateTime(long time) {
        lastUpdateTime = time;
        // A time of 0 clears the label. Any other value shows the prefix followed by "MM/dd
        // HH:mm", formatted in the default locale and time zone.
        if (lastUpdateTime == 0) {
            lastUpdateText.setText("");
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("MM/dd HH:mm");

            String timeText = formatter.format(new Date(lastUpdateTime));
            lastUpdateText.setText(lastUpdatePrefix + timeText);
        }
        lastUpdateText.invalidate();
    }

    public interface RefreshListener {
        public void onRefresh();
    }
}
