// Test/start replacement of the app's backend (not the real server): the in-memory state of one tenant,
// loaded from backend-data.json at start, plus the mutable records (clients, fleet, orders, SMS codes...).
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.io.*;
import java.nio.charset.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class State {
  final JsonObject data, sim, tenant, settings;
  final List<JsonObject> cities, tariffs, tariffGroups, carModels, specializations, badges, providers, sections,
      products, news, stories, referrals, promoCodes, docks, boats, trips, gazetteer;
  final long startedMs = System.currentTimeMillis();
  volatile long clockShiftMs;

  final List<Car> fleet = new ArrayList<>();
  final Map<String, Client> clients = new LinkedHashMap<>();        // by phone (digits)
  final Map<Long, Order> orders = new LinkedHashMap<>();
  final Map<String, Long> idempotent = new HashMap<>();
  final Map<String, Sms> sms = new HashMap<>();
  final Map<String, String> lastCodes = new HashMap<>();             // phone -> last code "sent"
  final Map<String, JsonObject> devices = new HashMap<>();          // uuid -> {push_token, city_id, device_name}
  final Map<String, CardOp> cardOps = new HashMap<>();
  final Map<String, Refill> refills = new HashMap<>();
  final Map<String, Integer> updateResults = new HashMap<>();       // update_order / offer response ids
  final Map<Long, List<Seat>> seats = new HashMap<>();              // trip id -> reservations
  final Map<String, byte[]> photos = new HashMap<>();
  long nextClientId = 1000, nextOrderId = 5001, nextId = 1;

  State(JsonObject data) {
    this.data = data;
    sim = data.getAsJsonObject("simulation");
    tenant = data.getAsJsonObject("tenant");
    settings = data.getAsJsonObject("settings");
    String firstScreen = System.getProperty("backend.first_screen", "");     // the tenant's first screen: "shop" or "map"
    if (!firstScreen.isEmpty()) settings.getAsJsonObject("first_screen").addProperty("type_screen", firstScreen);
    cities = objs(data.get("cities")); tariffs = objs(data.get("tariffs")); tariffGroups = objs(data.get("tariff_groups"));
    carModels = objs(data.get("car_models")); specializations = objs(data.get("specializations")); badges = objs(data.get("badges"));
    providers = objs(data.get("providers")); sections = objs(data.get("sections")); products = objs(data.get("products"));
    news = objs(data.get("news")); stories = objs(data.get("stories")); referrals = objs(data.get("referral_systems"));
    promoCodes = objs(data.get("promo_codes")); docks = objs(data.get("docks")); boats = objs(data.get("boats"));
    trips = objs(data.get("trips")); gazetteer = objs(data.get("gazetteer"));
    for (JsonObject c : objs(data.get("fleet"))) fleet.add(new Car(c, null));
    for (JsonObject b : boats) fleet.add(new Car(b, tariff(s(b, "tariff_id"))));
    for (JsonObject c : objs(data.get("clients"))) {
      Client cl = new Client(i(c, "client_id", (int) nextClientId++), s(c, "phone"));
      cl.cityId = s(c, "city_id"); cl.name = s(c, "name"); cl.surname = s(c, "surname"); cl.email = s(c, "email");
      cl.balance = d(c, "balance", 0); cl.bonus = d(c, "bonus", 0);
      for (JsonObject co : objs(c.get("companies"))) cl.companies.add(co.deepCopy());
      if (c.has("favourites")) c.getAsJsonArray("favourites").forEach(e -> cl.favourites.add(e.getAsString()));
      for (JsonObject a : objs(c.get("addresses"))) cl.addresses.add(a.deepCopy());      // saved ("own") addresses {id, type, address}
      if (c.has("cards")) c.getAsJsonArray("cards").forEach(e -> cl.cards.add(e.getAsString()));
      clients.put(cl.phone, cl);
    }
    for (JsonObject x : objs(data.get("orders"))) {         // past orders: completed, finished_min_ago before start
      Order o = new Order();
      o.id = i(x, "order_id", 0); o.number = String.valueOf(o.id);
      for (Client cl : clients.values()) if (cl.id == i(x, "client_id", 0)) o.client = cl;
      for (Car c : fleet) if (c.id == i(x, "car_id", 0)) o.car = c;
      o.tariff = tariff(s(x, "tariff_id")); o.cityId = s(o.tariff, "city_id");
      o.payType = s(x, "pay_type"); o.pan = s(x, "pan"); o.points = objs(x.get("address"));
      o.finishTime = startedMs / 1000 - 60L * i(x, "finished_min_ago", 0); o.orderTime = o.finishTime - 60L * i(x, "ride_min", 0);
      o.created = o.orderTime * 1000; o.estimate = o.finalCost = d(x, "cost", 0);
      o.costInfo.addProperty("summary_cost", money(o.finalCost));
      o.group = "completed"; o.statusId = 37;
      orders.put(o.id, o);
    }
  }

  static State load() {
    try (InputStream in = State.class.getResourceAsStream("backend-data.json")) {
      if (in == null) throw new IllegalStateException("backend-data.json not found on the class path");
      return new State(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
    } catch (IOException e) { throw new IllegalStateException(e); }
  }

  long now() { return System.currentTimeMillis() + clockShiftMs; }

  long nowS() { return now() / 1000; }

  double simS(String k) { return d(sim, k, 10); }

  String id(String prefix) { return prefix + (nextId++); }

  // ---- lookups ----

  JsonObject city(String id) {
    for (JsonObject c : cities) if (s(c, "city_id").equals(id)) return c;
    return null;
  }

  /** City for a request's city_id; "0" or unknown means "no city yet" and gives the default city. */
  JsonObject cityOrDefault(String id) {
    JsonObject c = city(id);
    return c != null ? c : city(s(sim, "default_city_id"));
  }

  /** The city whose reception area holds the point, else the nearest city centre. */
  JsonObject cityAt(double lat, double lon) {
    JsonObject best = cities.get(0);
    double bd = Double.MAX_VALUE;
    for (JsonObject c : cities) {
      if (inPolygon(c.getAsJsonArray("city_reseption_area"), lat, lon)) return c;
      double dd = km(lat, lon, d(c, "city_lat", 0), d(c, "city_lon", 0));
      if (dd < bd) { bd = dd; best = c; }
    }
    return best;
  }

  long timeOffset(String cityId) { return i(cityOrDefault(cityId), "time_offset", 0); }

  JsonObject tariff(String id) {
    for (JsonObject t : tariffs) if (s(t, "tariff_id").equals(id)) return t;
    return null;
  }

  JsonObject byId(List<JsonObject> list, String key, String id) {
    for (JsonObject o : list) if (s(o, key).equals(id)) return o;
    return null;
  }

  JsonObject model(int id) { return byId(carModels, "id", String.valueOf(id)); }

  /** The calling client, by phone (primary) or client_id; null when unknown. */
  Client findClient(Req r) {
    for (String k : new String[]{"phone", "client_phone", "old_phone"}) {
      Client c = clients.get(digits(r.get(k)));
      if (c != null) return c;
    }
    String id = r.get("client_id");
    if (!id.isEmpty()) for (Client c : clients.values()) if (String.valueOf(c.id).equals(id)) return c;
    return null;
  }

  Client client(Req r) {
    Client c = findClient(r);
    if (c == null) throw new ApiError("NEED_REAUTH");
    return c;
  }


  // ---- records ----

  static final class Client {
    final long id;
    String phone, cityId = "0", name = "", surname = "", patronymic = "", email = "", birth = "", gender = "", photo = "",
        passport = "", uuid = "", pushToken = "";
    double balance, creditLimit, bonus;
    final List<JsonObject> companies = new ArrayList<>();    // {company_id, company_name, value}
    final List<String> cards = new ArrayList<>();            // masked PANs
    final List<JsonObject> addresses = new ArrayList<>();    // {id, type, address}
    final Set<String> favourites = new HashSet<>();
    final Map<String, Integer> promoUses = new LinkedHashMap<>();   // code -> uses left
    final Map<String, Long> promoEnd = new HashMap<>();
    final Map<String, String> referralCodes = new HashMap<>();      // referral_id -> own code
    boolean usedReferral;

    Client(long id, String phone) { this.id = id; this.phone = phone; }

    JsonObject company(String id) {
      for (JsonObject c : companies) if (s(c, "company_id").equals(id)) return c;
      return null;
    }
  }

  /** A car of the simulated fleet; boats are mirrored as cars so that they can be dispatched too. */
  static final class Car {
    final int id, callsign, classId, positionId, modelId;
    final String cityId, color, number;
    final Set<Integer> options = new HashSet<>();
    final Set<String> payments = new HashSet<>();
    final JsonObject driver, boat;
    double lat, lon, degree, rating;
    int ratingCount = 10;
    Long orderId;

    Car(JsonObject c, JsonObject boatTariff) {
      boat = boatTariff == null ? null : c;
      id = boat == null ? i(c, "id", 0) : 9000 + i(c, "id", 0);
      callsign = boat == null ? i(c, "callsign", id) : id;
      cityId = boat == null ? s(c, "city_id") : s(boatTariff, "city_id");
      classId = boat == null ? i(c, "class_id", 0) : i(boatTariff, "car_class_id", 0);
      positionId = boat == null ? i(c, "position_id", 0) : i(boatTariff, "position_id", 0);
      modelId = i(c, "model_id", 0);
      color = s(c, "color"); number = boat == null ? s(c, "number") : s(c, "name");
      lat = d(c, "lat", 0); lon = d(c, "lon", 0);
      if (c.has("options")) c.getAsJsonArray("options").forEach(e -> options.add(e.getAsInt()));
      if (c.has("payments")) c.getAsJsonArray("payments").forEach(e -> payments.add(e.getAsString()));
      else payments.addAll(List.of("CASH", "NO_CASH", "CARD_TERMINAL"));
      JsonObject dr = boat == null ? c.getAsJsonObject("driver") : c.getAsJsonObject("captain");
      driver = dr == null ? new JsonObject() : dr;
      rating = d(driver, "rating", 5);
    }

    String driverName() { return (s(driver, "name") + " " + s(driver, "last_name")).trim(); }

    /** "White Hyundai Solaris A101AA", or "Boat Aurora". */
    String describe(State st) {
      if (boat != null) return "Boat " + number;
      JsonObject m = st.model(modelId);
      return (color + " " + (m == null ? "" : s(m.getAsJsonObject("brand"), "name") + " " + s(m, "name")) + " " + number).trim();
    }
  }

  static final class Order {
    long id;
    String number, type = "TAXI", cityId, payType = "CASH", pan = "", companyId = "", comment = "", promo = "",
        offeredPrice = "", deliveryType = "", providerAddressId = "", rejectNote = "", ratingText = "", passenger = "";
    Client client;
    JsonObject tariff, cart, costInfo = new JsonObject(), timeToOrder;
    List<JsonObject> points = new ArrayList<>();
    JsonArray options = new JsonArray();
    Set<Integer> exceptModels = new HashSet<>();
    long orderTime, created, since, finishTime;
    String group = "new";
    int statusId = 1, rating, waitingPrepayment, units = 1;
    boolean preorder;
    double estimate, finalCost = -1, bonusUsed, tips;
    Car car;
    double[] carFrom;
    final List<JsonObject> messages = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    long roundStart;
    boolean callback, offersMade, fixed;

    double[] point(int k) {
      JsonObject a = points.get(k < 0 ? points.size() + k : k);
      return new double[]{d(a, "lat", 0), d(a, "lon", 0)};
    }

    List<double[]> route() {
      List<double[]> r = new ArrayList<>();
      for (int k = 0; k < points.size(); k++) r.add(point(k));
      return r;
    }

    boolean active() { return !group.equals("completed") && !group.equals("rejected"); }
  }

  static final class Offer {
    String uuid; Car car; double price, distanceM; long createdS; int ttl; boolean rejected;
  }

  static final class Sms { String code; long sentMs, expiresMs; int attempts, sentToday; long day; }

  static final class CardOp { Client client; String pan; int checks; boolean failed; }

  static final class Refill { Client client; double sum; boolean done; }

  static final class Seat {
    long clientId; int from, to, seats; String segmentId, tariffId, tariffName, payment, paymentStatus, comment, name, lastName;
    double cost; JsonArray options = new JsonArray();
  }

  /** Boat reservations are the active BOAT orders: {from, to} in epoch seconds. */
  List<long[]> boatBusy(Car boat) {
    List<long[]> r = new ArrayList<>();
    for (Order o : orders.values())
      if (o.car == boat && !o.group.equals("rejected")) r.add(new long[]{o.orderTime, o.orderTime + 3600L * o.units});
    return r;
  }
}
