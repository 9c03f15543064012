/*
 * Stand-in for the forecasting server the app talks to (not the real service): a small HTTP server
 * on 127.0.0.1 that answers the app's GET calls under /forecasting from forecast-data.json, for local
 * runs and tests. Every answer is computed from the request, the data and the current time.
 */
package forecastserver;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.IntStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ForecastServer {

	public static final String CONTEXT = "/forecasting";
	public static final int DEFAULT_PORT = 18080;
	/** How long a date key issued by /gettime.do stays valid. */
	public static final long KEY_MAX_AGE_MS = 2000000L;

	/** The secret the server shares with the app (same bytes as the app's AESEncryptor). */
	private static final byte[] SECRET = {0x53, 0x61, 0x6e, 0x63, 0x74, 0x75, 0x61, 0x72, 0x79, 0x50, 0x61, 0x72, 0x6b, 0x4b, 0x65, 0x79};
	private static final List<String> KEYED_PATHS = Arrays.asList("/validateclient.ws", "/companyclientlocations.ws",
			"/clientactiverouteswithlinks/json", "/forecastingVehicleUpdateRequest/json", "/forecastingStopScheduleUpdateRequest/json");
	private static final DateTimeFormatter HH_MM = DateTimeFormatter.ofPattern("HH:mm");
	private static final double EARTH_RADIUS_M = 6371000.0;

	/** Issued date keys and their issue times; kept across stop()/start() within a JVM. */
	private static final Map<String, Long> ISSUED = new ConcurrentHashMap<String, Long>();
	private static final AtomicLong LAST_KEY = new AtomicLong();
	private static final ObjectMapper MAPPER = new ObjectMapper();
	private static final JsonNode DATA = loadData();

	private static HttpServer server;

	public static synchronized void start(int port) {
		if (server != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			s.createContext(CONTEXT, ForecastServer::handle);
			s.start();
			server = s;
		} catch (IOException e) {
			throw new UncheckedIOException("cannot start the forecast stand-in on port " + port, e);
		}
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("http://127.0.0.1:" + port + CONTEXT);
	}

	private static JsonNode loadData() {
		try (InputStream in = ForecastServer.class.getResourceAsStream("forecast-data.json")) {
			return MAPPER.readTree(Objects.requireNonNull(in, "forecast-data.json is not on the classpath next to ForecastServer"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		String sub = ex.getRequestURI().getPath().substring(CONTEXT.length()), body = null, type = "application/json; charset=UTF-8";
		int status = 200;
		long now = System.currentTimeMillis();
		try {
			Map<String, List<String>> q = parseQuery(ex.getRequestURI().getRawQuery());
			if (!"GET".equals(ex.getRequestMethod())) {
				status = 405;
			} else if ("/gettime.do".equals(sub)) {
				body = issueDateKey(now);
				type = "text/plain; charset=UTF-8";
			} else if (!KEYED_PATHS.contains(sub)) {
				status = 404;
			} else if (!keyValid(first(q, "key"), now)) {
				status = 403;
			} else {
				JsonNode answer = answer(sub, q, now);
				body = answer == null ? null : MAPPER.writeValueAsString(answer);
			}
		} catch (IllegalArgumentException e) {
			status = 400;
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
		}
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	private static String issueDateKey(long now) {
		long key = LAST_KEY.updateAndGet(prev -> Math.max(prev + 1, now));
		ISSUED.values().removeIf(issued -> now - issued > KEY_MAX_AGE_MS);
		ISSUED.put(String.valueOf(key), now);
		return String.valueOf(key);
	}

	/** The key must decrypt to "user|dateKey" for a known user and a date key issued here not too long ago. */
	private static boolean keyValid(String hex, long now) {
		if (hex == null || !hex.matches("([0-9a-fA-F]{2})+")) {
			return false;
		}
		byte[] withLead = new BigInteger("1" + hex, 16).toByteArray(); // the leading "1" keeps leading zero bytes: drop it
		byte[] encrypted = Arrays.copyOfRange(withLead, 1, withLead.length);
		String plain;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET, "AES"));
			plain = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			return false;
		}
		int bar = plain.lastIndexOf('|');
		if (bar < 0) {
			return false;
		}
		Long issued = ISSUED.get(plain.substring(bar + 1));
		return MAPPER.convertValue(DATA.get("users"), List.class).contains(plain.substring(0, bar))
				&& issued != null && now - issued <= KEY_MAX_AGE_MS;
	}

	private static JsonNode answer(String sub, Map<String, List<String>> q, long now) {
		switch (sub) {
		case "/validateclient.ws": {
			String name = first(q, "clientID");
			for (JsonNode c : DATA.get("clientLocations")) {
				if (c.get("companyLocationId").getLongValue() == num(first(q, "companyLocationID")) && c.get("clientName").getTextValue().equals(name)) {
					return c;
				}
			}
			return null;
		}
		case "/companyclientlocations.ws": {
			ArrayNode result = MAPPER.createArrayNode();
			for (JsonNode c : DATA.get("clientLocations")) {
				if (DATA.get("companyOfLocation").path(c.get("companyLocationId").asText()).getLongValue() == num(first(q, "companyID"))) {
					result.add(c);
				}
			}
			return result;
		}
		case "/clientactiverouteswithlinks/json": {
			ArrayNode result = MAPPER.createArrayNode();
			for (JsonNode route : DATA.get("routes")) {
				if (route.get("clientID").getLongValue() == num(first(q, "clientID")) && locationOf(route) == num(first(q, "companyLocationID"))) {
					result.add(routeJson(route));
				}
			}
			return result;
		}
		case "/forecastingVehicleUpdateRequest/json": {
			ArrayNode result = MAPPER.createArrayNode();
			Set<Long> routeIds = new HashSet<Long>();
			for (String id : q.containsKey("routeId") ? q.get("routeId") : new ArrayList<String>()) {
				routeIds.add(num(id));
			}
			for (JsonNode vehicle : DATA.get("vehicles")) {
				JsonNode route = route(vehicle.get("routeId").getLongValue());
				if (routeIds.contains(vehicle.get("routeId").getLongValue()) && locationOf(route) == num(first(q, "companyLocationId"))) {
					result.add(vehicleJson(vehicle, route, now));
				}
			}
			return result;
		}
		default: {
			ArrayNode result = MAPPER.createArrayNode();
			String location = q.containsKey("companyLocationId") ? first(q, "companyLocationId") : first(q, "companyLocationID");
			JsonNode route = route(num(first(q, "routeId")));
			if (route != null && locationOf(route) == num(location)) {
				for (JsonNode stop : route.get("stops")) {
					if (stop.get("externalSystemId").getLongValue() == num(first(q, "stopId"))) {
						result.add(scheduleJson(stop, now));
					}
				}
			}
			return result;
		}
		}
	}

	private static ObjectNode routeJson(JsonNode route) {
		ObjectNode o = MAPPER.createObjectNode();
		o.put("routeId", route.get("routeId").getIntValue());
		o.put("name", route.get("name").getTextValue());
		o.put("routeNumber", route.path("routeNumber").getTextValue());
		String[] colour = {"red", "green", "blue", "alpha"};
		for (int i = 0; i < colour.length; i++) {
			o.put(colour[i], route.has("color") ? route.get("color").get(i) : NullNode.getInstance());
		}
		o.put("links", route.get("links"));
		ArrayNode stops = o.putArray("stops");
		for (JsonNode stop : route.get("stops")) {
			ObjectNode s = stops.addObject();
			s.putAll((ObjectNode) stop);
			s.remove("departures");
		}
		List<double[]> points = points(route);
		o.put("minLat", points.stream().mapToDouble(p -> p[0]).min().getAsDouble());
		o.put("minLon", points.stream().mapToDouble(p -> p[1]).min().getAsDouble());
		o.put("maxLat", points.stream().mapToDouble(p -> p[0]).max().getAsDouble());
		o.put("maxLon", points.stream().mapToDouble(p -> p[1]).max().getAsDouble());
		return o;
	}

	/** Places the vehicle on its route's path (links joined in order) by the time of day and its offset. */
	private static ObjectNode vehicleJson(JsonNode vehicle, JsonNode route, long now) {
		List<double[]> path = points(route);
		double[] along = new double[path.size()];
		for (int i = 1; i < path.size(); i++) {
			along[i] = along[i - 1] + distance(path.get(i - 1), path.get(i));
		}
		double total = along[along.length - 1];
		double lap = route.get("lapSeconds").getDoubleValue();
		double pos = (now / 1000.0 + vehicle.get("offsetSeconds").getDoubleValue()) % lap / lap * total;
		int seg = 0;
		while (seg < path.size() - 2 && along[seg + 1] <= pos) {
			seg++;
		}
		double[] a = path.get(seg), b = path.get(seg + 1);
		double t = along[seg + 1] > along[seg] ? (pos - along[seg]) / (along[seg + 1] - along[seg]) : 0;
		double speed = total / lap;

		// next stop: the nearest ahead on the path (stops sit at path vertices), else the first one after wrapping
		JsonNode next = null;
		double nextDist = Double.MAX_VALUE;
		for (JsonNode stop : route.get("stops")) {
			double[] sp = {stop.get("lat").getDoubleValue(), stop.get("lon").getDoubleValue()};
			int vertex = IntStream.range(0, path.size()).boxed().min(Comparator.comparingDouble(i -> distance(path.get(i), sp))).get();
			double dist = vertex > seg ? along[vertex] - pos : total - pos + along[vertex];
			if (dist < nextDist) {
				next = stop;
				nextDist = dist;
			}
		}
		long arrival = now + Math.round(nextDist / speed * 1000);

		ObjectNode o = MAPPER.createObjectNode();
		o.put("vehicleId", vehicle.get("vehicleId").getLongValue());
		o.put("name", vehicle.get("name").getTextValue());
		o.put("routeId", route.get("routeId").getIntValue());
		o.put("routeName", route.get("name").getTextValue());
		o.put("lat", round(a[0] + t * (b[0] - a[0]), 6));
		o.put("lon", round(a[1] + t * (b[1] - a[1]), 6));
		o.put("course", round(bearing(a, b), 1) % 360.0);
		o.put("speed", round(speed * 2.236936, 1));
		o.put("displaySignText", vehicle.get("displaySignText").getTextValue());
		o.put("nextStopName", next == null ? "" : next.get("name").getTextValue());
		o.put("nextStopTime", HH_MM.format(Instant.ofEpochMilli(arrival).atZone(ZoneId.systemDefault())));
		return o;
	}

	private static ObjectNode scheduleJson(JsonNode stop, long now) {
		ZoneId zone = ZoneId.systemDefault();
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		List<String> departures = MAPPER.convertValue(stop.get("departures"), new TypeReference<List<String>>() { });
		ZonedDateTime next = null;
		for (int day = 0; day < 2 && next == null; day++) {
			for (String departure : departures) {
				ZonedDateTime at = ZonedDateTime.of(today.plusDays(day), LocalTime.parse(departure, HH_MM), zone);
				if (at.toInstant().toEpochMilli() > now && (next == null || at.isBefore(next))) {
					next = at;
				}
			}
		}
		ObjectNode o = MAPPER.createObjectNode();
		o.put("externalSystemId", stop.get("externalSystemId").getLongValue());
		o.put("direction", stop.get("direction").getTextValue());
		o.put("formattedSchedule", String.join("\n", departures));
		o.put("formattedNextStopTime", next == null ? "" : HH_MM.format(next));
		o.put("nextStopTime", next == null ? 0L : next.toInstant().toEpochMilli());
		return o;
	}

	/** The route's path: the points of its links joined in order, as {lat, lon}, without repeating a link's first point. */
	private static List<double[]> points(JsonNode route) {
		List<double[]> points = new ArrayList<double[]>();
		for (JsonNode link : route.get("links")) {
			for (int i = 0; i + 1 < link.size(); i += 2) {
				double[] p = {link.get(i).getDoubleValue(), link.get(i + 1).getDoubleValue()};
				if (points.isEmpty() || !Arrays.equals(points.get(points.size() - 1), p)) {
					points.add(p);
				}
			}
		}
		return points;
	}

	private static JsonNode route(long routeId) {
		for (JsonNode route : DATA.get("routes")) {
			if (route.get("routeId").getLongValue() == routeId) {
				return route;
			}
		}
		return null;
	}

	/** The company location a route belongs to, through its client location; -1 when unknown. */
	private static long locationOf(JsonNode route) {
		for (JsonNode c : DATA.get("clientLocations")) {
			if (route != null && c.get("clientID").getLongValue() == route.get("clientID").getLongValue()) {
				return c.get("companyLocationId").getLongValue();
			}
		}
		return -1;
	}

	private static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** Initial compass bearing from a to b, in degrees 0 to under 360. */
	private static double bearing(double[] a, double[] b) {
		double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]), dLon = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dLon) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
	}

	private static double round(double value, int places) {
		double scale = Math.pow(10, places);
		return Math.round(value * scale) / scale;
	}

	/** A number from a query value; a value that no data id can equal (Long.MIN_VALUE) when missing or not a number. */
	private static long num(String value) {
		return value != null && value.matches("-?\\d{1,18}") ? Long.parseLong(value) : Long.MIN_VALUE;
	}

	private static String first(Map<String, List<String>> q, String name) {
		return q.containsKey(name) ? q.get(name).get(0) : null;
	}

	private static Map<String, List<String>> parseQuery(String raw) {
		Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
		try {
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				q.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return q;
	}
}
