/*
 * Holds a vehicle as the map draws it. Its position, course, route and next stop fields match
 * those of VehicleOnRoute. The vehicle's name is held as assetName, and the class adds a location
 * time and two map markers. Speed and the display sign text can be set but have no getters here.
 */
package dorlaren.android.sanctuarypark.shared;

import com.google.android.gms.maps.model.Marker;

/**
 * A vehicle as the map shows it, with its two flat direction markers.
 */
public class MapDisplayVehicle {

	private Long vehicleId;
	private String assetName;
	private Integer routeId;
	private String routeName;
	private double lat;
	private double lon;
	/**
	 * Course is a float, the same type as VehicleOnRoute's course, so it copies across without a
	 * cast.
	 */
	private float course;
	private double speed;
	private String displaySignText;
	private String nextStopName;
	/**
	 * The next stop time is kept as text, not as a Date, so it is shown as the server formatted
	 * it.
	 */
	private String nextStopTime;
	/**
	 * This is a boxed Long, so it stays null until a location time is set.
	 */
	private Long locTime;
	/**
	 * Each vehicle owns two markers, one for each direction. AppTestCase.vehicles finds the flat
	 * markers on the map by calling isFlat.
	 */
	private Marker upMarker;
	private Marker downMarker;

	public Long getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getAssetName() {
		return assetName;
	}

	public void setAssetName(String assetName) {
		this.assetName = assetName;
	}

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getRouteName() {
		return routeName;
	}

	public void setRouteName(String routeName) {
		this.routeName = routeName;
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

	public float getCourse() {
		return course;
	}

	public void setCourse(float course) {
		this.course = course;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public void setDisplaySignText(String displaySignText) {
		this.displaySignText = displaySignText;
	}

	public String getNextStopName() {
		return nextStopName;
	}

	public void setNextStopName(String nextStopName) {
		this.nextStopName = nextStopName;
	}

	public String getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(String nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public Long getLocTime() {
		return locTime;
	}

	public void setLocTime(Long locTime) {
		this.locTime = locTime;
	}

	public Marker getUpMarker() {
		return upMarker;
	}

	public void setUpMarker(Marker upMarker) {
		this.upMarker = upMarker;
	}

	public Marker getDownMarker() {
		return downMarker;
	}

	public void setDownMarker(Marker downMarker) {
		this.downMarker = downMarker;
	}
}
