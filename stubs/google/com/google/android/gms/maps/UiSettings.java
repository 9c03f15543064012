// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps;

public class UiSettings {
	private boolean zoomControlsEnabled;
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		this.zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		this.compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		this.myLocationButtonEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}
}
