/*
 * Animates a rectangle's center and size from start values to end values over a duration, and
 * writes the result into its QuadBuffer after scaling and offsetting it. Callers set the start and
 * end fields, duration and startTime, then call update once per frame. jumpToEnd snaps to the end
 * state and marks the animation finished by making duration negative. The edge and size getters
 * read the quad's vertices rather than the private width and height, so they reflect the last
 * applyState call.
 */
package com.lanvolio.unixbased.view.model;

public class AnimatedQuad {
    
	// Quad buffer
	public QuadBuffer quad;
    
    // default dimensions
    private float width;
    private float height;
    
	private float centerX;
	private float centerY;
	
	// frame
	public int frameIndex;
    
    public int channelIndex;
    
    public int columns;
    public int rows;
	
	// animation parameters
    public float startX;
    public float startY;
    public float startWidth;
    public float startHeight;
    public float endX;
    public float endY;
    public float endWidth;
    public float endHeight;
    /**
     * Milliseconds. A negative value means the animation is finished, and update then only
     * re-applies the end state.
     */
    public long duration;
	/**
	 * A negative value makes the next update begin the animation. The constructor leaves this at
	 * 0, so callers must set it negative to reach that branch.
	 */
	public long startTime;
	private long delay;
	
    // constructor
    public AnimatedQuad() {
        quad = new QuadBuffer();
        
		width = 0.f;
		height = 0.f;
		centerX = 0.f;
		centerY = 0.f;

		frameIndex = 0;
        channelIndex = -1;
        columns = 0;
        rows = 0;
        
        startX = 0.f;
        startY = 0.f;
        startWidth = 0.f;
        startHeight = 0.f;
        endX = 0.f;
        endY = 0.f;
        endWidth = 0.f;
        endHeight = 0.f;
        duration = 0L;
		startTime = 0L;
		delay = 0L;
    }
    
    // Getters
    public float getBottom() {
        return quad.getVertex(7);
    }
    
    public boolean isValid() {
        return width > 0 && height > 0 && columns > 0 && rows > 0;
    }
    
    // Getters
    public float getLeft() {
        return quad.getVertex(0);
    }
    
    // Getters
    public float getRight() {
        return quad.getVertex(3);
    }
    
    // Getters
    public float getTop() {
        return quad.getVertex(1);
    }

	// Center X
	public float getCenterX() {
		return centerX;
	}

	// Center Y
	public float getCenterY() {
		return centerY;
	}

    // Height
    public float getHeight() {
        return quad.getVertex(7) - quad.getVertex(1);
    }

    // Width
    public float getWidth() {
        return quad.getVertex(3) - quad.getVertex(0);
    }
    
    // apply state
    private void applyState(float dx, float dy, float scale) {
        float cx = centerX * scale + dx;
        float cy = centerY * scale + dy;
        float halfWidth = width * scale * 0.5f;
        float halfHeight = height * scale * 0.5f;
        quad.setVertices(cx - halfWidth, cy - halfHeight,
        		cx + halfWidth, cy + halfHeight);
    }
    
    // Jump to final position
    public void jumpToEnd(float dx, float dy, float scale) {
        duration = -1L;
		centerX = endX;
		centerY = endY;
		width = endWidth;
		height = endHeight;
        applyState(dx, dy, scale);
    }
    
    // Update position
    public void update(long timeMs, float dx, float dy, float scale) {
		if (duration < 0) {
			// animation has ended
			jumpToEnd(dx, dy, scale);
			return;
		} else if (startTime < 0) {
			// animation has not started
			startTime = timeMs;
			centerX = startX;
			centerY = startY;
			width = startWidth;
			height = startHeight;
			if (delay <= 0) {
				applyState(dx, dy, scale);
				return;
			} else if ((timeMs - startTime) < delay) {
				// animation is delayed
				startTime = startTime + delay;
				delay = -1L;
			}
		}
		// process animation
		long timePos = timeMs - startTime;
		if (duration <= timePos) {
			// time out. jump to final position
			jumpToEnd(dx, dy, scale);
		} else {
			// Fraction of the duration elapsed: 250 ms into 1000 ms gives 0.25. Duration is above
			// timePos here, so a zero duration never reaches this division.
			float factor = (float)timePos / duration;
			centerX = startX + (endX - startX) * factor;
			centerY = startY + (endY - startY) * factor;
			width = startWidth + (endWidth - startWidth) * factor;
			height = startHeight + (endHeight - startHeight) * factor;
			applyState(dx, dy, scale);
		}
    }
}
