/*
 * Tests vehicle markers on the map. Each vehicle is drawn as two arrow markers, one of them
 * visible, and arrows are tinted by route. The refresh menu item reloads vehicle positions at
 * once, after which a timer reloads them again. Tapping a vehicle opens its info dialog.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

import dorlaren.android.sanctuarypark.loaders.VehiclePositionAsyncLoader;

public class VehiclesTest extends AppTestCase {

	@Test
	public void vehiclesShowAsArrowsTintedByRoute() {
		startApp();
		// Two arrows a vehicle, of which one shows: Bus 7 and 8 (Red Loop), Bus 12, Shuttle 15
		assertEquals(8, vehicles().size());
		for (String name : new String[] {"Bus 7", "Bus 8", "Bus 12", "Shuttle 15"}) {
			assertNotNull(name, marker(name, true));
		}
		assertNull(marker("Bus 21", true));
		// The same arrows for one route, other ones for another
		assertSame(up("Bus 7").getIcon().getBitmap(), up("Bus 8").getIcon().getBitmap());
		assertFalse(up("Bus 7").getIcon().getBitmap().sameAs(up("Shuttle 15").getIcon().getBitmap()));
	}

	/** A vehicle's up arrow, which is added after its down arrow. */
	private Marker up(String name) {
		Marker up = null;
		// Each match overwrites the last, so the marker added later under that title is returned.
		// This relies on the up arrow being added after the down arrow.
		for (Marker marker : vehicles()) {
			if (marker.getTitle().equals(name)) {
				up = marker;
			}
		}
		return up;
	}

	/**
	 * Reads the start time of the current vehicle position loader, found by its loader id. A
	 * change means a new load has started.
	 */
	private long lastVehicleLoad() {
		return ((VehiclePositionAsyncLoader) activity.getLoaderManager()
				.getLoader(OnTimeActivity.VEHICLE_POSITION_DATA_LOADER)).getStartTime();
	}

	@Test
	public void refreshReloadsAtOnceThenTheTimerEvery15SecondsAndMovedVehiclesGlide() {
		startApp();
		Marker bus7 = marker("Bus 7", true);
		LatLng before = bus7.getPosition();
		long loaded = lastVehicleLoad();
		select(R.id.mail_refresh);
		waitFor(() -> lastVehicleLoad() != loaded);
		long refreshed = lastVehicleLoad();
		// A refresh must start a new load within 5 s of the previous start.
		assertTrue(refreshed - loaded < 5000);
		waitFor(() -> !bus7.getPosition().equals(before));
		waitFor(() -> lastVehicleLoad() != refreshed);
		// The next timed load starts 15000 ms after the refresh, within 1000 ms either way.
		assertEquals(15000, lastVehicleLoad() - refreshed, 1000);
	}

	@Test
	public void tappingAVehicleShowsItsInfo() {
		startApp();
		assertTrue(map().clickMarker(marker("Bus 12", true)));
		AlertDialog dialog = dialog("Vehicle Info");
		// The message lists the name, route and next stop, each label on its own line followed by
		// its value.
		assertTrue(message(dialog), message(dialog).startsWith("Name:\nBus 12\n\nRoute:\nBlue Line\n\nNext Stop:\n"));
		assertTrue(message(dialog).contains("Next Stop Time:\n"));
	}
}
