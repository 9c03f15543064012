// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps;

import android.util.Log;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that only keeps what it is given. Its rendering is one Android log line (tag
 * "GoogleMap") per change. getMarkers, getPolylines and clickMarker let a host see and drive it.
 */
public class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final String TAG = "GoogleMap";

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition cameraPosition;
	private int mapType;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;

	GoogleMap(CameraPosition cameraPosition, int mapType) {
		this.cameraPosition = cameraPosition;
		this.mapType = mapType;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		Log.i(TAG, "polyline added: color " + String.format("#%08X", polyline.getColor()) + ", "
				+ polyline.getPoints().size() + " points, visible " + polyline.isVisible());
		return polyline;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		Log.i(TAG, "marker added: title " + marker.getTitle() + ", position " + marker.getPosition()
				+ ", rotation " + marker.getRotation() + ", visible " + marker.isVisible());
		return marker;
	}

	/** Bounds updates centre the camera on the bounds; zoom and tilt stay as they were. */
	public void moveCamera(CameraUpdate update) {
		LatLngBounds bounds = update.bounds;
		if (bounds != null) {
			LatLng target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
					(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
			cameraPosition = new CameraPosition(target, cameraPosition.zoom, cameraPosition.tilt);
		}
		Log.i(TAG, "camera moved: target " + cameraPosition.target + ", zoom " + cameraPosition.zoom);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
		Log.i(TAG, "map type: " + mapType);
	}

	public void setTrafficEnabled(boolean enabled) {
		this.trafficEnabled = enabled;
		Log.i(TAG, "traffic: " + enabled);
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		this.myLocationEnabled = enabled;
		Log.i(TAG, "my location: " + enabled);
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.onMarkerClickListener = listener;
	}

	/** The markers added and not removed, in adding order. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The polylines added and not removed, in adding order. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	/** Clicks a marker: calls the click listener, or returns false if there is none. */
	public boolean clickMarker(Marker marker) {
		if (onMarkerClickListener == null) {
			return false;
		}
		return onMarkerClickListener.onMarkerClick(marker);
	}
}
