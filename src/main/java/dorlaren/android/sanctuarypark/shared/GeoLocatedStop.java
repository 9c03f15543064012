/*
 * Represents one stop on the map by its name and coordinates, with its marker and screen position.
 * It also holds two lists of route ids and a map from an Integer key to the name and schedule
 * entries for that stop. Instances sort by name alone, and getKey builds the string that
 * identifies a name and position pair.
 */
package dorlaren.android.sanctuarypark.shared;

import android.graphics.Point;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stop on the map: one marker for every route that serves this name and position, ordered by name.
 */
public class GeoLocatedStop implements Comparable<GeoLocatedStop> {

	private String name;
	private double lat;
	private double lon;
	private Marker marker;
	private LatLng mLocation;
	private Point screenCoords;
	/**
	 * The two lists and the map start empty and are never replaced. Their getters hand out these
	 * live collections, so callers change them in place.
	 */
	private List<Integer> routes = new ArrayList<Integer>();
	private List<Integer> activeRoutes = new ArrayList<Integer>();
	private Map<Integer, List<GeoLocatedNameAndExternalSystemId>> glnsMap = new HashMap<Integer, List<GeoLocatedNameAndExternalSystemId>>();

	public static String getKey(String name, double lat, double lon) {
		// The doubles are joined by string concatenation. For example, getKey("Library", 1.5, 2.0)
		// gives "Library|1.5|2.0", so the same name at a different position gives a different key.
		return name + "|" + lat + "|" + lon;
	}

	@Override
	public int compareTo(GeoLocatedStop another) {
		// Only the name is compared. Two stops with the same name at different positions count as
		// equal, and a stop whose name is null throws a NullPointerException here.
		return name.compareTo(another.getName());
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public void setmLocation(LatLng mLocation) {
		this.mLocation = mLocation;
	}

	public void setScreenCoords(Point screenCoords) {
		this.screenCoords = screenCoords;
	}

	public List<Integer> getRoutes() {
		return routes;
	}

	public List<Integer> getActiveRoutes() {
		return activeRoutes;
	}

	public Map<Integer, List<GeoLocatedNameAndExternalSystemId>> getGlnsMap() {
		return glnsMap;
	}
}
