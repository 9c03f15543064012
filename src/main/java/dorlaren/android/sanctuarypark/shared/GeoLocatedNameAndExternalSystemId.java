/*
 * Holds the same schedule fields as FormattedStopSchedule, plus the stop's name, the time of the
 * last update, and a link to the GeoLocatedStop on the map. It lets each stop, route and direction
 * entry carry its own last loaded schedule, apart from the shared map stop.
 */
package dorlaren.android.sanctuarypark.shared;

import java.util.Date;

/**
 * A stop's entry for one route and direction, with the schedule last loaded for it.
 */
public class GeoLocatedNameAndExternalSystemId {

	private Long externalSystemId;
	private String name;
	private String direction;
	private String formattedSchedule;
	private String formattedNextStopTime;
	private Date nextStopTime;
	/**
	 * When the schedule fields were last set. It stays null until a setter fills it.
	 */
	private Date lastUpdate;
	/**
	 * Points back to the map stop whose glnsMap lists this entry. It is set only through
	 * setGeoLocatedStop.
	 */
	private GeoLocatedStop geoLocatedStop;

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

	public String getFormattedSchedule() {
		return formattedSchedule;
	}

	public void setFormattedSchedule(String formattedSchedule) {
		this.formattedSchedule = formattedSchedule;
	}

	public String getFormattedNextStopTime() {
		return formattedNextStopTime;
	}

	public void setFormattedNextStopTime(String formattedNextStopTime) {
		this.formattedNextStopTime = formattedNextStopTime;
	}

	public Date getNextStopTime() {
		return nextStopTime;
	}

	public void setNextStopTime(Date nextStopTime) {
		this.nextStopTime = nextStopTime;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public void setGeoLocatedStop(GeoLocatedStop geoLocatedStop) {
		this.geoLocatedStop = geoLocatedStop;
	}
}
