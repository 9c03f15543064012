/*
 * Interpolates a compass course in degrees between two headings, taking the shorter way round the
 * circle and wrapping the result back into the 0 to 360 range.
 */
package dorlaren.android.sanctuarypark.animation;

public interface RotationInterpolator {
	static class CourseLinear implements RotationInterpolator {
		@Override
		public float interpolate(float factor, float from, float to) {
			float delta = to - from;
			// Rotate the short way round when the course crosses 0/360
			if (Math.abs(delta) > 180) {
				// Example: from 350 to 10 gives delta -340, which becomes 20, so factor 0.5 yields
				// 360.
				delta -= Math.signum(delta) * 360;
			}
			float newCourse = from + delta * factor;
			if (newCourse > 360) {
				newCourse -= 360;
			} else if (newCourse < 0) {
				newCourse = newCourse + 360;
			}
			return newCourse;
		}
	}
	float interpolate(float factor, float from, float to);
}
