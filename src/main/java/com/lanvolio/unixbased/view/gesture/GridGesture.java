/*
 * Lays channels out in a scrollable grid of 16:9 cells and handles scrolling, snapping, column
 * changes and drag-to-reorder. onSwipe sends single-pointer events to accumulate, which builds a
 * smoothed vertical velocity. Multi-pointer events go to handlePinch, and onScaleEnd turns the
 * pinch's total scale into one more or one fewer column. Each frame, updateAnimations applies the
 * fling or moves toward the row chosen by updateSnapTarget, applies drag and edge scrolling, then
 * limits the result with clampScroll. Every scroll step shifts all slots' endY and scrollY
 * together, so scrollY keeps tracking the grid top that hitTest relies on.
 */
package com.lanvolio.unixbased.view.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.view.ActivityBridge;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.model.AnimatedQuad;

public class GridGesture extends BaseGestureHandler {

    // Grid layout values
    private float bottomMargin=0;
    private float contentHeight=0;
    /**
     * Highest allowed scrollY, equal to cellHeight*expandAmount.
     */
    private float maxScrollY=0;
    /**
     * scrollY value that the snap animation moves toward.
     */
    private float snapTargetY = 0;

    //touch param
    private float dragX=0;
    private float dragY=0;
    private float velocityY=0;
    /**
     * Offset of the grid's top edge, moved in step with every slot's endY.
     */
    private float scrollY = 0;
    /**
     * Per-frame scroll set by dragCell while a dragged cell is near the top or bottom of the
     * screen; 0 otherwise.
     */
    private float edgeForce=0;
    private float touchStartX = 0;
    private float touchStartY = 0;
    private float friction =1;
    private float lastPinchSpan = 0;
    private float pinchScale = 1.0f;

    private boolean mSnapping = false;
    private boolean mMultiTouch = false;
    private boolean mTouched = false;
    /**
     * Armed on ACTION_DOWN and consumed by the first updateSnapTarget call, so at most one snap
     * row is chosen per touch.
     */
    private boolean mCheckSnap = false;

    /**
     * Largest scroll step the snap may take in one frame, converted from dp once when the class
     * loads.
     */
    private static final float SNAP_LIMIT = UiUtils.dpToPx(20f);

    @Override
    public void layoutCells(boolean animate, boolean resetZoom) {
        if (!computeLayout())
            return;
        if(renderView==null)
            return;
        // Nothing is laid out until a channel is selected, because the starting scroll depends on
        // the selected row.
        if(renderView.selectedIndex<0)
            return;
        mCheckSnap = false;
        mTouched = false;

        for (int i = 0; i < RenderView.SLOT_COUNT; i++) {
            AnimatedQuad channel = renderView.getChannel(i);
            resetCell(channel, -1);
            setAnimated(channel, animate);
        }
        // The selected row is shown second from the top, with one row above it. With 3 columns and
        // selectedIndex 7, row is 2 and the grid starts one cellHeight above the screen; rows 0
        // and 1 leave y at 0.
        int row = (int) Math.floor(renderView.selectedIndex / (float) columnCount);
        float y=0;
        if(row>0) {
            row--;
            y=-cellHeight*(float)row;
        }
        int index=0;
        for(int r=0;r<rowCount;r++) {
            for(int c=0;c<columnCount;c++) {
                AnimatedQuad channel=renderView.getChannel(index);
                layoutCell(channel, c, r,1,0,y);
                index++;
            }
            // The count check runs only after a whole row, so a partly filled last row still lays
            // out all of its column slots.
            if(index>=renderView.getChannelCount())
                break;
        }

        AnimatedQuad quad=renderView.getChannel(0);
        // endY is a cell center, so going half a cell height up from channel 0 gives the top of
        // the grid.
        if(quad!=null)
            scrollY =quad.endY - (0.5f * cellHeight);
        ActivityBridge listener=renderView.renderListener;
        if(listener!=null)
            listener.onVisibleChannels( -1);
    }

    @Override
    public void onSwipe(MotionEvent event) {
        if(!inputEnabled)
            return;
        // Each ACTION_DOWN arms one snap check and restores full friction for the new gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragX = 0;
            dragY = 0;
            mCheckSnap = true;
            mTouched = true;
            friction = 1;
        }
        // Once two pointers are seen, the rest of the gesture, its release included, goes to
        // handlePinch.
        if(event.getPointerCount()>1) {
            mMultiTouch =true;
            velocityY = 0;
        }
        if (mMultiTouch) {
            handlePinch(event);
        }else {
            accumulate(event);
            if(event.getAction() == MotionEvent.ACTION_CANCEL||
                    event.getAction() == MotionEvent.ACTION_OUTSIDE||
                    event.getAction()== MotionEvent.ACTION_UP)
                mTouched = false;
        }
    }

    @Override
    public boolean isAnimating() {
        // A pending snap also keeps frames coming.
        if(mSnapping||velocityY!=0)
            return true;
        return super.isAnimating();
    }

    @Override
    public void updateAnimations() {
        if(renderView==null)
            return;
        long now = System.currentTimeMillis();

        // Fling and snap do not run together: the snap only advances on frames with no fling
        // velocity.
        if(velocityY!=0){
            // Same friction as the free-form view: friction decays by 0.003 per frame after
            // release.
            velocityY*=friction;
            scrollY +=velocityY;
            for(int i=0;i<RenderView.SLOT_COUNT;i++) {
                AnimatedQuad channel = renderView.getChannel(i);
                if(channel!=null)
                    channel.endY+=velocityY;
            }
            if(!mTouched){
                friction-=0.003f;
                if(friction <0)
                    friction =0;
            }
            if(-1<velocityY&&velocityY<1)
                velocityY=0;

            // When a released fling dies out, the snap row is chosen, but only if this touch's
            // snap check is still armed.
            if(velocityY==0&&!mTouched)
                updateSnapTarget();
        }else if(mSnapping){
            //slowdown and snap
            float diff = snapTargetY - scrollY;
            // Moves toward snapTargetY at most SNAP_LIMIT per frame. The final step applies the
            // whole remainder and lands exactly.
            if (diff > SNAP_LIMIT)diff = SNAP_LIMIT;
            if (diff < -SNAP_LIMIT)diff = -SNAP_LIMIT;
            for(int i=0;i<RenderView.SLOT_COUNT;i++) {
                AnimatedQuad channel = renderView.getChannel(i);
                if(channel!=null)
                    channel.endY+=diff;
            }
            scrollY +=diff;
            if(-SNAP_LIMIT <diff&&diff<SNAP_LIMIT)
                mSnapping=false;
        }

        // dragCell runs every frame, not only on move events, so edge scrolling goes on while the
        // finger holds still.
        if (-1 < activeIndex)
            dragCell(renderView.getChannel(activeIndex), touchX, touchY);
        if(edgeForce!=0) {
            for(int i=0;i<RenderView.SLOT_COUNT;i++) {
                AnimatedQuad channel = renderView.getChannel(i);
                if(channel!=null)
                    channel.endY+=edgeForce;
            }
            scrollY+=edgeForce;
        }

        // Clamping comes after all movement, so a fling, snap or edge scroll past a limit is
        // undone in the same frame.
        clampScroll();
        for(int i=0;i<RenderView.SLOT_COUNT;i++) {
            AnimatedQuad channel = renderView.getChannel(i);
            if(channel!=null)
                channel.update(now,0,0,1.0f);
        }
    }

    /**
     * Returns false without changing layout values when there is no render view or no screen size.
     * A column count below 1 is forced to 1 and passed back to the render view.
     */
    public boolean computeLayout() {
        if(renderView==null)
            return false;
        if(screenWidth<1||screenHeight<1){
            if (AppConfig.DEBUG)Log.w("3R_RenderModule", "Invalid screen size: "+screenWidth+", "+ screenHeight);
            return false;
        }
        if(columnCount<1) {
            columnCount = 1;
            renderView.setGridSize( columnCount);
        }
        // rowCount rounds up, so 10 channels in 3 columns need 4 rows. The row pitch maxHeight
        // adds expandAmount of a cell height as a gap.
        rowCount = (int)Math.ceil((renderView.getChannelCount())/ (float) columnCount);
        cellWidth = screenWidth / (float)columnCount;
        cellHeight = cellWidth*0.5625f;

        float maxHeight=cellHeight + (cellHeight * expandAmount);
        maxScrollY = cellHeight * expandAmount;

        contentHeight =rowCount*maxHeight;

        float spacing=screenHeight*0.8f;
        // Keeps room for at least twice the column count in rows, or as many rows as fit in 80% of
        // the screen. On 1080x1920 with 3 columns and expandAmount 0: cellHeight 202.5, max(6,7)=7
        // rows, so bottomMargin=502.5.
        int minRow=Math.max(columnCount<<1, (int)Math.floor(spacing/maxHeight));
        bottomMargin = screenHeight-(minRow*maxHeight) - maxScrollY;
        if(bottomMargin<0)
            bottomMargin =0;
        return true;
    }

    /**
     * Any touch event stops a running snap. Vertical velocity is smoothed as (old + 2*dy)*0.33;
     * horizontal motion never scrolls the grid.
     */
    private void accumulate(MotionEvent event) {
        mSnapping = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                touchStartY = event.getY();
                velocityY = 0;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                // On release with no velocity left, the snap row is chosen at once; otherwise
                // updateAnimations chooses it when the fling stops.
                boolean released = mTouched;
                mTouched = false;
                if(released&&velocityY==0)
                    updateSnapTarget();
                return;
        }

        float x = event.getX();
        float y = event.getY();
        float dx = x - touchStartX;
        float dy = y - touchStartY;

        velocityY = (velocityY + dy + dy) * 0.33f;
        dragX=(dragX+dx+dx)*0.33f;
        dragY=(dragY+dy+dy)*0.33f;

        touchStartX = x;
        touchStartY = y;
    }

    /**
     * Maps a screen point to a channel index by removing the scroll offset and dividing by the
     * cell size. With 3 columns, cellWidth 360, cellHeight 202.5 and scrollY -202.5, the point
     * (400, 300) becomes content y 502.5, column 1, row 2, index 7. Points outside the grid or
     * past the channel count give -1.
     */
    private int hitTest(float x,float y){
        if(renderView==null)
            return -1;
        y-= scrollY;
        int cx=(int) Math.floor(x / cellWidth);
        int cy=(int) Math.floor(y / cellHeight);
        if (cx >= 0 && cx < columnCount && cy >= 0 && cy < rowCount) {
            int index = cy * columnCount + cx;
            if (index < renderView.getChannelCount())
                return index;
        }
        return -1;
    }

    // Keep the grid scroll offset between its top and bottom limits
    private void clampScroll() {
        if(renderView==null)
            return;
        // Lowest allowed offset. Content taller than the screen can scroll until its bottom sits
        // bottomMargin above the screen bottom; otherwise the limit is 0. The top limit is
        // maxScrollY.
        float minY = contentHeight + bottomMargin > screenHeight ? -contentHeight + screenHeight - bottomMargin : 0;
        float diff = 0;
        boolean clamped = false;
        // Hitting either limit stops the fling and the edge scroll, and lets an armed snap check
        // run. With 30 channels in 3 columns (10 rows of 202.5) and bottomMargin 502.5 on a 1920
        // px screen, minY is -607.5.
        if (scrollY > maxScrollY) {
            diff = maxScrollY - scrollY;
            velocityY = 0;
            edgeForce = 0;
            clamped = true;
        }
        if (scrollY < minY) {
            diff = minY - scrollY;
            velocityY = 0;
            edgeForce = 0;
            clamped = true;
        }
        if (diff != 0) {
            for (int i = 0; i < RenderView.SLOT_COUNT; i++) {
                AnimatedQuad channel = renderView.getChannel(i);
                if (channel != null)
                    channel.endY += diff;
            }
            scrollY += diff;
        }
        if (clamped)
            updateSnapTarget();
    }

    // Snap to the row whose top is closest to the top of the screen
    private void updateSnapTarget() {
        // The check is used up even when it stops at the next test because the finger is down, so
        // that touch gets no later snap.
        if (!mCheckSnap)
            return;
        mCheckSnap = false;
        if (mTouched)
            return;
        if (columnCount < 1)
            return;
        if (renderView == null)
            return;
        float nearest = screenHeight;
        int row = 0;
        // Checks the first cell of each row and picks the row whose top is nearest y=0, ignoring
        // zero-size cells. With expandAmount 0 and cellHeight 200, row 3 gives snapTargetY=-600.
        for (int i = 0; i < RenderView.SLOT_COUNT; i += columnCount) {
            AnimatedQuad channel = renderView.getChannel(i);
            if (channel != null && !(channel.getHeight() < 1) && !(channel.getWidth() < 1)) {
                float top = channel.getTop();
                if (top < 0)
                    top = -top;
                if (nearest > top) {
                    row = i / columnCount;
                    nearest = top;
                }
            }
        }
        mSnapping = true;
        // Row 0 gives exactly maxScrollY, the same value as the top scroll limit.
        snapTargetY = -(row * (cellHeight * expandAmount + cellHeight)) + cellHeight * expandAmount;
    }

    /**
     * A non-negative index starts a drag: that cell floats and moves to the touch point at scale
     * 1.2, while the others shrink to 0.8 at the current scroll. A negative index ends the drag:
     * it stops edge scrolling, lays the grid out again with animation and the current columns, and
     * reports the channel order. The unqualified selectedIndex, not renderView.selectedIndex,
     * records the slot the drag began from.
     */
    private void selectChannel(int index,float x,float y){
        if(renderView==null)
            return;
        selecting=index>-1;
        activeIndex=index;
        if(index<0) {
            selectedIndex=-1;
            pendingIndex=-1;
        }else {
            selectedIndex=index;
            pendingIndex=-1;
        }
        if(selecting) {
            int l=0;
            for(int r=0;r<rowCount;r++){
                for(int c=0;c<columnCount;c++){
                    AnimatedQuad channel = renderView.getChannel(l);
                    if(l==activeIndex){
                        renderView.setFloatingChannel(channel);
                        animateCellTo(channel,x,y, 1.2f);
                        setAnimated(channel, true);
                    }else{
                        layoutCell(channel, c, r, 0.8f, 0, scrollY);
                        setAnimated(channel,true);

                    }
                    l++;
                }
            }
        }else {
            edgeForce=0;
            layoutCells( true, false);
            renderView.notifyChannelOrder();
        }
    }

    /**
     * Release stops the fling at once. Unless a high-resolution channel is present, the released
     * cell becomes renderView.selectedIndex, which layoutCells uses to pick the starting row.
     */
    @Override
    public void onTouchRelease(MotionEvent event) {
        if(!inputEnabled)
            return;
        if(renderView ==null)
            return;

        velocityY=0;

        if(!renderView.hasHighresChannel()){
            int index=hitTest(event.getX(),event.getY());
            AnimatedQuad quad=renderView.getChannel(index);
            if(quad!=null&&quad.channelIndex<renderView.getChannelCount()){
                renderView.selectedIndex = index;
                renderView.requestRender();
            }
        }
    }

    /**
     * Only measures the pinch; the grid does not zoom live, and the total scale is applied once in
     * onScaleEnd.
     */
    private void handlePinch(MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_CANCEL||
                event.getAction() == MotionEvent.ACTION_OUTSIDE||
                event.getAction()== MotionEvent.ACTION_UP){
            mMultiTouch = false;
            mTouched = false;
            onScaleEnd(pinchScale);
            lastPinchSpan = 0;
            pinchScale = 1.0f;
            return;
        }

        //2. calculate zoom at multi touch
        if(event.getPointerCount()<2) {
            lastPinchSpan = 0;
            return;
        }
        float p0x=event.getX(0);
        float p0y=event.getY(0);
        float p1x=event.getX(1);
        float p1y=event.getY(1);
        float dsx = (p0x - p1x);
        float dsy = (p0y - p1y);
        float span = (float)Math.sqrt((dsx * dsx) + (dsy * dsy)) * 0.1f;

        if (lastPinchSpan == 0) {
            lastPinchSpan = span;
            return;
        }
        // Ratio not clamped. Here pinchScale is only the gesture factor and is reset to 1 when the
        // pinch ends.
        float s = span / lastPinchSpan;
        lastPinchSpan = span;
        pinchScale *= s;
    }

    /**
     * Changes the column count by at most one per pinch. The cap depends on the channel count:
     * more than 16 allows 4, 5 to 16 allow 2, fewer allow only 1. With 10 channels and 1 column, a
     * total scale of 0.5 gives 2 columns; above 1.4 one column is removed, down to 1.
     */
    private void onScaleEnd(float scale) {
        if(renderView==null)
            return;

        int count=renderView.getChannelCount();
        int max=count>16?4:(count>4?2:1);
        if(scale<0.7f){
            if(columnCount<max){
                columnCount++;
                renderView.setGridSize(columnCount);
                layoutCells(true,true);
            }
        }else if(scale>1.4f){
            if(columnCount>1){
                columnCount--;
                renderView.setGridSize(columnCount);
                layoutCells(true,true);
            }
        }
    }

    @Override
    public void onCellTap(MotionEvent event) {
        if(!inputEnabled)
            return;
        if(renderView==null)
            return;
        // The tap goes to the cell under the finger, found with hitTest.
        int index=hitTest(event.getX(),event.getY());
        AnimatedQuad quad=renderView.getChannel(index);
        if(quad!=null&&quad.channelIndex<renderView.getChannelCount())
            renderView.notifyChannelTouched(event,quad);
    }

    @Override
    public void onLongPress(float tx, float ty) {
        if(!inputEnabled)
            return;
        if(renderView==null)
            return;
        touchX=tx;
        touchY=ty;
        // A long press on empty space does nothing; on a cell it makes that cell the selected
        // channel and starts dragging it.
        final int index=hitTest(tx,ty);
        if(index>-1) {
            renderView.selectedIndex = index;
            selectChannel(index, tx, ty);
        }
    }

    @Override
    public void onDrag(MotionEvent event,boolean released) {
        if(!inputEnabled)
            return;
        touchX = event.getX();
        touchY = event.getY();
        // Lifting the finger ends the drag through selectChannel(-1).
        if(released)
            selectChannel( -1,0,0);
    }

    /**
     * The dragged cell's target follows the finger. Over a different slot, the previous
     * swapChannels(selectedIndex, pendingIndex) call is repeated before the start slot is swapped
     * with the new one. Dragging from 2 over 5 swaps 2 and 5 and sets pendingIndex to 5; moving on
     * to 6 repeats the 2-5 swap, then swaps 2 and 6.
     */
    private void dragCell(AnimatedQuad channel, float x, float y) {
        if(channel==null)
            return;
        if(renderView==null)
            return;

        channel.endX=x;
        channel.endY=y;
        float cutoff = screenHeight*0.8f;
        // Within the top 20% the grid moves down by EDGE_SCROLL_STEP per frame, and within the
        // bottom 20% it moves up.
        edgeForce = y < screenHeight*0.2f ? EDGE_SCROLL_STEP : (y > cutoff ? -EDGE_SCROLL_STEP : 0);
        final int index = hitTest(x, y);
        if(index>=0&& index !=activeIndex &&index<RenderView.SLOT_COUNT){
            if(pendingIndex>-1) {
                renderView.swapChannels(selectedIndex, pendingIndex);
                pendingIndex=-1;
            }
            renderView.swapChannels(selectedIndex, index);
            renderView.selectedIndex=index;
            activeIndex=index;
            if(selectedIndex!= activeIndex)
                pendingIndex= activeIndex;
            // The other cells are laid out again at scale 0.8 around the dragged one; the loop
            // skips the active slot and stops at SLOT_COUNT.
            int l=0;
            for(int r=0;r<rowCount;r++){
                for(int c=0;c<columnCount;c++) {
                    if (l >= RenderView.SLOT_COUNT)
                        return;
                    if (l == activeIndex) {
                        l++;
                        continue;
                    }
                    AnimatedQuad other = renderView.getChannel(l);
                    layoutCell(other, c, r, 0.8f, 0, scrollY);
                    setAnimated(other, true);
                    l++;
                }
            }
        }
    }
}
