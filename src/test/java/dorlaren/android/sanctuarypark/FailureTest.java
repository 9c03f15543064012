/*
 * Tests how OnTimeActivity handles failures. It stops the forecast server or replaces it with a
 * fixed answer, lets a wrong client name be stored, or launches without the Play services package.
 * The tests check the dialogs that appear, whether "Try again" brings the full map back with eight
 * routes and eight vehicles, and whether cancelling or an authentication failure starts
 * FinActivity and finishes the activity.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import forecastserver.ForecastServer;

public class FailureTest extends AppTestCase {

	/**
	 * An ended app is one whose next started activity is FinActivity and which is finishing.
	 */
	private void assertEnded() {
		idle();
		assertEquals(FinActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tryAgainAfterTheServerIsBackBringsTheMapUp() {
		// The server is down before launch, so the first remote call fails and the connection
		// failure dialog appears.
		ForecastServer.stop();
		launch();
		AlertDialog failure = dialog("Server Connection Failure");
		// The server is back before the positive button is clicked, so the retry can succeed.
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> map() != null && map().getPolylines().size() == 8 && vehicles().size() == 8);
	}

	@Test
	public void tryAgainAfterARoutesFailureBringsTheMapUp() throws Exception {
		ScheduleData.getClientLocations(3L, "mobile");
		// The client validates, but its routes answer is no list of routes
		HttpServer server = answering(200, "{\"clientID\":301,\"clientName\":\"Sanctuary Park\",\"companyLocationId\":31,\"visible\":\"Y\"}");
		launch();
		AlertDialog failure = dialog("Server Connection Failure");
		// stop(0) closes the fixed-answer server with no delay, which frees the port for
		// ForecastServer again.
		server.stop(0);
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> map().getPolylines().size() == 8 && vehicles().size() == 8);
	}

	@Test
	public void cancelOnAConnectionFailureEndsTheApp() {
		ForecastServer.stop();
		launch();
		dialog("Server Connection Failure").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEnded();
	}

	@Test
	public void anUnknownClientIsAnAuthenticationFailureThatEndsTheApp() {
		// The client name is stored before launch, so the first validation on start sends
		// "Nobody".
		RuntimeEnvironment.getApplication().getSharedPreferences("SanctuaryParkPrefs", 0).edit()
				.putString("clientName", "Nobody").commit();
		launch();
		dialog("Authentication Failure").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEnded();
	}

	@Test
	public void withoutPlayServicesOnlyTheErrorDialogShows() {
		// No Play services package is installed here, unlike in launch. This build reaches the
		// Google Play services dialog instead of the map.
		controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
		activity = controller.get();
		dialog("Google Play services");
		// The fragment holder view is not present, so no map layout was added.
		assertNull(activity.findViewById(R.id.fragmentHolder));
	}
}
