/*
 * Draws an optional bitmap at the view's top-left with red circles over it at the stored points. A
 * press picks the first point whose box of ±MARKER_RADIUS pixels contains it and keeps that index,
 * then passes the event on, so a click listener running after the release can read the choice
 * through getSelectedPositionIndex.
 */
package com.fenvivo.androidpad;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A floor plan drawn at its own pixel size, with a round marker at each added position (in the
 * plan's pixels). A touch records the marker it hits before the click listener runs.
 */
public class PositionView extends View {
	/**
	 * The dialog holding this view, set by its creator, so a click can close it.
	 */
	public Dialog dialog;

	private static final int MARKER_RADIUS = 20;

	private Bitmap m_map;
	private List<Point> m_positions = new ArrayList<Point>();
	/**
	 * -1 until a press lands on a marker; every press resets it.
	 */
	private int m_selected = -1;
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PositionView(Context context) {
		super(context);
		m_paint.setColor(Color.RED);
	}

	public void setPositionMap(Bitmap bitmap) {
		m_map = bitmap;
		// The measured size follows the bitmap, so a new one needs a fresh layout as well as a
		// redraw.
		requestLayout();
		invalidate();
	}

	public void addPosition(int x, int y) {
		m_positions.add(new Point(x, y));
		invalidate();
	}

	/**
	 * The index of the marker the last touch hit, in the order of addPosition, or -1.
	 */
	public int getSelectedPositionIndex() {
		return m_selected;
	}

	/**
	 * With a plan the view takes the plan's size; without one, the space it is given.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (m_map != null) {
			setMeasuredDimension(m_map.getWidth(), m_map.getHeight());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_map != null) {
			canvas.drawBitmap(m_map, 0, 0, null);
		}
		for (Point p : m_positions) {
			// Drawn after the plan so the markers sit on top.
			canvas.drawCircle(p.x, p.y, MARKER_RADIUS, m_paint);
		}
	}

	/**
	 * A press selects the first marker within MARKER_RADIUS of it, or none.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			m_selected = -1;
			for (int i = 0; i < m_positions.size(); i++) {
				Point p = m_positions.get(i);
				// Each axis is checked on its own: a press at (115, 110) selects a marker at (100,
				// 100), one at (121, 100) does not.
				if (Math.abs(event.getX() - p.x) <= MARKER_RADIUS && Math.abs(event.getY() - p.y) <= MARKER_RADIUS) {
					m_selected = i;
					break;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
