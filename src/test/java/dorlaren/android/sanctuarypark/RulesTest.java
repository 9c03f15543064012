/*
 * Checks two pure rules without starting the app: how vehicle headings are interpolated, and which
 * colour each route gets.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorlaren.android.sanctuarypark.animation.RotationInterpolator;
import dorlaren.android.sanctuarypark.art.ColorPicker;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void courseLinearTurnsTheShortWayAcross0And360() {
		RotationInterpolator courseLinear = new RotationInterpolator.CourseLinear();
		assertEquals(135f, courseLinear.interpolate(0.5f, 90, 180), 1e-4);
		// From 350 to 10, the short way is +20 degrees. So 0.75 × 20 = 15, and 350 + 15 = 365,
		// which wraps to 5. The reverse case gives 10 − 15 = −5, which wraps to 355.
		assertEquals(5f, courseLinear.interpolate(0.75f, 350, 10), 1e-4);
		assertEquals(355f, courseLinear.interpolate(0.75f, 10, 350), 1e-4);
	}

	@Test
	public void colorPickerSpreadsTheRoutesAroundTheColourWheel() {
		// The colours step backwards around the hue wheel by 360/n degrees. With n = 3, index 1 is
		// hue 240 (blue) and index 2 is hue 120 (green). With n = 12, index 1 is hue 330, which is
		// (255, 0, 127).
		assertEquals(Color.rgb(255, 0, 0), ColorPicker.getColor(0, 3));
		assertEquals(Color.rgb(0, 0, 255), ColorPicker.getColor(1, 3));
		assertEquals(Color.rgb(0, 255, 0), ColorPicker.getColor(2, 3));
		assertEquals(Color.rgb(255, 0, 127), ColorPicker.getColor(1, 12));
	}
}
