/*
 * Handles touch for one full-size channel that can be dragged, flung and pinch-zoomed. onSwipe
 * sends single-pointer events through accumulate and lockAxis, which build smoothed velocity and
 * drag values. Multi-pointer events go to handlePinch and zoomAt, which change zoom around the
 * pinch center. updateAnimations runs each frame: it moves the selected channel by its velocity,
 * decays that velocity once the finger is up, sizes the channel from zoom and keeps it on screen
 * with clampToBounds. layoutCells must run first, because without selectedChannel the per-frame
 * and zoom work does nothing.
 */
package com.lanvolio.unixbased.view.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.model.AnimatedQuad;

public class FreeFormGesture extends BaseGestureHandler {

    // Touch tracking
    private float dragX = 0;
    private float dragY = 0;
    private float velocityX = 0;
    private float velocityY = 0;
    /**
     * Per-frame multiplier on velocity. It is reset to 1 on ACTION_DOWN and, once the finger is
     * up, lowered by 0.003 each frame down to 0.
     */
    private float friction = 1.0f;
    /**
     * Scaled finger distance from the previous pinch event; 0 means the next two-pointer event
     * only records a baseline.
     */
    private float lastPinchSpan = 0;
    /**
     * Magnification of the selected channel, kept between 1 and 6 by zoomAt.
     */
    private float zoom = 1.0f;
    private float touchStartX = 0;
    private float touchStartY = 0;
    /**
     * Product of the per-event span ratios in the current pinch. Unlike zoom it is not held at 1
     * or above, so pinching in at zoom 1 still drives it below 0.7.
     */
    private float pinchScale = 1.0f;
    /**
     * computeLayout splits the vertical space the cell leaves over, one third above it and two
     * thirds below.
     */
    private float spaceAbove = 0;
    private float spaceBelow = 0;
    // 0 none, 1 horizontal, 2 vertical, 3 free
    private int mTouchDir = 0;
    /**
     * Stays true from the first multi-pointer event until the pinch ends, so every event goes to
     * handlePinch even after one finger lifts.
     */
    private boolean mMultiTouch = false;
    /**
     * Set by clampToBounds and cleared only on ACTION_DOWN; while it is set, onSwipe reports no
     * channel swipe.
     */
    private boolean mSnapping = false;
    private boolean mTouched = false;
    /**
     * Records whether the current pinch began at zoom exactly 1; only then can onScaleEnd switch
     * to the grid.
     */
    private boolean startedUnzoomed = false;
    /**
     * The only channel this handler moves or resizes; layoutCells takes it from
     * renderView.selectedIndex.
     */
    private AnimatedQuad selectedChannel = null;

    @Override
    public void layoutCells(boolean animate, boolean resetZoom) {
        if (!computeLayout())
            return;

        if (renderView == null)
            return;

        // Without resetZoom the current zoom carries over, and the next frame sizes the cell from
        // it.
        if(resetZoom)
            zoom = 1.0f;

        // Every slot is reset with index -1 first, so only the selected channel gets a position
        // below.
        for (int i = 0; i < RenderView.SLOT_COUNT; i++) {
            AnimatedQuad channel = renderView.getChannel(i);
            resetCell(channel, -1);
            setAnimated(channel, animate);
        }

        selectedChannel = renderView.getChannel(renderView.selectedIndex);
        if(selectedChannel==null)
            return;
        // The selected channel goes to grid cell 0,0 at scale 1, shifted down by spaceAbove into
        // the band computeLayout reserved.
        layoutCell(selectedChannel, 0, 0, 1.0f, 0, spaceAbove);
    }

    @Override
    public void onSwipe(MotionEvent event) {
        if(!inputEnabled)
            return;

        if(renderView == null)
            return;

        // handleTouch returns true only when a single-pointer gesture ends; moves and pinch events
        // stop here.
        final boolean finished = handleTouch(event);
        if (!finished)
            return;
        // A swipe counts only if the horizontal drag is over 30 px and more than twice the
        // vertical drag. For example, dragX=-40 and dragY=15 pass, because 40>30 and 40>30.
        boolean horizontalSwipe = (dragX < 0 ? -dragX : dragX) > 30
                && (dragX < 0 ? -dragX : dragX) > (2 * (dragY < 0 ? -dragY : dragY));

        //swipe external
        if (horizontalSwipe && renderView.renderListener != null && !mSnapping) {
            // dragX is a smoothed recent delta, not the total distance, so a quick flick near
            // release counts and a slow long drag does not. Each direction is reported only when
            // that edge of the channel is on screen, so a zoomed-in channel must first be panned
            // to its edge.
            if (dragX > 0 && canScrollLeft()) {
                renderView.renderListener.onChannelSwipe(false);
            } else if (dragX < 0 && canScrollRight()) {
                renderView.renderListener.onChannelSwipe(true);
            }
        }
    }

    @Override
    public void onTouchRelease(MotionEvent event) {
        if(!inputEnabled)
            return;
        // Zeroes the velocity so the channel stops where it is instead of sliding on.
        velocityX = velocityY = 0;
    }

    @Override
    public boolean isAnimating() {
        // Pending velocity keeps frames coming even when the base class has nothing animating.
        if (velocityX != 0 || velocityY != 0)
            return true;
        return super.isAnimating();
    }

    @Override
    public void updateAnimations() {
        if(selectedChannel==null)
            return;

        if(renderView == null)
            return;

        long now = System.currentTimeMillis();
        // Velocity moves the target position (endX/endY); channel.update below moves the channel
        // toward it.
        if (velocityX != 0 || velocityY != 0) {
            // Sliding
            velocityX *= friction;
            velocityY *= friction;

            selectedChannel.endX += velocityX;
            selectedChannel.endY += velocityY;

            //slowdown speed
            if (!mTouched) {
                // While the finger is down friction holds its value. After release friction also
                // multiplies the velocity every frame, so the slide slows faster and faster until
                // each component drops under 1 px and is zeroed.
                friction -= 0.003f;
                if (friction < 0) friction = 0;
            }
            //check if all velocity drops to 0
            if (-1 < velocityX && velocityX < 1)
                velocityX = 0;
            if (-1 < velocityY && velocityY < 1)
                velocityY = 0;
        }
        // Size is derived from zoom every frame, so pinch zoom takes effect here.
        selectedChannel.endWidth = cellWidth * zoom;
        // Resizing comes before clampToBounds so that the bounds use the current zoom.
        selectedChannel.endHeight = (cellHeight * zoom);

        //keep the view inside the screen bounds
        clampToBounds();

        // Update all cells
        for (int i = 0; i < RenderView.SLOT_COUNT; i++) {
            AnimatedQuad channel = renderView.getChannel(i);
            if (channel != null)
                channel.update(now, 0, 0, 1.0f);
        }
    }

    //compute cell size and the space above and below it
    public boolean computeLayout() {
        // Returns false and keeps the previous layout values while the screen size is unknown.
        if(screenWidth<1||screenHeight<1){
            if(AppConfig.DEBUG) Log.w("3R_RenderModule", "Invalid screen size: "+screenWidth+", "+screenHeight);
            return false;
        }

        float spacing = 1.0f+expandAmount;
        // The cell keeps a 16:9 shape. It fills the screen height when that width fits; otherwise
        // it fills the width with a height of 9/16 of it. On 1080x1920 with expandAmount 0,
        // maxWidth 3413.3 exceeds 1080, so the cell is 1080x607.5 and the 1312.5 px left over
        // splits into 433.1 above and 879.4 below. On 1920x1080 the cell is the whole screen and
        // both spaces are 0.
        float maxHeight = (9*screenWidth)/16f;
        float maxWidth = (16f / 9f) * screenHeight;
        maxHeight += expandAmount * maxHeight;

        float fitWidth = maxWidth * (1.0f - expandAmount);
        float width=fitWidth;
        float height=screenHeight;
        if (fitWidth > screenWidth) {
            width = screenWidth;
            height=maxHeight;
        }

        cellWidth = width;
        // Dividing by 1+expandAmount leaves room for the expand margin inside the chosen height.
        cellHeight = height / spacing;

        float rem = screenHeight - height;
        spaceAbove = 0.33f * rem;
        spaceBelow = rem - spaceAbove;
        return true;
    }

    /**
     * Each component becomes (old + 2*delta)*0.33, a running average weighted toward the newest
     * delta: from 0, two moves of 9 px give 5.94 and then 7.90. ACTION_DOWN sets the start point
     * first, so its delta is 0. Release events only clear mTouched.
     */
    private void accumulate(MotionEvent event) {
        float ox = event.getX();
        float oy = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDir = 0;
                touchStartX = ox;
                touchStartY = oy;
                velocityX = velocityY = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                mTouched = false;
                return;
        }

        //find difference on x,y to get speed
        float dx = ox - touchStartX;
        // The start point moves forward on every event, so dx and dy are per-event deltas, not
        // distances from touch-down.
        float dy = oy - touchStartY;

        velocityX = (velocityX + dx + dx) * 0.33f;
        velocityY = (velocityY + dy + dy) * 0.33f;
        dragX=(dragX+dx+dx)*0.33f;
        dragY=(dragY+dy+dy)*0.33f;
        // Axis locking may zero a velocity component but never changes dragX or dragY.
        lockAxis();

        touchStartX = ox;
        touchStartY = oy;
    }

    /**
     * Returns true only for the release of a single-pointer gesture, so a pinch can never trigger
     * a swipe.
     */
    private boolean handleTouch(MotionEvent event) {
        int action = event.getAction();

        //1. Ensure previous touch state is reset
        if(action ==MotionEvent.ACTION_DOWN) {
            dragX=0;
            dragY=0;
            mSnapping = false;
            mTouched = true;
            friction = 1;
        }
        //2. Handle multiple touch event
        if(event.getPointerCount()>1) {
            // Once a second pointer appears, velocity is dropped so no slide follows the pinch.
            mMultiTouch =true;
            velocityX = velocityY = 0;
        }

        if (mMultiTouch) {
            handlePinch(event);
        }else {
            accumulate(event);
            if(action == MotionEvent.ACTION_CANCEL||
                    action == MotionEvent.ACTION_OUTSIDE||
                    action== MotionEvent.ACTION_UP){
                mTouched = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the direction once the smoothed drag passes 10 px on either axis: one axis must exceed
     * twice the other to lock (1 or 2), otherwise the drag is free (3). Below that threshold all
     * velocity is dropped, so small jitter does not move the channel. A locked drag becomes free
     * if the other axis grows past twice the locked one, and it never locks again.
     */
    private void lockAxis()
    {
        float ax=dragX<0?-dragX:dragX;
        float ay=dragY<0?-dragY:dragY;
        if (mTouchDir == 0)
        {
            //check if moved above threshold
            if(ax<10 && ay<10){
                velocityX=0;
                velocityY=0;
                return;
            }
            if (ax > 2*ay) {
                mTouchDir = 1;
            }else if (ay > 2*ax) {
                mTouchDir = 2;
            } else {
                mTouchDir = 3;
            }
        }
        //lock x direction
        if (mTouchDir == 1)
        {
            if(ax<10 && ay<10){
                velocityY=0;
            }else if (ay> 2*ax) {
                mTouchDir = 3;
            } else {
                velocityY = 0;
            }
        }
        //lock y direction
        else if (mTouchDir == 2)
        {
            if(ax<10 && ay<10){
                velocityX=0;
            }else if (ax> 2*ay) {
                mTouchDir = 3;
            } else {
                velocityX = 0;
            }
        }
    }

    /**
     * endX/endY are centers, so x and y are the left and top edges. A cell narrower than the
     * screen is held centered; a wider one keeps its left edge between screenWidth-w and 0, so at
     * width 1080 and zoom 2 that range is -1080..0. Vertically the top edge stays between yb and
     * yt, which are equal at zoom 1 with expandAmount 0, so the cell cannot move up or down.
     * Hitting a limit stops that velocity component.
     */
    private void clampToBounds()
    {
        if(selectedChannel ==null)
            return;

        float w=cellWidth*zoom;
        float h=cellHeight*zoom;
        float xl=0;
        float xr=screenWidth-w;
        float yt=spaceAbove+h*expandAmount;
        float yb=screenHeight-spaceBelow-h*(expandAmount+1);
        float x = selectedChannel.endX - (w*0.5f);
        float y = selectedChannel.endY - (h*0.5f);

        if (xr> 0)
        {
            xl = xr*0.5f;
            xr=xl;
        }
        if (x>xl)
        {
            selectedChannel.endX +=xl-x;
            velocityX=0;
        }
        if (x<xl && x<xr)
        {
            selectedChannel.endX +=xr-x;
            velocityX=0;
        }
        if(y>yt)
        {
            selectedChannel.endY +=yt-y;
            velocityY=0;
        }
        if(y<yt&&y<yb)
        {
            selectedChannel.endY +=yb-y;
            velocityY=0;
        }
        if(velocityX!=0&&velocityY!=0)
            mSnapping = true;
    }

    /**
     * The channel's left edge counts as reached when it is at or right of the screen's left side,
     * with one pixel of slack; canScrollRight checks the right edge the same way.
     */
    private boolean canScrollLeft()
    {
        return selectedChannel !=null && selectedChannel.getLeft()>-1;
    }

    private boolean canScrollRight()
    {
        return selectedChannel !=null && selectedChannel.getRight()<screenWidth+1;
    }

    @Override
    public void onCellTap(MotionEvent event) {
        if(!inputEnabled)
            return;

        if(renderView == null)
            return;

        // A tap always goes to the selected channel, wherever it lands, as long as its
        // channelIndex is within the channel count.
        AnimatedQuad channel = renderView.getChannel(renderView.selectedIndex);
        if (channel != null && channel.channelIndex < renderView.getChannelCount())
            renderView.notifyChannelTouched(event, channel);
    }

    @Override
    public void onLongPress(float touchX, float touchY) {
        if(!inputEnabled)
            return;

        if(renderView == null)
            return;

        this.touchX = touchX;
        this.touchY = touchY;

        // No cell is picked up in this view; a long press only records the point and clears any
        // drag state.
        if (renderView.selectedIndex > -1) {
            selecting = false;
            activeIndex=-1;
        }
    }

    @Override
    public void onDrag(MotionEvent event, boolean released) {
        if(!inputEnabled)
            return;
        touchX = event.getX();
        touchY = event.getY();
        if(released) {
            selecting = false;
            activeIndex=-1;
        }
    }

    /**
     * An end action closes the pinch: onScaleEnd gets the gesture's total scale, then the baseline
     * and scale reset for the next pinch.
     */
    private void handlePinch(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_OUTSIDE ||
                action == MotionEvent.ACTION_UP) {
            mMultiTouch = false;
            mTouched = false;
            onScaleEnd(pinchScale);
            lastPinchSpan = 0;
            pinchScale = 1.0f;
            return;
        }

        //2. calculate zoom at multi touch
        if(event.getPointerCount()<2) {
            // Clearing the baseline means that when a second finger comes back, the next event
            // only records the span and the zoom does not jump.
            lastPinchSpan = 0;
            return;
        }

        //3. getting pinch point on x,y
        float p0x=event.getX(0);
        float p0y=event.getY(0);
        float p1x=event.getX(1);
        float p1y=event.getY(1);
        float dsx = (p0x - p1x);
        float dsy = (p0y - p1y);
        // The 0.1 factor cancels out in the ratio, because both spans are scaled the same way.
        float span = (float)Math.sqrt((dsx * dsx) + (dsy * dsy)) * 0.1f;

        if (lastPinchSpan == 0) {
            startedUnzoomed = (zoom == 1.0f);
            lastPinchSpan = span;
            return;
        }

        //4. update the zoom
        float cx = p1x+dsx*0.5f;
        // cx, cy is the midpoint between the two fingers.
        float cy = p1y+dsy*0.5f;
        // Each step's ratio is held between 0.1 and 2. Fingers 400 px and then 440 px apart give
        // spans 40 and 44, so s is 1.1 and zoom 1 becomes 1.1.
        float s = span / lastPinchSpan;
        if (s > 2.0f)
            s = 2.0f;
        if (s < 0.1f)
            s = 0.1f;
        lastPinchSpan = span;
        pinchScale *= s;
        zoomAt(cx, cy, s * zoom);
    }

    /**
     * Scales the channel's offset from the pinch center by scale/zoom, so the content under the
     * fingers stays put. With endX 540, cx 340 and zoom going from 1 to 2, the offset 200 becomes
     * 400 and endX becomes 740.
     */
    private void zoomAt(float cx, float cy, float scale) {
        if(selectedChannel == null)
            return;

        //configure scale limit
        if (scale < 1.0f)
            scale = 1.0f;
        else if (scale > 6.0f)
            scale = 6.0f;

        float cdx = selectedChannel.endX - cx;
        float cdy = selectedChannel.endY - cy;
        float s = scale / zoom;
        float tdx = cdx * s;
        float tdy = cdy * s;

        selectedChannel.endX=tdx+cx;
        selectedChannel.endY=tdy+cy;
        zoom = scale;
    }

    /**
     * Only a pinch that began at zoom 1 and shrank below 0.7 overall switches to the grid;
     * pinching in from a zoomed state only zooms back out.
     */
    private void onScaleEnd(float scale) {
        if(renderView == null)
            return;
        if (startedUnzoomed) {
            if (scale < 0.7f) {
                renderView.showGrid();
            }
        }
    }
}
