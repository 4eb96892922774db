/*
 * Holds one on-screen item's position, motion, bounds and icon, plus a display state. isDisplay
 * counts both DISPLAY and OUT as shown; only HIDE is hidden.
 */
package com.fenvivo.androidpad;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

public class ScreenItem {

	public static final int HIDE = 0x0000;
	public static final int DISPLAY = 0x0001;
	public static final int OUT = 0x0002;

	public int mX;
	public int mY;
	public float mDx;
	public float mDy;
	public Rect mRect;
	public int mDuration = 150;
	public double mDistance = 0.0F;
	public Bitmap mIcon = null;
	public int mIconWidth = 80;
	public int mIconHeight = 80;
	public int mTextWidth = -1;
	public RectF mFrameRect = null;
	
	
	private int mDisplay = DISPLAY;
	
	
	/**
	 * Copies the bitmap's size into the icon dimensions. A null bitmap throws; clearIcon keeps the
	 * last size.
	 */
	public synchronized void setIcon(Bitmap bitmap) {
		mIcon = bitmap;
		mIconWidth = mIcon.getWidth();
		mIconHeight = mIcon.getHeight();
	}
	
	public Bitmap getIcon() {
		return mIcon;
	}
	
	public synchronized void clearIcon() {
		if (mIcon != null) {
			mIcon = null;
		}
	}
	
	public void setDisplay(int currentDisplay) {
		mDisplay = currentDisplay;
	}
	
	public boolean isDisplay() {
		return mDisplay != HIDE;
	}
}
