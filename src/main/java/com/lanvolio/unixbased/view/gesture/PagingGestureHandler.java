package com.lanvolio.unixbased.view.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.view.ActivityBridge;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.model.AnimatedQuad;

/**
 * Shows channels one square page at a time. Horizontal swipes change page with wraparound, a pinch
 * changes the column count, and a held cell can be dragged over another slot to swap with it.
 */
public class PagingGestureHandler extends BaseGestureHandler {

    private int currentPage = -1;
    private float offsetY = 0;
    private float offsetX = 0;
    private float prevX = 0;
    private float prevY = 0;
    private float velocityX = 0;
    private float velocityY = 0;

    private boolean pinching;
    private float lastPinchSpan;
    private float zoomScale = 1.0F;


    public PagingGestureHandler(){
        super();
    }

    /* Handle the interaction of channels with user touch.*/

    /**
     * Returns the index of the channel intersecting the given
     * coordinates, or -1 if there is no channel at that spot.
     *
     * @param touchX coordinate for the touch
     * @param touchY coordinate for the touch
     * @return the channel overlapping that coordinate,
     * or -1 if there is no such channel
     */
    private int cellIndexAt(float touchX, float touchY){
        // The result includes the page offset. Example: 3x3 grid, page 1, cell (2,1) gives
        // 9+3+2=14. currentPage stays -1 until the first layout.
        float localX = touchX - offsetX;
        float localY = touchY - offsetY;
        int cellX = (int)Math.floor(localX / cellWidth);
        int cellY = (int)Math.floor(localY / cellHeight);
        int pageSize = columnCount * rowCount;
        if(cellX < 0 || cellX >= columnCount || cellY < 0 || cellY >= rowCount)return -1;
        return ((currentPage * pageSize) + (cellY * columnCount) + cellX);
    }

    //==== Handle scrolling ====//

    /**
     * Store the velocity vector from the current motion event
     */
    private void trackVelocity(MotionEvent event){
        float eventX = event.getX();
        float eventY = event.getY();
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                prevX = eventX;
                prevY = eventY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            // Release events leave velocity untouched so onSwipe can read the final value.
            case MotionEvent.ACTION_UP:
                return;
        }

        float deltaX = eventX - prevX;
        float deltaY = eventY - prevY;
        // Smoothed as (old + 2*delta) * 0.33. Example: old 30 and delta 15 give 19.8. On
        // ACTION_DOWN prev was just reset, so delta is 0.
        velocityX = velocityX + deltaX + deltaX;
        velocityY = velocityY + deltaY + deltaY;
        velocityX = velocityX * 0.33F; //Average the previous value with the new one
        velocityY = velocityY * 0.33F;
        prevX = eventX;
        prevY = eventY;
    }

    /**
     * Scrolls into the next grid of channels, wrapping around
     */
    private void scrollForward(){
        if(renderView == null)return;
        int pageSize = columnCount * rowCount;
        int desiredIndex = renderView.selectedIndex;
        int lastIndex = renderView.lastChannelIndex();
        // Pages are counted from selectedIndex and the last channel index; with a single page
        // (lastPage 0) nothing scrolls.
        int page = (int)Math.floor((float)desiredIndex / pageSize);
        int lastPage = (int)Math.floor((float)lastIndex / pageSize);
        if(lastPage == 0)return;
        if(page < lastPage){
            desiredIndex = (renderView.selectedIndex + pageSize);
        }else{
            // From the last page this wraps to the same slot on page 0. Example: pageSize 4,
            // lastPage 2, index 9 becomes 1.
            desiredIndex = (renderView.selectedIndex - (pageSize * lastPage));
        }
        // The target may be a placeholder, so findSelectableIndex picks a nearby real channel.
        renderView.selectedIndex = findSelectableIndex(desiredIndex);
        layoutCells(true, false);
        renderView.requestRender();
    }

    /**
     * Scrolls into the previous grid of channels, wrapping around
     */
    private void scrollBackward(){
        if(renderView == null)return;
        int pageSize = columnCount * rowCount;
        int desiredIndex = renderView.selectedIndex;
        int lastIndex = renderView.lastChannelIndex();
        int page = (int)Math.floor((float)desiredIndex / pageSize);
        int lastPage = (int)Math.floor((float)lastIndex / pageSize);
        if(lastPage == 0)return;
        if(page > 0){
            desiredIndex = (renderView.selectedIndex - pageSize);
        }else{
            // From page 0 this wraps to the same slot on the last page. Example: pageSize 4,
            // lastPage 2, index 1 becomes 9.
            desiredIndex = (renderView.selectedIndex + (pageSize * lastPage));
        }
        renderView.selectedIndex = findSelectableIndex(desiredIndex);
        layoutCells(true, false);
        renderView.requestRender();
    }

    /**
     * Places the cells in a rectangular grid,
     * adding a slot to one side depending on the handler's expand value,
     * and centering the grid on the screen.
     */
    @Override
    public void layoutCells(boolean animate, boolean resetZoom){
        // prepareLayout must run first: it sets rowCount, the cell sizes and the offsets used
        // below.
        if(!prepareLayout())return;
        if(renderView == null)return;
        int index = 0;
        int channelCount = renderView.getChannelCount();

        // Determine which page of channels
        // holds the currently focused item
        currentPage = 0;
        int pageSize = columnCount * rowCount;
        while(index < channelCount){
            int nextIndex = index + pageSize;
            if(renderView.selectedIndex >= index && renderView.selectedIndex < nextIndex)break;
            currentPage++;
            index = nextIndex;
        }
        // If selectedIndex lies past the channel count, layout starts from slot 0 on page 0.
        if(index >= channelCount) index = currentPage = 0;

        //Reset all of the channels for animation
        for(int i = 0; i < RenderView.SLOT_COUNT; i++){
            AnimatedQuad channel = renderView.getChannel(i);
            // Every slot is first sent toward a negative size at its own center, so cells off this
            // page shrink out; visible ones are then retargeted below.
            resetCell(channel, -1.0F);
            setAnimated(channel, animate);
        }

        //Enqueue animations for all visible channels
        int visibleMask = 0; //Bit mask of the onscreen channels
        for(int y = 0; y < rowCount; y++){
            for(int x = 0; x < columnCount; x++, index++){
                AnimatedQuad channel = renderView.getChannel(index);
                if (channel != null) {
                    layoutCell(channel, x, y, 1.0F, offsetX, offsetY);
                    // Java masks the shift count to 5 bits, so channels 0 and 32 set the same bit.
                    // Example: channels 0 and 3 give 9.
                    visibleMask |= 1 << channel.channelIndex;
                }
            }
        }

        ActivityBridge listener = renderView.renderListener;
        if (listener != null) listener.onVisibleChannels(visibleMask);
    }

    public void updateAnimations() {
        if (renderView == null) return;
        long now = System.currentTimeMillis();

        // A held cell follows the last touch point before every channel advances its animation.
        if (activeIndex > -1) {
            dragCell(renderView.getChannel(activeIndex), touchX, touchY);
        }

        for(int i = 0; i < RenderView.SLOT_COUNT; i++){
            AnimatedQuad channel = renderView.getChannel(i);

            if(channel == null) continue;
            channel.update(now, 0, 0, 1.0F);
        }
    }

    public boolean prepareLayout(){
        if(renderView == null)return false;
        // Returns false, leaving the layout untouched, until a screen size of at least 1x1 is
        // known.
        if(screenWidth < 1 || screenHeight < 1){
            if(AppConfig.debug) Log.w("3R_RenderModule", "Invalid screen size: " + screenWidth + ", " + screenHeight);
            return false;
        }
        // Fewer than two columns are raised to two and passed on to the slots; rows always
        // equal columns.
        if(columnCount < 2){
            columnCount = 2;
            renderView.setGridSize(columnCount);
        }
        rowCount = columnCount;
        float expandFactor = expandAmount + 1F;
        // Fits a 16:9 area. Example: 1920x1080 with expand 0.18 gives fitWidth 1574.4, which is
        // not wider than the screen. So maxWidth is 1574.4, maxHeight is 1080, and each cell is
        // 1080/1.18/n tall.
        float fitWidth = (16F / 9F) * screenHeight * (1F - expandAmount);
        float maxWidth = screenWidth;
        float baseHeight = 0.5625f * maxWidth;
        float maxHeight = expandAmount * baseHeight + baseHeight;
        // When fitWidth exceeds the screen width, the width is the limit and the height grows by
        // the expand fraction.
        if(!(fitWidth > maxWidth)){
            maxHeight = screenHeight;
            maxWidth = fitWidth;
        }
        cellWidth = maxWidth / columnCount;
        // Dividing by 1+expand leaves room for the row margins added in layoutCell, so the last
        // row ends exactly at maxHeight.
        cellHeight = maxHeight / expandFactor / rowCount;
        // A third of the spare height goes above the grid; spare width is split evenly.
        offsetY = (screenHeight - maxHeight) * 0.33F;
        offsetX = (screenWidth - maxWidth) * 0.5F;
        return true;
    }

    /**
     * Watches for touch events that form a swipe,
     * and then scrolls in that direction.
     */
    @Override
    public void onSwipe(MotionEvent event){
        if(!inputEnabled)return;
        if(renderView == null)return;
        if(processTouch(event)){
            float xAbsVel = velocityX < 0 ? -velocityX : velocityX;
            float yAbsVel = velocityY < 0 ? -velocityY : velocityY;
            // A swipe needs horizontal velocity above 30 and more than twice the vertical.
            // Rightward goes back a page, leftward goes forward.
            if(xAbsVel > 30 && xAbsVel > yAbsVel * 2){
                if(renderView.renderListener == null) return; //Can only scroll if there's a listener
                if (velocityX > 0) {
                    scrollBackward();
                }else if (velocityX < 0) {
                    scrollForward();
                }
            }
        }
    }

    private void handlePinch(MotionEvent event){
        // When the pinch ends, the accumulated scale is applied once and the pinch state is reset.
        if(event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP){
            pinching = false;
            applyZoom(zoomScale);
            lastPinchSpan = 0;
            zoomScale = 1.0F;
            return;
        }
        // With fewer than two pointers the baseline is cleared, so the next two-finger event
        // starts a fresh baseline instead of jumping.
        if(event.getPointerCount() < 2){
            lastPinchSpan = 0;
            return;
        }
        //Normalize the span to a smaller value for more reasonable sensitivity levels
        float newPinchSpan = (float)Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
        newPinchSpan = newPinchSpan * 0.1F;
        if(lastPinchSpan != 0){
            // Each event's factor is clamped to 0.1..2. Example: a span going from 30 to 45
            // multiplies the zoom by 1.5.
            float scaleFactor = newPinchSpan / lastPinchSpan;
            //Restrict the scale factor to a "sane" range
            if(scaleFactor > 2.0F){
                scaleFactor = 2.0F;
            }else if(scaleFactor < 0.1F){
                scaleFactor = 0.1F;
            }
            zoomScale *= scaleFactor;
        }
        lastPinchSpan = newPinchSpan;
    }

    private boolean processTouch(MotionEvent event){
        // Velocity restarts with each gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN){
            velocityX = 0;
            velocityY = 0;
        }
        // Once a second finger appears, the rest of the gesture is treated as a pinch until
        // release and never as a swipe.
        if(event.getPointerCount() > 1){
            pinching = true;
        }
        if(pinching){
            handlePinch(event);
            return false;
        }else{
            trackVelocity(event); //Helps to detect a swipe
            // True only on the event that ends the gesture.
            return (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_UP);
        }
    }

    /**
     * Highlights and moves a selected cell to an area where it is more visible
     *
     * @param index The index of the cell to move
     * @param newX The X coordinate to move it to
     * @param newY The Y coordinate to move it to
     * @param selected True to lift the cell out of the grid, false to settle all cells in place
     */
    private void selectCell(int index, float newX, float newY, boolean selected){
        if(renderView == null)return;
        // An index below 0 deselects. Otherwise the cell becomes both selected and active, with no
        // swap pending.
        selecting = (index > -1);
        activeIndex = index;

        //Clear any active swaps
        if(index < 0){
            selectedIndex = -1;
            pendingIndex = -1;
        }else{
            selectedIndex = index;
            pendingIndex = -1;
        }

        //Determine the page of cells
        int slot = 0;
        int channelCount = renderView.getChannelCount();
        int pageSize = columnCount * rowCount;

        // Guards the page walk below, which would never advance with a page size of 0.
        if(pageSize < 1){
            if(AppConfig.debug) Log.w("3R_RenderModule", "Invalid size: " + columnCount + " by " + rowCount);
            return;
        }

        while(slot < channelCount){
            int nextIndex = slot + pageSize;
            if(renderView.selectedIndex >= slot && renderView.selectedIndex < nextIndex)break;
            slot = nextIndex;
        }
        if(slot >= channelCount) slot = 0;

        if(selecting){
            //Position the targeted cell over the touch point, shrink the others
            for(int y = 0; y < rowCount; y++){
                for(int x = 0; x < columnCount; x++, slot++){
                    AnimatedQuad channel = renderView.getChannel(slot);
                    // While lifted, the active cell floats at 1.2x over the touch point and the
                    // others shrink to 0.8x.
                    if (slot == activeIndex && selected) {
                        renderView.setFloatingChannel(channel);
                        animateCellTo(channel, newX, newY, 1.2F);
                    } else if (selected) {
                        layoutCell(channel, x, y, 0.8F, offsetX, offsetY);
                    } else {
                        layoutCell(channel, x, y, 1F, offsetX, offsetY);
                        if(channel != null) {
                            channel.jumpToEnd(0, 0, 1);
                        }
                    }
                    setAnimated(channel, selected);
                }
            }
        }else{
            // Deselecting lays out the whole page again and reports the channel order, which a
            // drag may have changed.
            layoutCells(true, false);
            renderView.notifyChannelOrder();
        }
    }

    private void applyZoom(float scale){
        if(renderView == null)return;
        // Pinching in below 0.7 adds a column, up to gridSizeFor(channel count). Pinching out
        // above 1.4 removes one, down to 2, and at 2 calls showSelectedChannel instead. Scales in
        // between change nothing.
        if(scale < 0.7F){
            int maxCols = gridSizeFor(renderView.getChannelCount());
            if(columnCount < maxCols){
                columnCount = columnCount + 1;
                renderView.setGridSize(columnCount);
                layoutCells(true, true);
            }
        }else if(scale > 1.4F){
            if(columnCount > 2){
                columnCount = columnCount - 1;
                renderView.setGridSize(columnCount);
                layoutCells(true, true);
            }else{
                renderView.showSelectedChannel();
            }
        }
    }

    public void onCellTap(MotionEvent event){
        if(!inputEnabled)return;
        if(renderView == null)return;
        int index = cellIndexAt(event.getX(), event.getY());
        AnimatedQuad channel = renderView.getChannel(index);
        // Slots whose channelIndex is at or past the channel count are placeholders and ignore
        // taps.
        if(channel != null && channel.channelIndex < renderView.getChannelCount()){
            renderView.notifyChannelTouched(event, channel);
        }
    }

    public void onLongPress(float touchX, float touchY){
        if(!inputEnabled)return;
        if(renderView == null)return;
        this.touchX = touchX;
        this.touchY = touchY;
        int index = cellIndexAt(touchX, touchY);
        if(index > -1){
            AnimatedQuad channel = renderView.getChannel(index);
            if(channel != null && channel.channelIndex < renderView.getChannelCount()){
                // Selected before lifting so selectCell finds the page of the touched cell;
                // placeholder slots do not change the selection.
                renderView.selectedIndex = index; //Select eagerly
            }
            // The false pass lays the page out in place, then the true pass lifts the touched
            // cell.
            selectCell(index, touchX, touchY, false);
            selectCell(index, touchX, touchY, true);
        }
    }

    public void onDrag(MotionEvent event, boolean released){
        if(!inputEnabled)return;
        touchX = event.getX();
        touchY = event.getY();
        if(released){
            //Deselect and restore the view of all cells
            selectCell(-1, 0, 0, true);
        }
    }

    /**
     * Moves the cell under the user's finger.
     * Resizes the cell if it is over a cell slot.
     *
     * @param channel The channel to move to the given location
     * @param newX The X coordinate to move it to
     * @param newY The Y coordinate to move it to
     */
    private void dragCell(AnimatedQuad channel, float newX, float newY){
        if(channel == null || renderView == null){
            return;
        }

        //Move cell under finger at all times
        channel.endX = newX;
        channel.endY = newY;

        //See which cell the touch intersects, if any
        int index = cellIndexAt(newX, newY);
        // Ignored off the grid, over the cell already held, or beyond the 50 slots.
        if(index < 0 || index == activeIndex || index >= RenderView.SLOT_COUNT)return;

        //Determine the page of cells
        int slot = 0;
        int pageSize = columnCount * rowCount;
        if(pageSize < 1){
            if(AppConfig.debug) Log.w("3R_RenderModule", "Invalid size: " + columnCount + " by " + rowCount);
            return;
        }

        //Determine the current page
        while(slot < RenderView.SLOT_COUNT){
            int nextIndex = slot + pageSize;
            if(renderView.selectedIndex >= slot && renderView.selectedIndex < nextIndex)break;
            slot = nextIndex;
        }
        if(slot >= RenderView.SLOT_COUNT) slot = 0;

        //Undo the pending swap, then swap the channels for the new cell
        if(pendingIndex > -1){
            renderView.swapChannels(selectedIndex, pendingIndex);
            pendingIndex = -1;
        }
        renderView.swapChannels(selectedIndex, index);
        activeIndex = index;
        if(selectedIndex != index){
            pendingIndex = index;
        }

        //Reposition the other cells as affected by the move
        for(int y = 0; y < rowCount; y++){
            for(int x = 0; x < columnCount && slot < RenderView.SLOT_COUNT; x++){
                // The held cell is skipped so it stays under the finger.
                if (slot == activeIndex) {
                    slot++;
                    continue;
                }
                AnimatedQuad other = renderView.getChannel(slot);
                layoutCell(other, x, y, 0.8F, offsetX, offsetY);
                setAnimated(other, true);
                slot++;
            }
        }
    }

    public void onTouchRelease(MotionEvent event){
        if(!inputEnabled)return;
        if(renderView == null)return;
        // A release selects a real channel only while hasHighresChannel() is false.
        if(!renderView.hasHighresChannel()){
            int index = cellIndexAt(event.getX(), event.getY());
            AnimatedQuad channel = renderView.getChannel(index);
            if(channel != null && channel.channelIndex < renderView.getChannelCount()){
                //Select that channel
                renderView.selectedIndex = index;
                renderView.requestRender();
            }
        }
    }

}
