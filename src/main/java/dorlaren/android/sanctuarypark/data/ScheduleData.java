/*
 * Fetches transit data from a forecasting server over HTTP GET and turns the JSON replies into
 * route, vehicle, stop schedule and client location objects. Each public method builds a query URI
 * and passes it to internalExecute, which appends a mobile key when a user is given and turns
 * status codes and I/O failures into the project's own exceptions. The key is static state shared
 * by every call: getDateKey fetches the server time, derives the key from it with AESEncryptor,
 * and keeps both until a 403 on a key older than about 33 minutes forces a renewal.
 */
package dorlaren.android.sanctuarypark.data;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.ArrayType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dorlaren.android.sanctuarypark.remote.AESEncryptor;
import dorlaren.android.sanctuarypark.remote.FatalException;
import dorlaren.android.sanctuarypark.remote.HTTPForbiddenAccessException;
import dorlaren.android.sanctuarypark.remote.ServerConnectionException;
import dorlaren.android.sanctuarypark.shared.ClientLocation;
import dorlaren.android.sanctuarypark.shared.FormattedStopSchedule;
import dorlaren.android.sanctuarypark.shared.SimpleRoute;
import dorlaren.android.sanctuarypark.shared.VehicleOnRoute;

public class ScheduleData {


	/**
	 * Timeouts in milliseconds, 40 and 60 seconds, applied to every request including the retry
	 * after a key renewal.
	 */
	protected static final int SERVER_CONNECT_TIMEOUT = 40000;
	protected static final int SERVER_READ_TIMEOUT = 60000;
	// The system property forecast.server.url points the app at another server, such as a stand-in on this machine.
	public static final String SERVER_BASE_URL = System.getProperty("forecast.server.url", "http://forecast.transit.example/forecasting");
	/**
	 * Each endpoint is joined to the base URL once when the class loads, so the property must be
	 * set before first use.
	 */
	public static final String SERVER_TIME_URI = SERVER_BASE_URL + "/gettime.do";
	public static final String ACTIVE_ROUTES_LINKS_URI = SERVER_BASE_URL + "/clientactiverouteswithlinks/json";
	public static final String SINGLE_STOP_SCHEDULE_URI = SERVER_BASE_URL + "/forecastingStopScheduleUpdateRequest/json";
	public static final String VEHICLE_POSITION_URI = SERVER_BASE_URL + "/forecastingVehicleUpdateRequest/json";
	public static final String CLIENT_LOCATIONS_URI = SERVER_BASE_URL + "/companyclientlocations.ws";
	public static final String VALIDATE_CLIENT_URI = SERVER_BASE_URL + "/validateclient.ws";
	
	/**
	 * Key appended to requests made for a user; null until the first successful derivation.
	 */
	private static String mobileKey = null;
	/**
	 * dateKey is the server time the current key was derived from, and dateKeyDate is the local
	 * time the last fetch began, used to judge the key's age on a 403.
	 */
	private static String dateKey = null;
	private static Date dateKeyDate = null;


	/**
	 * Returns the cached server time, fetching it and deriving a new mobile key only when none is
	 * cached; callers force a refresh by clearing dateKey first.
	 */
	private static String getDateKey(String tdsUser) throws FatalException, ServerConnectionException  {
		
		if (dateKey == null) {
			// The timestamp is recorded before the fetch, so even a failed attempt resets the age
			// checked in internalExecute.
			dateKeyDate = new Date();
			try {
				// The date key is kept only once its mobile key is made, so a failed key is made again.
				String serverTime = internalExecute(SERVER_TIME_URI, null);
				// The time is fetched without a user, so internalExecute appends no key and cannot
				// call back into this method.
				mobileKey = AESEncryptor.getEncryptedKey(tdsUser, serverTime);
				dateKey = serverTime;
			} catch (IOException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
				throw new FatalException(e);
			} catch (HTTPForbiddenAccessException e) {
				e.printStackTrace();
				throw new FatalException(e);
			}
		}
		return dateKey;
	}
	
	/**
	 * Reads the whole body line by line; readLine drops line terminators, so a multi-line reply is
	 * joined without newlines, and the reader is closed even when reading fails.
	 */
	private static String getConnectionResponseBodyAsString(HttpURLConnection conn) throws IllegalStateException,
			IOException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			InputStream is = conn.getInputStream();
			InputStreamReader reader = new InputStreamReader(is);
			br = new BufferedReader(reader, 4096);
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (br != null) {
				br.close();
			}
		}

		return sb.toString();

	}

	/**
	 * Performs a GET request and returns the response body. When a user is
	 * given, the mobile key is appended; on a 403 with a key older than the
	 * allowed age, the key is renewed and the request retried once.
	 */
	private static String internalExecute(String uri, String tdsUser) throws HTTPForbiddenAccessException, FatalException, ServerConnectionException {
		int responseCode;
		String jsonData; 
		String urlString = uri;
		Date now;
		try {
						
			if (tdsUser != null) {
				// Only the first keyed call fetches a key; later calls reuse the cached one.
				if (mobileKey == null) {
					getDateKey(tdsUser);
				}
				// Every caller here has already added query parameters, so the key is joined with
				// & rather than ?.
				urlString +=  "&key=" + mobileKey;				
			}

			URL url = new URL(urlString);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setReadTimeout(SERVER_READ_TIMEOUT);
			conn.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			responseCode = conn.getResponseCode();
			if (responseCode == 200) {
				jsonData = getConnectionResponseBodyAsString(conn);

			} else if (responseCode == 403) {
				now = new Date();
				// Without a user there is no key to renew, so the 403 is reported as a connection
				// failure.
				if (tdsUser == null) {
					throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "+responseCode));					
				}
				// 2000000 ms is about 33 minutes; a younger key is taken as truly refused and not
				// retried. Example: a key fetched 40 minutes ago gives 2400000 > 2000000, so the
				// key is rebuilt and the request sent once more.
				if (now.getTime() - dateKeyDate.getTime() > 2000000) {
					dateKey = null;
					getDateKey(tdsUser);
					// The URL is rebuilt from uri rather than urlString so the stale key is not
					// left in it.
					urlString = uri +  "&key=" + mobileKey;
					
					URL url1 = new URL(urlString);
					HttpURLConnection conn1 = (HttpURLConnection) url1.openConnection();
					conn1.setReadTimeout(SERVER_READ_TIMEOUT);
					conn1.setConnectTimeout(SERVER_CONNECT_TIMEOUT);
					conn1.setRequestMethod("GET");
					conn1.setDoInput(true);
					conn1.connect();
					responseCode = conn1.getResponseCode();
					if (responseCode == 200) {
						jsonData = getConnectionResponseBodyAsString(conn1);

					} else if (responseCode == 403) {
						// A second 403 after renewal is not retried again.
						throw new HTTPForbiddenAccessException();
					} else {
						throw new ServerConnectionException(new RuntimeException("Bad Status code returned from server, code = "+responseCode));  
					}
				} else {
					throw new HTTPForbiddenAccessException();
				}
			} else {
				throw new ServerConnectionException("Bad Status code returned from server, code = "
						+ responseCode);

			}			

		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new FatalException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new ServerConnectionException(e);
		} 

		return jsonData;
	}

	/**
	 * Asks for the active routes of one client at a company location as stop-to-stop paths and
	 * maps the JSON array onto SimpleRoute objects with Jackson; returns null when the body is
	 * empty. Both ids must be non-null because their toString is called.
	 */
	public static SimpleRoute[] getSimpleRoutes(String tdsUser, Long companyLocationId, Long clientId) throws FatalException, ServerConnectionException, 
	HTTPForbiddenAccessException, JSONException {		

		Uri.Builder uriBuilder = Uri.parse(ACTIVE_ROUTES_LINKS_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("clientID", clientId.toString());
		uriBuilder.appendQueryParameter("routePathType", "stopToStop");

		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
		SimpleRoute[] simpleRoutes = null;

		if (stringJSON != null && !stringJSON.equals("")) {

			ObjectMapper mapper = new ObjectMapper();

			// The array type lets Jackson build a SimpleRoute[] directly rather than a generic
			// list.
			ArrayType at = mapper.getTypeFactory().constructArrayType(SimpleRoute.class);

			try {
				simpleRoutes = mapper.readValue(stringJSON, at);				
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}

		}
		return simpleRoutes;
	}

	/**
	 * Checks a client name against a company location and reads the single JSON object back into a
	 * ClientLocation, or returns null on an empty body. Only the literal "Y" counts as visible.
	 */
	public static ClientLocation validateClient(String clientName, Long companyLocationId, String tdsUser) 
			throws FatalException, ServerConnectionException, HTTPForbiddenAccessException, JSONException {

		Uri.Builder uriBuilder = Uri.parse(VALIDATE_CLIENT_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		// The name is sent under the clientID parameter.
		uriBuilder.appendQueryParameter("clientID", clientName);

		String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);

		ClientLocation clientLocation = null;
		if (clientLocationJson != null && !clientLocationJson.equals("")) {
			JSONObject clientJs;
			try {
				clientJs = new JSONObject(clientLocationJson);
			} catch (JSONException je) {
				throw new ServerConnectionException(je);
			}
			clientLocation = new ClientLocation();
			clientLocation.setClientID(clientJs.getLong("clientID"));
			clientLocation.setClientName(clientJs.getString("clientName"));
			clientLocation.setCompanyLocationId(clientJs.getLong("companyLocationId"));
			clientLocation.setVisible(clientJs.getString("visible").equals("Y"));
		}


		return clientLocation;

	}

	public static VehicleOnRoute[] getVehicleRoutes(int[] selectedRoutes, String tdsUser, 
			Long companyLocationId)
					throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {

		// Unlike the other readers, an empty body yields an empty array rather than null.
		VehicleOnRoute[] vehicles = new VehicleOnRoute[0];

		Uri.Builder uriBuilder = Uri.parse(VEHICLE_POSITION_URI).buildUpon();
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		// routeId is repeated once per selected route; an empty selection sends only the location.
		for (int i = 0; i < selectedRoutes.length; i++) {
			uriBuilder.appendQueryParameter("routeId", Integer.toString(selectedRoutes[i]));

		}

		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);
		if (stringJSON != null && !stringJSON.equals("")) {

			ObjectMapper mapper = new ObjectMapper();

			ArrayType at = mapper.getTypeFactory().constructArrayType(VehicleOnRoute.class);

			try {				
				vehicles = mapper.readValue(stringJSON, at);				
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}

		}

		return vehicles;
	}
	
	/**
	 * Lists the client locations of a company. Only a null body is skipped: an empty string
	 * reaches the JSONArray parser and, like a missing field, ends as a ServerConnectionException.
	 */
	public static ClientLocation[] getClientLocations(Long companyId, String tdsUser)
    		throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {
        
    	ClientLocation[] clientLocations = null;
    	
    	Uri.Builder uriBuilder = Uri.parse(CLIENT_LOCATIONS_URI).buildUpon();
    	uriBuilder.appendQueryParameter("companyID", companyId.toString());
    	String clientLocationJson = internalExecute(uriBuilder.toString(), tdsUser);
    	if (clientLocationJson != null) {
    		JSONArray clientJSArray;
    		JSONObject clientJs;
    		try {
    			clientJSArray = new JSONArray(clientLocationJson);
    			clientLocations = new ClientLocation[clientJSArray.length()];
    			for (int i = 0; i < clientJSArray.length(); i++) {
    				clientJs = clientJSArray.getJSONObject(i);
    				clientLocations[i] = new ClientLocation();
    				clientLocations[i].setClientID(clientJs.getLong("clientID"));
    				clientLocations[i].setClientName(clientJs.getString("clientName"));
    				clientLocations[i].setCompanyLocationId(clientJs.getLong("companyLocationId"));
    				String visible = clientJs.getString("visible");
    				clientLocations[i].setVisible(visible.equals("Y"));

    			}
    		} catch (JSONException e) {
    			throw new ServerConnectionException(e);
    		}
    	}
    	
    	return clientLocations;
    	
    }
	
	/**
	 * Asks for the schedule of one route at one stop and maps the JSON array onto
	 * FormattedStopSchedule objects, or returns null on an empty body.
	 */
	public static FormattedStopSchedule[] getFormattedStopInfoForSingleStop(Integer routeId, Long stopId, String tdsUser, Long companyLocationId)
			throws HTTPForbiddenAccessException, FatalException, ServerConnectionException, JSONException {		

		FormattedStopSchedule[] stopScheduleInfo = null;		

		Uri.Builder uriBuilder = Uri.parse(SINGLE_STOP_SCHEDULE_URI).buildUpon();
		// The location is sent under both companyLocationID and companyLocationId.
		uriBuilder.appendQueryParameter("companyLocationID", companyLocationId.toString());
		uriBuilder.appendQueryParameter("companyLocationId", companyLocationId.toString());
		uriBuilder.appendQueryParameter("routeId", routeId.toString());
		uriBuilder.appendQueryParameter("stopId", stopId.toString());
		String stringJSON = internalExecute(uriBuilder.toString(), tdsUser);

		if (stringJSON != null && !stringJSON.equals("")) {

			ObjectMapper mapper = new ObjectMapper();

			ArrayType at = mapper.getTypeFactory().constructArrayType(FormattedStopSchedule.class);			

			try {				
				stopScheduleInfo = mapper.readValue(stringJSON, at);				
			} catch (JsonMappingException jme) {
				throw new ServerConnectionException(jme);
			} catch (JsonParseException jpe) {
				throw new ServerConnectionException(jpe);
			} catch (IOException ioe) {
				throw new ServerConnectionException(ioe);
			}

		}

		return stopScheduleInfo;
	}

	
}
