/*
 * Tests the stop times flow. A stop is picked from the Stops list or by tapping its marker. The
 * app asks for a route when a stop has several, and for a direction when the route has both. It
 * then shows a Stop Times dialog with a next departure, a countdown and the day's times. The tests
 * also cover the 60-second schedule reuse, the navigation intents and the countdown wording.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.sanctuarypark.fragment.StopTimesDialogFragment;
import forecastserver.ForecastServer;

public class StopTimesTest extends AppTestCase {

	/** Chooses a stop in the Stops menu: Library, Main Gate, North Lot, Visitor Center. */
	private void chooseStop(int stop) {
		select(R.id.stop_menu);
		AlertDialog stops = dialog("Stops");
		// The stops are listed in alphabetical order, so index 3 is Visitor Center, 1 is Main Gate
		// and 0 is Library.
		assertEquals("[Library, Main Gate, North Lot, Visitor Center]", Arrays.toString(shadowOf(stops).getItems()));
		shadowOf(stops).clickOnItem(stop);
	}

	@Test
	public void aStopOnOneRouteInOneDirectionGoesStraightToItsTimes() {
		startApp();
		// Visitor Center has one route (Shuttle) and one direction, so no chooser dialog appears
		// before the times.
		chooseStop(3);
		String times = message(dialog("Stop Times"));
		assertTrue(times, times.startsWith("Route: Shuttle\nStop: Visitor Center (Outbound)\n\nNext departure at: "));
		assertTrue(times, times.endsWith("\n\nDeparture times:\n09:00\n10:30\n13:00\n15:00"));
	}

	@Test
	public void aStopInTwoDirectionsAsksForTheDirection() {
		startApp();
		chooseStop(1);
		AlertDialog directions = dialog("Choose a direction");
		assertEquals("[Inbound, Outbound]", Arrays.toString(shadowOf(directions).getItems()));
		// Item 1 in the direction list is Outbound.
		shadowOf(directions).clickOnItem(1);
		String times = message(dialog("Stop Times"));
		assertTrue(times, times.startsWith("Route: Red Loop\nStop: Main Gate (Outbound)"));
		assertTrue(times, times.endsWith("\n06:30\n09:00\n12:15\n15:30\n18:45\n22:00"));
	}

	@Test
	public void aStopOnTwoRoutesAsksForTheRoute() {
		startApp();
		chooseStop(0);
		AlertDialog routes = dialog("Choose a route for this stop");
		assertEquals("[Red Loop, Blue Line]", Arrays.toString(shadowOf(routes).getItems()));
		// Item 1 in the route list is Blue Line.
		shadowOf(routes).clickOnItem(1);
		String times = message(dialog("Stop Times"));
		assertTrue(times, times.startsWith("Route: Blue Line\nStop: Library (Outbound)"));
	}

	@Test
	public void tappingAStopMarkerShowsItsTimes() {
		startApp();
		// clickMarker returns the listener's result. True means the app handled the tap.
		assertTrue(map().clickMarker(marker("Visitor Center", true)));
		assertTrue(message(dialog("Stop Times")).startsWith("Route: Shuttle\nStop: Visitor Center"));
	}

	@Test
	public void aScheduleIsReusedFor60Seconds() {
		startApp();
		chooseStop(3);
		dialog("Stop Times").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The server is stopped, so the second choice of the same stop can only open from the
		// schedule fetched a moment earlier.
		ForecastServer.stop();
		chooseStop(3);
		AlertDialog reused = dialog("Stop Times");
		reused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// This moves the Shuttle (route 13) schedule of stop index 3 61 s into the past. That is
		// past the 60 s reuse window, so the next choice must fetch again and hits the stopped
		// server.
		activity.getMyGeoLocatedStops().get(3).getGlnsMap().get(13).get(0).setLastUpdate(new Date(System.currentTimeMillis() - 61000));
		chooseStop(3);
		dialog("Server Connection Failure").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// For stop times, Cancel only closes the dialog
		assertFalse(activity.isFinishing());
	}

	@Test
	public void directionsToAStopStartNavigationWalkingOrDriving() {
		ResolveInfo navigation = new ResolveInfo();
		navigation.activityInfo = new ActivityInfo();
		navigation.activityInfo.packageName = "navigation.app";
		navigation.activityInfo.name = "Navigate";
		// A handler is registered for a google.navigation view intent before the app starts. The
		// started intent is read back afterwards from shadowOf(activity).
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=40.193117828,-85.387476220")), navigation);
		startApp();
		for (int type = 0; type < 2; type++) {
			chooseStop(3);
			dialog("Stop Times").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(dialog("Would you like walking or driving directions?")).clickOnItem(type);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			// Item 0 is walking and adds "&mode=w". Item 1 is driving and has no mode. Both point
			// to the Visitor Center stop.
			assertEquals(type == 0 ? "google.navigation:ll=42.356,-71.319&mode=w" : "google.navigation:ll=42.356,-71.319",
					intent.getData().toString());
		}
	}

	/**
	 * Builds a Stop Times dialog directly from arguments, with the departure the given number of
	 * seconds away. The extra 500 ms keeps the whole number of seconds despite the time that
	 * passes before display. The code returns the text between "Which is in " (12 characters) and
	 * the departure list.
	 */
	private String countdown(long seconds) {
		Bundle args = new Bundle();
		args.putString("nextDepartureTime", "12:00");
		args.putLong("nextDepartureEpoch", System.currentTimeMillis() + seconds * 1000 + 500);
		StopTimesDialogFragment stopTimes = new StopTimesDialogFragment();
		stopTimes.setArguments(args);
		stopTimes.show(activity.getFragmentManager(), "countdown");
		String message = message(dialog("Stop Times"));
		stopTimes.dismiss();
		return message.substring(message.indexOf("Which is in ") + 12, message.indexOf("\n\nDeparture times"));
	}

	@Test
	public void theCountdownReadsInDaysHoursMinutesOrSeconds() {
		launch();
		// Worked values: 200000 s is past 2 days (172800 s). 95000 s is about 26.4 h. 3725 s = 1 h
		// 2 min 5 s, and the seconds are dropped. 7205 s shows "2 hrs" with no zero minutes. 125 s
		// keeps its seconds. A time already past shows "--".
		assertEquals("> 2 days", countdown(200000));
		assertEquals("> 26 hours", countdown(95000));
		assertEquals("24 hrs", countdown(86400));
		assertEquals("1 hr and 2 mins", countdown(3725));
		assertEquals("2 hrs", countdown(7205));
		assertEquals("2 mins and 5 secs", countdown(125));
		assertEquals("1 min", countdown(60));
		assertEquals("1 sec", countdown(1));
		assertEquals("--", countdown(-30));
	}
}
