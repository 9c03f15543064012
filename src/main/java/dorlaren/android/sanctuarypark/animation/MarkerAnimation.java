package dorlaren.android.sanctuarypark.animation;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dorlaren.android.sanctuarypark.shared.MapDisplayVehicle;

/**
 * Moves a vehicle's two direction markers to a new place and course with Honeycomb's animation API.
 */
public class MarkerAnimation {

	public static void animateMarkerToHC(final MapDisplayVehicle mdv, final LatLng finalPosition,
			final LatLngInterpolator latLngInterpolator, final float finalCourse,
			final RotationInterpolator rotationInterpolator) {
		final Marker upMarker = mdv.getUpMarker();
		final Marker downMarker = mdv.getDownMarker();
		final LatLng startPosition = upMarker.getPosition();
		final float startCourse = mdv.getCourse();

		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float fraction = animation.getAnimatedFraction();
				LatLng position = latLngInterpolator.interpolate(fraction, startPosition, finalPosition);
				float course = rotationInterpolator.interpolate(fraction, startCourse, finalCourse);
				upMarker.setPosition(position);
				downMarker.setPosition(position);
				// The up marker is the course and the down marker the course less 180; the up one
				// shows up to 180, the down one above.
				upMarker.setRotation(course);
				downMarker.setRotation(course - 180);
				// A hidden vehicle stays hidden; a shown one swaps markers when its course crosses 180.
				boolean down = course > 180;
				if (upMarker.isVisible() == down && (upMarker.isVisible() || downMarker.isVisible())) {
					upMarker.setVisible(!down);
					downMarker.setVisible(down);
				}
			}
		});
		valueAnimator.setFloatValues(0, 1);
		valueAnimator.setDuration(3000);
		valueAnimator.start();
	}
}
