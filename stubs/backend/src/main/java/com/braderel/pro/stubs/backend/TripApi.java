// Test/start replacement of the app's backend (not the real server): scheduled trips with seat booking on
// segments, boats and docks (timetables from boat orders) and the map objects around a point.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.time.*;
import java.time.format.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class TripApi {
  private final State st;
  private final Dispatch dp;

  TripApi(State st, Dispatch dp) { this.st = st; this.dp = dp; }

  void routes(Map<String, BackendServer.Handler> m) {
    m.put("get_trips_list", r -> {
      JsonArray list = new JsonArray();
      for (JsonObject t : st.trips)
        if (typeOk(t, r.get("type")) && departure(t) > st.nowS() && freeSeats(t, 0, points(t).size() - 1) > 0) list.add(trip(t));
      return list;
    });
    m.put("get_own_trips_list", r -> {
      State.Client c = st.client(r);
      String f = r.get("filter[type]");
      JsonArray list = new JsonArray();
      for (JsonObject t : st.trips) {
        if (seat(t, c) == null) continue;
        boolean over = arrival(t) < st.nowS();
        if (f.startsWith("TYPE_") ? typeOk(t, f) : !(f.equals("active") && over) && !(f.matches("archive|completed|finished") && !over)) list.add(trip(t));
      }
      return list;
    });
    m.put("get_trip_info", r -> tripInfo(trip(r.need("trip_id")), st.findClient(r)));
    m.put("add_trip_client", this::book);
    m.put("reject_trip", this::cancel);
    m.put("get_boats_for_order", r -> {
      double lat = num(r.get("lat"), 0), lon = num(r.get("lon"), 0);
      JsonArray list = new JsonArray();
      List<State.Car> boats = new ArrayList<>();
      for (State.Car b : st.fleet) if (b.boat != null && (!r.has("tariff_id") || s(b.boat, "tariff_id").equals(r.get("tariff_id")))) boats.add(b);
      boats.sort(Comparator.comparingDouble(b -> km(b.lat, b.lon, lat, lon)));
      for (State.Car b : boats)
        list.add(o("id", i(b.boat, "id", 0), "name", s(b.boat, "name"), "captain", b.boat.get("captain").deepCopy(), "photo", b.boat.get("photo").deepCopy(),
            "rent", o("rent_cost", s(b.boat, "rent_cost")), "capacity", i(b.boat, "capacity", 0), "available_from", availableFrom(b),
            "distance", Math.round(km(b.lat, b.lon, lat, lon) * 1000)));
      return list;
    });
    m.put("get_boat", this::boat);
    m.put("get_dock", r -> {
      JsonObject d = st.byId(st.docks, "id", r.need("dock_id"));
      if (d == null) throw new ApiError("DOCK_NOT_FOUND");
      JsonArray boats = new JsonArray();
      for (JsonObject b : st.boats) if (s(b, "dock_id").equals(s(d, "id"))) boats.add(o("id", i(b, "id", 0), "name", s(b, "name")));
      return o("id", s(d, "id"), "name", s(d, "name"), "coordinates", o("lat", s(d, "lat"), "lon", s(d, "lon")),
          "working_time", s(d, "working_time"), "photo", d.get("photo").deepCopy(), "boats", boats);
    });
    m.put("get_map_objects", this::mapObjects);
  }

  // ---- trips ----

  private JsonObject trip(String id) {
    JsonObject t = st.byId(st.trips, "trip_id", id);
    if (t == null) throw new ApiError("TRIP_NOT_FOUND");
    return t;
  }

  private static boolean typeOk(JsonObject t, String type) { return type.isEmpty() || s(t, "type").equals(type); }

  private static List<JsonObject> points(JsonObject t) { return objs(t.get("points")); }

  private long departure(JsonObject t) { return st.startedMs / 1000 + 60L * i(t, "departure_in_min", 0); }

  private long arrival(JsonObject t) { List<JsonObject> p = points(t); return departure(t) + 60L * i(p.get(p.size() - 1), "offset_min", 0); }

  private List<State.Seat> seats(JsonObject t) { return st.seats.computeIfAbsent((long) i(t, "trip_id", 0), k -> new ArrayList<>()); }

  private State.Seat seat(JsonObject t, State.Client c) {
    if (c == null) return null;
    for (State.Seat s : seats(t)) if (s.clientId == c.id) return s;
    return null;
  }

  private int busy(JsonObject t, int from, int to) {
    int max = 0;
    for (int k = from; k < to; k++) {
      int n = 0;
      for (State.Seat s : seats(t)) if (s.from <= k && k < s.to) n += s.seats;
      max = Math.max(max, n);
    }
    return max;
  }

  private int freeSeats(JsonObject t, int from, int to) { return i(t, "seats", 0) - busy(t, from, to); }

  private double segCost(JsonObject t, int from, int to) {
    double km = 0;
    List<JsonObject> p = points(t);
    for (int k = from; k < to; k++) km += km(d(p.get(k), "lat", 0), d(p.get(k), "lon", 0), d(p.get(k + 1), "lat", 0), d(p.get(k + 1), "lon", 0));
    return Math.round(km * d(st.sim, "road_factor", 1.3) * d(t, "rate_km", 1));
  }

  private String segId(JsonObject t, int from, int to) { return String.valueOf(i(t, "trip_id", 0) * 100 + from * 10 + to); }

  private JsonObject point(JsonObject t, int k) {
    JsonObject p = points(t).get(k), r = pub(p);
    long at = departure(t) + 60L * i(p, "offset_min", 0);
    r.remove("offset_min");
    for (String f : new String[]{"housing", "porch", "apt", "comment"}) r.addProperty(f, "");
    r.addProperty("trip_id", s(t, "trip_id")); r.addProperty("arrival_time", at); r.addProperty("departure_time", at);
    return r;
  }

  private JsonObject trip(JsonObject t) {
    JsonArray pts = new JsonArray();
    for (int k = 0; k < points(t).size(); k++) pts.add(point(t, k));
    long now = st.nowS();
    return o("trip_id", s(t, "trip_id"), "trip_number", s(t, "trip_number"), "departure_time", departure(t),
        "total_count_of_seats", s(t, "seats"), "occupied_seats", busy(t, 0, points(t).size() - 1),
        "status_id", now < departure(t) ? "1" : now < arrival(t) ? "36" : "37", "car", t.get("car").deepCopy(), "points", pts);
  }

  private JsonObject segment(JsonObject t, int from, int to) {
    List<JsonObject> p = points(t);
    double cost = segCost(t, from, to);
    JsonArray tariffs = new JsonArray();
    for (JsonObject tf : objs(t.get("tariffs")))
      tariffs.add(o("id", s(tf, "id"), "name", s(tf, "name"), "description", s(tf, "description"), "cost", money(cost * d(tf, "coef", 1))));
    return o("segment_id", segId(t, from, to), "start_point_id", s(p.get(from), "point_id"), "end_point_id", s(p.get(to), "point_id"),
        "start_point_label", s(p.get(from), "label"), "end_point_label", s(p.get(to), "label"),
        "number_of_busy_seats", busy(t, from, to), "cost", money(cost), "tariffs", tariffs);
  }

  private JsonObject tripInfo(JsonObject t, State.Client c) {
    JsonObject r = trip(t);
    int n = points(t).size();
    JsonArray segs = new JsonArray();
    for (int a = 0; a < n; a++) for (int b = a + 1; b < n; b++) segs.add(segment(t, a, b));
    r.add("segments", segs);
    r.addProperty("type", "TYPE_CARGO".equals(s(t, "type")) ? "2" : "1");
    r.addProperty("comment", s(t, "comment"));
    r.addProperty("currency", s(st.cityOrDefault(s(t, "city_id")), "currency"));
    r.add("options", t.get("options").deepCopy());
    List<double[]> line = new ArrayList<>();
    for (JsonObject p : points(t)) line.add(new double[]{d(p, "lat", 0), d(p, "lon", 0)});
    double[] pos = along(line, (double) (st.nowS() - departure(t)) / Math.max(1, arrival(t) - departure(t)));
    JsonObject w = t.getAsJsonObject("worker").deepCopy();
    w.add("geo", o("lat", pos[0], "lon", pos[1], "degree", Math.round(pos[2])));
    r.add("worker", w);
    State.Seat s = seat(t, c);
    if (s != null) {
      JsonArray opts = new JsonArray();
      for (JsonObject x : objs(s.options)) opts.add(o("id", s(x, "id"), "cost", s(x, "cost"), "name", s(x, "name")));
      JsonObject tf = st.byId(objs(t.get("tariffs")), "id", s.tariffId);
      r.add("client_info", o("comment", s.comment, "passenger_tariff_id", s.tariffId, "passenger_tariff_name", s.tariffName,
          "payment_status", s.paymentStatus, "payment", s.payment, "seats", String.valueOf(s.seats), "passenger_segment_tariff_id", s.tariffId,
          "passenger_name", s.name, "passenger_last_name", s.lastName, "passenger_second_name", "",
          "tariff", o("id", s.tariffId, "name", s.tariffName, "description", s(tf, "description"), "cost", money(segCost(t, s.from, s.to) * d(tf, "coef", 1))),
          "segment", o("id", (int) num(s.segmentId, 0), "summary_cost", s.cost, "start_point", point(t, s.from), "end_point", point(t, s.to)),
          "options", opts));
    }
    return r;
  }

  private static JsonObject obj(String raw) {
    JsonElement e = parse(raw);
    return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
  }

  /** Reserves seats on a segment if every leg of it has room; the price is the segment cost x tariff factor x seats + options. */
  private Object book(Req r) {
    JsonObject cd = obj(r.get("client_data")), tcd = obj(r.get("taxi_client_data"));
    State.Client c = st.findClient(r);
    if (c == null) c = st.clients.get(digits(s(tcd, "phone")));
    if (c == null) throw new ApiError("NEED_REAUTH");
    JsonObject t = st.byId(st.trips, "trip_id", s(cd, "trip_id"));
    if (t == null || departure(t) <= st.nowS() || seat(t, c) != null) throw new ApiError("ADD_TRIP_CLIENT_ERROR");
    int code = (int) num(s(cd, "segment_id"), -1) - i(t, "trip_id", 0) * 100, from = code / 10, to = code % 10, n = points(t).size();
    if (code < 0 || from >= to || to >= n) { from = 0; to = n - 1; }
    int count = Math.max(1, i(cd, "count_of_reserved_seats", 1));
    if (freeSeats(t, from, to) < count) throw new ApiError("TRIP_IS_STAFFED");
    JsonObject tf = st.byId(objs(t.get("tariffs")), "id", s(cd, "tariff_id"));
    if (tf == null) tf = objs(t.get("tariffs")).get(0);
    double cost = segCost(t, from, to) * d(tf, "coef", 1) * count;
    JsonArray opts = new JsonArray();
    for (JsonObject x : objs(cd.get("options"))) {
      JsonObject def = st.byId(objs(t.get("options")), "id", s(x, "id"));
      if (def != null) { cost += d(def, "cost", 0); opts.add(o("id", s(def, "id"), "cost", s(def, "cost"), "name", s(def, "name"))); }
    }
    String pay = s(cd, "payment").isEmpty() ? "CASH" : s(cd, "payment");
    Dispatch.checkPayment(c, pay, s(cd, "pan"), "", cost);
    State.Seat s = new State.Seat();
    s.clientId = c.id; s.from = from; s.to = to; s.seats = count; s.segmentId = segId(t, from, to); s.tariffId = s(tf, "id"); s.tariffName = s(tf, "name");
    s.payment = pay; s.cost = Math.round(cost); s.comment = s(cd, "comment"); s.options = opts;
    s.name = s(tcd, "name").isEmpty() ? c.name : s(tcd, "name"); s.lastName = s(tcd, "last_name").isEmpty() ? c.surname : s(tcd, "last_name");
    if (pay.equals("PERSONAL_ACCOUNT")) { c.balance -= s.cost; s.paymentStatus = "PAID"; }
    else s.paymentStatus = pay.equals("CARD") ? "PAID" : "NOT_PAID";
    seats(t).add(s);
    return o("trip_client", o("id", st.nextId++, "trip_id", s(t, "trip_id"), "client_id", c.id, "segment_id", s.segmentId, "seats", count,
        "tariff_id", s.tariffId, "payment", pay, "payment_status", s.paymentStatus, "summary_cost", money(s.cost)));
  }

  private Object cancel(Req r) {
    State.Client c = st.client(r);
    JsonObject t = st.byId(st.trips, "trip_id", r.get("trip_id"));
    State.Seat s = t == null ? null : seat(t, c);
    if (s == null || departure(t) <= st.nowS()) throw new ApiError("REMOVE_TRIP_CLIENT_ERROR");
    seats(t).remove(s);
    String status = s.paymentStatus;
    if ("PAID".equals(status) && "PERSONAL_ACCOUNT".equals(s.payment)) { c.balance += s.cost; status = "REFUNDED"; }
    else if ("PAID".equals(status)) status = "REFUNDED";
    return o("payment_status", status, "payment", s.payment, "segment_id", (int) num(s.segmentId, 0), "client_id", c.id);
  }

  // ---- boats ----

  private long availableFrom(State.Car b) {
    long t = st.nowS();
    for (boolean moved = true; moved; ) {
      moved = false;
      for (long[] x : st.boatBusy(b)) if (x[0] <= t && t < x[1]) { t = x[1]; moved = true; }
    }
    return t;
  }

  private Object boat(Req r) {
    State.Car b = null;
    for (State.Car x : st.fleet) if (x.boat != null && s(x.boat, "id").equals(r.get("boat_id"))) b = x;
    if (b == null) throw new ApiError("BOAT_NOT_FOUND");
    State.Client c = st.findClient(r);
    JsonObject dock = st.byId(st.docks, "id", s(b.boat, "dock_id"));
    String city = b.cityId;
    ZoneOffset off = ZoneOffset.ofTotalSeconds((int) st.timeOffset(city));
    LocalDate day = date(r.get("date"), off);
    String[] wt = (dock == null ? "08:00-22:00" : s(dock, "working_time")).split("-");
    int open = Integer.parseInt(wt[0].split(":")[0]), close = Integer.parseInt(wt[1].split(":")[0]);
    JsonArray periods = new JsonArray();
    List<long[]> busy = st.boatBusy(b);
    for (int h = open; h < close; h++) {
      long from = day.atTime(h, 0).toEpochSecond(off), to = from + 3600;
      boolean taken = busy.stream().anyMatch(x -> x[0] < to && from < x[1]) || to <= st.nowS();
      periods.add(o("date", day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")), "interval", String.format("%02d:00-%02d:00", h, h + 1),
          "status", taken ? "reserved" : "free"));
    }
    return o("id", s(b.boat, "id"), "name", s(b.boat, "name"), "description", s(b.boat, "description"),
        "coordinates", o("lat", String.valueOf(b.lat), "lon", String.valueOf(b.lon)), "in_favorites", c != null && c.favourites.contains("boat:" + s(b.boat, "id")),
        "dock", dock == null ? null : o("id", s(dock, "id"), "name", s(dock, "name")), "captain", b.boat.get("captain").deepCopy(),
        "photo", b.boat.get("photo").deepCopy(), "tags", b.boat.get("tags").deepCopy(), "reservation_periods", periods,
        "status", availableFrom(b) > st.nowS() ? "reserved" : "free", "capacity", i(b.boat, "capacity", 0), "rent", o("rent_cost", s(b.boat, "rent_cost")));
  }

  private LocalDate date(String v, ZoneOffset off) {
    if (v.matches("\\d{10}|\\d{13}")) return LocalDateTime.ofEpochSecond(Long.parseLong(v) / (v.length() == 13 ? 1000 : 1), 0, off).toLocalDate();
    for (String f : new String[]{"dd.MM.yyyy", "yyyy-MM-dd", "dd-MM-yyyy"})
      try { return LocalDate.parse(v.trim(), DateTimeFormatter.ofPattern(f)); } catch (java.time.DateTimeException ignored) { }
    return LocalDateTime.ofEpochSecond(st.nowS(), 0, off).toLocalDate();
  }

  /** Cars, docks and boats around a point (GetMapObjects: cars / docks / boats). */
  private Object mapObjects(Req r) {
    double lat = num(r.get("lat"), num(r.get("from_lat"), 0)), lon = num(r.get("lon"), num(r.get("from_lon"), 0)), radius = num(r.get("radius"), 5000) / 1000;
    String city = s(st.cityAt(lat, lon), "city_id");
    JsonArray cars = new JsonArray(), docks = new JsonArray(), boats = new JsonArray();
    for (State.Car c : dp.cars(city, 0, 0, java.util.Set.of(), java.util.Set.of(), null, lat, lon, radius, false, false))
      cars.add(o("car_id", c.id, "car_lat", String.valueOf(c.lat), "car_lon", String.valueOf(c.lon), "degree", String.valueOf(Math.round(c.degree)),
          "car_number", c.number, "car_class", "", "car_is_free", c.orderId == null ? 1 : 0));
    for (JsonObject d : st.docks)
      if (km(d(d, "lat", 0), d(d, "lon", 0), lat, lon) <= radius) docks.add(o("id", s(d, "id"), "name", s(d, "name"), "coordinates", o("lat", s(d, "lat"), "lon", s(d, "lon"))));
    for (State.Car b : st.fleet)
      if (b.boat != null && km(b.lat, b.lon, lat, lon) <= radius)
        boats.add(o("id", s(b.boat, "id"), "name", s(b.boat, "name"), "coordinates", o("lat", String.valueOf(b.lat), "lon", String.valueOf(b.lon)),
            "status", availableFrom(b) > st.nowS() ? "reserved" : "free"));
    return o("cars", cars, "docks", docks, "boats", boats);
  }
}
