/*
 * Describes one route as the data model holds it. It has an id, a name and a number, colour
 * components, link coordinates as arrays of doubles, its stops, and a bounding box of minimum and
 * maximum latitude and longitude. Two Bitmap direction images complete it, and their accessors
 * carry Jackson's JsonIgnore, so JSON binding neither reads nor writes them.
 */
package dorlaren.android.sanctuarypark.shared;

import android.graphics.Bitmap;
import java.util.List;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A client's route as the server sends it: colour, links as flat lat/lon arrays, stops and bounds. The tinted arrows are made on the device and are no JSON properties.
 */
public class SimpleRoute {

	private Integer routeId;
	private String name;
	private String routeNumber;
	/**
	 * The colour components are boxed Integers, so any of them is null when it was never set.
	 */
	private Integer red;
	private Integer green;
	private Integer blue;
	private Integer alpha;
	/**
	 * These are nested arrays of doubles. They are stored and returned as the same array, not as a
	 * copy.
	 */
	private double[][] links;
	private List<SimpleRouteStop> stops;
	/**
	 * The bounds are primitive doubles, so they read 0.0 until they are set.
	 */
	private double minLat;
	private double minLon;
	private double maxLat;
	private double maxLon;
	/**
	 * The Bitmaps are filled only through their setters, because of the JsonIgnore on their
	 * accessors. They stay null until code on the device sets them.
	 */
	private Bitmap directionUp;
	private Bitmap directionDown;

	public Integer getRouteId() {
		return routeId;
	}

	public void setRouteId(Integer routeId) {
		this.routeId = routeId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(String routeNumber) {
		this.routeNumber = routeNumber;
	}

	public Integer getRed() {
		return red;
	}

	public void setRed(Integer red) {
		this.red = red;
	}

	public Integer getGreen() {
		return green;
	}

	public void setGreen(Integer green) {
		this.green = green;
	}

	public Integer getBlue() {
		return blue;
	}

	public void setBlue(Integer blue) {
		this.blue = blue;
	}

	public Integer getAlpha() {
		return alpha;
	}

	public void setAlpha(Integer alpha) {
		this.alpha = alpha;
	}

	public double[][] getLinks() {
		return links;
	}

	public void setLinks(double[][] links) {
		this.links = links;
	}

	public List<SimpleRouteStop> getStops() {
		return stops;
	}

	public void setStops(List<SimpleRouteStop> stops) {
		this.stops = stops;
	}

	public double getMinLat() {
		return minLat;
	}

	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}

	public double getMinLon() {
		return minLon;
	}

	public void setMinLon(double minLon) {
		this.minLon = minLon;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}

	public double getMaxLon() {
		return maxLon;
	}

	public void setMaxLon(double maxLon) {
		this.maxLon = maxLon;
	}

	/**
	 * JsonIgnore sits on the getter and the setter of each Bitmap, so the codehaus Jackson mapper
	 * skips directionUp and directionDown in both directions.
	 */
	@JsonIgnore
	public Bitmap getDirectionUp() {
		return directionUp;
	}

	@JsonIgnore
	public void setDirectionUp(Bitmap directionUp) {
		this.directionUp = directionUp;
	}

	@JsonIgnore
	public Bitmap getDirectionDown() {
		return directionDown;
	}

	@JsonIgnore
	public void setDirectionDown(Bitmap directionDown) {
		this.directionDown = directionDown;
	}
}
