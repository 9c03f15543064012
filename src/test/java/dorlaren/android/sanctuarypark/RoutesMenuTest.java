/*
 * Tests the Routes dialog. Unticking a route hides its polylines, its stop markers that no other
 * ticked route serves, and its vehicles. The choice is saved per route id, and the camera is
 * refitted to the routes still ticked. The untick helper opens the dialog, toggles one item and
 * confirms it.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;

public class RoutesMenuTest extends AppTestCase {

	/**
	 * Opens the Routes dialog and checks that item 2 is Shuttle. It then toggles the item at the
	 * given index and presses the positive button. The final idle() lets the main looper run the
	 * work that follows.
	 */
	private void untick(int route) {
		select(R.id.route_menu);
		AlertDialog dialog = dialog("Routes");
		assertEquals("Shuttle", shadowOf(dialog).getItems()[2].toString());
		shadowOf(dialog).clickOnItem(route);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void unTickingARouteHidesItAndItsVehiclesAndIsSaved() {
		startApp();
		// The selections are taken before the dialog opens, so that the test can show this array
		// is not the one that gets changed.
		boolean[] selections = activity.getRouteSelections();
		untick(2);
		assertArrayEquals(new boolean[] {true, true, false}, activity.getRouteSelections());
		assertArrayEquals("the dialog ticks a copy", new boolean[] {true, true, true}, selections);
		for (Polyline polyline : map().getPolylines()) {
			// Shuttle's colour is 0xFF1E963C. Its polylines must be hidden and every other route's
			// polylines stay visible.
			assertEquals(polyline.getColor() != 0xFF1E963C, polyline.isVisible());
		}
		assertNull(marker("Visitor Center", true));
		// With item 2 (Shuttle) unticked, routes 11 and 12 remain. Route 13 is stored false under
		// the key "Route_13".
		assertArrayEquals(new int[] {11, 12}, activity.getSelectedRoutes());
		assertFalse(activity.getSharedPreferences("SanctuaryParkPrefs", 0).getBoolean("Route_13", true));
		waitFor(() -> marker("Bus 12", true) != null);
		assertNull(marker("Shuttle 15", true));
		// Fitted to Red Loop and Blue Line
		assertEquals(42.3665, map().getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void aStopStaysWhileAnotherSelectedRouteServesIt() {
		startApp();
		// Item 0 is Red Loop. Main Gate loses its marker because no other ticked route serves it.
		// Library stays because Blue Line also serves it, as StopTimesTest's route chooser shows.
		untick(0);
		assertNull(marker("Main Gate", true));
		assertNotNull(marker("Library", true));
		assertArrayEquals(new String[] {"Library", "North Lot", "Visitor Center"}, activity.getStopNames());
	}
}
