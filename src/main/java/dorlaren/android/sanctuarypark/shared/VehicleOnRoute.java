/*
 * Holds one vehicle's reported state: its id and name, the route it runs on, its position, course
 * and speed, its display sign text, and its next stop with that stop's time as text.
 * VehiclePositionAsyncLoader returns arrays of these objects, read from
 * ScheduleData.getVehicleRoutes.
 */
package dorlaren.android.sanctuarypark.shared;

/**
 * A vehicle's position, course and next stop, as the server sends it.
 */
public class VehicleOnRoute {

	/**
	 * These are boxed types, so the id and the route id can be null when the source leaves them
	 * out.
	 */
	private Long vehicleId;
	private String name;
	private Integer routeId;
	private String routeName;
	private double lat;
	private double lon;
	/**
	 * Course is a float, while the position and speed are doubles.
	 */
	private float course;
	private double speed;
	private String displaySignText;
	private String nextStopName;
	/**
	 * The next stop time is a String, not a Date. It is kept as the text it arrived as.
	 */
	private String nextStopTime;

	public Long getVehicleId() {
		return vehicleId;
	}

	public void setVehicleId(Long vehicleId) {
		this.vehicleId = vehicleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public String getDisplaySignText() {
		return displaySignText;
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
}
