// Test/start replacement of the app's backend (NOT the real server): an HTTPS server on 127.0.0.1 that serves
// every ClientApi path at the root and the geo API under /v1/, from in-memory state (backend-data.json).
// Usable in-process (BackendServer.start(...)) or as its own process (main).
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

import static com.braderel.pro.stubs.backend.Util.*;

public final class BackendServer {
  /** One endpoint: returns the envelope's result, a {@link Reply} (own code/info) or a {@link Page} (non-JSON). */
  interface Handler { Object handle(Req r) throws Exception; }

  record Reply(int code, String info, Object result) {}

  record Page(String type, byte[] body) {
    static Page html(String title, String body) {
      return new Page("text/html; charset=utf-8", ("<!doctype html><html><head><meta name=viewport content='width=device-width'><title>"
          + Util.html(title) + "</title></head><body style='font-family:sans-serif'><h2>" + Util.html(title) + "</h2>" + body
          + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
  }

  private final HttpsServer http;
  private final ExecutorService pool;
  final State st;
  final Dispatch dispatch;
  private final Map<String, Handler> api = new HashMap<>(), geo = new HashMap<>(), web = new HashMap<>();
  private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();

  private BackendServer(HttpsServer http, ExecutorService pool, State st) {
    this.http = http; this.pool = pool; this.st = st;
    this.dispatch = new Dispatch(st);
    ShopApi shop = new ShopApi(st, dispatch);
    new TenantApi(st, dispatch).routes(api);
    new AccountApi(st).routes(api);
    new MoneyApi(st).routes(api, web);
    new TaxiApi(st, dispatch, shop).routes(api, web);
    shop.routes(api);
    new TripApi(st, dispatch).routes(api);
    new GeoApi(st).routes(geo);
    web.put("files/photo", r -> {
      byte[] b = st.photos.get(r.arg);
      return b == null ? new Page("text/plain", new byte[0]) : new Page("image/jpeg", b);
    });
  }

  /** Starts the server on 127.0.0.1:port (0 = any free port) with the RSA/EC key of a PKCS12 key store. */
  public static BackendServer start(int port, Path keyStoreP12, char[] password) throws IOException {
    try {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = Files.newInputStream(keyStoreP12)) { ks.load(in, password); }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, password);
      SSLContext ctx = SSLContext.getInstance("TLS");     // default provider on purpose (Conscrypt under Robolectric)
      ctx.init(kmf.getKeyManagers(), null, null);
      HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port), 64);
      http.setHttpsConfigurator(new HttpsConfigurator(ctx));
      ExecutorService pool = Executors.newFixedThreadPool(8, run -> { Thread t = new Thread(run, "backend-stub"); t.setDaemon(true); return t; });
      BackendServer b = new BackendServer(http, pool, State.load());
      http.createContext("/", b::serve);
      http.setExecutor(pool);
      http.start();
      return b;
    } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("cannot start the backend stub: " + e, e); }
  }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "https://localhost:" + port() + "/"; }

  public void stop() { http.stop(0); pool.shutdownNow(); }

  /** The last SMS code "sent" to a phone (any format; digits are compared), or null. */
  public String lastSmsCode(String phone) { synchronized (st) { return st.lastCodes.get(digits(phone)); } }

  /** The push token the app registered for a client, by phone or client_id; null if none. */
  public String pushTokenFor(String phoneOrClientId) {
    synchronized (st) {
      State.Client c = st.clients.get(digits(phoneOrClientId));
      if (c == null) for (State.Client x : st.clients.values()) if (String.valueOf(x.id).equals(phoneOrClientId)) c = x;
      if (c == null) return null;
      if (!c.pushToken.isEmpty()) return c.pushToken;
      JsonObject dev = st.devices.get(c.uuid);
      return dev == null ? null : s(dev, "push_token");
    }
  }

  /** Moves the simulated clock forward (orders progress, SMS resend intervals pass) without waiting. */
  public void advanceTime(long seconds) { synchronized (st) { st.clockShiftMs += seconds * 1000; } }

  /** A boat's reservations (its active BOAT orders), each "from-to" in epoch seconds. */
  public List<String> boatReservations(int boatId) {
    synchronized (st) {
      List<String> out = new ArrayList<>();
      for (State.Car b : st.fleet)
        if (b.boat != null && i(b.boat, "id", 0) == boatId) for (long[] x : st.boatBusy(b)) out.add(x[0] + "-" + x[1]);
      return out;
    }
  }

  /** A trip's seat bookings, each "client_id segment_id seats tariff_id comment", in booking order. */
  public List<String> tripBookings(long tripId) {
    synchronized (st) {
      List<String> out = new ArrayList<>();
      for (State.Seat x : st.seats.getOrDefault(tripId, List.of()))
        out.add(x.clientId + " " + x.segmentId + " " + x.seats + " " + x.tariffId + " " + x.comment);
      return out;
    }
  }

  /** The parameters of each request the app sent to a path (e.g. "create_order"), oldest first. */
  public List<Map<String, String>> received(String path) { return received.getOrDefault(path, List.of()); }

  /** The latest order as kept here: id, tariff_id, group, passenger, offered_price, comment, order_time, units, addresses. */
  public Map<String, String> lastOrder() {
    synchronized (st) {
      State.Order o = st.orders.get(st.nextOrderId - 1);
      if (o == null) return null;
      StringBuilder a = new StringBuilder();
      for (JsonObject p : o.points) a.append(a.length() > 0 ? " | " : "").append(s(p, "label"));
      Map<String, String> m = new LinkedHashMap<>(Map.of("id", String.valueOf(o.id), "tariff_id", s(o.tariff, "tariff_id"), "group", o.group, "passenger", o.passenger,
          "offered_price", o.offeredPrice, "comment", o.comment, "order_time", String.valueOf(o.orderTime), "preorder", String.valueOf(o.preorder),
          "addresses", a.toString(), "options", o.options.toString()));
      m.put("units", String.valueOf(o.units));
      return m;
    }
  }

  private void serve(HttpExchange ex) throws IOException {
    try (ex) {
      Req r = Req.parse(ex);
      received.computeIfAbsent(r.path, k -> new CopyOnWriteArrayList<>()).add(new LinkedHashMap<>(r.p));
      System.out.println("[backend] " + r + (r.h.containsKey("signature") ? " signature=" + r.h.get("signature") : ""));
      String path = r.path;
      Map<String, Handler> table = api;
      if (path.startsWith("v1/")) { table = geo; path = path.substring(3); }
      else if (!api.containsKey(path) && path.lastIndexOf('/') > 0) {
        String head = path.substring(0, path.lastIndexOf('/'));
        r.arg = path.substring(head.length() + 1);
        if (web.containsKey(head)) { table = web; path = head; }
        else if (head.equals("get_news")) path = "get_news/{id}";
      }
      Handler h = table.get(path);
      Object out;
      int code = 0;
      String info = "OK";
      try {
        if (h == null) throw new ApiError("METHOD_NOT_FOUND");
        if ((path.equals("settings") || path.equals("get_tenant_city_list")) && tooOld(r.h.get("versionclient")))
          throw new ApiError("NEED_UPDATE_APP_VERSION");
        synchronized (st) { dispatch.tick(); out = h.handle(r); }
      } catch (ApiError e) {
        code = e.code; info = e.info; out = e.result;
      } catch (Exception e) {
        e.printStackTrace(System.out);
        code = 500; info = "INTERNAL_ERROR"; out = null;
      }
      if (out instanceof Page p) { send(ex, p.type(), p.body()); return; }
      if (out instanceof Reply rp) { code = rp.code(); info = rp.info(); out = rp.result(); }
      if (table == geo && code == 0) { send(ex, "application/json; charset=utf-8", GSON.toJson(j(out)).getBytes(StandardCharsets.UTF_8)); return; }
      JsonObject env = o("code", code, "info", info, "current_time", st.nowS());
      if (out != null) env.add("result", j(out));
      if (path.equals("get_specializations")) env.addProperty("currentTime", st.nowS());
      String json = GSON.toJson(env);
      System.out.println("[backend]   -> " + (json.length() > 300 ? json.substring(0, 300) + "..." : json));
      send(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
  }

  private boolean tooOld(String version) {
    if (version == null || version.isBlank()) return false;
    String[] a = version.split("\\."), b = s(st.tenant, "min_version_client").split("\\.");
    for (int k = 0; k < Math.max(a.length, b.length); k++) {
      int x = k < a.length ? (int) num(a[k], 0) : 0, y = k < b.length ? (int) num(b[k], 0) : 0;
      if (x != y) return x < y;
    }
    return false;
  }

  private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.getResponseHeaders().set("Cache-Control", "no-store");
    ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
  }

  /**
  * Runs the stub as its own process. Options (or system properties backend.port / backend.keystore /
  * backend.password): --port N (default 8089, 0 = free), --keystore file.p12, --password secret (default changeit),
  * --first-screen shop|map (or backend.first_screen; default: backend-data.json's, "map"): the tenant's first screen.
  * Without a key store, a self-signed one for localhost/127.0.0.1 is made with the JDK's keytool.
  */
  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (int k = 0; k + 1 < args.length; k += 2) o.put(args[k].replaceFirst("^--", ""), args[k + 1]);
    int port = Integer.parseInt(o.getOrDefault("port", System.getProperty("backend.port", "8089")));
    String pw = o.getOrDefault("password", System.getProperty("backend.password", "changeit"));
    String ks = o.getOrDefault("keystore", System.getProperty("backend.keystore", ""));
    if (o.containsKey("first-screen")) System.setProperty("backend.first_screen", o.get("first-screen"));
    if (ks.isEmpty()) {
      Path dir = Files.createTempDirectory("backend-stub");
      ks = dir.resolve("localhost.p12").toString();
      Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
          "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
          "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", ks, "-storepass", pw).inheritIO().start();
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
      System.out.println("[backend] self-signed key store: " + ks);
    }
    BackendServer b = start(port, Path.of(ks), pw.toCharArray());
    Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
    System.out.println("BACKEND READY " + b.baseUrl());
  }
}
