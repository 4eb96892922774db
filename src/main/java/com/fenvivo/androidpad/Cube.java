package com.fenvivo.androidpad;

import javax.microedition.khronos.opengles.GL10;

// SKELETON: to be written
public class Cube {
	public static int mTextureID_front;
	public static int mTextureID_back;
	public static int mTextureID_left;
	public static int mTextureID_right;
	public static int mTextureID_top;
	public static int mTextureID_bottom;

	public void draw(GL10 gl) {
	}
}
