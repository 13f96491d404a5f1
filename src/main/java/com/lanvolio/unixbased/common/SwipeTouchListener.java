/*
 * Lets a row view be dragged sideways to reveal the views behind it, clamps the drag to their
 * combined width, and on release animates the row fully open or back to rest. The static
 * activeView holds the row currently swiped, so a drag that starts on another row first closes it.
 * The static disabled and consumeTouches flags switch handling off, or make it swallow touches,
 * for every instance at once. A GestureDetector fed the same events reports long presses and
 * confirmed single taps to the SwipeCallback, which also hears handled touches and animations.
 * Touches have no effect until setViews has received the reveal views.
 */
package com.lanvolio.unixbased.common;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class SwipeTouchListener implements View.OnTouchListener
{
    /**
     * Shared by all instances: the last row dragged past the slop. Later drags on other rows read
     * it to close that row.
     */
    @SuppressLint("StaticFieldLeak")
    public static View activeView = null;
    /**
     * When true, onTouch returns false in every instance, so the event is left to other handlers.
     */
    public static boolean disabled = false;
    /**
     * When true, onTouch still feeds the gesture detector and claims the event, but it moves
     * nothing and skips onSwipeFinished.
     */
    public static boolean consumeTouches = false;

    private boolean dragged = false;
    /**
     * True slides the row left, to a negative translation, to show the views on its right side;
     * false slides it right.
     */
    private boolean revealLeft = true;
    /**
     * The distance in pixels a finger must travel before a move counts as a drag. setViews sets it
     * from ViewConfiguration, and it stays 0 until then.
     */
    private float touchSlop = 0;

    /**
     * The raw screen x and the row's translation at ACTION_DOWN. A drag on a row that is already
     * open continues from its current offset.
     */
    private float startX = 0;
    private float startTranslation = 0;
    /**
     * Touches within leftInset of the left edge, or within rightInset of the right edge, are
     * rejected by isTouchInside.
     */
    private float rightInset = 0;
    private float leftInset = 0;

    private SwipeCallback callback = null;
    private GestureDetector gestureDetector = null;

    /**
     * The views revealed behind the row. Their widths plus horizontal margins set the maximum
     * swipe distance.
     */
    private View[] views = null;
    /**
     * The row touched last, which onSingleTapConfirmed reports to onTap.
     */
    private View lastView = null;

    /**
     * Defaults revealLeft to true.
     */
    public SwipeTouchListener(View... views)
    {
        this(true, views);
    }

    /**
     * Returns false when disabled, when no views are set, or when the touch lies outside the
     * insets, which leaves the event to others. Otherwise it returns true, so the row keeps
     * receiving the rest of the gesture.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        if (views == null || disabled)
            return false;

        if (!isTouchInside(v, event.getX()))
        {
            return false;
        }
        // Recorded before the detector runs, so a confirmed tap reports this row.
        lastView = v;
        if (gestureDetector != null)
            gestureDetector.onTouchEvent(event);

        if (consumeTouches)
        {
            return true;
        }
        else
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    this.startTranslation = v.getTranslationX();
                    this.startX = event.getRawX();
                    this.dragged = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Uses raw screen coordinates, which stay fixed while the row moves;
                    // event.getX would shift as the translation changes.
                    float deltaX = event.getRawX() - this.startX;

                    // handle available swipe action
                    if (Math.abs(deltaX) > this.touchSlop)
                    {
                        dragged = true;
                        // In animateSwipe, passing !revealLeft as reveal always gives target 0, so
                        // the previously swiped row closes.
                        if (activeView != null && activeView != v)
                        {
                            animateSwipe(activeView, !revealLeft);
                        }
                        activeView = v;
                        float totalWidth = getTotalWidth();
                        float adjustedX = startTranslation + deltaX;
                        // Example with revealLeft, total width 300 and startTranslation -100: a
                        // deltaX of -250 gives -350, which is clamped to -300. A deltaX of +150
                        // gives 50, which is clamped to 0.
                        if (revealLeft)
                        {
                            if (adjustedX > 0)
                            {
                                adjustedX = 0;
                            }
                            if (adjustedX < -totalWidth)
                            {
                                adjustedX = -totalWidth;
                            }
                        }
                        else
                        {
                            if (adjustedX < 0)
                            {
                                adjustedX = 0;
                            }
                            if (adjustedX > totalWidth)
                            {
                                adjustedX = totalWidth;
                            }
                        }
                        v.setTranslationX(adjustedX);
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    // A touch that never passed the slop counts as a tap, and the row closes.
                    // After a drag, settleView decides between open and closed.
                    if (!dragged)
                    {
                        animateSwipe(v, !revealLeft);
                    }
                    else
                    {
                        settleView(v, event);
                    }
                    break;
            }
        }
        // Runs for every handled event, DOWN and MOVE included. dragged stays false until the slop
        // is passed.
        if (callback != null)
        {
            callback.onSwipeFinished(v, dragged);
        }

        return true;
    }

    /**
     * The gesture detector is built here only when views is non-null, using the first view's
     * context. Otherwise setViews builds it once views arrive.
     */
    public SwipeTouchListener(boolean revealLeft, View... views)
    {
        if (views != null)
        {
            gestureDetector = new GestureDetector(views[0].getContext(), new GestureHandler());
            gestureDetector.setOnDoubleTapListener(new TapHandler());
        }

        setViews(views);
        setRevealLeft(revealLeft);
    }

    /**
     * A null or empty array clears views, which makes onTouch ignore touches and getTotalWidth
     * return 0. touchSlop is refreshed from the first view's context.
     */
    public void setViews(View... views)
    {
        if (views == null || views.length < 1)
        {
            this.views = null;
        }
        else
        {
            this.views = views;
        }

        if (views != null && gestureDetector == null)
        {
            gestureDetector = new GestureDetector(views[0].getContext(), new GestureHandler());
            gestureDetector.setOnDoubleTapListener(new TapHandler());
        }

        if (this.views != null && this.views.length > 0)
        {
            touchSlop = ViewConfiguration.get(this.views[0].getContext()).getScaledTouchSlop();
        }
    }

    public void setCallback(SwipeCallback callback)
    {
        this.callback = callback;
    }

    public void setRevealLeft(boolean revealLeft)
    {
        this.revealLeft = revealLeft;
    }

    /**
     * The target is -total when revealLeft and reveal are both true, +total when both are false,
     * and 0 when they differ. So reveal opens a left-revealing row but closes a right-revealing
     * one. The duration in ms is the remaining distance in pixels divided by the animation scale.
     */
    public void animateSwipe(View v, boolean reveal)
    {
        int totalWidth = getTotalWidth();
        float targetX = revealLeft ? -totalWidth : totalWidth;
        if ((revealLeft && !reveal) || (!revealLeft && reveal))
        {
            targetX = 0;
        }

        // For example, target -300, translation -100 and scale 1 give |-300 - (-100)| = 200 ms.
        long duration = (long) (Math.abs(targetX - v.getTranslationX()) / UiUtils.getAnimationScale());

        v.animate()
                .translationX(targetX)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(duration)
                .start();

        if (callback != null)
        {
            callback.onSwipeAnimating(v);
        }
    }

    /**
     * Compares the distance moved in this gesture with a third of the total width. With a total of
     * 300 and revealLeft, a move of -150 exceeds 100, so animateSwipe(v, true) opens the row; a
     * move of -60 gives reveal false, which closes it. With revealLeft false, a move of +150 gives
     * reveal false, which targets +300 and opens the row.
     */
    private void settleView(View v, MotionEvent e)
    {
        int third = getTotalWidth() / 3;
        float translation = v.getTranslationX() - startTranslation;
        if (Math.abs(translation) > third)
        {
            animateSwipe(v, translation < 0);
        }
        else
        {
            animateSwipe(v, translation > 0);
        }
    }

    /**
     * x is in the view's own coordinates. The comparisons are strict, so a touch exactly at min or
     * max counts as outside.
     */
    private boolean isTouchInside(View view, float x)
    {
        float min = leftInset;
        float max = view.getWidth() - rightInset;
        return x > min && x < max;
    }

    /**
     * Each view's layout params must be MarginLayoutParams, or the cast throws. For example, two
     * views 120 wide with margins of 10 on each side give 2 × (120 + 20) = 280.
     */
    private int getTotalWidth()
    {
        if (views == null)
        {
            return 0;
        }

        int width = 0;
        for (View revealView : views)
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) revealView.getLayoutParams();
            width += (revealView.getWidth() + (lp.leftMargin + lp.rightMargin));
        }
        return width;
    }

    /**
     * onTap and onLongPress come from the gesture detector; onSwipeFinished comes from onTouch and
     * onSwipeAnimating from animateSwipe.
     */
    public interface SwipeCallback
    {
        void onTap(View view);

        void onLongPress();

        void onSwipeFinished(View view, boolean dragged);

        void onSwipeAnimating(View view);
    }

    /**
     * Only long presses are forwarded. These return values do not affect what onTouch returns.
     */
    private class GestureHandler implements GestureDetector.OnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            if (callback != null)
            {
                callback.onLongPress();
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }
    }

    private class TapHandler implements GestureDetector.OnDoubleTapListener
    {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            // Reported only when the row was at rest at the last ACTION_DOWN, so tapping an open
            // row just closes it through the UP handling.
            if (callback != null && startTranslation == 0)
            {
                callback.onTap(lastView);
            }
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e)
        {
            return false;
        }
    }
}
