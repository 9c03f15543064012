/*
 * Carries the departures of one stop for one direction. The fields are the stop's external system
 * id, the direction, the schedule and the next stop time already formatted as text, and the next
 * stop time as a Date.
 */
package dorlaren.android.sanctuarypark.shared;

import java.util.Date;

/**
 * The departures of a stop on a route in one direction, as the server formats them.
 */
public class FormattedStopSchedule {

	private Long externalSystemId;
	private String direction;
	private String formattedSchedule;
	/**
	 * The text form and the Date form of the next stop time are set separately. Nothing in this
	 * class keeps the two in step.
	 */
	private String formattedNextStopTime;
	private Date nextStopTime;

	public Long getExternalSystemId() {
		return externalSystemId;
	}

	public void setExternalSystemId(Long externalSystemId) {
		this.externalSystemId = externalSystemId;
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
}
