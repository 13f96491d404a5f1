/*
 * Keeps up to ten text lines and renders them, with an outline, into a double-buffered bitmap that
 * is shown through a quad placed on an AnimatedQuad tile. addLine appends a line and, once all ten
 * slots are full, drops the oldest. renderLines draws into the back bitmap and then swaps it to
 * the front. getBitmap therefore returns the last finished image, or null before the first render.
 */
package com.lanvolio.unixbased.view.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

public class TextLineCache {
    private Bitmap frontBitmap;
    private Bitmap backBitmap;
	public QuadBuffer quad;

	public int lineCount;
	private String[] lines;
    private TextPaint fillPaint;
    private TextPaint strokePaint;

    public TextLineCache() {
    	lines = new String[10];
        frontBitmap = null;
        backBitmap = null;
    	quad = new QuadBuffer();

		fillPaint = new TextPaint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setTextSize(40);

		strokePaint = new TextPaint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setTextSize(40);
		strokePaint.setStrokeWidth(6);
		strokePaint.setStyle(Paint.Style.STROKE);
    }
    
    public void release() {
    	clearLines();
    	if (frontBitmap != null) {
    		frontBitmap.recycle();
    		frontBitmap = null;
    	}
    	if (backBitmap != null) {
    		backBitmap.recycle();
    		backBitmap = null;
    	}
    }
    
    public void clearLines() {
    	for (int i = 0; i < 10; i++) {
    		lines[i] = null;
    	}
    }
    
    public Bitmap getBitmap() {
    	return frontBitmap;
    }
    
    public void renderLines() {
        if (backBitmap == null) {
        	backBitmap = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888);
        }

		Canvas canvas = new Canvas(backBitmap);
		int y = 40;
		backBitmap.eraseColor(Color.TRANSPARENT);
		
		// Stops at the first null slot. Baselines start at 40 and step by 51, so the tenth line
		// lands at 499, inside the 512-pixel height.
		for (int i = 0; i < 10; i++) {
	    	if (lines[i] == null) {
	    		break;
	    	}
			canvas.drawText(lines[i], 5, y, strokePaint);
			canvas.drawText(lines[i], 5, y, fillPaint);
			y += 51;
		}
		// After the first swap the back slot is null, so the next render allocates the second
		// bitmap.
		Bitmap tmp = frontBitmap;
    	frontBitmap = backBitmap;
		backBitmap = tmp;
    }
    
    public void setTextScale(float scale) {
		// The scale is a percentage: 100 gives 40-pixel text with a 6-pixel stroke, and 50 gives
		// 20 and 3.
		scale *= 0.01f;
		float textSize = 40 * scale;
		fillPaint.setTextSize(textSize);
		strokePaint.setTextSize(textSize);
		strokePaint.setStrokeWidth(6 * scale);
    }
    
    public void layoutQuad(AnimatedQuad tile, float scale) {
        float w = tile.getWidth();
        // The quad spans the tile width less a 2% margin on each side, vertically from the tile
        // height times scale below the top down to 5 units above the bottom.
        float h = tile.getHeight() * scale;
        float dx = w * 0.02f;
        quad.setVertices(tile.getLeft() + dx, tile.getTop() + h,
        		tile.getRight() - dx, tile.getBottom() - 5);
    }
    
    public void addLine(String line) {
    	for (int i = 0; i < 10; i++) {
    		if (lines[i] == null) {
    			lines[i] = line;
    			return;
    		}
    	}
    	// When the list is full, every line moves one slot toward the front, the oldest is lost,
    	// and the new line goes last.
    	System.arraycopy(lines, 1, lines, 0, 9);
    	lines[9] = line;
    }
}
