/*
 * Tests the client location chooser. Choosing a location starts ClientLocationActivity for a
 * result with request code 22, and the test hands the chooser's result back to the activity. The
 * first test checks that the map is redrawn with the other client's routes and that the name is
 * stored in preferences. The second test checks that cancelling leaves the map as it was.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class ClientLocationTest extends AppTestCase {

	/**
	 * This is the options menu item id that opens the chooser.
	 */
	private static final int MENU_LOCATION = 4;

	@Test
	public void choosingAnotherClientLocationRedrawsTheMapWithItsRoutes() {
		startApp();
		select(MENU_LOCATION);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(22, started.requestCode);
		// The chooser is built from the same intent the activity started, so it gets the extras
		// the activity put in it.
		ClientLocationActivity chooser = Robolectric.buildActivity(ClientLocationActivity.class, started.intent).setup().get();
		waitFor(() -> chooser.getListAdapter() != null);
		ListAdapter clients = chooser.getListAdapter();
		// Depot Yard is not visible
		assertEquals(2, clients.getCount());
		assertEquals("Riverside Campus", clients.getItem(1));
		shadowOf(chooser.getListView()).performItemClick(1);
		// The chooser's own result code and intent are passed to the activity, just as the system
		// would return them.
		shadowOf(activity).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		waitFor(() -> marker("Boathouse", true) != null && marker("Bus 21", true) != null);
		// Two polylines are expected here, where the first client shows eight in the second test.
		assertEquals(2, map().getPolylines().size());
		assertNull(marker("Library", true));
		assertNull(marker("Bus 7", true));
		// The next start validates the chosen client
		assertEquals("Riverside Campus", activity.getSharedPreferences("SanctuaryParkPrefs", 0).getString("clientName", null));
	}

	@Test
	public void backingOutOfTheChooserKeepsTheMap() {
		startApp();
		select(MENU_LOCATION);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		idle();
		assertFalse(activity.isFinishing());
		// Eight polylines is the same count the first client's map shows before the chooser opens.
		assertEquals(8, map().getPolylines().size());
	}
}
