/*
 * Tests the map options in the menu: traffic, satellite type and my location. Each test drives the
 * activity through the menu, the map and SharedPreferences "SanctuaryParkPrefs". The tests also
 * check choices made while the first load has failed and no map has been drawn yet. Other checks
 * cover the camera and map type after a pause, stop, destroy and fresh start, and what survives an
 * activity recreation, including the route ticks.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

import forecastserver.ForecastServer;

public class MapSettingsTest extends AppTestCase {

	/**
	 * These numbers are passed to menuItem and select. The assertions below show their effects: 3
	 * switches traffic, 5 switches the satellite type and 6 switches my location.
	 */
	private static final int MENU_TRAFFIC = 3;
	private static final int MENU_SATELLITE = 5;
	private static final int MENU_MY_LOCATION = 6;

	@Test
	public void trafficSatelliteAndMyLocationToggleAndTheLastTwoAreSaved() {
		startApp();
		MenuItem traffic = menuItem(MENU_TRAFFIC);
		activity.onOptionsItemSelected(traffic);
		assertTrue(map().isTrafficEnabled());
		// Selecting the same item a second time turns traffic off again, so it is a toggle rather
		// than a one-way switch.
		activity.onOptionsItemSelected(traffic);
		assertFalse(map().isTrafficEnabled());

		select(MENU_SATELLITE);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		assertTrue(menuItem(MENU_SATELLITE).isChecked());
		select(MENU_MY_LOCATION);
		assertTrue(map().isMyLocationEnabled());
		assertTrue(map().getUiSettings().isMyLocationButtonEnabled());
		// The file name and keys must match the ones the activity writes. Mode 0 is
		// Context.MODE_PRIVATE. Only the map type and my location are checked here, not traffic.
		SharedPreferences prefs = activity.getSharedPreferences("SanctuaryParkPrefs", 0);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, prefs.getInt("googleMapType", 0));
		assertTrue(prefs.getBoolean("googleMyLocation", false));

		// A second satellite selection goes back to MAP_TYPE_NORMAL rather than staying on
		// satellite.
		select(MENU_SATELLITE);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map().getMapType());
	}

	@Test
	public void togglesChosenBeforeTheMapExistsAreUsedByTheMap() {
		// With the server stopped, the first load fails and the failure dialog opens. The three
		// toggles are then chosen before any map has been drawn.
		ForecastServer.stop();
		launch();
		AlertDialog failure = dialog("Server Connection Failure");
		select(MENU_TRAFFIC);
		select(MENU_SATELLITE);
		select(MENU_MY_LOCATION);
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
		// The server is started again before the positive button is clicked, so this time the load
		// can succeed. waitFor blocks until a map exists and has polylines on it.
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> map() != null && !map().getPolylines().isEmpty());
		// Satellite and my location chosen earlier reach the new map, but traffic is expected to
		// be off.
		assertFalse(map().isTrafficEnabled());
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		assertTrue(map().isMyLocationEnabled());
	}

	@Test
	public void theCameraAndMapTypeAreSavedOnPauseAndUsedOnTheNextStart() {
		startApp();
		select(MENU_SATELLITE);
		// Both corners of the bounds are one point, so the stub's midpoint centring sets the
		// target to exactly (40, -70).
		map().moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(40, -70), new LatLng(40, -70)), 0));
		controller.pause().stop().destroy();
		startApp();
		// Not fitted to the routes again
		assertEquals(new LatLng(40, -70), map().getCameraPosition().target);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
	}

	@Test
	public void routeSelectionsAreKeptAcrossRecreation() {
		startApp();
		activity.setRouteSelections(new boolean[] {true, false, true});
		select(MENU_SATELLITE);
		map().moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(42.3, -71.2), new LatLng(42.3, -71.2)), 0));
		// After recreate, controller.get() returns the new activity instance. The field must be
		// reassigned, or later calls would go to the destroyed one.
		controller.recreate();
		activity = controller.get();
		// Eight polylines is the full count drawn at start, even with the second route unticked.
		// Unticked routes are hidden, not removed, as RoutesMenuTest checks.
		waitFor(() -> map() != null && map().getPolylines().size() == 8);
		assertArrayEquals(new boolean[] {true, false, true}, activity.getRouteSelections());
		assertFalse(marker("North Lot", false) == null);
		// The restored map fragment keeps its map's type and camera
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		assertEquals(new LatLng(42.3, -71.2), map().getCameraPosition().target);
	}
}
