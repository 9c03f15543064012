// Stand-in for Google Maps (Google Play services), which is not available here.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	private String title;
	private BitmapDescriptor icon;
	private LatLng position;
	private boolean visible = true;
	private boolean flat;
	private float rotation;
	private float anchorU;
	private float anchorV;
	private String snippet;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}

	public MarkerOptions flat(boolean flat) {
		this.flat = flat;
		return this;
	}

	public MarkerOptions rotation(float rotation) {
		this.rotation = rotation;
		return this;
	}

	/**
	 * Stored but never read back: this stub has no getAnchorU or getAnchorV, and its default is
	 * 0,0, not the library's 0.5,1.
	 */
	public MarkerOptions anchor(float u, float v) {
		this.anchorU = u;
		this.anchorV = v;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public boolean isVisible() {
		return visible;
	}

	public boolean isFlat() {
		return flat;
	}

	public float getRotation() {
		return rotation;
	}

	public String getSnippet() {
		return snippet;
	}
}
