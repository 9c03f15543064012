/*
 * Tests the static ScheduleData calls against the forecast server, and how the loaders classify
 * errors. Reflection overwrites ScheduleData's static key fields so that a refused key can be
 * tested with a fresh key date and with an old one. Short-lived HTTP servers give fixed status
 * codes and bodies, so that each kind of bad answer can be checked against the loader's error
 * flags.
 */
package dorlaren.android.sanctuarypark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import dorlaren.android.sanctuarypark.data.ScheduleData;
import dorlaren.android.sanctuarypark.loaders.ClientLocationAsyncLoader;
import dorlaren.android.sanctuarypark.loaders.SimpleRoutesDataAsyncLoader;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.remote.ServerConnectionException;
import dorlaren.android.sanctuarypark.shared.FormattedStopSchedule;
import dorlaren.android.sanctuarypark.shared.SimpleRoute;
import forecastserver.ForecastServer;

public class ScheduleDataTest extends AppTestCase {

	/**
	 * Writes a private static field of ScheduleData. The target object is null because the field
	 * is static.
	 */
	private static void set(String name, Object value) throws Exception {
		Field field = ScheduleData.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void eachCallCarriesTheMobileKeyAndItsAnswerIsRead() throws Exception {
		SimpleRoute[] routes = ScheduleData.getSimpleRoutes("mobile", 31L, 301L);
		assertEquals(3, routes.length);
		assertEquals(42.359, routes[0].getMinLat(), 1e-9);
		assertNull(routes[1].getRed());
		FormattedStopSchedule[] mainGate = ScheduleData.getFormattedStopInfoForSingleStop(11, 1001L, "mobile", 31L);
		assertEquals("Outbound", mainGate[1].getDirection());
		// The next stop time must be in the future, so this check depends on the current time.
		assertTrue(mainGate[1].getNextStopTime().after(new Date()));
		assertEquals(1, ScheduleData.getVehicleRoutes(new int[] {13}, "mobile", 31L).length);
		assertFalse(ScheduleData.getClientLocations(3L, "mobile")[2].isVisible());
	}

	@Test
	public void a403RenewsAKeyOlderThan2000000MsAndRetriesOnceAndRefusesOthers() throws Exception {
		ScheduleData.getClientLocations(3L, "mobile");
		set("mobileKey", "00");
		set("dateKeyDate", new Date());
		try {
			ScheduleData.getClientLocations(3L, "mobile");
			fail();
		} catch (HTTPForbiddenAccessException expected) {
		}
		set("dateKeyDate", new Date(System.currentTimeMillis() - 2000001));
		assertEquals(3, ScheduleData.getClientLocations(3L, "mobile").length);
	}

	/**
	 * Runs a ClientLocationAsyncLoader synchronously against a server that answers with the given
	 * status and body. It returns the loader so its error flags can be read. The server is stopped
	 * in finally even if loading throws.
	 */
	private static ClientLocationAsyncLoader validate(int status, String body) throws Exception {
		HttpServer server = answering(status, body);
		try {
			ClientLocationAsyncLoader loader = new ClientLocationAsyncLoader(RuntimeEnvironment.getApplication(), "Sanctuary Park", 31L, "mobile");
			loader.loadInBackground();
			return loader;
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void badAnswersAreConnectionFailuresAndTheLoadersClassifyEachError() throws Exception {
		ScheduleData.getClientLocations(3L, "mobile");
		set("dateKeyDate", new Date());
		// A 200 answer with truncated JSON is reported as ServerConnectionException, not as a
		// parse error.
		HttpServer server = answering(200, "[{\"routeId\": 11,");
		try {
			ScheduleData.getSimpleRoutes("mobile", 31L, 301L);
			fail();
		} catch (ServerConnectionException expected) {
		} finally {
			server.stop(0);
		}
		// Body "{not json" becomes a connection error that is neither fatal nor an authorization
		// error. Body "{}" is fatal. A 403 sets the authorization flag. A 500 sets neither flag.
		ClientLocationAsyncLoader malformed = validate(200, "{not json");
		assertTrue(malformed.getError() instanceof ServerConnectionException);
		assertFalse(malformed.hasFatalException() || malformed.hasAuthorizationException());
		assertTrue("a client without its fields", validate(200, "{}").hasFatalException());
		assertTrue(validate(403, "").hasAuthorizationException());
		ClientLocationAsyncLoader failed = validate(500, "");
		assertFalse(failed.hasFatalException() || failed.hasAuthorizationException());
		// The final load goes to the forecast server, started on its default port, and shows that
		// a good load leaves getError() null.
		ForecastServer.start(ForecastServer.DEFAULT_PORT);
		SimpleRoutesDataAsyncLoader routes = new SimpleRoutesDataAsyncLoader(RuntimeEnvironment.getApplication(), "mobile", 31L, 301L);
		assertEquals(3, ((SimpleRoute[]) routes.loadInBackground()).length);
		assertNull("a good load clears the error", routes.getError());
	}
}
