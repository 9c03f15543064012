/*
 * Holds one client location as plain get and set pairs: the client's id and name, the company
 * location it belongs to, and whether it is visible. There is no logic here, only state.
 */
package dorlaren.android.sanctuarypark.shared;

/**
 * A client location of the company, as the server validates or lists it.
 */
public class ClientLocation {

	private Long clientID;
	private String clientName;
	private Long companyLocationId;
	/**
	 * This is a primitive boolean, so it reads false until it is set.
	 */
	private boolean visible;

	public Long getClientID() {
		return clientID;
	}

	public void setClientID(Long clientID) {
		this.clientID = clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public Long getCompanyLocationId() {
		return companyLocationId;
	}

	public void setCompanyLocationId(Long companyLocationId) {
		this.companyLocationId = companyLocationId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
