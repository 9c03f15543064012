// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps.model;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

/** A polyline made by GoogleMap.addPolyline. It logs each change under the map's tag. */
public class Polyline {
	private static final String TAG = "GoogleMap";

	private final GoogleMap map;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;
	private boolean removed;

	/** Used by GoogleMap.addPolyline. */
	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		Log.i(TAG, "polyline " + (visible ? "shown: " : "hidden: ") + colorText());
	}

	/** Takes the polyline off the map. A second call does nothing. */
	public void remove() {
		if (removed) {
			return;
		}
		removed = true;
		map.getPolylines().remove(this);
		Log.i(TAG, "polyline removed: " + colorText());
	}

	public boolean isRemoved() {
		return removed;
	}

	private String colorText() {
		return "color " + String.format("#%08X", color) + ", " + points.size() + " points";
	}
}
