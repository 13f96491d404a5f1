/*
 * Places label and digit quads relative to an AnimatedQuad tile, and draws a text string into a
 * reusable bitmap. Both layout methods derive their sizes from the tile's width and write the
 * rectangle into the shared quad. When scale is 0 they cap that width softly. selectTexCell then
 * picks one cell of a texture strip that is 16 cells wide for that quad.
 */
package com.lanvolio.unixbased.view.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.lanvolio.unixbased.common.UiUtils;

public class LabelRenderer {
	private static final float LIMIT_WIDTH = UiUtils.dpToPx(280.f);
	private static final float SOFT_RANGE = UiUtils.dpToPx(120.f);

	public QuadBuffer quad;

	public String text;
	public int rowIndex;
	public int columnIndex;
	public int layer;
	public int slot;
    
    private Bitmap textBitmap;
    
    public LabelRenderer() {
    	quad = new QuadBuffer();
    	text = null;
    	rowIndex = -1;
    	columnIndex = -1;
    	layer = -1;
    	textBitmap = null;
    }
    
    public void layoutQuad(AnimatedQuad tile, float scale) {
        float w = tile.getWidth();
        float aspect = tile.getHeight() / w;
        // Beyond LIMIT_WIDTH, growth is compressed to sqrt(extra / SOFT_RANGE) * SOFT_RANGE, and
        // never more than extra. An extra of 4 * SOFT_RANGE adds only 2 * SOFT_RANGE, while an
        // extra below SOFT_RANGE passes through unchanged. The aspect ratio is taken before this
        // step, so heights stay proportional to the capped width.
        if (scale == 0.f && w > LIMIT_WIDTH) {
        	float extra = w - LIMIT_WIDTH;
        	float limit = (float)Math.sqrt(extra / SOFT_RANGE) * SOFT_RANGE;
        	w = LIMIT_WIDTH + ((limit > extra) ? extra : limit);
        }
        float dx = w * 0.02f;
        float nameWidth = w * 0.82f;
        float nameHeight = w * 0.11f;
        float dy = aspect * w * scale;
        float left = tile.getLeft() + dx;
        float top = tile.getTop() - dy;
        quad.setVertices(left, top, left + nameWidth, top + nameHeight);
    }

    public void layoutQuadScaled(AnimatedQuad tile, float grow, float scale) {
        float w = tile.getWidth();
        float aspect = tile.getHeight() / w;
        if (scale == 0.f && w > LIMIT_WIDTH) {
        	float extra = w - LIMIT_WIDTH;
        	float limit = (float)Math.sqrt(extra / SOFT_RANGE) * SOFT_RANGE;
        	w = LIMIT_WIDTH + ((limit > extra) ? extra : limit);
        }

        float h = aspect * w;
        float digitWidth = w * 0.044f;
        float digitHeight = w * 0.1f;
        // The cell starts seven digit widths plus a 2% margin left of the tile's right edge, and
        // each unit of grow moves it right by 0.82 digit widths. With w = 1000, a digit is 44 by
        // 100, and grow 2 puts left at right - 328 + 72.16.
        float dx = w * 0.02f + 7 * digitWidth;
        float dy = h * 0.001f;
        float offset = grow * digitWidth * 0.82f;

        h *= scale;
        float left = tile.getRight() - dx + offset;
        float top = tile.getTop() + dy - h;
        quad.setVertices(left, top, left + digitWidth, top + digitHeight);
    }
    
    public void selectTexCell(int index) {
    	float top = 0, bottom = 1;
    	// The texture is split into 16 equal columns across its full height; index 3 covers 0.1875
    	// to 0.25.
    	float left = index / 16.f;
    	float right = (index + 1) / 16.f;
    	
    	if (index < 0) {
    		// negative index selects a fixed cell
    		left = 0.625f;
    		right = 0.6875f;
    	}
    	quad.setTexCoords(left, top, right, bottom);
    }
    
	public Bitmap getTextBitmap() {
		return textBitmap;
	}
    
    public void resetQuadTexCoords() {
    	quad.resetTexCoords();
    }
    
    public void renderText()
    {
    	// Null or empty text returns early and leaves whatever the bitmap held before.
    	if (text == null || text.isEmpty()) {
    		return;
    	}
    	if (textBitmap == null) {
    		textBitmap = Bitmap.createBitmap(512, 64, Bitmap.Config.ARGB_8888);
    	}
		TextPaint textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(38);

		TextPaint strokePaint = new TextPaint();
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setTextSize(38);
		strokePaint.setStrokeWidth(5);
		strokePaint.setStyle(Paint.Style.STROKE);

		// Ascent is negative, so subtracting it turns the computed offset into a baseline within
		// the 64-pixel height.
		float y = (textPaint.ascent() + 64 - textPaint.descent()) * 0.4f - textPaint.ascent();
		textBitmap.eraseColor(Color.TRANSPARENT);
		Canvas canvas = new Canvas(textBitmap);
		// The black stroke is drawn first, so the white fill on top covers the stroke's inner half
		// and leaves its outer half as a border.
		canvas.drawText(text, 10, y, strokePaint);
		canvas.drawText(text, 10, y, textPaint);
    }
}
