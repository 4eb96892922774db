/*
 * Overlays nearby items on the camera view by turning sensor readings into a compass heading, then
 * placing each item across the screen by how far its bearing lies from that heading and down the
 * screen by its distance. Sensor callbacks update m_azimuth and redraw, while updateLocation,
 * addItems, clearAllItems and setRange change the other inputs and post a redraw. onDraw
 * recomputes every item's mDistance, mX, mY and mFrameRect on each frame, so those fields always
 * hold the last draw. close stops the sensor listeners that the constructor registers.
 */
package com.fenvivo.androidpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Draws the items around the current location over the camera preview. The heading comes from
 * the accelerometer and the magnetic field; an item is drawn at the x of its bearing against the
 * heading, within VIEW_ANGLE degrees across the screen and mRange metres away.
 */
public class ARLayout extends View implements SensorEventListener {
	/**
	 * Full horizontal field of view: an item shows only when its bearing is within half of it, 30
	 * degrees, either side of the heading.
	 */
	private static final float VIEW_ANGLE = 60.0f;
	public int scrOrientation;
	/**
	 * Pixel size that onDraw places items in; this class never sets it itself.
	 */
	public int screenWidth;
	public int screenHeight;
	// filled from the loading thread while onDraw reads it
	public List<ARObject> mItems = new CopyOnWriteArrayList<ARObject>();
	private SensorManager m_sensorMan;
	/**
	 * Last accelerometer and magnetometer readings, copied so that a later event cannot change
	 * them.
	 */
	private float[] m_gravity = null;
	private float[] m_geomagnetic = null;
	// heading of the camera in degrees from north, updated by the sensors
	volatile float m_azimuth = 0.0f;
	private volatile Location m_location = null;
	// HouseCamera sets 1500; items kept over a rotation are added without setRange
	private int m_range = 1500;
	private Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ARLayout(Context context) {
		super(context);
		m_paint.setTextSize(24);
		m_sensorMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		m_sensorMan.registerListener(this,
				m_sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		m_sensorMan.registerListener(this,
				m_sensorMan.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}

	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			m_gravity = event.values.clone();
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			m_geomagnetic = event.values.clone();
		}
		// Until each sensor has reported once there is nothing to combine.
		if (m_gravity == null || m_geomagnetic == null) return;
		float[] r = new float[9];
		float[] outR = new float[9];
		float[] orientation = new float[3];
		// When getRotationMatrix reports failure, the old heading is kept and nothing is redrawn.
		if (SensorManager.getRotationMatrix(r, null, m_gravity, m_geomagnetic)) {
			// the camera looks along the device's -Z axis, held upright
			SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR);
			SensorManager.getOrientation(outR, orientation);
			// orientation[0] is the azimuth in radians, -π..π, so m_azimuth spans -180..180
			// degrees.
			m_azimuth = (float) Math.toDegrees(orientation[0]);
			// Sensor callbacks registered without a Handler arrive on the main thread, so plain
			// invalidate is enough here; the setters below use postInvalidate, which works from
			// any thread.
			invalidate();
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public void updateLocation(Location location) {
		m_location = location;
		postInvalidate();
	}

	public void clearAllItems() {
		mItems.clear();
		postInvalidate();
	}

	/**
	 * Appends without removing anything, so call clearAllItems first to replace the set; an item
	 * added twice is drawn twice.
	 */
	public void addItems(List<ARObject> items) {
		mItems.addAll(items);
		postInvalidate();
	}

	public void setRange(int range) {
		m_range = range;
		postInvalidate();
	}

	public void close() {
		m_sensorMan.unregisterListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Read once, so the whole frame uses one location even if updateLocation runs during the
		// draw.
		Location loc = m_location;
		for (ARObject item : mItems) {
			// Every frame is reset first, so an item skipped below (no location, too far, outside
			// the view) keeps an empty rect and a tap cannot hit it.
			item.mFrameRect = new RectF();
			if (loc == null) continue;
			Location target = new Location("");
			target.setLatitude(item.mLatitude);
			target.setLongitude(item.mLongitude);
			item.mDistance = loc.distanceTo(target);
			// bearing against the heading, in -180..180
			float diff = ((loc.bearingTo(target) - m_azimuth) % 360 + 540) % 360 - 180;
			// An item exactly at m_range, or exactly 30 degrees off, is still drawn.
			if (item.mDistance > m_range || Math.abs(diff) > VIEW_ANGLE / 2) continue;
			String dist = (int) item.mDistance + "公尺";
			float textWidth = Math.max(m_paint.measureText(item.mName), m_paint.measureText(dist));
			// The box fits the wider of the icon and the text, plus 5 px on each side; its height
			// holds the icon, two text lines and padding.
			float width = Math.max(item.mIconWidth, textWidth) + 10;
			float height = item.mIconHeight + 2 * m_paint.getTextSize() + 15;
			// nearer items lower on the screen
			item.mX = (int) (screenWidth / 2 + diff / VIEW_ANGLE * screenWidth - width / 2);
			// Example: screenHeight 800, box height 100, distance 750 of 1500: 700 * 0.5 = 350.
			// Distance 0 puts the box at the bottom and m_range puts it at y = 0.
			item.mY = (int) ((screenHeight - height) * (1 - item.mDistance / m_range));
			item.mFrameRect = new RectF(item.mX, item.mY, item.mX + width, item.mY + height);
			// The translucent backing is drawn first, so the icon and the text sit on top of it.
			m_paint.setColor(0x80000000);
			canvas.drawRect(item.mFrameRect, m_paint);
			// Without an icon its space stays empty; the text is still placed below mIconHeight.
			if (item.getIcon() != null) {
				canvas.drawBitmap(item.getIcon(), item.mFrameRect.centerX() - item.mIconWidth / 2,
						item.mY + 5, null);
			}
			m_paint.setColor(Color.WHITE);
			// Text is drawn at its baseline, so each line adds getTextSize to the y just below the
			// icon.
			canvas.drawText(item.mName, item.mX + 5, item.mY + item.mIconHeight + 5 + m_paint.getTextSize(), m_paint);
			canvas.drawText(dist, item.mX + 5, item.mY + item.mIconHeight + 10 + 2 * m_paint.getTextSize(), m_paint);
		}
	}
}
