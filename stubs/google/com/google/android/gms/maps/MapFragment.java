// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A fragment holding one GoogleMap. It shows no view. The options given to newInstance are kept
 * in the arguments Bundle, so a recreated fragment builds its map from them too.
 */
public class MapFragment extends Fragment {
	private static final String ARG_LAT = "camera_lat";
	private static final String ARG_LON = "camera_lon";
	private static final String ARG_ZOOM = "camera_zoom";
	private static final String ARG_TILT = "camera_tilt";
	private static final String ARG_MAP_TYPE = "map_type";

	private GoogleMap map;

	public MapFragment() {
	}

	public static MapFragment newInstance(GoogleMapOptions options) {
		Bundle args = new Bundle();
		CameraPosition camera = options.getCamera();
		if (camera != null) {
			args.putDouble(ARG_LAT, camera.target.latitude);
			args.putDouble(ARG_LON, camera.target.longitude);
			args.putFloat(ARG_ZOOM, camera.zoom);
			args.putFloat(ARG_TILT, camera.tilt);
		}
		args.putInt(ARG_MAP_TYPE, options.getMapType());
		MapFragment fragment = new MapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/** The fragment's one map, made on the first call from the arguments, if any. */
	public GoogleMap getMap() {
		if (map == null) {
			CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0);
			int mapType = GoogleMap.MAP_TYPE_NORMAL;
			Bundle args = getArguments();
			if (args != null) {
				if (args.containsKey(ARG_LAT)) {
					camera = new CameraPosition(
							new LatLng(args.getDouble(ARG_LAT), args.getDouble(ARG_LON)),
							args.getFloat(ARG_ZOOM), args.getFloat(ARG_TILT));
				}
				mapType = args.getInt(ARG_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
			}
			map = new GoogleMap(camera, mapType);
		}
		return map;
	}
}
