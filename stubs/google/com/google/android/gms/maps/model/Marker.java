// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps.model;

import android.util.Log;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker made by GoogleMap.addMarker. It keeps its own state and logs each change under the
 * map's tag. Equality is identity.
 */
public class Marker {
	private static final String TAG = "GoogleMap";

	private final GoogleMap map;
	private final String title;
	private final BitmapDescriptor icon;
	private final boolean flat;
	private LatLng position;
	private float rotation;
	private boolean visible;
	private String snippet;
	private boolean removed;

	/** Used by GoogleMap.addMarker. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.title = options.getTitle();
		this.icon = options.getIcon();
		this.flat = options.isFlat();
		this.position = options.getPosition();
		this.rotation = options.getRotation();
		this.visible = options.isVisible();
		this.snippet = options.getSnippet();
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Logged only where the move shows, at about ten metres. */
	public void setPosition(LatLng position) {
		String shown = String.format("%.4f,%.4f", position.latitude, position.longitude);
		if (!shown.equals(String.format("%.4f,%.4f", this.position.latitude, this.position.longitude))) {
			Log.i(TAG, "marker moved: " + title + " to " + shown);
		}
		this.position = position;
	}

	public float getRotation() {
		return rotation;
	}

	/** Logged only where the turn shows, at a whole degree. */
	public void setRotation(float rotation) {
		if (Math.round(rotation) != Math.round(this.rotation)) {
			Log.i(TAG, "marker turned: " + title + " to " + Math.round(rotation));
		}
		this.rotation = rotation;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		if (visible != this.visible) {
			Log.i(TAG, "marker " + (visible ? "shown: " : "hidden: ") + title);
		}
		this.visible = visible;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public boolean isFlat() {
		return flat;
	}

	/** Takes the marker off the map. A second call does nothing. */
	public void remove() {
		if (removed) {
			return;
		}
		removed = true;
		map.getMarkers().remove(this);
		Log.i(TAG, "marker removed: " + title);
	}
}
