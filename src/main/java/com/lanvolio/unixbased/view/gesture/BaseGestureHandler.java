package com.lanvolio.unixbased.view.gesture;

import android.util.Log;
import android.view.MotionEvent;

import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.model.AnimatedQuad;

public abstract class BaseGestureHandler {

    /**
     * Computed once when the class loads.
     */
    protected static final float EDGE_SCROLL_STEP = 5F * UiUtils.dpToPx(1F);
    protected RenderView renderView = null;
    protected float screenWidth = 0;
    protected float screenHeight = 0;
    protected int columnCount = 0;
    protected int rowCount = 0;
    protected float cellWidth = 0;
    protected float cellHeight = 0;
    protected float expandAmount = 0;
    protected boolean selecting = false;
    protected int selectedIndex = -1;
    protected int pendingIndex = -1;
    protected int activeIndex = -1;
    protected float touchX = 0;
    protected float touchY = 0;
    protected boolean inputEnabled = true;

    public void disableInput(){
        inputEnabled = false;
    }

    public void setColumnCount(int newCount){
        columnCount = newCount;
        if(renderView != null) renderView.setGridSize(columnCount);
    }

    public float getExpandAmount(){
        return expandAmount;
    }

    /**
     * Animating while touch selection is active or any of the first 50 channels is still moving
     * (duration above -1).
     */
    public boolean isAnimating(){
        if(selecting) return true;
        if(renderView == null) return false;
        for(int i = 0; i < RenderView.SLOT_COUNT; i++){
            AnimatedQuad channel = renderView.getChannel(i);
            if(channel != null && channel.duration > -1) return true;
        }
        return false;
    }

    /**
     * Copies only layout state; selection, touch state and renderView are left as they are, and
     * columnCount is set without passing the grid size to the slots.
     */
    public void copyFrom(BaseGestureHandler other){
        columnCount = other.columnCount;
        rowCount = other.rowCount;
        screenWidth = other.screenWidth;
        screenHeight = other.screenHeight;
        expandAmount = other.expandAmount;
    }

    public void setScreenSize(float width, float height){
        screenWidth = width;
        screenHeight = height;
    }

    public abstract void layoutCells(boolean animate, boolean resetZoom);

    public abstract void onSwipe(MotionEvent event);

    public abstract void onCellTap(MotionEvent event);

    public abstract void updateAnimations();

    public abstract void onLongPress(float touchX, float touchY);

    public abstract void onDrag(MotionEvent event, boolean released);

    public abstract void onTouchRelease(MotionEvent event);

    public int getColumnCount(){
        return columnCount;
    }

    public void setRenderView(RenderView renderView){
        this.renderView = renderView;
    }

    public void setExpanded(boolean isExpanded){
        // Example: when expanded, each row gains 18% of a cell height as margin, and that margin
        // builds up row by row.
        expandAmount = isExpanded ? 0.18F : 0F;
    }

    /**
     * Returns index if its channel's channelIndex is below the channel count. Otherwise it searches
     * upward to slot 49, then downward to 0. A null channel, or no match in either direction,
     * gives 0.
     */
    protected int findSelectableIndex(int index){
        //Check the target channel for validity
        if(renderView == null) return 0;
        AnimatedQuad channel = renderView.getChannel(index);
        if(channel == null) return 0;
        if(channel.channelIndex < renderView.getChannelCount())return index;

        //That channel is a placeholder, let's make a selectable channel visible instead
        for(int i = index + 1; i < RenderView.SLOT_COUNT; i++){
            channel = renderView.getChannel(i);
            if(channel != null && channel.channelIndex < renderView.getChannelCount())return i;
        }
        for(int i = index - 1; i > -1; i--){
            channel = renderView.getChannel(i);
            if(channel != null && channel.channelIndex < renderView.getChannelCount())return i;
        }
        Log.w("3R_RenderModule", "Selectable index not found");
        return 0;
    }

    protected void setAnimated(AnimatedQuad channel, boolean animated){
        if(channel == null) return;
        // A duration of 200 moves the channel to its end values over 200 ms; -1 makes the next
        // update jump there.
        channel.duration = animated ? 200L : -1L;
        channel.startTime = -1;
    }

    protected void layoutCell(AnimatedQuad channel, int x, int y, float zoomAmount, float offsetX, float offsetY){

        if(channel == null) return;
        // Margins add up down the grid: row y is moved by (y+1) margins. Example: cellHeight 100,
        // expand 0.18, row 2 moves down 54.
        float expandMargin = (y + 1) * cellHeight * expandAmount;
        animateCellTo(channel, offsetX + (cellWidth * 0.5F) + (cellWidth * x),
                offsetY + (cellHeight * 0.5F) + (cellHeight * y) + expandMargin, zoomAmount);
    }

    protected void animateCellTo(AnimatedQuad channel, float targetX, float targetY, float zoomAmount){
        if(channel == null) return;
        float channelWidth = channel.getWidth();
        float channelHeight = channel.getHeight();
        //Offscreen or uninitialized cells start at the target,
        //others animate from their current position
        if(channelWidth < 0 || channelHeight < 0 || channel.getBottom() < 0 || channel.getTop() > screenHeight){
            channel.startX = targetX;
            channel.startY = targetY;
            channel.startWidth = -cellWidth;
            channel.startHeight = -cellHeight;
        }else{
            channel.startX = channel.getLeft() + channelWidth * 0.5F;
            channel.startY = channel.getTop() + channelHeight * 0.5F;
            channel.startWidth = channelWidth;
            channel.startHeight = channelHeight;
        }
        channel.endX = targetX;
        channel.endY = targetY;
        channel.endWidth = cellWidth * zoomAmount;
        channel.endHeight = cellHeight * zoomAmount;
    }

    /**
     * Animates a cell from its current bounds back to its own center, with an end size of cell
     * size times zoomAmount. layoutCells passes -1, which makes that end size negative.
     */
    protected void resetCell(AnimatedQuad cell, float zoomAmount){
        if(cell == null) return;
        //Start the animation from the cell's current position
        float width = cell.getWidth();
        float height = cell.getHeight();
        cell.startX = cell.getLeft() + width * 0.5F;
        cell.startY = cell.getTop() + height * 0.5F;
        cell.startWidth = width;
        cell.startHeight = height;
        cell.endX = cell.getCenterX();
        cell.endY = cell.getCenterY();
        cell.endWidth = cellWidth * zoomAmount;
        cell.endHeight = cellHeight * zoomAmount;
    }

    /**
     * Returns the smallest square side from 2 to 6 whose square holds channelCount. Examples: 4
     * gives 2, 5 gives 3, 17 gives 5, and 40 is capped at 6. Zero or fewer channels give 2.
     */
    public static int gridSizeFor(int channelCount){
        int size = 2;
        int pageLimit = 4;
        while(pageLimit < channelCount && size < 6){
            size++;
            pageLimit = size * size;
        }
        return size;
    }

}
