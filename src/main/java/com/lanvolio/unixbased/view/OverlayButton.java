/*
 * A FrameLayout overlay that, when shown, fades in and slides two groups of buttons out from an
 * anchor view: upper buttons rise in columns to the anchor's left, lower buttons drop below it.
 * show() pads the overlay so its content starts at the anchor's top-left, sets column
 * translations, then starts the slide and fade animations. hide() slides every button back to
 * translationY 0 and fades out, and the shared animator listener makes the view invisible once a
 * fade ends with overlayShown false. A finger lift on the background or a click on any button
 * calls hide(). show() and hide() do nothing until setAnchor has supplied a view.
 */
package com.lanvolio.unixbased.view;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import com.lanvolio.unixbased.common.UiUtils;

public class OverlayButton extends FrameLayout {

    public interface OverlayListener {
        void onButtonClick(View v);
        void onOverlayStateChanged(boolean on);
    }

    private Button[] upperButtons;
    private Button[] lowerButtons;
    private ButtonClickListener clickListener;
    private OverlayListener overlayListener;
    private View anchor = null;
    /**
     * Set before each fade starts and read by OverlayAnimatorListener when the fade ends, to
     * decide visibility and the state reported to the listener.
     */
    private boolean overlayShown = false;
    /**
     * Pixels converted from dp: show() shifts the overlay's padding right by this amount, and
     * layoutUpperButtons shifts upper buttons left by it.
     */
    private int indentOffset = 0;
    /**
     * Pixel gap added between stacked buttons, both upward and downward.
     */
    private int buttonOffset = 0;

    public OverlayButton(Context context) {
        super(context);
        initView();
    }

    public OverlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public OverlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setClipToPadding(false);
        clickListener = new ButtonClickListener();

        // The duration and listener set here apply to the fades that show() and hide() start
        // through animate(), so each fade reports its end through OverlayAnimatorListener.
        animate().setListener(new OverlayAnimatorListener()).setDuration(200);

        // disallow click-through
        setOnTouchListener(new OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                // Every event is consumed by returning true, so touches never reach views behind
                // the overlay; only the finger lift closes it.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    hide();
                }
                return true;
            }
        });
    }

    /**
     *
     * @return number of buttons this overlay has
     */
    public int getButtonCount() {
        // A null array counts as zero buttons.
        int count = 0;
        if(upperButtons != null) {
            count += upperButtons.length;
        }
        if(lowerButtons != null) {
            count += lowerButtons.length;
        }
        return count;
    }

    /**
     * Set a new anchor view. The overlay will be positioned at this view's top-left corner.
     * @param anchor
     */
    public void setAnchor(View anchor) {
        this.anchor = anchor;
    }

    public void setButtonOffsetDp(int offset) {
        this.buttonOffset = (int) UiUtils.dpToPx(offset);
    }

    public void setIndentOffsetDp(int offset) {
        this.indentOffset = (int) UiUtils.dpToPx(offset);
    }

    /**
     * Set lower buttons. These are initially positioned at the overlay button position,
     * and slide down as the overlay is animated.
     * @param lowerButtons
     */
    public void setLowerButtons(Button... lowerButtons) {
        this.lowerButtons = lowerButtons;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        for(Button b : lowerButtons) {
            // One WRAP_CONTENT params object is shared by all buttons, so each starts at the
            // padded top-left, that is, at the anchor's corner.
            addView(b, params);
            b.setOnClickListener(clickListener);
        }
    }

    public void setOnOverlayListener(OverlayListener listener) {
        this.overlayListener = listener;
    }

    /**
     * Set the upper buttons. They will be layed out to the left of the anchor.
     * If more than 10 are specified, they will be layed out in multiple columns. No checks
     * are made, it is the users responsibility to not use too many buttons.
     * @param upperButtons
     */
    public void setUpperButtons(Button... upperButtons) {
        this.upperButtons = upperButtons;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        for(Button b : upperButtons) {
            addView(b, params);
            b.setOnClickListener(clickListener);
        }
    }

    private void animateLowerButtons(Interpolator interpolator) {
        if(lowerButtons == null || lowerButtons.length < 1) {
            return;
        }
        // layout lower buttons
        int maxWidth = getResources().getDisplayMetrics().widthPixels;
        int maxHeight = getResources().getDisplayMetrics().heightPixels;
        // The first lower button starts one anchor height down. For example, with a 48 px anchor,
        // 40 px buttons and an 8 px buttonOffset, the targets are 48, 96 and 144.
        int offset = anchor.getHeight();
        for(Button b : lowerButtons) {
            // Resetting to 0 makes each slide start from the anchor corner, even if an earlier
            // animation left the button elsewhere.
            b.setTranslationY(0);
            b.animate()
                    .setInterpolator(interpolator)
                    .setDuration(200)
                    .translationY(offset)
                    .start();

            // The measured height is needed only for the next button's offset, so measuring after
            // this button's animation has started is enough.
            b.measure(maxWidth, maxHeight);
            offset += b.getMeasuredHeight() + buttonOffset;
        }
    }

    private class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // The listener hears of the click before hide() begins the collapse.
            if(overlayListener != null) {
                overlayListener.onButtonClick(v);
            }
            hide();
        }
    }

    private class OverlayAnimatorListener implements Animator.AnimatorListener {
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Only a hiding fade makes the view invisible; after show()'s fade it stays visible.
            if(!overlayShown) {
                setVisibility(INVISIBLE);
            }
            if(overlayListener != null) {
                overlayListener.onOverlayStateChanged(overlayShown);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation, boolean isReverse) {
        }

        @Override
        public void onAnimationStart(Animator animation, boolean isReverse) {
        }
    }

    /**
     * Walks the views from last to first, so the last colSize views get translationX 0 and each
     * earlier group shifts right by colWidth. For example, with 12 views and colSize 10, indices
     * 11 to 2 stay at 0 and indices 1 and 0 move one colWidth right.
     */
    private void layoutColumns(int colSize, float colWidth, View...views) {
        if(views == null) {
            return;
        }
        float xOffset = 0;
        int count = colSize;
        for(int i = views.length; i > 0; --i) {
            final View v = views[i - 1];
            v.setTranslationX(xOffset);
            if(--count < 1) {
                xOffset += colWidth;
                count = colSize;
            }
        }
    }

    /**
     * Walks the buttons in order, stacking each above the previous one with negative Y targets,
     * and restarts at 0 after each colSize buttons. For example, with 40 px buttons and an 8 px
     * gap, the targets are -40, -88 and -136.
     */
    private void layoutUpperButtons(Interpolator interpolator, int colSize) {
        if(upperButtons != null && upperButtons.length >= 1) {
            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            int maxHeight = getResources().getDisplayMetrics().heightPixels;
            float xIndent = UiUtils.dpToPx(50);
            int offset = 0;
            int lineSize = colSize;
            for(Button b : upperButtons) {
                b.measure(maxWidth, maxHeight);
                offset -= b.getMeasuredHeight();
                // Builds on the column offset that layoutColumns has just set, moving the button
                // left by its own width and indentOffset, then right by 50 dp.
                b.setTranslationX(b.getTranslationX() - b.getMeasuredWidth() - indentOffset + xIndent);
                b.setTranslationY(0);
                b.animate().setInterpolator(interpolator).setDuration(200)
                        .translationY(offset).start();

                offset -= buttonOffset;

                --lineSize;
                if(lineSize < 1) {
                    lineSize = colSize;
                    offset = 0;
                }
            }
        }
    }

    /**
     * Convenience method to set isSelected of a given button ID.
     * @param id the ID of the button
     * @param isSelected
     */
    public void setUpperButtonSelected(int id, boolean isSelected) {
        if(upperButtons == null) {
            return;
        }
        for(Button b : upperButtons) {
            // Every upper button needs an Integer tag; a missing tag fails on unboxing, and any
            // other type fails on the cast.
            if((Integer)b.getTag() == id) {
                b.setSelected(isSelected);
            }
        }
    }

    public void show() {
        if(anchor == null) {
            return;
        }

        // reposition overlay to top left of anchor
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        int[] ownLocation = new int[2];
        getLocationOnScreen(ownLocation);
        // Both locations are screen coordinates, so their difference is the anchor's position
        // inside this overlay; the padding then puts the children's origin there.
        int xPos = anchorLocation[0] - ownLocation[0] + indentOffset;
        int yPos = anchorLocation[1] - ownLocation[1];
        setPadding(xPos, yPos, 0, 0);

        // buttons per column
        final int lineSize = 10;

        layoutColumns(lineSize, UiUtils.dpToPx(160), upperButtons);

        // start slide animation
        Interpolator interpolator = new OvershootInterpolator(2);
        // Set before any animation starts, so the fade's end callback sees the shown state.
        overlayShown = true;

        layoutUpperButtons(interpolator, lineSize);
        animateLowerButtons(interpolator);

        // Alpha is zeroed before the view becomes visible, so the overlay fades in rather than
        // flashing at its last alpha.
        setAlpha(0);
        setVisibility(VISIBLE);
        animate().setInterpolator(interpolator).alpha(1).start();
    }

    public void hide() {
        if(anchor == null) {
            return;
        }
        Interpolator interpolator = new AnticipateInterpolator(2);
        // Cleared before the fade starts, so its end callback turns the view invisible and reports
        // false.
        overlayShown = false;

        collapseUpperButtons(interpolator);
        collapseLowerButtons(interpolator);

        // This fade uses the 200 ms set in initView, the same duration as the button slides, so
        // they end together.
        animate().setInterpolator(interpolator).alpha(0).start();
    }

    /**
     * Only translationY is reset here; the column translationX stays until layoutColumns sets it
     * again on the next show().
     */
    private void collapseUpperButtons(Interpolator interpolator) {
        if(upperButtons == null || upperButtons.length < 1) {
            return;
        }
        for(Button b : upperButtons) {
            b.animate()
                    .setInterpolator(interpolator)
                    .setDuration(200)
                    .translationY(0)
                    .start();
        }
    }

    private void collapseLowerButtons(Interpolator interpolator) {
        if(lowerButtons == null || lowerButtons.length < 1) {
            return;
        }
        for(Button b : lowerButtons) {
            b.animate()
                    .setInterpolator(interpolator)
                    .setDuration(200)
                    .translationY(0)
                    .start();
        }
    }
}
