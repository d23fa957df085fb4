/*
 * Stand-in for the two web services the app calls, the aggregator and the order service, for runs
 * and tests only (see ../shared/service-contract.md). It keeps tokens, sessions, users, carts,
 * orders and uploads in memory and reads retailers, stores, prices, provinces with their tax rates,
 * consumer ids and app keys from a small data file (system property standin.data, default
 * stubs/server/data/standin-data.txt). The aggregator answers over HTTP (and HTTPS), the order
 * service and the photo uploads over HTTPS only.
 *
 * stubs/server/keystore.p12 and truststore.p12 were made with:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=127.0.0.1, OU=Stand-in server, O=Stand-in" -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore stubs/server/keystore.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -rfc -alias standin -keystore stubs/server/keystore.p12 -storepass changeit -file /tmp/standin.pem
 *   keytool -importcert -noprompt -alias standin -file /tmp/standin.pem -storetype PKCS12 -keystore stubs/server/truststore.p12 -storepass changeit
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StandInServer {

	private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String AGGREGATOR_NS = "http://pnimedia.com/";
	private static final String ORDER_NS = "http://photochannel.com/webservices";
	private static final String[] DAYS = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };
	private static final Map<String, String> AGGREGATOR_CALLS = Map.of("Login", "account", "GetRetailers", "retailer",
			"GetPricingForProduct", "retailer", "GetStoreListByCurrentLocation", "store", "GetStoreListByCity", "store",
			"GetStoreListByPostalCode", "store", "GetStoreHours", "store", "GetProvinceList", "geo", "GetCityList", "geo");
	private static final Map<String, String> ORDER_CALLS = Map.ofEntries(Map.entry("InitSession", "session"),
			Map.entry("UserExists", "account"), Map.entry("CreateNewUser", "account"),
			Map.entry("CreateNewUserWithMembershipID", "account"), Map.entry("LoginUser", "account"),
			Map.entry("InitMediaUploadBatch", "upload"), Map.entry("EmptyCart", "cart"), Map.entry("AddCartItems", "cart"),
			Map.entry("SetStoreID", "cart"), Map.entry("SetBillingAddress", "cart"), Map.entry("CreateOrder", "cart"),
			Map.entry("GetPendingOrder", "cart"), Map.entry("SetOrderUploadComplete", "order"),
			Map.entry("GetOrderPromiseTime", "order"));

	private record Retailer(String id, String name, boolean membership, String label, BigDecimal price, int promiseHours) {}
	private record Province(String country, String abbreviation, String name, BigDecimal rate) {}
	private record Store(String retailerId, String id, String name, String address, String city, String state,
			String postalCode, String country, String phone, double latitude, double longitude, String[] hours) {}

	private static final class User {
		String id, retailerId, login, password, storeId, billing;
		final List<String[]> cart = new ArrayList<>(); // mediaID, productID, quantity
		Order pending;
	}

	private static final class Order {
		String id;
		User user;
		Store store;
		List<String[]> lines;
		LocalDateTime uploadedAt;
	}

	private static final class Upload {
		String id, mediaId, retailerId;
		byte[] bytes;
	}

	/** A call the service understood and turned down: answered with code 1 and this message. */
	private static final class Refusal extends Exception {
		Refusal(String message) {
			super(message);
		}
	}

	private final Set<String> consumers = new HashSet<>(), appKeys = new HashSet<>();
	private final Map<String, Retailer> retailers = new LinkedHashMap<>();
	private final List<Province> provinces = new ArrayList<>();
	private final List<Store> stores = new ArrayList<>();

	private final Set<String> tokens = new HashSet<>();
	private final Map<String, Set<String>> sessions = new HashMap<>(); // sessionID -> userIDs it signed in
	private final Map<String, User> users = new HashMap<>();
	private final Map<String, Upload> uploads = new LinkedHashMap<>(); // by uploadFileID
	private final Map<String, Order> orders = new HashMap<>();
	private final Map<String, Integer> refusals = new HashMap<>();
	private int nextId = 1000;

	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	private StandInServer() {}

	public static StandInServer start(int httpPort, int httpsPort) {
		StandInServer s = new StandInServer();
		try {
			s.load(Path.of(System.getProperty("standin.data", "stubs/server/data/standin-data.txt")));
			char[] password = System.getProperty("standin.keystorePassword", "changeit").toCharArray();
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "stubs/server/keystore.p12")))) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);

			s.executor = Executors.newCachedThreadPool();
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
			s.http.createContext("/AggregationService/", s::handle);
			s.http.setExecutor(s.executor);
			s.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
			s.https.setHttpsConfigurator(new HttpsConfigurator(tls));
			s.https.createContext("/", s::handle);
			s.https.setExecutor(s.executor);
			s.http.start();
			s.https.start();
			return s;
		} catch (Exception e) {
			s.stop();
			throw new IllegalStateException("The stand-in server did not start: " + e, e);
		}
	}

	public String aggregatorUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/AggregationService/";
	}

	public String orderServiceUrl(String retailerId) {
		return "https://127.0.0.1:" + https.getAddress().getPort() + "/OrderWebService/" + retailerId + "/";
	}

	public void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (executor != null)
			executor.shutdownNow();
	}

	/** Test hook: the next call of that name (or "upload" for a photo POST) is refused. */
	public synchronized void refuseNext(String callName) {
		refusals.merge(callName, 1, Integer::sum);
	}

	/** Test hook: the bytes received so far, by mediaID. */
	public synchronized Map<String, byte[]> uploads() {
		Map<String, byte[]> received = new LinkedHashMap<>();
		for (Upload u : uploads.values())
			if (u.bytes != null)
				received.put(u.mediaId, u.bytes.clone());
		return received;
	}

	public static void main(String[] args) {
		StandInServer s = start(port(args, 0, "standin.httpPort"), port(args, 1, "standin.httpsPort"));
		System.out.println("Aggregator service: " + s.aggregatorUrl());
		for (Retailer r : s.retailers.values())
			System.out.println("Order service of " + r.name() + " (" + r.id() + "): " + s.orderServiceUrl(r.id()));
	}

	private static int port(String[] args, int index, String property) {
		return Integer.parseInt(args.length > index ? args[index] : System.getProperty(property, "0"));
	}

	private void load(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isBlank() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "consumer" -> consumers.add(f[1]);
			case "appkey" -> appKeys.add(f[1]);
			case "retailer" -> retailers.put(f[1], new Retailer(f[1], f[2], f[3].equals("True"), f[4], new BigDecimal(f[5]), Integer.parseInt(f[6])));
			case "province" -> provinces.add(new Province(f[1], f[2], f[3], new BigDecimal(f[4])));
			case "store" -> stores.add(new Store(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9],
					Double.parseDouble(f[10]), Double.parseDouble(f[11]), Arrays.copyOfRange(f, 12, 19)));
			default -> throw new IOException("Unknown line in " + file + ": " + line);
			}
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().split("/");
			byte[] body = ex.getRequestBody().readAllBytes();
			if (!ex.getRequestMethod().equals("POST"))
				send(ex, 405, "text/plain", "POST only");
			else if (path.length == 3 && path[1].equals("AggregationService"))
				soap(ex, body, AGGREGATOR_NS, AGGREGATOR_CALLS, path[2], null);
			else if (path.length == 4 && path[1].equals("OrderWebService") && retailers.containsKey(path[2]))
				soap(ex, body, ORDER_NS, ORDER_CALLS, path[3], retailers.get(path[2]));
			else if (path.length == 5 && path[1].equals("OrderWebService") && path[3].equals("upload"))
				upload(ex, path[2], path[4], body);
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (RuntimeException e) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Server", e.toString()));
		} finally {
			ex.close();
		}
	}

	private void upload(HttpExchange ex, String retailerId, String uploadFileId, byte[] body) throws IOException {
		int status;
		synchronized (this) {
			Upload u = uploads.get(uploadFileId);
			if (u == null || !u.retailerId.equals(retailerId))
				status = 404;
			else if (refused("upload"))
				status = 500;
			else {
				u.bytes = body;
				status = 200;
			}
		}
		send(ex, status, "text/plain", status == 200 ? "OK" : status == 404 ? "Unknown upload" : "Upload refused");
	}

	private void soap(HttpExchange ex, byte[] body, String namespace, Map<String, String> calls, String asmx, Retailer shop) throws IOException {
		Element call;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element envelope = f.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			Element soapBody = children(envelope).get("Body");
			call = soapBody == null ? null : children(soapBody).values().stream().findFirst().orElse(null);
			if (!"Envelope".equals(envelope.getLocalName()) || !SOAP_NS.equals(envelope.getNamespaceURI()) || call == null)
				throw new IllegalArgumentException("no SOAP 1.1 body");
		} catch (Exception e) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unreadable request: " + e.getMessage()));
			return;
		}
		String name = call.getLocalName();
		String action = String.valueOf(ex.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		String expectedAction = namespace + (namespace.equals(ORDER_NS) ? "/" : "") + name;
		if (!namespace.equals(call.getNamespaceURI()) || !asmx.equalsIgnoreCase(calls.get(name) + ".asmx") || !action.equals(expectedAction)) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", "Unknown call " + name + " (SOAPAction " + action + ") at " + asmx));
			return;
		}
		int code = 0;
		String desc = "OK", data;
		try {
			synchronized (this) {
				if (refused(name))
					throw new Refusal("The service is busy, please try again.");
				data = shop == null ? aggregator(name, children(call)) : orderService(name, children(call), shop);
			}
		} catch (Refusal r) {
			code = 1;
			desc = r.getMessage();
			data = "";
		} catch (IllegalArgumentException e) {
			send(ex, 500, "text/xml; charset=utf-8", fault("soap:Client", e.getMessage()));
			return;
		}
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS
				+ "\"><soap:Body><" + name + "Response xmlns=\"" + namespace + "\"><" + name + "Result>" + el("code", "" + code)
				+ el("desc", desc) + "</" + name + "Result>" + data + "</" + name + "Response></soap:Body></soap:Envelope>");
	}

	private static String fault(String code, String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP_NS + "\"><soap:Body><soap:Fault>"
				+ el("faultcode", code) + el("faultstring", text) + "</soap:Fault></soap:Body></soap:Envelope>";
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
	}

	private boolean refused(String name) {
		Integer n = refusals.get(name);
		if (n == null)
			return false;
		if (n == 1)
			refusals.remove(name);
		else
			refusals.put(name, n - 1);
		return true;
	}

	// ---- the aggregator ----

	private String aggregator(String name, Map<String, Element> p) throws Refusal {
		if (name.equals("Login")) {
			if (!consumers.contains(text(p, "consumerID")))
				throw new Refusal("Unknown consumer ID.");
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return el("token", token);
		}
		if (!tokens.contains(text(p, "token")))
			throw new Refusal("Invalid token, please log in again.");
		StringBuilder b = new StringBuilder();
		switch (name) {
		case "GetRetailers" -> {
			b.append("<retailerInfoList>");
			for (Retailer r : retailers.values()) {
				b.append("<RetailerInfo>").append(el("RetailerID", r.id())).append(el("RetailerName", r.name()))
						.append(el("PniWebservicesEndPointURL", orderServiceUrl(r.id()))).append("<ConfigSettings>")
						.append("<ConfigSetting>" + el("ConfigID", "300") + el("ConfigValue", r.membership() ? "True" : "False") + "</ConfigSetting>");
				if (!r.label().isEmpty())
					b.append("<ConfigSetting>" + el("ConfigID", "301") + el("ConfigValue", r.label()) + "</ConfigSetting>");
				b.append("</ConfigSettings></RetailerInfo>");
			}
			b.append("</retailerInfoList>");
		}
		case "GetPricingForProduct" -> {
			if (!text(p, "productType").equals("Prints4x6"))
				throw new Refusal("Unknown product type " + text(p, "productType") + ".");
			b.append("<retailerPricingList>");
			for (Retailer r : retailers.values())
				b.append("<RetailerPricing>" + el("RetailerID", r.id()) + el("Pricing", r.price().toPlainString()) + "</RetailerPricing>");
			b.append("</retailerPricingList>");
		}
		case "GetStoreListByCurrentLocation" -> b.append(storeList(stores, p, text(p, "milesOrKm").toLowerCase(Locale.ROOT).startsWith("k")));
		case "GetStoreListByCity" -> b.append(storeList(stores.stream().filter(s -> s.city().equalsIgnoreCase(text(p, "cityName"))
				&& s.state().equalsIgnoreCase(text(p, "provinceAbbreviation")) && s.country().equalsIgnoreCase(text(p, "countryAbbreviation"))).toList(), p, false));
		case "GetStoreListByPostalCode" -> b.append(storeList(stores.stream()
				.filter(s -> postal(s.postalCode()).equals(postal(text(p, "postalCode")))).toList(), p, false));
		case "GetStoreHours" -> {
			Store s = stores.stream().filter(st -> st.retailerId().equals(text(p, "retailerID")) && st.id().equals(text(p, "storeID")))
					.findFirst().orElseThrow(() -> new Refusal("Unknown store " + text(p, "storeID") + "."));
			b.append("<storeHourList>");
			for (int i = 0; i < DAYS.length; i++)
				b.append("<StoreHour>" + el("Day", DAYS[i]) + el("Hours", s.hours()[i]) + "</StoreHour>");
			b.append("</storeHourList>");
		}
		case "GetProvinceList" -> {
			List<Province> list = provinces.stream().filter(pr -> pr.country().equalsIgnoreCase(text(p, "countryAbbreviation"))).toList();
			if (list.isEmpty())
				throw new Refusal("Unknown country " + text(p, "countryAbbreviation") + ".");
			b.append("<provinceList>");
			for (Province pr : list)
				b.append("<Province>" + el("ProvinceName", pr.name()) + el("Abbreviation", pr.abbreviation()) + "</Province>");
			b.append("</provinceList>");
		}
		case "GetCityList" -> {
			String state = text(p, "provinceAbbreviation"), country = text(p, "countryAbbreviation");
			if (province(country, state) == null)
				throw new Refusal("Unknown state or province " + state + ".");
			Set<String> cities = new TreeSet<>();
			for (Store s : stores)
				if (s.state().equalsIgnoreCase(state) && s.country().equalsIgnoreCase(country))
					cities.add(s.city());
			b.append("<cityList>");
			for (String c : cities)
				b.append("<City>" + el("CityName", c) + "</City>");
			b.append("</cityList>");
		}
		default -> throw new IllegalArgumentException("Unknown call " + name);
		}
		return b.toString();
	}

	private static String postal(String code) {
		return code.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
	}

	private Province province(String country, String abbreviation) {
		return provinces.stream().filter(pr -> pr.country().equalsIgnoreCase(country) && pr.abbreviation().equalsIgnoreCase(abbreviation))
				.findFirst().orElse(null);
	}

	/** The stores, nearest first to the point sent when it is on earth, at most maxCount of them. */
	private static String storeList(List<Store> list, Map<String, Element> p, boolean km) throws Refusal {
		double lat, lon;
		int max;
		try {
			lat = Double.parseDouble(text(p, "latitude"));
			lon = Double.parseDouble(text(p, "longitude"));
			max = Integer.parseInt(text(p, "maxCount"));
		} catch (NumberFormatException e) {
			throw new Refusal("Latitude, longitude and maxCount must be numbers.");
		}
		boolean onEarth = Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
		List<Store> sorted = new ArrayList<>(list);
		if (onEarth)
			sorted.sort(Comparator.comparingDouble(s -> distance(s, lat, lon, km)));
		StringBuilder b = new StringBuilder("<storeList>");
		for (Store s : sorted.subList(0, Math.max(0, Math.min(max, sorted.size()))))
			b.append("<StoreInfo>").append(el("RetailerID", s.retailerId())).append(el("StoreID", s.id())).append(el("storeName", s.name()))
					.append(el("Address1", s.address())).append(el("city", s.city())).append(el("state", s.state()))
					.append(el("PostalCode", s.postalCode())).append(el("country", s.country())).append(el("Phone", s.phone()))
					.append(el("Latitude", "" + s.latitude())).append(el("Longitude", "" + s.longitude()))
					.append(el("Distance", onEarth ? String.format(Locale.ROOT, "%.2f", distance(s, lat, lon, km)) : "-1"))
					.append("</StoreInfo>");
		return b.append("</storeList>").toString();
	}

	/** Great-circle distance by the haversine formula, in miles or kilometres. */
	private static double distance(Store s, double lat, double lon, boolean km) {
		double dLat = Math.toRadians(s.latitude() - lat), dLon = Math.toRadians(s.longitude() - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.latitude())) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * (km ? 6371.0 : 3958.8) * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	// ---- the order service ----

	private String orderService(String name, Map<String, Element> p, Retailer shop) throws Refusal {
		if (name.equals("InitSession")) {
			if (!appKeys.contains(text(p, "clientAppKey")))
				throw new Refusal("Unknown client application key.");
			String session = UUID.randomUUID().toString();
			sessions.put(session, new HashSet<>());
			return el("sessionID", session);
		}
		Set<String> session = sessions.get(text(p, "sessionID"));
		if (session == null)
			throw new Refusal("The session has expired, please start again.");
		if (p.containsKey("retailerID"))
			return account(name, p, shop, session);
		User u = users.get(text(p, "userID"));
		if (u == null || !session.contains(u.id) || !u.retailerId.equals(shop.id()))
			throw new Refusal("Please sign in again.");
		switch (name) {
		case "EmptyCart" -> u.cart.clear();
		case "InitMediaUploadBatch" -> {
			StringBuilder b = new StringBuilder("<uploadFiles>");
			for (Element f : elements(p, "uploadFiles")) {
				Upload up = new Upload();
				up.id = "" + nextId++;
				up.mediaId = "" + nextId++;
				up.retailerId = shop.id();
				uploads.put(up.id, up);
				b.append("<UploadFile>" + el("fileName", text(children(f), "fileName")) + el("uploadFileID", up.id)
						+ el("mediaID", up.mediaId) + el("uploadURL", orderServiceUrl(shop.id()) + "upload/" + up.id) + "</UploadFile>");
			}
			return b.append("</uploadFiles>").toString();
		}
		case "AddCartItems" -> {
			List<String[]> lines = new ArrayList<>();
			for (Element line : elements(p, "cartLines")) {
				Map<String, Element> c = children(line);
				String mediaId = text(c, "mediaID");
				if (uploads.values().stream().noneMatch(up -> up.mediaId.equals(mediaId) && up.retailerId.equals(shop.id())))
					throw new Refusal("Unknown photo " + mediaId + ".");
				if (!text(c, "productID").equals("1"))
					throw new Refusal("Unknown product " + text(c, "productID") + ".");
				int quantity;
				try {
					quantity = Integer.parseInt(text(c, "quantity"));
				} catch (NumberFormatException e) {
					quantity = 0;
				}
				if (quantity < 1)
					throw new Refusal("The quantity must be at least 1.");
				lines.add(new String[] { mediaId, "1", "" + quantity });
			}
			u.cart.addAll(lines);
		}
		case "SetStoreID" -> {
			if (store(shop, text(p, "storeID")) == null)
				throw new Refusal(shop.name() + " has no store " + text(p, "storeID") + ".");
			u.storeId = text(p, "storeID");
		}
		case "SetBillingAddress" -> {
			for (String field : new String[] { "firstName", "lastName", "email", "phone" })
				if (text(p, field).isBlank())
					throw new Refusal("Name, email and phone are required.");
			u.billing = text(p, "firstName") + " " + text(p, "lastName") + ", " + text(p, "email") + ", " + text(p, "phone");
		}
		case "CreateOrder" -> {
			if (u.storeId == null)
				throw new Refusal("Please choose a store first.");
			if (u.cart.isEmpty())
				throw new Refusal("The cart is empty.");
			Order o = new Order();
			o.id = "" + nextId++;
			o.user = u;
			o.store = store(shop, u.storeId);
			o.lines = u.cart; // the pending order follows the cart (Edit Order) until it is marked uploaded
			orders.put(o.id, o);
			u.pending = o;
			return el("orderID", o.id);
		}
		case "GetPendingOrder" -> {
			if (u.pending == null)
				throw new Refusal("There is no pending order.");
			return invoice(u.pending, shop);
		}
		case "SetOrderUploadComplete" -> {
			Order o = order(u, text(p, "orderID"));
			long missing = o.lines.stream().filter(l -> uploads.values().stream().noneMatch(up -> up.mediaId.equals(l[0]) && up.bytes != null)).count();
			if (missing > 0)
				throw new Refusal(missing + " photo(s) of order " + o.id + " have not been uploaded.");
			if (o.uploadedAt == null)
				o.uploadedAt = LocalDateTime.now().withNano(0);
			if (u.pending == o) {
				u.pending = null;
				o.lines = new ArrayList<>(o.lines);
			}
		}
		case "GetOrderPromiseTime" -> {
			Order o = order(u, text(p, "orderID"));
			if (o.uploadedAt == null)
				throw new Refusal("The photos of order " + o.id + " have not all been uploaded yet.");
			return el("promiseTime", o.uploadedAt.plusHours(shop.promiseHours()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
		}
		default -> throw new IllegalArgumentException("Unknown call " + name);
		}
		return "";
	}

	private String account(String name, Map<String, Element> p, Retailer shop, Set<String> session) throws Refusal {
		if (!text(p, "retailerID").equals(shop.id()))
			throw new Refusal("Retailer " + text(p, "retailerID") + " is not served at this address.");
		String login = text(p, name.equals("UserExists") || name.equals("LoginUser") ? "login" : "email");
		User u = users.values().stream().filter(x -> x.retailerId.equals(shop.id()) && x.login.equalsIgnoreCase(login)).findFirst().orElse(null);
		switch (name) {
		case "UserExists":
			return el("userExists", "" + (u != null));
		case "LoginUser":
			if (u == null || !u.password.equals(text(p, "password")))
				throw new Refusal("Wrong login or password.");
			break;
		default: // CreateNewUser, CreateNewUserWithMembershipID
			if (u != null)
				throw new Refusal("A user " + login + " already exists.");
			if (login.isBlank() || text(p, "password").isEmpty())
				throw new Refusal("Login and password are required.");
			if (shop.membership() && (!p.containsKey("membershipID") || text(p, "membershipID").isBlank()))
				throw new Refusal(shop.label() + " is required.");
			u = new User();
			u.id = "" + nextId++;
			u.retailerId = shop.id();
			u.login = login;
			u.password = text(p, "password");
			users.put(u.id, u);
		}
		session.add(u.id);
		return el("userID", u.id);
	}

	private Store store(Retailer shop, String storeId) {
		return stores.stream().filter(s -> s.retailerId().equals(shop.id()) && s.id().equals(storeId)).findFirst().orElse(null);
	}

	private Order order(User u, String orderId) throws Refusal {
		Order o = orders.get(orderId);
		if (o == null || o.user != u)
			throw new Refusal("Unknown order " + orderId + ".");
		return o;
	}

	private String invoice(Order o, Retailer shop) {
		StringBuilder b = new StringBuilder("<InvoiceItems>");
		BigDecimal subtotal = BigDecimal.ZERO;
		for (String[] line : o.lines) {
			subtotal = subtotal.add(shop.price().multiply(new BigDecimal(line[2])));
			b.append("<InvoiceItem>" + el("name", "4x6 Print") + el("productID", line[1]) + el("quantity", line[2])
					+ el("unitPrice", shop.price().toPlainString()) + "</InvoiceItem>");
		}
		b.append("</InvoiceItems><TaxLines>");
		BigDecimal tax = BigDecimal.ZERO;
		Province pr = province(o.store.country(), o.store.state());
		if (pr != null) {
			tax = subtotal.multiply(pr.rate()).movePointLeft(2).setScale(2, RoundingMode.HALF_UP);
			b.append("<TaxLine>" + el("desc", "Tax (" + pr.abbreviation() + " " + pr.rate().setScale(2, RoundingMode.HALF_UP) + "%)")
					+ el("total", "$" + tax) + "</TaxLine>");
		}
		BigDecimal zero = BigDecimal.ZERO.setScale(2);
		return b.append("</TaxLines>").append(el("shippingTotal", zero.toString())).append(el("discountTotal", zero.toString()))
				.append(el("orderTotal", subtotal.add(tax).setScale(2, RoundingMode.HALF_UP).toString())).toString();
	}

	// ---- XML ----

	/** Child elements by local name; a later child of the same name replaces an earlier one. */
	private static Map<String, Element> children(Element e) {
		Map<String, Element> map = new LinkedHashMap<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element c)
				map.put(c.getLocalName(), c);
		return map;
	}

	/** All child elements of the request element called name, in order. */
	private static List<Element> elements(Map<String, Element> p, String name) {
		List<Element> list = new ArrayList<>();
		if (!p.containsKey(name))
			throw new IllegalArgumentException("Missing element " + name);
		for (Node n = p.get(name).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element c)
				list.add(c);
		return list;
	}

	private static String text(Map<String, Element> p, String name) {
		Element e = p.get(name);
		if (e == null)
			throw new IllegalArgumentException("Missing element " + name);
		return e.getTextContent().trim();
	}

	private static String el(String tag, String text) {
		return "<" + tag + ">" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				+ "</" + tag + ">";
	}
}
