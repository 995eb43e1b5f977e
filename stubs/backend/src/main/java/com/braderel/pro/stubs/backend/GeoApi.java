// Test/start replacement of the app's geo service (not the real one), served under /v1/: reverse geocoding
// and autocomplete over the small gazetteer in backend-data.json, and a haversine distance matrix.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class GeoApi {
  private final State st;

  GeoApi(State st) { this.st = st; }

  void routes(Map<String, BackendServer.Handler> m) {
    m.put("reverse", this::reverse);
    m.put("autocomplete", this::autocomplete);
    BackendServer.Handler matrix = this::matrix;
    for (String p : new String[]{"distancematrix", "distance_matrix", "distance-matrix", "matrix"}) m.put(p, matrix);
  }

  private static String label(JsonObject g) {
    return !s(g, "label").isEmpty() ? s(g, "label") : s(g, "street") + (s(g, "house").isEmpty() ? "" : ", " + s(g, "house"));
  }

  private JsonObject item(JsonObject g, double lat, double lon) {
    JsonObject a = o("city", s(g, "city"), "street", s(g, "street"), "house", s(g, "house"), "housing", "", "porch", "", "apt", "",
        "floor", "", "intercom", "", "comment", "", "label", label(g), "lat", d(g, "lat", 0), "lon", d(g, "lon", 0));
    return o("address", a, "distance", round2(km(lat, lon, d(g, "lat", 0), d(g, "lon", 0))), "type", s(g, "type"));
  }

  /** The nearest gazetteer entries (km), those within radius first; at most `size`, within 50 km. */
  private Object reverse(Req r) {
    double lat = num(r.get("point.lat"), 0), lon = num(r.get("point.lon"), 0);
    int size = (int) Math.max(1, num(r.get("size"), 1));
    boolean poi = !"0".equals(r.get("show_poi"));
    List<JsonObject> all = new ArrayList<>();
    for (JsonObject g : st.gazetteer) if ((poi || "house".equals(s(g, "type"))) && km(lat, lon, d(g, "lat", 0), d(g, "lon", 0)) <= 50) all.add(g);
    all.sort(Comparator.comparingDouble(g -> km(lat, lon, d(g, "lat", 0), d(g, "lon", 0))));
    JsonArray res = new JsonArray();
    for (JsonObject g : all.subList(0, Math.min(size, all.size()))) res.add(item(g, lat, lon));
    return o("results", res);
  }

  /** Entries whose name contains every typed word, ranked by prefix match, then by distance to the focus point. */
  private Object autocomplete(Req r) {
    String text = r.get("text").toLowerCase(Locale.ROOT).replace(",", " ").trim();
    double lat = num(r.get("focus.point.lat"), 0), lon = num(r.get("focus.point.lon"), 0), radius = num(r.get("radius"), 150);
    boolean poi = !"0".equals(r.get("show_poi"));
    List<JsonObject> hits = new ArrayList<>();
    if (!text.isEmpty())
      for (JsonObject g : st.gazetteer) {
        String name = (label(g) + " " + s(g, "street") + " " + s(g, "house") + " " + s(g, "city")).toLowerCase(Locale.ROOT);
        boolean all = true;
        for (String w : text.split("\\s+")) all &= name.contains(w);
        boolean near = lat == 0 && lon == 0 || km(lat, lon, d(g, "lat", 0), d(g, "lon", 0)) <= radius;
        if (all && near && (poi || "house".equals(s(g, "type")))) hits.add(g);
      }
    String first = text.split("\\s+")[0];
    hits.sort(Comparator.comparing((JsonObject g) -> !label(g).toLowerCase(Locale.ROOT).startsWith(first))
        .thenComparingDouble(g -> km(lat, lon, d(g, "lat", 0), d(g, "lon", 0))));
    JsonArray res = new JsonArray();
    for (JsonObject g : hits.subList(0, Math.min(10, hits.size()))) res.add(item(g, lat, lon));
    return o("results", res);
  }

  private static List<double[]> pairs(String v) {
    List<double[]> r = new ArrayList<>();
    for (String p : v.split(";")) {
      String[] x = p.split(",");
      if (x.length == 2) r.add(new double[]{num(x[0], 0), num(x[1], 0)});
    }
    return r;
  }

  /** One row per origin: {id (destination index), distance (m, road), duration (s)}. */
  private Object matrix(Req r) {
    double road = d(st.sim, "road_factor", 1.3), speed = d(st.sim, "speed_kmh", 30);
    JsonArray rows = new JsonArray();
    List<double[]> dest = pairs(r.get("destinations"));
    for (double[] from : pairs(r.get("origins"))) {
      JsonArray row = new JsonArray();
      for (int k = 0; k < dest.size(); k++) {
        double km = km(from, dest.get(k)) * road;
        row.add(o("id", k, "distance", (int) Math.round(km * 1000), "duration", (int) Math.round(km / speed * 3600)));
      }
      rows.add(row);
    }
    if (rows.isEmpty()) rows.add(new JsonArray());
    return o("results", rows);
  }
}
