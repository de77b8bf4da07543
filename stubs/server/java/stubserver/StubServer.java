/*
 * Stand-in for the servers the app talks to, for tests and tries on this machine: the app's own
 * server (https://app.example:450/RoadEyes/...), the Taipei feeds, the directions service and the
 * traffic cameras. HTTPS on 127.0.0.1:450 (keystore from -Dstub.keystore / -Dstub.storepass) and
 * HTTP on 127.0.0.1:80 serve the same paths; stubs/server/hosts points the names here.
 * Data files are in stubs/server/data (-Dstub.data overrides), read once at start. Accidents and
 * fleets then live in memory: reports add accidents; loadFleets(text) (or a POST of the text to
 * http://127.0.0.1/stub/fleets) replaces the fleet state, in the format of data/fleets.txt.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	static final String TEXT = "text/plain; charset=utf-8";
	static File data, reports;
	static String cctv = "", cam = "", cctvVersion, camVersion;
	static final List<String> accidents = new ArrayList<String>();
	static int nextAccident = 1, taipeiCount;
	static final Map<String, String> feeds = new HashMap<String, String>();
	static final Map<String, double[]> places = new HashMap<String, double[]>();
	static boolean started;

	/** Starts both servers once; if another class loader of this JVM already did, this does nothing. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		try {
			System.setProperty("java.awt.headless", "true");
			data = new File(System.getProperty("stub.data", "stubs/server/data"));
			reports = Files.createTempDirectory("stub-report").toFile();
			for (String l : lines("cctv.txt")) {
				String[] s = l.split(",");
				if (l.startsWith(";")) {
					if (l.matches(";\\s*version\\s+\\d+")) cctvVersion = l.replaceAll("\\D", "");
				} else cctv += s[0] + "," + enc(s[1]) + "," + enc(s[2]) + "," + s[3] + "," + s[4] + "," + s[5] + "," + enc(s[6]) + "," + s[7] + "\n";
			}
			for (String l : lines("cam.txt")) {
				if (!l.startsWith(";")) cam += l + "\n";
				else if (l.matches(";\\s*version\\s+\\d+")) camVersion = l.replaceAll("\\D", "");
			}
			for (String l : lines("accidents.txt")) if (!l.startsWith(";")) {
				accidents.add(l);
				nextAccident = Math.max(nextAccident, Integer.parseInt(l.split(",")[0]) + 1);
			}
			for (String l : lines("taipei.txt")) if (!l.startsWith(";")) feeds.put(l.split(",")[0], l.split(",", 2)[1]);
			for (String l : lines("places.txt")) if (!l.startsWith(";")) {
				String[] s = l.split(",");
				places.put(s[0], new double[] { Double.parseDouble(s[1]), Double.parseDouble(s[2]) });
			}
			Fleets.load(read("fleets.txt"));

			char[] pass = System.getProperty("stub.storepass").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(System.getProperty("stub.keystore")), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			// The JDK's TLS sets up its curve tables once per JVM and fails with Robolectric's
			// Conscrypt (if present) as first provider: set them up without it.
			Provider conscrypt = Security.getProvider("Conscrypt");
			if (conscrypt != null) Security.removeProvider("Conscrypt");
			ssl.createSSLEngine();
			if (conscrypt != null) Security.insertProviderAt(conscrypt, 1);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 450), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			for (HttpServer server : new HttpServer[] { https, http }) {
				server.createContext("/", new HttpHandler() {
					public void handle(HttpExchange x) throws IOException {
						try { serve(x); } catch (Exception e) { e.printStackTrace(); }
						x.close();
					}
				});
				server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
				server.start();
			}
		} catch (BindException e) {
			// another class loader of this JVM (Robolectric's) runs the server
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Replaces the fleet state with text in the format of data/fleets.txt, in whichever class loader runs the server. */
	public static void loadFleets(String text) throws IOException {
		start();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/stub/fleets").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		c.getInputStream().close();
	}

	static void serve(HttpExchange x) throws Exception {
		String path = x.getRequestURI().getPath(), name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> q = new HashMap<String, String>();
		if (x.getRequestURI().getRawQuery() != null)
			for (String p : x.getRequestURI().getRawQuery().split("&"))
				q.put(p.split("=", 2)[0], p.contains("=") ? URLDecoder.decode(p.split("=", 2)[1], "UTF-8") : "");
		String answer = null;
		if (path.equals("/stub/fleets")) {
			Fleets.load(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			answer = "Success";
		} else if (path.startsWith("/RoadEyes/Report/")) {
			picture(x, name);
			return;
		} else if (path.startsWith("/RoadEyes/")) {
			if (name.equals("CCTVVer.aspx")) answer = cctvVersion;
			else if (name.equals("CCTV.aspx")) answer = cctv;
			else if (name.equals("CAMVer.aspx")) answer = camVersion;
			else if (name.equals("CAM.aspx")) answer = cam;
			else if (name.equals("Accident.aspx")) synchronized (accidents) { answer = String.join("\n", accidents) + "\n"; }
			else if (name.equals("RoadData_LC.xml")) answer = read("roads.xml").replaceAll(">\\s+<", "><");
			else if (name.equals("Bulletin.aspx")) answer = read("bulletin.txt");
			else if (name.equals("TaipeiCounter.aspx")) synchronized (accidents) { answer = String.valueOf(++taipeiCount); }
			else if (name.equals("Report.aspx")) answer = report(x);
			else if (name.matches("(GetMember|GetMotorcade|CarUpdateName|AddMember|Accept|DeleteCade|RemoveMember|ChangeCadeName|UpdatePos|GetCadePos)\\.aspx"))
				answer = Fleets.answer(name, q);
		} else if (path.startsWith("/atis_index/data/")) {
			answer = feeds.containsKey(name.replace(".aspx", "")) ? feeds.get(name.replace(".aspx", "")) : "0";
		} else if (path.equals("/maps/api/directions/json")) {
			answer = directions(q);
		} else if (path.matches("/cctv/\\d+\\.mjpg")) {
			mjpeg(x, name.replace(".mjpg", ""));
			return;
		} else if (path.equals("/cctv/stream.mp4")) {
			video(x);
			return;
		}
		if (answer == null) send(x, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not found".getBytes());
		else send(x, HttpURLConnection.HTTP_OK, name.endsWith("json") ? "application/json; charset=utf-8" : TEXT, answer.getBytes(StandardCharsets.UTF_8));
	}

	/** Report.aspx: a multipart/form-data POST of id, lat, lon, roadtype, speed, bearing and the picture. */
	static String report(HttpExchange x) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> f = new HashMap<String, String>();
		byte[] picture = null;
		for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0 || !part.contains("name=\"")) continue;
			String h = part.substring(0, head), v = part.substring(head + 4, part.length() - 2);
			if (h.contains("filename=")) picture = v.getBytes(StandardCharsets.ISO_8859_1);
			else f.put(h.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1"), new String(v.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		synchronized (accidents) {
			int id = nextAccident++;
			if (picture != null) Files.write(new File(reports, id + ".jpg").toPath(), picture);
			accidents.add(id + "," + System.currentTimeMillis() + "," + f.get("lat") + "," + f.get("lon") + "," + f.get("roadtype") + "," + f.get("bearing") + "," + id + ".jpg");
		}
		return "Success";
	}

	/** Report/<pic>: the uploaded picture, or a drawn one for an accident from the data file. */
	static void picture(HttpExchange x, String pic) throws IOException {
		File f = new File(reports, pic);
		boolean listed = false;
		synchronized (accidents) { for (String a : accidents) listed |= a.endsWith("," + pic); }
		if (f.isFile()) send(x, HttpURLConnection.HTTP_OK, "image/jpeg", Files.readAllBytes(f.toPath()));
		else if (listed) send(x, HttpURLConnection.HTTP_OK, "image/jpeg", jpeg("Accident " + pic, Color.DARK_GRAY));
		else send(x, HttpURLConnection.HTTP_NOT_FOUND, TEXT, "Not found".getBytes());
	}

	/** maps/api/directions/json: a straight route of three steps between origin and destination. */
	static String directions(Map<String, String> q) {
		// Unlike the Directions API, which geocodes any address, an endpoint here is found only as
		// a "lat,lng" pair or as a name listed in places.txt; the key, mode and language
		// parameters are ignored.
		double[] a = place(q.get("origin")), b = place(q.get("destination"));
		if (a == null || b == null) return "{\"status\":\"NOT_FOUND\",\"routes\":[]}";
		// Any avoid parameter, whatever its value, only lowers the assumed speed from 80 to 40
		// km/h, which is about 22.2 and 11.1 m/s after dividing by 3.6; the real service instead
		// routes around tolls, highways or ferries and times the trip from road data.
		double speed = (q.containsKey("avoid") ? 40 : 80) / 3.6, total = 0;
		String steps = "";
		for (int i = 0; i < 3; i++) {
			double[] s = { a[0] + (b[0] - a[0]) * i / 3, a[1] + (b[1] - a[1]) * i / 3 };
			double[] e = { a[0] + (b[0] - a[0]) * (i + 1) / 3, a[1] + (b[1] - a[1]) * (i + 1) / 3 };
			double d = haversine(s, e);
			total += d;
			// Each step carries only start and end locations, a two-point polyline, a distance and
			// a duration; the service's steps also hold html_instructions and travel_mode, which
			// are absent here.
			steps += (i > 0 ? "," : "") + "{\"start_location\":{\"lat\":" + s[0] + ",\"lng\":" + s[1] + "},\"end_location\":{\"lat\":" + e[0] + ",\"lng\":" + e[1]
					+ "},\"polyline\":{\"points\":\"" + (polyline(s, new double[2]) + polyline(e, s)).replace("\\", "\\\\") + "\"},\"distance\":{\"value\":" + Math.round(d)
					+ "},\"duration\":{\"value\":" + Math.round(d / speed) + "}}";
		}
		// The route always has exactly one leg, and it lacks fields the service returns, such as
		// overview_polyline, bounds, summary and the leg's start and end addresses; the text
		// fields use one fixed wording and do not follow a language parameter.
		return "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"duration\":{\"text\":\"" + Math.round(total / speed / 60) + " 分鐘\",\"value\":" + Math.round(total / speed)
				+ "},\"distance\":{\"text\":\"" + String.format("%.1f", total / 1000) + " 公里\",\"value\":" + Math.round(total) + "},\"steps\":[" + steps + "]}]}]}";
	}

	static double[] place(String p) {
		if (p == null) return null;
		if (p.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*"))
			return new double[] { Double.parseDouble(p.split(",")[0].trim()), Double.parseDouble(p.split(",")[1].trim()) };
		return places.get(p.trim());
	}

	static double haversine(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	/** Google's polyline encoding (1e5) of point p after point from. */
	static String polyline(double[] p, double[] from) {
		String s = "";
		for (int i = 0; i < 2; i++) {
			long v = Math.round(p[i] * 1e5) - Math.round(from[i] * 1e5);
			v = v < 0 ? ~(v << 1) : v << 1;
			for (; v >= 0x20; v >>= 5) s += (char) ((0x20 | (v & 0x1f)) + 63);
			s += (char) (v + 63);
		}
		return s;
	}

	/** cctv/<n>.mjpg: JPEG frames drawn as they are served, five a second, until the client goes. */
	static void mjpeg(HttpExchange x, String camera) throws Exception {
		x.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
		x.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
		OutputStream o = x.getResponseBody();
		try {
			for (int i = 0; ; i++) {
				byte[] j = jpeg("CCTV " + camera + "  #" + i + "  " + new SimpleDateFormat("HH:mm:ss").format(new Date()), new Color(20, 60 + i % 60, 90));
				o.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + j.length + "\r\n\r\n").getBytes());
				o.write(j);
				o.write("\r\n".getBytes());
				o.flush();
				Thread.sleep(200);
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	/** cctv/stream.mp4: the file named by -Dstub.video, honouring "Range: bytes=a-[b]". */
	static void video(HttpExchange x) throws IOException {
		// Only a single range of the form bytes=a- or bytes=a-b is read, so the suffix form
		// bytes=-n and lists of several ranges, which other HTTP servers may honour, are not
		// handled here.
		RandomAccessFile f = new RandomAccessFile(System.getProperty("stub.video"), "r");
		long from = 0, to = f.length() - 1;
		String range = x.getRequestHeaders().getFirst("Range");
		if (range != null) {
			String[] r = range.substring(6).split("-", -1);
			from = Long.parseLong(r[0]);
			if (r[1].length() > 0) to = Math.min(to, Long.parseLong(r[1]));
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + f.length());
		}
		x.getResponseHeaders().set("Content-Type", "video/mp4");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		x.sendResponseHeaders(range != null ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK, to - from + 1);
		byte[] b = new byte[65536];
		f.seek(from);
		try {
			for (long left = to - from + 1; left > 0; ) {
				int n = f.read(b, 0, (int) Math.min(b.length, left));
				x.getResponseBody().write(b, 0, n);
				left -= n;
			}
		} finally {
			f.close();
		}
	}

	static byte[] jpeg(String text, Color background) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(background);
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.drawString(text, 20, 120);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", o);
		return o.toByteArray();
	}

	static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		x.getResponseBody().write(body);
	}

	static String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(data, file).toPath()), StandardCharsets.UTF_8);
	}

	static List<String> lines(String file) throws IOException {
		List<String> lines = new ArrayList<String>();
		for (String l : Files.readAllLines(new File(data, file).toPath(), StandardCharsets.UTF_8))
			if (l.trim().length() > 0) lines.add(l);
		return lines;
	}

	static String enc(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8");
	}
}
