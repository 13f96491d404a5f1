/*
 * Draws an on-screen pan-tilt control and turns drag offsets into direction flags kept in the
 * shared direction field. Callers pass touches to onTouchEvent, which stores the anchor point and
 * finger position. They pass offsets to computeDirection or setScrollDirection, which overwrite
 * direction. Each draw call advances the animated scroll offset, then draws either four diagonal
 * arrows (for the scroll values 16 and 32) or the one arrow for the current bits, and in portrait
 * the handle inside its circle. loadBitmaps must run before draw so that the bitmaps and quad
 * buffer exist, and with no render view set nothing is drawn.
 */
package com.lanvolio.unixbased.view.gesture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.UiUtils;
import com.lanvolio.unixbased.geometry.Vector2;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.model.AnimatedQuad;
import com.lanvolio.unixbased.view.model.QuadBuffer;

public class PtzPad {

    /** Size of the arrows and of the handle */
    private float arrowSize = (int) UiUtils.dpToPx(32);

    /** Length after which the scroll offset wraps around */
    private static final int SCROLL_WRAP = (int) UiUtils.dpToPx(32);

    /** Change of the scroll offset per drawn frame */
    private static final int SCROLL_STEP = (int) UiUtils.dpToPx(1);

    /** Scrolling offset */
    private float scrollOffset = 0;


    /** X coordinate where the touch started */
    private float downX = 0;

    /** Y coordinate where the touch started */
    private float downY = 0;

    /** X coordinate of the finger */
    private float touchX = 0;

    /** Y coordinate of the finger */
    private float touchY = 0;

    /** Bit flags: 1 up, 2 down, 4 left, 8 right; 16 and 32 for the two scroll directions */
    public int direction = 0;

    /**
     * Set by the first finger's down and cleared by any up, cancel or outside event or by reset;
     * the handle follows the finger only while it is set.
     */
    private boolean pressed = false;

    /** Distance a drag has to exceed before it counts as a direction */
    public static final int DEAD_ZONE = (int) UiUtils.dpToPx(30);

    /**
     * 128-pixel square copies of the arrow resource, each turned to its heading by loadBitmaps;
     * the diagonal names combine the same up, down, left and right bits as direction.
     */
    private Bitmap arrowUp;
    private Bitmap arrowDown;
    private Bitmap arrowLeft;
    private Bitmap arrowRight;
    private Bitmap arrowUpLeft;
    private Bitmap arrowDownLeft;
    private Bitmap arrowUpRight;
    private Bitmap arrowDownRight;
    private Bitmap handleBg;
    private Bitmap handle;
    /**
     * One buffer, created in loadBitmaps, is shared by every drawBitmap call in this class.
     */
    private QuadBuffer quadBuffer;

    /**
     * Scratch vectors that setArrowGeometry fills for the next arrow: its top-left corner and its
     * unit heading.
     */
    private Vector2 arrowOffset = new Vector2();
    private Vector2 arrowDirection = new Vector2();

    private RenderView renderView = null;

    /**
     * Draws one arrow in each corner, using codes 5, 9, 6 and 10 for up-left, up-right, down-left
     * and down-right. For 16 each bitmap points outward from its corner; otherwise (32) the
     * opposite bitmap is used so each points inward, matching the way the scroll offset slides
     * arrows outward or inward.
     */
    private void drawArrows(AnimatedQuad pad) {
        if (direction == 16) {
            setArrowGeometry(pad, 5);
            drawArrow(arrowUpLeft);

            setArrowGeometry(pad, 9);
            drawArrow(arrowUpRight);

            setArrowGeometry(pad, 6);
            drawArrow(arrowDownLeft);

            setArrowGeometry(pad, 10);
            drawArrow(arrowDownRight);

        } else {
            setArrowGeometry(pad, 5);
            drawArrow(arrowDownRight);

            setArrowGeometry(pad, 9);
            drawArrow(arrowDownLeft);

            setArrowGeometry(pad, 6);
            drawArrow(arrowUpRight);

            setArrowGeometry(pad, 10);
            drawArrow(arrowUpLeft);

        }
    }


    public void setRenderView(RenderView renderView) {
        this.renderView = renderView;
    }

    /**
     * Each arrow bitmap is cleared to transparent, then the resource is drawn at its origin
     * through a canvas turned clockwise about the bitmap's centre (64, 64). The turns are 90
     * degrees for right, 180 for down, 270 for left and 45, 135, 225 and 315 for the diagonals,
     * while arrowUp keeps the resource unturned.
     */
    public void loadBitmaps(final Context context) {
        Bitmap arrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_arrow);

        // Any part of the decoded resource that lies outside 128 by 128 pixels, before or after
        // rotation, is clipped.
        arrowUp = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDown = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowLeft = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowRight = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

        arrowUpLeft = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDownLeft = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowUpRight = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        arrowDownRight = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);

        arrowUp.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(arrowUp);
        canvas.drawBitmap(arrow, 0, 0, null);


        arrowDown.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowDown);
        canvas.rotate(180f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);


        arrowLeft.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowLeft);
        canvas.rotate(270f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        arrowRight.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowRight);
        canvas.rotate(90f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        arrowUpLeft.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowUpLeft);
        canvas.rotate(315f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        arrowUpRight.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowUpRight);
        canvas.rotate(45f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        arrowDownRight.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowDownRight);
        canvas.rotate(135f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        arrowDownLeft.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(arrowDownLeft);
        canvas.rotate(225f, 128 * 0.5f, 128 * 0.5f);
        canvas.drawBitmap(arrow, 0, 0, null);

        handleBg = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle_bg);
        handle = BitmapFactory.decodeResource(context.getResources(), R.drawable.ptz_handle);

        quadBuffer = new QuadBuffer();
        quadBuffer.resetTexCoords();
    }

    /**
     * The background circle is horizontally centred on the canvas, 2.2 dead zones below the pad's
     * bottom edge, with a radius of 1.5 dead zones. The drag offset from the anchor is clamped so
     * the handle stays inside that circle.
     */
    private void drawHandle(AnimatedQuad pad, float canvasWidth, float canvasHeight, boolean lockHandle) {
        if (renderView == null) {
            return;
       }

        float centerX = canvasWidth * 0.5f;
        float centerY = pad.getBottom() + PtzPad.DEAD_ZONE * 2.2f;
        float r = PtzPad.DEAD_ZONE * 1.5f;
        float leftR = centerX - r;
        float topR = centerY - r;


        float size = 0.5f * arrowSize;
        // keep the handle inside its background circle
        float centralR = r - size;
        float x = touchX - downX;
        float y = touchY - downY;

        float length = (float) Math.sqrt(x * x + y * y);
        // Example with a 30 dp dead zone and a 32 dp handle: r is 45, size 16 and centralR 29, so
        // a drag of (60, 80) with length 100 is scaled to (17.4, 23.2).
        if (length > centralR) {
            x = x / length * centralR;
            y = y / length * centralR;
        }
        // Subtracting half the handle turns the centre offset into the top-left corner that
        // drawBitmap takes.
        x -= size;
        y -= size;

        // The background is drawn first so the handle lands on top of it.
        renderView.drawBitmap(handleBg, quadBuffer, leftR, topR, r * 2, r * 2);
        // The handle follows the finger only while this pad is pressed and lockHandle is false.
        // Otherwise it sits centered.
        if (pressed && !lockHandle) {
            renderView.drawBitmap(handle, quadBuffer, centerX + x, centerY + y , arrowSize, arrowSize);
        } else {
            renderView.drawBitmap(handle, quadBuffer, centerX - size, centerY - size, arrowSize, arrowSize);
        }
    }

    /**
     * A null pad returns before the offset moves. The offset moves one step per call, so the
     * animation speed follows the frame rate. With 32 it runs down from 0 past -SCROLL_WRAP and
     * jumps back to 0; with any other value it climbs from -SCROLL_WRAP past 0 and jumps back, so
     * it stays at or below zero.
     */
    public void draw(AnimatedQuad pad, float canvasWidth, float canvasHeight, boolean lockHandle) {
        if (pad == null) {
            return;
        }

        if (direction == 32) {
            scrollOffset -= SCROLL_STEP;
            if (scrollOffset < -SCROLL_WRAP) {
                scrollOffset = 0;
            }
        } else {
            scrollOffset += SCROLL_STEP;
            if (scrollOffset > 0) {
                scrollOffset = -SCROLL_WRAP;
            }
        }


        // 16 and 32 are whole values from setScrollDirection; any other value is read as up, down,
        // left and right bits.
        if (direction == 16 || direction == 32) {
            drawArrows(pad);
        } else {
            drawSelectedArrow(pad);
        }

        // The handle is drawn only when the canvas is taller than it is wide.
        if (canvasWidth < canvasHeight) {
            drawHandle(pad, canvasWidth, canvasHeight, lockHandle);
        }
    }

    /**
     * Leaves the anchor and finger coordinates as they are; the next down overwrites them.
     */
    public void reset() {
        direction = 0;
        pressed = false;
    }

    /**
     * Sets at most one horizontal and one vertical bit, and a component must be beyond DEAD_ZONE,
     * so a value equal to it counts as none. Example with a 30 dp dead zone: (-50, -40) gives 4 |
     * 1 = 5, up-left, and (10, 45) gives 2. The result replaces the field, which also clears a
     * scroll value.
     */
    public int computeDirection(float x, float y) {
        int direction = 0;
        if (x < -PtzPad.DEAD_ZONE) {
            direction |= 4;
        } else if (x > PtzPad.DEAD_ZONE) {
            direction |= 8;
        }
        if (y < -PtzPad.DEAD_ZONE) {
            direction |= 1;
        } else if (y > PtzPad.DEAD_ZONE) {
            direction |= 2;
        }

        this.direction = direction;
        return this.direction;
    }

    /**
     * Replaces any arrow bits: an offset beyond the dead zone gives 16 if positive or 32 if
     * negative, and anything within it gives 0.
     */
    public int setScrollDirection(float y) {
        if (y > PtzPad.DEAD_ZONE) {
            direction = 16;
        } else if (y < -PtzPad.DEAD_ZONE) {
            direction = 32;
        } else {
            direction = 0;
        }
        return direction;
    }


    /**
     * The finger position is stored on every event, including moves, which the switch does not
     * handle. Only a down with a single pointer sets the anchor and pressed, so a second finger
     * does not move the anchor. Lifting any finger, or a cancel or outside event, releases the pad
     * and clears direction. Positions are those of the first pointer.
     */
    public void onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() < 2) {
                    downX = event.getX();
                    downY = event.getY();
                    pressed = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                direction = 0;
                break;
        }
    }

    /**
     * Codes match the direction bits. Straight arrows sit centred on the matching edge of the pad;
     * diagonal ones are inset 15% of the width and 10% of the height from their corner. Diagonal
     * headings are normalized so they move as far per step as straight ones. Any other code leaves
     * both vectors unchanged.
     */
    private void setArrowGeometry(AnimatedQuad pad, int arrow) {
        switch (arrow) {
            case 4: // left
                arrowOffset.x = pad.getLeft();
                arrowOffset.y = pad.getTop() + (pad.getHeight() - arrowSize) * 0.5f;

                arrowDirection.x = -1;
                arrowDirection.y = 0;
                break;
            case 8: // right
                arrowOffset.x = pad.getRight() - arrowSize;
                arrowOffset.y = pad.getTop() + (pad.getHeight() - arrowSize) * 0.5f;

                arrowDirection.x = 1;
                arrowDirection.y = 0;
                break;
            case 1: // up
                arrowOffset.x = pad.getLeft() + (pad.getWidth() - arrowSize) * 0.5f;
                arrowOffset.y = pad.getTop();

                arrowDirection.x = 0;
                arrowDirection.y = -1;
                break;
            case 2: // down
                arrowOffset.x = pad.getLeft() + (pad.getWidth() - arrowSize) * 0.5f;
                arrowOffset.y = pad.getBottom() - arrowSize;

                arrowDirection.x = 0;
                arrowDirection.y = 1;
                break;
            case 5: // up left
                arrowOffset.x = pad.getLeft() + pad.getWidth() * 0.15f;
                arrowOffset.y = pad.getTop() + pad.getHeight() * 0.1f;

                arrowDirection.x = -1;
                arrowDirection.y = -1;
                arrowDirection.normalize();
                break;
            case 9: // up right
                arrowOffset.x = pad.getRight() - arrowSize  - pad.getWidth() * 0.15f;
                arrowOffset.y = pad.getTop() + pad.getHeight() * 0.1f;

                arrowDirection.x = 1;
                arrowDirection.y = -1;
                arrowDirection.normalize();
                break;
            case 6: // down left
                arrowOffset.x = pad.getLeft() + pad.getWidth() * 0.15f;
                arrowOffset.y = pad.getBottom() - arrowSize - pad.getHeight() * 0.1f;

                arrowDirection.x = -1;
                arrowDirection.y = 1;
                arrowDirection.normalize();
                break;
            case 10: // down right
                arrowOffset.x = pad.getRight() - arrowSize - pad.getWidth() * 0.15f;
                arrowOffset.y = pad.getBottom() - arrowSize - pad.getHeight() * 0.1f;

                arrowDirection.x = 1;
                arrowDirection.y = 1;
                arrowDirection.normalize();
                break;
        }
    }

    /**
     * Direction 0 matches no case, so the geometry is left as it was and the null bitmap makes
     * drawArrow draw nothing.
     */
    private void drawSelectedArrow(AnimatedQuad pad) {
        // The values 16 and 32 never reach here, because draw sends them to drawArrows.
        Bitmap bitmap = null;
        setArrowGeometry(pad, direction);
        switch (direction) {
            case 4:
                bitmap = arrowLeft;
                break;
            case 8:
                bitmap = arrowRight;
                break;
            case 1:
                bitmap = arrowUp;
                break;
            case 2:
                bitmap = arrowDown;
                break;
            case 5:
                bitmap = arrowUpLeft;
                break;
            case 9:
                bitmap = arrowUpRight;
                break;
            case 6:
                bitmap = arrowDownLeft;
                break;
            case 10:
                bitmap = arrowDownRight;
                break;
        }



        drawArrow(bitmap);
    }

    /**
     * The offset is zero or negative, so scaling the heading by it shifts the arrow against its
     * heading by up to SCROLL_WRAP. Example: an up arrow with offset -20 is drawn 20 pixels below
     * its place at the top edge.
     */
    private void drawArrow(Bitmap bitmap) {
        if (renderView == null) {
            return;
        }

        if (bitmap != null) {
            // Both vectors change in place, so setArrowGeometry has to run again before each arrow
            // is drawn.
            arrowDirection.scale(scrollOffset);
            arrowOffset.add(arrowDirection);
            renderView.drawBitmap(bitmap, quadBuffer, arrowOffset.x, arrowOffset.y, arrowSize, arrowSize);
        }
    }

}
