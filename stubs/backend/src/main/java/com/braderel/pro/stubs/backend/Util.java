// Test/start replacement of the app's backend (not the real server): JSON, text and geometry helpers.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import com.google.gson.stream.*;
import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;

final class Util {
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private Util() {}

  /** Builds a JSON object from key/value pairs; null values are left out. */
  static JsonObject o(Object... kv) {
    JsonObject r = new JsonObject();
    for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) r.add((String) kv[i], j(kv[i + 1]));
    return r;
  }

  static JsonElement j(Object v) {
    if (v == null) return JsonNull.INSTANCE;
    if (v instanceof JsonElement e) return e;
    return GSON.toJsonTree(v);
  }

  static JsonArray arr(Collection<?> items) {
    JsonArray a = new JsonArray();
    for (Object x : items) a.add(j(x));
    return a;
  }

  static List<JsonObject> objs(JsonElement e) {
    List<JsonObject> r = new ArrayList<>();
    if (e != null && e.isJsonArray()) for (JsonElement x : e.getAsJsonArray()) if (x.isJsonObject()) r.add(x.getAsJsonObject());
    return r;
  }

  static String s(JsonObject o, String k) {
    if (o == null) return "";
    JsonElement e = o.get(k);
    if (e == null || e.isJsonNull()) return "";
    return e.isJsonPrimitive() ? e.getAsString() : e.toString();
  }

  static double d(JsonObject o, String k, double def) { return num(s(o, k), def); }

  static int i(JsonObject o, String k, int def) { return (int) Math.round(num(s(o, k), def)); }

  static double num(String v, double def) {
    if (v == null || v.isBlank()) return def;
    try { return Double.parseDouble(v.trim().replace(',', '.')); } catch (NumberFormatException e) { return def; }
  }

  /** Copy of a data object without the internal keys (those starting with '_'). */
  static JsonObject pub(JsonObject src) {
    JsonObject r = new JsonObject();
    src.entrySet().forEach(e -> { if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue().deepCopy()); });
    return r;
  }

  /** Money as the app shows it: whole numbers without decimals, else two decimals. */
  static String money(double v) {
    double r = Math.round(v * 100) / 100.0;
    return r == Math.rint(r) ? String.valueOf((long) r) : String.format(Locale.ROOT, "%.2f", r);
  }

  static double round2(double v) { return Math.round(v * 100) / 100.0; }

  static String digits(String phone) { return phone == null ? "" : phone.replaceAll("\\D", ""); }

  static String decode(String v) {
    try { return URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return v; }
  }

  /** Second URL-decoding for values the app encodes itself (server.md 2.4); raw JSON is left alone. */
  static String decodeAgain(String v) {
    if (v == null || v.isEmpty()) return "";
    String t = v.trim();
    if (t.startsWith("{") || t.startsWith("[")) return v;
    return decode(v);
  }

  /** Lenient JSON parsing that also repairs bare quotes left inside strings by the app's %5C stripping. */
  static JsonElement parse(String text) {
    if (text == null || text.isBlank()) return JsonNull.INSTANCE;
    try { return lenient(text); } catch (RuntimeException first) {
      try { return lenient(repairQuotes(text)); } catch (RuntimeException e) { return JsonNull.INSTANCE; }
    }
  }

  private static JsonElement lenient(String text) {
    JsonReader r = new JsonReader(new StringReader(text));
    r.setLenient(true);
    return JsonParser.parseReader(r);
  }

  /** A quote inside a string closes it only when the next non-blank character is structural. */
  static String repairQuotes(String s) {
    StringBuilder b = new StringBuilder();
    boolean in = false;
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      if (c == '"') {
        if (!in) in = true;
        else {
          int n = k + 1;
          while (n < s.length() && Character.isWhitespace(s.charAt(n))) n++;
          if (n >= s.length() || ",:}]".indexOf(s.charAt(n)) >= 0) in = false;
          else { b.append("\\\""); continue; }
        }
      } else if (c == '\\' && in && k + 1 < s.length()) { b.append(c).append(s.charAt(++k)); continue; }
      b.append(c);
    }
    return b.toString();
  }

  // ---- geometry ----

  /** Great-circle distance in km. */
  static double km(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
    double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  static double km(double[] a, double[] b) { return km(a[0], a[1], b[0], b[1]); }

  /** Initial bearing in degrees from a to b. */
  static double bearing(double[] a, double[] b) {
    double p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]), dl = Math.toRadians(b[1] - a[1]);
    double y = Math.sin(dl) * Math.cos(p2), x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
    return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
  }

  /** Point-in-polygon for a polygon of [lon, lat] pairs (ray casting). */
  static boolean inPolygon(JsonArray lonLat, double lat, double lon) {
    if (lonLat == null || lonLat.size() < 3) return false;
    boolean in = false;
    for (int a = 0, b = lonLat.size() - 1; a < lonLat.size(); b = a++) {
      JsonArray pa = lonLat.get(a).getAsJsonArray(), pb = lonLat.get(b).getAsJsonArray();
      double xa = pa.get(0).getAsDouble(), ya = pa.get(1).getAsDouble(), xb = pb.get(0).getAsDouble(), yb = pb.get(1).getAsDouble();
      if ((ya > lat) != (yb > lat) && lon < (xb - xa) * (lat - ya) / (yb - ya) + xa) in = !in;
    }
    return in;
  }

  /** Position a given fraction (0..1) along a polyline, plus the heading of that leg: {lat, lon, degree}. */
  static double[] along(List<double[]> line, double frac) {
    if (line.isEmpty()) return new double[]{0, 0, 0};
    if (line.size() == 1) return new double[]{line.get(0)[0], line.get(0)[1], 0};
    double total = 0;
    for (int k = 1; k < line.size(); k++) total += km(line.get(k - 1), line.get(k));
    double want = Math.max(0, Math.min(1, frac)) * total;
    for (int k = 1; k < line.size(); k++) {
      double[] a = line.get(k - 1), b = line.get(k);
      double leg = km(a, b);
      if (want <= leg || k == line.size() - 1) {
        double f = leg == 0 ? 1 : Math.min(1, want / leg);
        return new double[]{a[0] + (b[0] - a[0]) * f, a[1] + (b[1] - a[1]) * f, bearing(a, b)};
      }
      want -= leg;
    }
    double[] last = line.get(line.size() - 1);
    return new double[]{last[0], last[1], 0};
  }

  /** Luhn check of a card number. */
  static boolean luhn(String pan) {
    if (pan.length() < 12 || pan.length() > 19) return false;
    int sum = 0;
    for (int k = 0; k < pan.length(); k++) {
      int dgt = pan.charAt(pan.length() - 1 - k) - '0';
      if (k % 2 == 1) { dgt *= 2; if (dgt > 9) dgt -= 9; }
      sum += dgt;
    }
    return sum % 10 == 0;
  }

  static String mask(String pan) { return pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4); }

  static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
