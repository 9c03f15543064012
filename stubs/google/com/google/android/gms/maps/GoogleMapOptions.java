// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class GoogleMapOptions {
	private CameraPosition camera;
	private int mapType = GoogleMap.MAP_TYPE_NORMAL;

	public GoogleMapOptions() {
	}

	public GoogleMapOptions camera(CameraPosition camera) {
		this.camera = camera;
		return this;
	}

	public GoogleMapOptions mapType(int mapType) {
		this.mapType = mapType;
		return this;
	}

	public CameraPosition getCamera() {
		return camera;
	}

	public int getMapType() {
		return mapType;
	}
}
