/*
 * A mutable two-dimensional float vector whose methods change it in place.
 */
package com.lanvolio.unixbased.geometry;

public class Vector2
{
    public float x = 0;
    public float y = 0;

    public void add(Vector2 p)
    {
        this.x += p.x;
        this.y += p.y;
    }

    /**
     * Scales the vector to unit length and returns its former length. For example, (3, 4) becomes
     * (0.6, 0.8) and the method returns 5. A zero vector stays unchanged and returns 0, which
     * avoids dividing by zero.
     */
    public float normalize()
    {
        float distance = this.length();
        if (distance != 0)
        {
            float invLen = 1.0F / distance;
            this.x *= invLen;
            this.y *= invLen;
        }
        return distance;
    }

    public String toString()
    {
        return (x + ", " + y);
    }

    public void scale(float factor)
    {
        this.x *= factor;
        this.y *= factor;
    }

    public float length()
    {
        return (float) Math.sqrt((this.x * this.x) + (this.y * this.y));
    }
}
