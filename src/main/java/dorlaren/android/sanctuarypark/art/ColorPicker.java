/*
 * Maps an index out of a total count to a hue on a six-segment colour wheel, always at full
 * saturation and brightness. getColor finds the segment the index falls in and the fraction
 * through it, then for each channel a type code from the tables makes colorCalculation return the
 * minimum, the maximum, a falling ramp or a rising ramp across that segment.
 */
package dorlaren.android.sanctuarypark.art;

import android.graphics.Color;

public class ColorPicker {

	private static float colorCalculation(int type, float positionTrue,
			int positionInt) {
		float returnValue = 0;
		float indexPercentage = positionTrue - positionInt;
		float brightness = 1.0f;
		float saturation = 1.0f;

		// With saturation and brightness both fixed at 1, minVal is 0, maxVal is 1 and range is 1.
		float minVal = (1.0f - saturation) * brightness;
		float maxVal = 1.0f - (1.0f - brightness);
		float range = maxVal - minVal;

		switch (type) {
		case 0:
			returnValue = minVal;
			break;
		case 1:
			returnValue = maxVal;
			break;
		case 2:
			returnValue = maxVal - (range * (indexPercentage));
			break;
		case 3:
			returnValue = minVal + (range * (indexPercentage));
			break;
		}
		return returnValue;

	}

	public static int getColor(int index, int totalColors) {
		// Example: index 3 of 12 gives 1.5, segment 1, fraction 0.5; red ramps down to 0.5, green
		// is minimum and blue maximum, so rgb(127, 0, 255).
		float inputPositionTrue = index *6f / totalColors;
		// The index must be from 0 to totalColors - 1 so the segment falls in 0..5 and indexes the
		// six-entry tables.
		int inputPosition = (int) Math.floor(inputPositionTrue);

		int[] typeArray1 = { 1, 2, 0, 0, 3, 1 };
		int[] typeArray2 = { 0, 0, 3, 1, 1, 2 };
		int[] typeArray3 = { 3, 1, 1, 2, 0, 0 };

		int redType = (typeArray1[inputPosition]);
		int greenType = (typeArray2[inputPosition]);
		int blueType = (typeArray3[inputPosition]);

		float redVal = (colorCalculation(redType, inputPositionTrue,
				inputPosition) * 255);
		float greenVal = (colorCalculation(greenType, inputPositionTrue,
				inputPosition) * 255);
		float blueVal = (colorCalculation(blueType, inputPositionTrue,
				inputPosition) * 255);

		return Color.rgb((int) redVal, (int) greenVal, (int) blueVal);

	}
}
