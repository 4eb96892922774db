/*
 * Draws a textured box of side 20 around the origin with OpenGL ES 1.0 fixed-function calls, one
 * triangle strip and one texture per face. The static texture ids must be set before draw runs,
 * and draw binds them in the same face order that VERTICES uses. The vertex and texture-coordinate
 * arrays are copied once into direct, native-order buffers, which the GL pointer calls read.
 */
package com.fenvivo.androidpad;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A cube around the viewer, seen from inside; each face has its own texture, set by
 * TouchSurfaceView before the first frame. The front face is +z, so the viewer first looks at
 * the back face.
 */
public class Cube {
	public static int mTextureID_front;
	public static int mTextureID_back;
	public static int mTextureID_left;
	public static int mTextureID_right;
	public static int mTextureID_top;
	public static int mTextureID_bottom;

	// half of the side; the renderer sets the viewer 1 from the centre and its near plane at 1
	private static final float S = 10.0f;

	// four corners a face (triangle strip), in the order front, back, left, right, top, bottom
	private static final float[] VERTICES = {
		S, -S, S,   -S, -S, S,   S, S, S,   -S, S, S,
		-S, -S, -S,   S, -S, -S,   -S, S, -S,   S, S, -S,
		-S, -S, S,   -S, -S, -S,   -S, S, S,   -S, S, -S,
		S, -S, -S,   S, -S, S,   S, S, -S,   S, S, S,
		-S, S, -S,   S, S, -S,   -S, S, S,   S, S, S,
		-S, -S, S,   S, -S, S,   -S, -S, -S,   S, -S, -S,
	};

	// the same for every face: the picture upright as seen from inside
	private static final float[] TEXCOORDS = {
		0, 1, 1, 1, 0, 0, 1, 0,   0, 1, 1, 1, 0, 0, 1, 0,   0, 1, 1, 1, 0, 0, 1, 0,
		0, 1, 1, 1, 0, 0, 1, 0,   0, 1, 1, 1, 0, 0, 1, 0,   0, 1, 1, 1, 0, 0, 1, 0,
	};

	private FloatBuffer m_vertices = floatBuffer(VERTICES);
	private FloatBuffer m_texcoords = floatBuffer(TEXCOORDS);

	public void draw(GL10 gl) {
		// The ids are read on every draw, so changing them takes effect on the next frame.
		int[] textures = { mTextureID_front, mTextureID_back, mTextureID_left, mTextureID_right, mTextureID_top, mTextureID_bottom };

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Stride 0 means tightly packed: three floats per vertex and two per texture coordinate,
		// with face i at vertices 4i to 4i+3.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, m_vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_texcoords);
		for (int i = 0; i < 6; i++) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, i * 4, 4);
		}
		// Texturing and both arrays are left disabled after drawing.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// Four bytes per float; the buffer is direct and in native order because GL reads that
		// memory outside the Java heap.
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds to the start so that GL reads from the first value.
		fb.put(values).position(0);
		return fb;
	}
}
