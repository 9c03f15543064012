/*
 * Holds one stop of a route for one direction: its external system id, name, direction text, and
 * latitude and longitude as doubles. SimpleRoute keeps a list of these objects.
 */
package dorlaren.android.sanctuarypark.shared;

/**
 * A stop of a route in one direction, read from the server's routes JSON.
 */
public class SimpleRouteStop {

	private Long externalSystemId;
	private String name;
	/**
	 * The direction is free text. This class does not limit or check its values.
	 */
	private String direction;
	private double lat;
	private double lon;

	public Long getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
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
}
