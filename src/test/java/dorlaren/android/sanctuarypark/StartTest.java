package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void startDrawsTheClientsRoutesStopsAndCamera() {
		startApp();
		// Red Loop and Blue Line have 3 links, Shuttle 2: a polyline a link, in the route's colour
		assertEquals(8, map().getPolylines().size());
		assertEquals(0xFFC81E1E, map().getPolylines().get(0).getColor());
		assertEquals(0xFF1E963C, map().getPolylines().get(7).getColor());
		for (String stop : new String[] {"Library", "Main Gate", "North Lot", "Visitor Center"}) {
			assertNotNull(stop, marker(stop, true));
		}
		// Fitted to the bounds of the three routes
		assertEquals(42.3645, map().getCameraPosition().target.latitude, 1e-9);
		assertEquals(-71.3175, map().getCameraPosition().target.longitude, 1e-9);
	}
}
