/*
 * Provides a base class for Robolectric tests that drive OnTimeActivity against the local
 * ForecastServer. Before each test it starts that server, and after each test it starts it again
 * and tears down any live activity. Helpers launch the activity with a Play services package
 * installed, swap in a fixed-answer HttpServer on the same port, and read the map's polylines and
 * markers. waitFor keeps pumping the main looper and sleeping until a condition holds or 20
 * seconds pass, so loader threads can finish.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import forecastserver.ForecastServer;

/** Runs the app as a device with Play services would, against the forecast server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * launch sets these two fields, and tearDownApp reads them afterwards. Tests that build the
	 * activity themselves must set both fields.
	 */
	protected ActivityController<OnTimeActivity> controller;
	protected OnTimeActivity activity;

	@Before
	public void startServer() {
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
	}

	@After
	public void tearDownApp() {
		// ForecastServer.start runs again before the activity is torn down. This covers tests that
		// stopped the server or put another server on its port.
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
		// The null check skips tests that never built an activity. The isDestroyed check keeps a
		// destroyed activity from being driven through pause and stop again.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Puts a server in the stand-in's place that answers every call with this status and body. */
	protected static HttpServer answering(int status, String body) throws Exception {
		// ForecastServer is stopped first because it holds DEFAULT_PORT. Binding a second server
		// to a port that is in use fails.
		ForecastServer.stop();
		// A backlog of 0 lets HttpServer use the system's default queue length.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", ForecastServer.DEFAULT_PORT), 0);
		server.createContext("/", exchange -> {
			// The length is taken from the UTF-8 bytes, not the characters, because
			// sendResponseHeaders needs the byte count. For example, "é" is one character but two
			// bytes.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			// Closing the exchange ends this response. Every path on the server gets the same
			// status and body.
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Starts OnTimeActivity on a device with Play services. */
	protected OnTimeActivity launch() {
		// The Play services check looks at the package manager, so a package named
		// com.google.android.gms is installed here. FailureTest skips this step to reach the error
		// dialog.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		// Robolectric's setup drives the activity through create, start and resume. The loaders
		// may still be running when it returns.
		controller = Robolectric.buildActivity(OnTimeActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Starts the app and waits until the client's routes and vehicles are drawn. */
	protected OnTimeActivity startApp() {
		launch();
		// This waits until the map exists, at least one route polyline is drawn, and at least one
		// flat vehicle marker is shown.
		waitFor(() -> map() != null && !map().getPolylines().isEmpty() && !vehicles().isEmpty());
		return activity;
	}

	protected MenuItem menuItem(int id) {
		// A new RoboMenu is filled each time, so the item comes from whatever onCreateOptionsMenu
		// adds at the moment of the call.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu.findItem(id);
	}

	protected void select(int menuItemId) {
		activity.onOptionsItemSelected(menuItem(menuItemId));
	}

	protected GoogleMap map() {
		// The map is found by the fragment tag "MapFragment". This returns null while the fragment
		// is not yet added, and getMap can also return null.
		MapFragment mapFragment = (MapFragment) activity.getFragmentManager().findFragmentByTag("MapFragment");
		return mapFragment == null ? null : mapFragment.getMap();
	}

	/** The markers that are flat: the vehicles' direction arrows. */
	protected List<Marker> vehicles() {
		List<Marker> vehicles = new ArrayList<Marker>();
		if (map() != null) {
			for (Marker marker : map().getMarkers()) {
				if (marker.isFlat()) {
					vehicles.add(marker);
				}
			}
		}
		return vehicles;
	}

	protected Marker marker(String title, boolean visible) {
		// This returns the first marker whose title and visibility both match, or null if there is
		// none. It assumes every marker on the map has a title.
		for (Marker marker : map().getMarkers()) {
			if (marker.getTitle().equals(title) && marker.isVisible() == visible) {
				return marker;
			}
		}
		return null;
	}

	protected static void idle() {
		// This advances the main looper's clock by 10 ms and runs any tasks that become due in
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Lets the main looper and the loaders' threads run until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) {
		// 20000000000 nanoseconds is a 20 second deadline.
		long deadline = System.nanoTime() + 20000000000L;
		try {
			while (true) {
				idle();
				if (condition.call()) {
					return;
				}
				// assertTrue throws an AssertionError, which is an Error, not an Exception. It
				// passes the catch below unchanged.
				assertTrue("timed out", System.nanoTime() < deadline);
				// Sleeping in real time gives the loaders' worker threads time to finish between
				// looper runs.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Checked exceptions thrown by the condition are wrapped, so callers need no throws
			// clause.
			throw new AssertionError(e);
		}
	}

	/** Waits for a new dialog with this title and returns it. */
	protected static AlertDialog dialog(String title) {
		// Only the latest dialog counts, and only while it is showing with this exact title. Older
		// dialogs, and later ones with other titles, are ignored.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
