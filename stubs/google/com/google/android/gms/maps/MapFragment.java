// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A fragment holding one GoogleMap. It shows no view. The options given to newInstance are kept
 * in the arguments Bundle; the map's camera and type are kept in the saved instance state, so a
 * recreated fragment builds its map from that state, or else from the arguments.
 */
public class MapFragment extends Fragment {
	private static final String ARG_LAT = "camera_lat";
	private static final String ARG_LON = "camera_lon";
	private static final String ARG_ZOOM = "camera_zoom";
	private static final String ARG_TILT = "camera_tilt";
	private static final String ARG_MAP_TYPE = "map_type";

	private GoogleMap map;
	private Bundle savedState;

	public MapFragment() {
	}

	public static MapFragment newInstance(GoogleMapOptions options) {
		Bundle args = new Bundle();
		putMapState(args, options.getCamera(), options.getMapType());
		MapFragment fragment = new MapFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private static void putMapState(Bundle state, CameraPosition camera, int mapType) {
		if (camera != null) {
			state.putDouble(ARG_LAT, camera.target.latitude);
			state.putDouble(ARG_LON, camera.target.longitude);
			state.putFloat(ARG_ZOOM, camera.zoom);
			state.putFloat(ARG_TILT, camera.tilt);
		}
		state.putInt(ARG_MAP_TYPE, mapType);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		putMapState(outState, getMap().getCameraPosition(), getMap().getMapType());
	}

	/** The fragment's one map, made on the first call from the saved state or the arguments, if any. */
	public GoogleMap getMap() {
		if (map == null) {
			CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0);
			int mapType = GoogleMap.MAP_TYPE_NORMAL;
			Bundle args = savedState != null ? savedState : getArguments();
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
