/*
 * Gives a point at a fraction between two LatLng points; Spherical follows the great circle
 * between them.
 */
package dorlaren.android.sanctuarypark.animation;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
	static class Spherical implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			// Along the great circle between a and b (spherical linear interpolation)
			double fromLat = Math.toRadians(a.latitude);
			double fromLon = Math.toRadians(a.longitude);
			double toLat = Math.toRadians(b.latitude);
			double toLon = Math.toRadians(b.longitude);
			double cosFromLat = Math.cos(fromLat);
			double cosToLat = Math.cos(toLat);
			// Central angle in radians by the haversine formula, from 0 to pi.
			double angle = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin((fromLat - toLat) / 2), 2)
					+ cosFromLat * cosToLat * Math.pow(Math.sin((fromLon - toLon) / 2), 2)));
			double sinAngle = Math.sin(angle);
			// Too close to tell the circle apart from a line
			if (sinAngle < 1E-9) {
				return new LatLng(a.latitude + fraction * (b.latitude - a.latitude),
						a.longitude + fraction * (b.longitude - a.longitude));
			}
			// Slerp weights: at fraction 0 they are 1 and 0, giving a; at fraction 0.5 both equal
			// sin(angle/2)/sin(angle).
			double weightFrom = Math.sin((1 - fraction) * angle) / sinAngle;
			double weightTo = Math.sin(fraction * angle) / sinAngle;
			// Both ends become unit vectors and are blended, and atan2 turns the result back into
			// degrees.
			double x = weightFrom * cosFromLat * Math.cos(fromLon) + weightTo * cosToLat * Math.cos(toLon);
			double y = weightFrom * cosFromLat * Math.sin(fromLon) + weightTo * cosToLat * Math.sin(toLon);
			double z = weightFrom * Math.sin(fromLat) + weightTo * Math.sin(toLat);
			return new LatLng(Math.toDegrees(Math.atan2(z, Math.sqrt(x * x + y * y))),
					Math.toDegrees(Math.atan2(y, x)));
		}
	}
	LatLng interpolate(float fraction, LatLng a, LatLng b);
}
