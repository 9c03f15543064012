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
	private boolean visible = true;
	private boolean removed;

	/** Used by GoogleMap.addPolyline. */
	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (visible != this.visible) {
			Log.i(TAG, "polyline " + (visible ? "shown: " : "hidden: ") + colorText());
		}
		this.visible = visible;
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

	private String colorText() {
		return "color " + String.format("#%08X", color) + ", " + points.size() + " points";
	}
}
