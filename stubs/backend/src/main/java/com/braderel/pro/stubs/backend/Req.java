// Test/start replacement of the app's backend (not the real server): one parsed request
// (query string, url-encoded form or multipart form, and headers).
package com.braderel.pro.stubs.backend;

import com.sun.net.httpserver.*;
import java.io.*;
import java.nio.charset.*;
import java.util.*;

final class Req {
  final String method, path, host;
  final Map<String, String> p = new LinkedHashMap<>();
  final Map<String, String> h = new LinkedHashMap<>();
  String arg = "";          // trailing path segment, e.g. the id of get_news/{id}
  byte[] file;              // uploaded multipart file (profile photo)

  private Req(String method, String path, String host) { this.method = method; this.path = path; this.host = host; }

  static Req parse(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getRawPath();
    while (path.startsWith("/")) path = path.substring(1);
    String host = ex.getRequestHeaders().getFirst("Host");
    Req r = new Req(ex.getRequestMethod().toUpperCase(), Util.decode(path), host == null ? "localhost" : host);
    ex.getRequestHeaders().forEach((k, v) -> r.h.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
    r.form(ex.getRequestURI().getRawQuery());
    byte[] body = ex.getRequestBody().readAllBytes();
    String ct = r.h.getOrDefault("content-type", "").toLowerCase();
    if (ct.startsWith("multipart/form-data")) r.multipart(body, ex.getRequestHeaders().getFirst("Content-Type"));
    else if (body.length > 0) r.form(new String(body, StandardCharsets.UTF_8));
    return r;
  }

  private void form(String raw) {
    if (raw == null || raw.isEmpty()) return;
    for (String pair : raw.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = Util.decode(eq < 0 ? pair : pair.substring(0, eq)), v = eq < 0 ? "" : Util.decode(pair.substring(eq + 1));
      p.put(k, v);
    }
  }

  private void multipart(byte[] body, String contentType) {
    int bi = contentType.toLowerCase().indexOf("boundary=");
    if (bi < 0) return;
    String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
    String all = new String(body, StandardCharsets.ISO_8859_1);     // byte-preserving
    for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
      int he = part.indexOf("\r\n\r\n");
      if (he < 0) continue;
      String head = part.substring(0, he), data = part.substring(he + 4);
      if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
      String name = attr(head, "name"), fname = attr(head, "filename");
      if (name == null) continue;
      if (fname != null) file = data.getBytes(StandardCharsets.ISO_8859_1);
      else p.put(name, new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
    }
  }

  private static String attr(String head, String key) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
    return m.find() ? m.group(1) : null;
  }

  /** The value, or "" when absent. */
  String get(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }

  boolean has(String k) { return !get(k).isEmpty(); }

  /** A value the app URL-encodes itself before Retrofit encodes it again (server.md 2.4). */
  String again(String k) { return Util.decodeAgain(get(k)); }

  String need(String k) {
    String v = get(k);
    if (v.isEmpty()) throw new ApiError("MISSING_PARAMETER_" + k.toUpperCase());
    return v;
  }

  /** Absolute URL on this server, using the host the client used. */
  String url(String rel) { return "https://" + host + "/" + rel; }

  @Override public String toString() {
    String ps = p.toString();
    return method + " /" + path + " " + (ps.length() > 400 ? ps.substring(0, 400) + "...}" : ps)
        + (file != null ? " [file " + file.length + " B]" : "");
  }
}
