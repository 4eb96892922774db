/*
 * A small working replacement for the brokerage's gateway (and for the reservation page of its web
 * site), which can't be had here. It is an HTTP server on 127.0.0.1 that answers the app's requests
 * from its own data (gateway.json, on the test class path): houses, price records, stores, roads,
 * weather and videos, plus generated placeholder pictures, cube faces and a placeholder video. The
 * data's file URLs hold "{BASE}", replaced by the server's own address when the data is loaded.
 * Plain Java 17; the JSON is read with org.json (android-all, on the test class path).
 *
 * State lives in static fields, so it belongs to the class loader that loaded this class. Tests run
 * in one Robolectric sandbox; should another sandbox load this class, its start() runs its own server
 * and points the system properties at it.
 */
package com.fenvivo.gateway;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Gateway {
	private static String base;
	private static JSONObject data;
	private static final Set<String> files = new HashSet<String>();
	private static final Set<String> images = new HashSet<String>();
	private static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	private static final List<Map<String, String>> reservations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private static volatile boolean down;

	/** Starts the server once (per class loader), sets fenvivo.gateway and fenvivo.web, returns the base URL. */
	public static synchronized String start() {
		if (base == null) {
			try {
				System.setProperty("java.awt.headless", "true");
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
				load();
				server.createContext("/", Gateway::handle);
				server.setExecutor(Executors.newFixedThreadPool(8, r -> {
					Thread t = new Thread(r, "gateway");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			} catch (Exception e) {
				base = null;
				throw new IllegalStateException(e);
			}
		}
		System.setProperty("fenvivo.gateway", base);
		System.setProperty("fenvivo.web", base);
		return base;
	}

	/** The requests served so far: "path k=v&k=v" (decoded), plus " Range=..." when a Range header came. */
	public static List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	/** The reservation GETs so far, each with houseid, name and tel. */
	public static List<Map<String, String>> reservations() {
		synchronized (reservations) {
			return new ArrayList<Map<String, String>>(reservations);
		}
	}

	/** While down, every connection is closed unanswered. */
	public static void setDown(boolean isDown) {
		down = isDown;
	}

	public static void main(String[] args) throws InterruptedException {
		System.out.println(start());
		Thread.currentThread().join();
	}

	private static void load() throws Exception {
		try (InputStream in = Gateway.class.getResourceAsStream("/gateway.json")) {
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{BASE}", base);
			Matcher m = Pattern.compile(Pattern.quote(base) + "(files/[^\"]+)").matcher(text);
			while (m.find())
				files.add("/" + m.group(1));
			data = new JSONObject(text);
		}
		for (JSONObject h : list("HOUSE"))
			for (String k : new String[] { "PIC1", "PIC2", "PIC3", "PIC4", "C720PLANEPIC" })
				images.add(h.getString(k));
		for (JSONObject s : list("STORE"))
			images.add(s.getString("PIC1"));
		images.remove("");
	}

	private static void handle(HttpExchange ex) throws IOException {
		if (down) {
			ex.close(); // headers not sent yet: the connection is dropped
			return;
		}
		try {
			String path = ex.getRequestURI().getPath();
			String raw = ex.getRequestURI().getRawQuery();
			if ("POST".equals(ex.getRequestMethod()))
				raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = new LinkedHashMap<String, String>();
			StringBuilder entry = new StringBuilder();
			if (raw != null && !raw.isEmpty())
				for (String kv : raw.split("&")) {
					int eq = kv.indexOf('=');
					String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8);
					String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
					p.put(k, v);
					entry.append(entry.length() == 0 ? "" : "&").append(k).append('=').append(v);
				}
			String range = ex.getRequestHeaders().getFirst("Range");
			log.add(path + (entry.length() == 0 ? "" : " " + entry) + (range == null ? "" : " Range=" + range));
			answer(ex, path, p, range);
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void answer(HttpExchange ex, String path, Map<String, String> p, String range) throws Exception {
		JSONObject out = new JSONObject();
		switch (path) {
		case "/house_new.asp": {
			List<JSONObject> hs = near(list("HOUSE"), "LA", "LO", p, 3000);
			if ("1".equals(p.get("IS720")))
				hs.removeIf(h -> "0".equals(h.optString("C720")));
			hs.removeIf(h -> !matches(h, p));
			out.put("MSG", "共 " + hs.size() + " 筆").put("TC", String.valueOf(hs.size())).put("HOUSE", page(hs, p));
			break;
		}
		case "/house.asp":
			if (p.containsKey("ID")) {
				List<JSONObject> hs = list("HOUSE");
				hs.removeIf(h -> !h.optString("ID").equals(p.get("ID")));
				out.put("HOUSE", new JSONArray(hs));
			} else
				out.put("HOUSE", new JSONArray(near(list("HOUSE"), "LA", "LO", p, 2000)));
			break;
		case "/price.asp": {
			List<JSONObject> ps = near(list("PRICE"), "LATITUDE", "LONGTITUDE", p, 3000);
			out.put("MSG", "實價登錄共 " + ps.size() + " 筆").put("PRICE", page(ps, p));
			break;
		}
		case "/store.asp": {
			List<JSONObject> ss = list("STORE");
			ss.removeIf(s -> !s.optString("CITY").equals(p.get("CITY")) || !s.optString("AREA").equals(p.get("AREA")));
			out.put("MSG", "共 " + ss.size() + " 家").put("STORE", new JSONArray(ss));
			break;
		}
		case "/road.asp": {
			List<JSONObject> rs = list("ROAD");
			rs.removeIf(r -> !r.optString("CITY").equals(p.get("city")) || !r.optString("AREA").equals(p.get("area")));
			out.put("ROAD", new JSONArray(rs));
			break;
		}
		case "/weater_area.asp": {
			JSONArray as = new JSONArray();
			for (JSONObject w : list("WEATHER"))
				as.put(new JSONObject().put("CNAME", w.getString("CNAME")));
			out.put("WEATER_AREA", as);
			break;
		}
		case "/weater_search.asp": {
			List<JSONObject> ws = list("WEATHER");
			if (p.containsKey("area"))
				ws.removeIf(w -> !w.optString("CNAME").equals(p.get("area")));
			else
				ws = near(ws, "LATITUDE", "LONGITUDE", Map.of("LA3", p.get("latitude"), "LO3", p.get("longitude")), Double.MAX_VALUE).subList(0, 1);
			out.put("WEATER_SEARCH", new JSONArray(ws));
			break;
		}
		case "/about.asp":
			out.put("ABOUT", data.getJSONArray("ABOUT"));
			break;
		case "/about_read.asp": {
			List<JSONObject> vs = list("ABOUT");
			vs.removeIf(v -> !v.optString("ID").equals(p.get("ID")));
			out.put("ABOUT", new JSONArray(vs));
			break;
		}
		case "/image.asp": {
			int s = Integer.parseInt(p.getOrDefault("s", "1"));
			if (!images.contains(p.get("i"))) {
				send(ex, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "image/png", png(p.get("i"), 160 * s, 120 * s));
			return;
		}
		case "/BuyingHouse/reservation.aspx": {
			Map<String, String> r = new LinkedHashMap<String, String>();
			for (String k : new String[] { "houseid", "name", "tel" })
				r.put(k, p.get(k));
			reservations.add(r);
			send(ex, 200, "text/html; charset=utf-8", "<html><body>預約成功</body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		default:
			if (files.contains(path)) {
				sendFile(ex, path, range);
				return;
			}
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The advanced-search criteria; an empty or missing one does not filter.
	 * PRICE1/PRICE2: lowest/highest price in 萬 (the number in PRICE); HAREA1/HAREA2: least/most 坪
	 * (the number in HAREA); TYPE_ATTR: equal; ROOM: ROOM starts with it ("3" or "3房" match
	 * "3房2廳2衛"); AGE1/AGE2/AGE3: age brackets, each "1" when chosen: AGE1 under 10 years, AGE2
	 * 10 to 30, AGE3 over 30, a house passing when its age is in any chosen bracket; POSITION1/
	 * POSITION2: lowest/highest floor (the first number in POSITION); PARKING, DIRECTION: equal;
	 * KEYWORD: contained in CNAME or ADDR.
	 */
	private static boolean matches(JSONObject h, Map<String, String> p) {
		if (!within(h.optString("PRICE"), p.get("PRICE1"), p.get("PRICE2"))
				|| !within(h.optString("HAREA"), p.get("HAREA1"), p.get("HAREA2"))
				|| !within(h.optString("POSITION"), p.get("POSITION1"), p.get("POSITION2")))
			return false;
		for (String k : new String[] { "TYPE_ATTR", "PARKING", "DIRECTION" })
			if (!empty(p.get(k)) && !p.get(k).equals(h.optString(k)))
				return false;
		if (!empty(p.get("ROOM")) && !h.optString("ROOM").startsWith(p.get("ROOM")))
			return false;
		String kw = p.get("KEYWORD");
		if (!empty(kw) && !h.optString("CNAME").contains(kw) && !h.optString("ADDR").contains(kw))
			return false;
		boolean a1 = "1".equals(p.get("AGE1")), a2 = "1".equals(p.get("AGE2")), a3 = "1".equals(p.get("AGE3"));
		double age = number(h.optString("AGE"));
		return !(a1 || a2 || a3) || (a1 && age < 10) || (a2 && age >= 10 && age <= 30) || (a3 && age > 30);
	}

	private static boolean within(String field, String low, String high) {
		double v = number(field);
		return (empty(low) || v >= Double.parseDouble(low)) && (empty(high) || v <= Double.parseDouble(high));
	}

	/** The first number in a text such as "1288萬", "35.2坪" or "5樓/12樓". */
	private static double number(String s) {
		Matcher m = Pattern.compile("\\d+(\\.\\d+)?").matcher(s);
		return m.find() ? Double.parseDouble(m.group()) : 0;
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static List<JSONObject> list(String name) throws Exception {
		JSONArray a = data.getJSONArray(name);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	/** The records within radius metres of LA3/LO3, nearest first. */
	private static List<JSONObject> near(List<JSONObject> l, String la, String lo, Map<String, String> p, double radius) {
		double la3 = Double.parseDouble(p.get("LA3")), lo3 = Double.parseDouble(p.get("LO3"));
		Map<JSONObject, Double> d = new LinkedHashMap<JSONObject, Double>();
		for (JSONObject o : l)
			d.put(o, metres(la3, lo3, Double.parseDouble(o.optString(la)), Double.parseDouble(o.optString(lo))));
		List<JSONObject> r = new ArrayList<JSONObject>(l);
		r.removeIf(o -> d.get(o) > radius);
		r.sort(Comparator.comparing(d::get));
		return r;
	}

	private static double metres(double la1, double lo1, double la2, double lo2) {
		double x = Math.toRadians(lo2 - lo1) * Math.cos(Math.toRadians((la1 + la2) / 2)), y = Math.toRadians(la2 - la1);
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	/** Page PN (from 1) of PC records. */
	private static JSONArray page(List<JSONObject> l, Map<String, String> p) {
		int pc = Integer.parseInt(p.getOrDefault("PC", "20")), pn = Integer.parseInt(p.getOrDefault("PN", "1"));
		int from = Math.min(l.size(), (pn - 1) * pc);
		return new JSONArray(l.subList(from, Math.min(l.size(), from + pc)));
	}

	/** A solid PNG whose colour comes from the name. */
	private static byte[] png(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(name.hashCode() & 0xffffff).getRGB();
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** A data file: cube faces and pictures as PNGs, the video as 300 KB of placeholder bytes; honours "Range: bytes=N-". */
	private static void sendFile(HttpExchange ex, String path, String range) throws IOException {
		byte[] body;
		if (path.endsWith(".png"))
			body = path.startsWith("/files/cube/") ? png(path, 256, 256) : png(path, 240, 180);
		else {
			body = new byte[300 * 1024];
			for (int i = 0; i < body.length; i++)
				body[i] = (byte) (i * 31 + path.length());
		}
		Matcher m = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		if (!m.matches()) {
			send(ex, 200, path.endsWith(".png") ? "image/png" : "video/mp4", body);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		if (from >= body.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(ex, 416, "text/plain", "range not satisfiable".getBytes(StandardCharsets.UTF_8));
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
		byte[] rest = new byte[body.length - from];
		System.arraycopy(body, from, rest, 0, rest.length);
		send(ex, 206, path.endsWith(".png") ? "image/png" : "video/mp4", rest);
	}

	/** Sends the body with its Content-Length. */
	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
