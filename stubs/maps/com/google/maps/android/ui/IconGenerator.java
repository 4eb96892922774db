// Stand-in for the maps utility library's IconGenerator (not served by the registries here): it
// draws a text on a background into a bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class IconGenerator {
	private final TextView textView;

	public IconGenerator(Context context) {
		// No default background is set, so without setBackground the icon is bare text. The
		// utility library starts with a bubble background.
		textView = new TextView(context);
		// A laid-out TextView needs layout params when its text changes for the next icon.
		textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setTextAppearance(int resid) {
		textView.setTextAppearance(resid);
	}

	public void setBackground(Drawable background) {
		textView.setBackground(background);
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		textView.setPadding(left, top, right, bottom);
	}

	public Bitmap makeIcon(CharSequence text) {
		textView.setText(text);
		int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		textView.measure(unspecified, unspecified);
		int width = Math.max(1, textView.getMeasuredWidth());
		int height = Math.max(1, textView.getMeasuredHeight());
		textView.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		textView.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The icon's anchor: the middle of its bottom edge. */
	public float getAnchorU() {
		return 0.5f;
	}

	public float getAnchorV() {
		return 1f;
	}
}
