/*
 * Keeps a rectangle's positions and texture coordinates both in Java arrays and in direct,
 * native-order float buffers. Each setter writes the corners into its array and then copies the
 * whole array into its buffer. The buffer is created once, and it is rewound after each copy so
 * readers start at the first float.
 */
package com.lanvolio.unixbased.view.model;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class QuadBuffer {
	// texture coordinates array
    private float[] texCoords;
	
	// vertex coordinates array
	private float[] vertices;

	// Our vertex buffer.
    private FloatBuffer vertexBuffer = null;
    private FloatBuffer texCoordBuffer = null;
    
    // Constructor
    public QuadBuffer() {
    	texCoords = new float[8];
    	// Four vertices of three floats each. The third component of each vertex is never written
    	// and stays 0.
    	vertices = new float[12];
    	setVertices(0, 0, 1, 1);
    	resetTexCoords();
    }
    
    public void resetTexCoords() {
    	setTexCoords(0, 0, 1, 1);
    }
    
    public void setVertices(float left, float top, float right, float bottom) {
		// Corner order is left-top, right-top, left-bottom, right-bottom. So index 0 is left, 1 is
		// top, 3 is right and 7 is bottom, which is how AnimatedQuad reads edges through
		// getVertex.
		vertices[0] = left; // Left
		vertices[1] = top; // Top
		vertices[6] = left; // Left
		vertices[4] = top; // Top
		vertices[3] = right; // Right
		vertices[9] = right; // Right
		vertices[10] = bottom; // Bottom
		vertices[7] = bottom; // Bottom

        if (vertexBuffer == null) {
	        // Four bytes per float; the buffer is allocated on the first call and reused by every
	        // later one.
	        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * 4);
	        byteBuf.order(ByteOrder.nativeOrder());
	        vertexBuffer = byteBuf.asFloatBuffer();
        }
    	((Buffer) vertexBuffer).position(0);
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }
    
    // Get vertex buffer
    public FloatBuffer getVertexBuffer() {
    	return vertexBuffer;
    }
    
    public void setTexCoords(float left, float top, float right, float bottom) {
		// Texture pairs follow the same corner order as the vertices: (left, top), (right, top),
		// (left, bottom), (right, bottom).
		texCoords[0] = left; // Left
		texCoords[1] = top; // Top
		texCoords[4] = left; // Left
		texCoords[3] = top; // Top
		texCoords[2] = right; // Right
		texCoords[6] = right; // Right
		texCoords[7] = bottom; // Bottom
		texCoords[5] = bottom; // Bottom
		
        if (texCoordBuffer == null) {
	        // a float is 4 bytes, therefore we multiply the number of coordinates with 4.
		    ByteBuffer byteBuf = ByteBuffer.allocateDirect(texCoords.length * 4);
		    byteBuf.order(ByteOrder.nativeOrder());
		    texCoordBuffer = byteBuf.asFloatBuffer();
        }
    	((Buffer) texCoordBuffer).position(0);
        texCoordBuffer.put(texCoords);
        ((Buffer) texCoordBuffer).position(0);
    }
    
    public FloatBuffer getTexCoordBuffer() {
    	return texCoordBuffer;
    }

    public float getVertex(int idx) {
    	return vertices[idx];
    }
}
