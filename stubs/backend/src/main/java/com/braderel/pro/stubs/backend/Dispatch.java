// Test/start replacement of the app's backend (not the real server): taxi pricing, the simulated fleet and
// the order lifecycle (new -> car_assigned -> car_at_place -> executing -> completed), and the order JSON.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.time.*;
import java.time.format.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class Dispatch {
  private final State st;

  Dispatch(State st) { this.st = st; }

  // ---------------- pricing ----------------

  static final class Quote {
    double cityKm, outKm, cityMin, outMin, base, cityCost, outCost, optionsCost, surcharge, noDiscount, promo, bonus, cost;
    boolean promoActive;

    JsonObject detail() {
      return o("summary_cost", money(cost), "summary_cost_no_discount", money(noDiscount), "city_cost", money(cityCost),
          "out_city_cost", money(outCost), "additionals_cost", money(optionsCost + surcharge), "discount", money(promo),
          "bonus", money(bonus), "city_distance", money(cityKm), "out_city_distance", money(outKm),
          "city_time", money(cityMin), "out_city_time", money(outMin), "summary_distance", money(cityKm + outKm),
          "summary_time", money(cityMin + outMin));
    }
  }

  /** Price of a route for a tariff: minimum price covering the included km, then per-km rates (city or track) plus options. */
  Quote quote(JsonObject tariff, List<double[]> pts, JsonArray opts, boolean preorder, double bonusWanted, State.Client c, String promo, int units) {
    Quote q = new Quote();
    double road = d(st.sim, "road_factor", 1.3), speed = d(st.sim, "speed_kmh", 30);
    JsonObject city = st.cityOrDefault(s(tariff, "city_id"));
    JsonArray area = city.getAsJsonArray("city_reseption_area");
    for (int k = 1; k < pts.size(); k++) {
      double[] a = pts.get(k - 1), b = pts.get(k);
      double leg = km(a, b) * road;
      if (inPolygon(area, a[0], a[1]) && inPolygon(area, b[0], b[1])) q.cityKm += leg; else q.outKm += leg;
    }
    q.cityMin = q.cityKm / speed * 60; q.outMin = q.outKm / speed * 60;
    JsonObject quant = tariff.getAsJsonObject("quantitative_info");
    if (quant != null) {
      q.base = q.cityCost = d(quant, "unit_price", 0) * Math.max(1, units);
    } else {
      JsonObject cr = tariff.getAsJsonObject("city"), tr = tariff.has("track") ? tariff.getAsJsonObject("track") : cr;
      double free = d(tariff, "_included_km", 0);
      double cityPaid = Math.max(0, q.cityKm - free), outPaid = Math.max(0, q.outKm - Math.max(0, free - q.cityKm));
      q.cityCost = d(cr, "min_price", 0) + cityPaid * d(cr, "further_rates", 0);
      q.outCost = outPaid * d(tr, "further_rates", 0);
      q.base = q.cityCost + q.outCost;
    }
    q.optionsCost = optionsCost(tariff, opts);
    q.surcharge = preorder ? d(tariff, "_preorder_surcharge", 0) : 0;
    q.noDiscount = Math.round(q.base + q.optionsCost + q.surcharge);
    JsonObject p = promo(c, promo);
    if (p != null && !p.has("products")) { q.promoActive = true; q.promo = Math.round(q.noDiscount * d(p, "value", 0) / 100); }
    q.bonus = bonusAllowed(tariff, c, q.noDiscount - q.promo, bonusWanted);
    q.cost = Math.max(0, q.noDiscount - q.promo - q.bonus);
    return q;
  }

  static double optionsCost(JsonObject tariff, JsonArray opts) {
    double sum = 0;
    List<JsonObject> defs = objs(tariff.get("additional_options"));
    for (JsonObject sel : objs(opts)) {
      String id = s(sel, "option_id"), parent = s(sel, "parent_id");
      for (JsonObject def : defs) {
        if (!parent.isEmpty() && s(def, "option_id").equals(parent)) {
          for (JsonObject n : objs(def.get("nested"))) if (s(n, "id").equals(id)) sum += d(n, "price", 0);
        } else if (parent.isEmpty() && s(def, "option_id").equals(id)) {
          int qty = (int) Math.max(1, Math.min(d(def, "max_quantity", 1), d(sel, "quantity", 1)));
          sum += d(def, "price", 0) * qty;
        }
      }
    }
    return sum;
  }

  /** Bonus that may pay part of a price: limited by the tariff's bonus_data and the client's bonus balance. */
  static double bonusAllowed(JsonObject tariff, State.Client c, double price, double wanted) {
    if (c == null || wanted <= 0 || (tariff.has("is_bonus") && i(tariff, "is_bonus", 0) == 0 && !"1".equals(s(tariff, "for_shop")))) return 0;
    double max = price;
    JsonObject bd = tariff.getAsJsonObject("bonus_data");
    if (bd != null && "PARTIAL".equals(s(bd, "payment_method")))
      max = "PERCENT".equals(s(bd, "max_payment_type")) ? price * d(bd, "max_payment", 100) / 100 : d(bd, "max_payment", price);
    return Math.floor(Math.max(0, Math.min(Math.min(wanted, c.bonus), Math.min(max, price))));
  }

  /** The promo-code definition when the code is usable by this client (activated or a valid tenant code), else null. */
  JsonObject promo(State.Client c, String code) {
    if (code == null || code.isBlank()) return null;
    JsonObject p = st.byId(st.promoCodes, "code", code.trim().toUpperCase());
    if (p == null) return null;
    if (c == null) return p;
    Integer left = c.promoUses.get(s(p, "code"));
    Long end = c.promoEnd.get(s(p, "code"));
    if (left == null) return p;   // not activated yet: applied and activated on order creation
    return left > 0 && (end == null || end > st.nowS()) ? p : null;
  }

  void usePromo(State.Client c, JsonObject p) {
    if (c == null || p == null) return;
    String code = s(p, "code");
    if (!c.promoUses.containsKey(code)) activatePromo(c, p);
    c.promoUses.put(code, c.promoUses.get(code) - 1);
  }

  void activatePromo(State.Client c, JsonObject p) {
    c.promoUses.put(s(p, "code"), i(p, "uses", 1));
    c.promoEnd.put(s(p, "code"), st.nowS() + 86400L * i(p, "valid_days", 30));
  }

  /** Checks that the payment method can cover a price (errors as in server.md 3.2). */
  static void checkPayment(State.Client c, String pay, String pan, String companyId, double cost) {
    switch (pay) {
      case "CARD" -> {
        if (c.cards.isEmpty()) throw new ApiError("CLIENT_HAS_NO_ATTACHED_CARDS");
        if (!c.cards.contains(pan)) throw new ApiError("INVALID_PAN");
      }
      case "PERSONAL_ACCOUNT" -> { if (c.balance + c.creditLimit < cost) throw new ApiError("NO_MONEY"); }
      case "CORP_BALANCE" -> {
        JsonObject co = c.company(companyId);
        if (co == null) throw new ApiError("BAD_PAY_TYPE");
        if (d(co, "value", 0) < cost) throw new ApiError("NO_MONEY");
      }
      case "CASH", "CARD_TERMINAL", "CARD_TERMINAL_ON_RECEIVE", "NO_CASH", "BONUS" -> { }
      default -> throw new ApiError("BAD_PAY_TYPE");
    }
  }

  /** The create_order answer (CreateOrderResult). */
  static JsonObject created(State.Order o, Req r) {
    return o("type", o.group, "order_id", o.id, "order_number", o.number, "waiting_for_prepayment", o.waitingPrepayment,
        "payment_type", o.payType, "payment_link", o.waitingPrepayment == 1 ? r.url("pay/" + o.id) : null);
  }

  /** A new stored order with the fields every kind of order shares. */
  State.Order newOrder(Req r, JsonObject tariff, State.Client c, List<JsonObject> points, long orderTime, boolean pre) {
    State.Order o = new State.Order();
    o.id = st.nextOrderId++; o.number = String.valueOf(o.id);
    o.client = c; o.tariff = tariff; o.cityId = s(tariff, "city_id"); o.points = points;
    o.payType = r.get("pay_type").isEmpty() ? "CASH" : r.get("pay_type");
    o.pan = "CARD".equals(o.payType) ? r.get("pan") : ""; o.companyId = "CORP_BALANCE".equals(o.payType) ? r.get("company_id") : "";
    o.comment = r.again("comment"); o.promo = r.get("promo_code").trim().toUpperCase();
    o.created = st.now(); o.since = o.created; o.roundStart = o.created;
    o.orderTime = orderTime > 0 ? orderTime : st.nowS(); o.preorder = pre;
    set(o, pre ? "pre_order" : "new", 1, o.created);
    String key = r.get("idempotent_key");
    if (!key.isEmpty()) st.idempotent.put(key, o.id);
    st.orders.put(o.id, o);
    return o;
  }

  /** order_time from the app: "dd.MM.yyyy HH:mm:ss" in the city's local time (or epoch s/ms); 0 = now. */
  long parseTime(String v, String cityId) {
    if (v == null || v.isBlank()) return 0;
    if (v.matches("\\d{10}")) return Long.parseLong(v);
    if (v.matches("\\d{13}")) return Long.parseLong(v) / 1000;
    for (String f : new String[]{"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"})
      try {
        return LocalDateTime.parse(v.trim(), DateTimeFormatter.ofPattern(f))
            .toEpochSecond(ZoneOffset.ofTotalSeconds((int) st.timeOffset(cityId)));
      } catch (DateTimeException ignored) { }
    throw new ApiError("BAD_ORDER_TIME");
  }

  // ---------------- fleet ----------------

  static String payKind(String payType) {
    return "CASH".equals(payType) || "CARD_TERMINAL".equals(payType) ? payType : "NO_CASH";
  }

  /** Cars of a city near a point that match the class, position, options, payment and model filters, nearest first. */
  List<State.Car> cars(String cityId, int classId, int positionId, Set<Integer> except, Set<Integer> opts, String pay,
            double lat, double lon, double radiusKm, boolean freeOnly, boolean boats) {
    List<State.Car> r = new ArrayList<>();
    for (State.Car c : st.fleet) {
      if ((c.boat != null) != boats || (freeOnly && c.orderId != null)) continue;
      if (!c.cityId.equals(cityId) || (classId > 0 && c.classId != classId) || (positionId > 0 && c.positionId != positionId)) continue;
      if (except.contains(c.modelId) || !c.options.containsAll(opts) || (pay != null && !c.payments.contains(pay))) continue;
      if (km(c.lat, c.lon, lat, lon) <= radiusKm) r.add(c);
    }
    r.sort(Comparator.comparingDouble(c -> km(c.lat, c.lon, lat, lon)));
    return r;
  }

  List<State.Car> carsFor(State.Order o, boolean freeOnly) {
    double[] p = o.point(0);
    return cars(o.cityId, i(o.tariff, "car_class_id", 0), i(o.tariff, "position_id", 0), o.exceptModels, optionIds(o.options),
        payKind(o.payType), p[0], p[1], 30, freeOnly, "BOAT".equals(s(o.tariff, "tariff_type")));
  }

  static Set<Integer> optionIds(JsonArray opts) {
    Set<Integer> r = new HashSet<>();
    for (JsonObject x : objs(opts)) if (s(x, "parent_id").isEmpty()) r.add((int) num(s(x, "option_id"), -1));
    return r;
  }

  // ---------------- lifecycle ----------------

  private long ms(String k) { return (long) (st.simS(k) * 1000); }

  void tick() {
    long now = st.now();
    for (State.Order o : st.orders.values()) {
      if (!o.active()) continue;
      advance(o, now);
      if (o.car != null && o.active() && o.car.orderId != null && o.car.orderId == o.id) {
        double[] pos = carPos(o, now);
        o.car.lat = pos[0]; o.car.lon = pos[1]; o.car.degree = pos[2];
      }
    }
  }

  private void advance(State.Order o, long now) {
    // The bank takes a card order's prepayment from its bound card a few seconds after the order.
    long charged = o.created + ms("card_prepayment_s");
    if (o.waitingPrepayment == 1 && "CARD".equals(o.payType) && o.client.cards.contains(o.pan) && now >= charged) {
      o.waitingPrepayment = 0;
      set(o, o.group, 1, Math.max(o.since, charged));
    }
    boolean courierLess = o.cart != null && !"delivery".equals(o.deliveryType);
    for (int guard = 0; guard < 8; guard++) {
      long el = now - o.since;
      switch (o.group) {
        case "pre_order" -> {
          long start = o.orderTime * 1000 - (long) (st.simS("preorder_lead_min") * 60000);
          if (now < start) return;
          set(o, "new", o.waitingPrepayment == 1 ? 110 : 1, Math.max(start, o.since));
        }
        case "new" -> {
          // An order not prepaid in time is rejected.
          if (o.waitingPrepayment == 1 && el > ms("prepayment_timeout_s")) { finish(o, "rejected", 120, "The order was not paid in time", o.since + ms("prepayment_timeout_s")); return; }
          if (o.waitingPrepayment == 1 || o.statusId == 108) return;
          if (o.car != null) { assign(o, o.car, o.since); continue; }     // boat reserved on creation
          if (!o.offeredPrice.isEmpty()) { offerRound(o, now); return; }
          if (el < ms("search_s")) return;
          if (courierLess) { set(o, "executing", 36, o.since + ms("search_s")); continue; }
          List<State.Car> free = carsFor(o, true);
          if (free.isEmpty()) {
            if (el > ms("no_car_timeout_s")) finish(o, "rejected", 52, "No free cars were found", o.since + ms("no_car_timeout_s"));
            return;
          }
          assign(o, free.get(0), o.since + ms("search_s"));
        }
        case "car_assigned" -> {
          if (el < ms("approach_s")) return;
          set(o, "car_at_place", 26, o.since + ms("approach_s"));
        }
        case "car_at_place" -> {
          if (el < ms("wait_s")) return;
          set(o, "executing", 36, o.since + ms("wait_s"));
        }
        case "executing" -> {
          if (el < ms("ride_s")) return;
          complete(o, o.since + ms("ride_s"));
          return;
        }
        default -> { return; }
      }
    }
  }

  static void set(State.Order o, String group, int statusId, long since) { o.group = group; o.statusId = statusId; o.since = since; }

  void assign(State.Order o, State.Car c, long t) {
    o.car = c; c.orderId = o.id;
    o.carFrom = new double[]{c.lat, c.lon};
    o.offers.clear();
    set(o, "car_assigned", 114, t);
  }

  /** Simulated drivers answer a price offer: up to 3 nearby cars, each bidding the offer or a step above it. */
  private void offerRound(State.Order o, long now) {
    long t0 = o.roundStart + ms("offer_delay_s"), ttl = (long) st.simS("offer_ttl_s");
    if (now < t0) return;
    if (!o.offersMade) {
      double step = d(o.tariff.getAsJsonObject("client_can_offer_price_info"), "bid_step", 10), base = num(o.offeredPrice, 0);
      List<State.Car> free = carsFor(o, true);
      for (int k = 0; k < Math.min(3, free.size()); k++) {
        State.Offer f = new State.Offer();
        // Bids here are made up by the stub: the nearest free cars, at most three, bid the offered
        // price plus 0, 1 and 2 bid steps. They are not drivers' answers, as they are on the real
        // backend.
        f.uuid = java.util.UUID.randomUUID().toString(); f.car = free.get(k); f.price = base + k * step;
        f.distanceM = km(f.car.lat, f.car.lon, o.point(0)[0], o.point(0)[1]) * 1000; f.createdS = t0 / 1000; f.ttl = (int) ttl;
        o.offers.add(f);
      }
      o.offersMade = !o.offers.isEmpty();
    }
    if (now >= t0 + ttl * 1000) { o.offers.clear(); set(o, "new", 108, t0 + ttl * 1000); }
  }

  double[] carPos(State.Order o, long now) {
    State.Car c = o.car;
    if (c == null) return new double[]{0, 0, 0};
    double el = now - o.since;
    return switch (o.group) {
      case "car_assigned" -> along(List.of(o.carFrom, o.point(0)), el / ms("approach_s"));
      case "car_at_place" -> new double[]{o.point(0)[0], o.point(0)[1], c.degree};
      case "executing" -> along(o.route(), el / ms("ride_s"));
      default -> new double[]{c.lat, c.lon, c.degree};
    };
  }

  /** Minutes the car still needs: to the pickup while assigned, to the last point while executing. */
  int carTime(State.Order o) {
    double speed = d(st.sim, "speed_kmh", 30), road = d(st.sim, "road_factor", 1.3);
    double[] to = o.group.equals("executing") ? o.point(-1) : o.point(0);
    if (o.group.equals("car_at_place")) return 0;
    return (int) Math.ceil(km(o.car.lat, o.car.lon, to[0], to[1]) * road / speed * 60);
  }

  /** Ends the ride: final price from the route actually driven, payment, bonuses. */
  private void complete(State.Order o, long t) {
    State.Client c = o.client;
    if (!o.fixed) {
      Quote q = quote(o.tariff, o.route(), o.options, o.preorder, o.bonusUsed, c, "", o.units);
      double promoCut = num(s(o.costInfo, "discount"), 0);
      q.promo = promoCut; q.cost = Math.max(0, q.noDiscount - promoCut - q.bonus);
      o.costInfo = q.detail();
      o.bonusUsed = q.bonus;
      o.finalCost = q.cost;
    } else o.finalCost = o.estimate;
    boolean paid = true;
    switch (o.payType) {
      case "PERSONAL_ACCOUNT" -> { c.balance -= o.finalCost; paid = c.balance >= -c.creditLimit; }
      case "CORP_BALANCE" -> {
        JsonObject co = c.company(o.companyId);
        if (co == null) paid = false; else co.addProperty("value", d(co, "value", 0) - o.finalCost);
      }
      case "CARD" -> paid = c.cards.contains(o.pan);
      default -> { }
    }
    c.bonus = Math.max(0, c.bonus - o.bonusUsed);
    if (paid && (i(o.tariff, "is_bonus", 0) == 1 || o.cart != null))
      c.bonus = round2(c.bonus + o.finalCost * d(st.tenant, "bonus_percent", 0) / 100);
    o.costInfo.addProperty("summary_cost", money(o.finalCost));
    finish(o, "completed", paid ? 37 : 38, "", t);
  }

  /** Moves an order to a final state and frees its car; a rejected shop order gives its stock back. */
  void finish(State.Order o, String group, int statusId, String note, long t) {
    if (o.car != null) {
      if ("completed".equals(group)) { double[] end = o.point(-1); o.car.lat = end[0]; o.car.lon = end[1]; }
      if (o.car.orderId != null && o.car.orderId == o.id) o.car.orderId = null;
    }
    if ("rejected".equals(group) && o.cart != null) ShopApi.restock(st, o);
    o.offers.clear();
    o.rejectNote = note;
    o.finishTime = t / 1000;
    set(o, group, statusId, t);
  }

  // ---------------- JSON ----------------

  private static final String[][] NAMES = {
      {"new", "Searching for a car", "Order accepted"}, {"pre_order", "Pre-order", "Pre-order"},
      {"car_assigned", "Car assigned", "Courier assigned"}, {"car_at_place", "Car is waiting", "Courier is at the shop"},
      {"executing", "On the way", "Order is on its way"}, {"completed", "Completed", "Delivered"}, {"rejected", "Rejected", "Cancelled"}};

  static String statusName(State.Order o) {
    if (o.statusId == 108) return "Nobody accepted your price";
    if (o.statusId == 110) return "Waiting for payment";
    if (o.statusId == 38) return "Completed, not paid";
    for (String[] n : NAMES) if (n[0].equals(o.group)) return o.cart != null ? n[2] : n[1];
    return o.group;
  }

  /** One order as order_info / an orders-list item (OrderListItem keys). */
  JsonObject render(State.Order o, boolean withRoute) {
    long now = st.now();
    JsonObject r = o("order_id", o.id, "order_number", o.number, "order_type", o.type, "city_id", (int) num(o.cityId, 0),
        "order_time", o.orderTime, "time_offset", st.timeOffset(o.cityId), "status_group", o.group, "status_id", o.statusId,
        "status_name", statusName(o), "status_description", o.statusId == 108 ? "Raise the price to find a car faster" : o.statusId == 114 ? "The driver is on the way to you" : o.rejectNote,
        "predv_price", money(o.estimate), "summary_cost", money(o.finalCost >= 0 ? o.finalCost : o.estimate),
        "realtime_price", money(o.finalCost >= 0 ? o.finalCost : o.estimate), "waiting_prepayment", o.waitingPrepayment,
        "payment", o("type", o.payType, "payment_id", "CARD".equals(o.payType) ? o.pan : o.companyId),
        "client", o("phone", o.client.phone, "name", o.client.name, "client_id", o.client.id),
        "settings", o("show_order_chat", o.car != null && o.active() ? 1 : 0),
        "detail_cost_info", o.costInfo.deepCopy(), "comment", o.comment, "bonus_payment", money(o.bonusUsed));
    if (!o.offeredPrice.isEmpty()) r.addProperty("client_offered_price", o.offeredPrice);
    if (o.finishTime > 0) r.addProperty("finish_time", o.finishTime);
    if (o.rating > 0) r.addProperty("rating", o.rating);
    if (!o.companyId.isEmpty()) r.add("client_company", o("company_id", o.companyId));
    JsonObject t = o("tariff_id", s(o.tariff, "tariff_id"), "name", s(o.tariff, "tariff_name"));
    JsonObject cp = o.tariff.getAsJsonObject("client_can_offer_price_info");
    if (cp != null && !o.offeredPrice.isEmpty())
      t.add("price_offer_info", o("bid_step", s(cp, "bid_step"), "price_reduction", s(cp, "min_price_reduction_percent"), "initial_price", o.offeredPrice));
    r.add("tariff", t);
    if (o.car != null) {
      double[] pos = o.active() ? carPos(o, now) : new double[]{o.car.lat, o.car.lon, o.car.degree};
      r.add("car_data", o("car_description", o.car.describe(st), "driver_fio", o.car.driverName(), "driver_phone", s(o.car.driver, "phone"),
          "driver_photo", s(o.car.driver, "photo"), "car_photo", "", "car_lat", pos[0], "car_lon", pos[1], "degree", pos[2],
          "car_time", o.active() ? carTime(o) : 0, "raiting", round2(o.car.rating), "car_number", o.car.number, "callsign", o.car.callsign));
    }
    if (withRoute) {
      JsonArray route = new JsonArray();
      List<double[]> line = new ArrayList<>(o.route());
      if (o.car != null && (o.group.equals("car_assigned"))) line.add(0, new double[]{o.car.lat, o.car.lon});
      for (double[] p : line) { JsonArray pt = new JsonArray(); pt.add(p[0]); pt.add(p[1]); route.add(pt); }
      r.add("route_info", o("route", route));
    }
    if (o.cart != null) r.add("cart", o.cart.deepCopy());
    JsonArray addr = new JsonArray();
    for (JsonObject a : o.points) addr.add(a.deepCopy());
    r.add("address", addr);
    return r;
  }

  /** Normalises the app's address JSON ({"address":[...]} or a bare list) into points with a label and numeric-looking lat/lon. */
  static List<JsonObject> points(String raw) {
    JsonElement e = parse(raw);
    if (e.isJsonObject() && e.getAsJsonObject().has("address")) e = e.getAsJsonObject().get("address");
    List<JsonObject> r = new ArrayList<>();
    for (JsonObject a : objs(e)) {
      if (Double.isNaN(num(s(a, "lat"), Double.NaN)) || Double.isNaN(num(s(a, "lon"), Double.NaN))) continue;
      JsonObject p = a.deepCopy();
      // update_order sends no label, and a non-"house" address's label as its street: the house is then already in it.
      if (s(p, "label").isEmpty()) p.addProperty("label", (s(p, "street") + (s(p, "house").isEmpty() || s(p, "street").endsWith(", " + s(p, "house")) ? "" : ", " + s(p, "house"))).trim());
      if (s(p, "street").isEmpty()) p.addProperty("street", s(p, "label"));
      p.addProperty("lat", s(a, "lat")); p.addProperty("lon", s(a, "lon"));
      r.add(p);
    }
    return r;
  }

  static List<double[]> coords(List<JsonObject> pts) {
    List<double[]> r = new ArrayList<>();
    for (JsonObject p : pts) r.add(new double[]{d(p, "lat", 0), d(p, "lon", 0)});
    return r;
  }
}
