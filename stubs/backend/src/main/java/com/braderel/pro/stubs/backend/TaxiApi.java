// Test/start replacement of the app's backend (not the real server): taxi ordering and order management -
// tariffs, cars, pricing, create_order, tracking, edits, price offers, chat, rating, tips, order history.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class TaxiApi {
  private final State st;
  private final Dispatch dp;
  private final ShopApi shop;

  TaxiApi(State st, Dispatch dp, ShopApi shop) { this.st = st; this.dp = dp; this.shop = shop; }

  void routes(Map<String, BackendServer.Handler> m, Map<String, BackendServer.Handler> web) {
    m.put("get_tariffs_list", this::tariffs);
    m.put("get_tariff_groups_list", r -> {
      String city = s(st.cityOrDefault(r.get("city_id")), "city_id");
      Set<String> used = new HashSet<>();
      for (JsonObject t : st.tariffs) if (s(t, "city_id").equals(city)) used.add(s(t, "tariff_group_id"));
      JsonArray list = new JsonArray();
      for (JsonObject g : st.tariffGroups) if (used.contains(s(g, "tariff_group_id"))) list.add(pub(g));
      return list;
    });
    m.put("get_accessible_car_models", r -> {
      JsonObject t = tariff(r);
      Map<Integer, JsonObject> models = new LinkedHashMap<>();
      for (State.Car c : st.fleet)
        if (c.boat == null && c.cityId.equals(s(t, "city_id")) && (i(t, "car_class_id", 0) == 0 || c.classId == i(t, "car_class_id", 0))) {
          JsonObject md = st.model(c.modelId);
          if (md != null) models.put(c.modelId, o("model", o("id", i(md, "id", 0), "name", s(md, "name")), "brand", md.get("brand").deepCopy()));
        }
      return new ArrayList<>(models.values());
    });
    m.put("get_cars", this::cars);
    m.put("costing_order", this::costing);
    m.put("create_order", this::createOrder);
    m.put("get_order_info", r -> {
      State.Order o = order(r);
      JsonObject info = dp.render(o, "1".equals(r.get("need_route_line")));
      if (o.group.equals("completed")) info.addProperty("order_report_link", r.url("report/" + o.id));
      return o("order_info", info);
    });
    m.put("get_orders_list", this::orderList);
    m.put("reject_order", this::reject);
    m.put("update_order", this::updateOrder);
    m.put("update_order_result", r -> st.updateResults.getOrDefault(r.get("update_id"), 0));
    m.put("offer_order_worker_responses", this::offers);
    m.put("update_order_offer_response", this::offerResponse);
    m.put("update_order_offer_response_result", r -> st.updateResults.getOrDefault(r.get("request_id"), 0));
    m.put("callback_to_worker", r -> {
      State.Order o = order(r);
      if (o.car == null || !o.active()) throw new ApiError("CONTACT_IMPOSSIBLE");
      o.callback = true;
      System.out.println("[backend] order " + o.id + ": client asks driver " + o.car.driverName() + " to call back");
      return o("set_result", 1);
    });
    m.put("get_order_messages", this::messages);
    m.put("send_order_message", this::sendMessage);
    m.put("tip_for_worker", this::tip);
    m.put("send_response", this::rate);
    web.put("report", r -> {     // a completed order's report: its cost and route
      State.Order o = st.orders.get((long) num(r.arg, -1));
      if (o == null || !o.group.equals("completed")) return BackendServer.Page.html("Trip report", "<p>Unknown order.</p>");
      StringBuilder route = new StringBuilder();
      for (JsonObject p : o.points) route.append("<li>").append(html(s(p, "label"))).append("</li>");
      return BackendServer.Page.html("Trip report", "<p>Order " + o.number + ", " + html(s(o.tariff, "tariff_name")) + "</p><ol>" + route
          + "</ol><p>Cost: " + money(o.finalCost) + "</p>");
    });
    web.put("pay", r -> {
      State.Order o = st.orders.get((long) num(r.arg, -1));
      if (o == null) return BackendServer.Page.html("Payment", "<p>Unknown order.</p>");
      if (o.waitingPrepayment == 1 && (r.method.equals("POST") || r.has("confirm"))) {
        o.waitingPrepayment = 0;
        Dispatch.set(o, o.preorder ? "pre_order" : "new", 1, st.now());
      }
      if (o.waitingPrepayment == 0) return BackendServer.Page.html("Payment", "<p>Order " + o.number + " is paid. Close this page.</p>");
      return BackendServer.Page.html("Payment (test page)", "<form method=post><p>Pay " + money(o.estimate) + " for order " + o.number
          + "?</p><button>Pay</button></form>");
    });
  }

  private JsonObject tariff(Req r) {
    JsonObject t = st.tariff(r.get("tariff_id"));
    if (t == null) throw new ApiError("TARIFF_NOT_FOUND");
    return t;
  }

  private State.Order order(Req r) {
    State.Order o = st.orders.get((long) num(r.get("order_id"), -1));
    if (o == null) throw new ApiError("ORDER_NOT_FOUND");
    return o;
  }

  static JsonObject renderTariff(JsonObject t) {
    JsonObject r = pub(t);
    for (JsonObject opt : objs(r.get("additional_options"))) opt.addProperty("tariff_id", i(t, "tariff_id", 0));
    return r;
  }

  /** Tariffs of the city the client may use: base tariffs, plus company tariffs for clients with a company. */
  private Object tariffs(Req r) {
    String city = s(st.cityOrDefault(r.get("city_id")), "city_id");
    State.Client c = st.findClient(r);
    JsonArray list = new JsonArray();
    for (JsonObject t : st.tariffs) {
      if (!s(t, "city_id").equals(city)) continue;
      String types = s(t, "client_type");
      if (types.contains("base") || (c != null && !c.companies.isEmpty() && types.contains("company"))) list.add(renderTariff(t));
    }
    return list;
  }

  private static String className(State st, int classId) {
    for (JsonObject t : st.tariffs) if (i(t, "car_class_id", -1) == classId) return s(t, "tariff_name");
    return "";
  }

  private static Set<Integer> ids(String csv) {
    Set<Integer> r = new HashSet<>();
    for (String x : csv.split("[,;\\s]+")) if (!x.isBlank()) r.add((int) num(x, -1));
    return r;
  }

  static JsonArray jsonArray(String raw) {
    JsonElement e = parse(raw);
    return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
  }

  private Object cars(Req r) {
    double lat = num(r.get("from_lat"), 0), lon = num(r.get("from_lon"), 0);
    String city = r.has("city_id") && st.city(r.get("city_id")) != null ? r.get("city_id") : s(st.cityAt(lat, lon), "city_id");
    List<State.Car> list = dp.cars(city, (int) num(r.get("car_class_id"), 0), (int) num(r.get("worker_position"), 0),
        ids(r.again("except_car_models")), Dispatch.optionIds(jsonArray(r.again("additional_options"))),
        r.has("payment") ? Dispatch.payKind(r.get("payment")) : null, lat, lon, num(r.get("radius"), 3000) / 1000, false, false);
    JsonArray cars = new JsonArray();
    for (State.Car c : list)
      cars.add(o("car_id", c.id, "callsign", c.callsign, "car_lat", String.valueOf(c.lat), "car_lon", String.valueOf(c.lon),
          "degree", String.valueOf(Math.round(c.degree)), "car_number", c.number, "car_class", className(st, c.classId),
          "car_is_free", c.orderId == null ? 1 : 0));
    return o("cars", cars);
  }

  private Object costing(Req r) {
    List<double[]> pts = Dispatch.coords(Dispatch.points(r.again("address")));
    JsonArray opts = jsonArray(r.again("additional_options"));
    String city = s(st.cityOrDefault(r.get("city_id")), "city_id");
    long t = dp.parseTime(r.get("order_time"), city);
    State.Client c = st.findClient(r);
    List<String> ids = new ArrayList<>();
    r.p.forEach((k, v) -> { if (k.matches("tariff_id(\\[\\d*])?") && !v.isEmpty()) ids.add(v); });
    JsonArray list = new JsonArray();
    Dispatch.Quote any = null;
    for (String id : ids) {
      JsonObject tf = st.tariff(id);
      if (tf == null || "1".equals(s(tf, "for_shop")) || !s(tf, "tariff_link_url").isEmpty()) continue;
      Dispatch.Quote q = dp.quote(tf, pts, opts, t > st.nowS() + 300, num(r.get("bonus_payment"), 0), c, "", 1);
      any = q;
      list.add(o("tariff_id", i(tf, "tariff_id", 0), "summary_cost", q.cost, "summary_cost_no_discount", q.noDiscount, "is_fix", true));
    }
    double km = any == null ? 0 : any.cityKm + any.outKm, min = any == null ? 0 : any.cityMin + any.outMin;
    return o("general", o("summary_time", round2(min), "summary_distance", round2(km)), "tariffs", list);
  }

  static JsonObject costResult(Dispatch.Quote q, List<double[]> pts, boolean inCity) {
    JsonObject r = q.detail();
    JsonArray line = new JsonArray();
    for (double[] p : pts) { JsonArray x = new JsonArray(); x.add(p[0]); x.add(p[1]); line.add(x); }
    r.addProperty("delivery_cost", "0");
    r.addProperty("is_fix", 1);
    r.addProperty("promo_active", q.promoActive ? "1" : "0");
    r.addProperty("start_point_location", inCity ? "in_city" : "out_city");
    r.addProperty("comment_order", "");
    r.add("route_line", line);
    r.add("timeToOrder", new JsonArray());
    r.add("cartItems", new JsonArray());
    return r;
  }

  private Object createOrder(Req r) {
    JsonObject t = tariff(r);
    boolean priceOnly = "2".equals(r.get("type_request"));
    State.Client c = st.findClient(r);
    if (!priceOnly) {
      if (c == null) throw new ApiError("NEED_REAUTH");
      Long known = st.idempotent.get(r.get("idempotent_key"));
      if (known != null) return Dispatch.created(st.orders.get(known), r);
    }
    if ("1".equals(s(t, "for_shop"))) return shop.order(r, t, c, priceOnly);
    List<JsonObject> points = Dispatch.points(r.again("address"));
    JsonArray opts = jsonArray(r.again("additional_options"));
    long now = st.nowS(), t0 = dp.parseTime(r.get("order_time"), s(t, "city_id"));
    boolean pre = t0 > now + 300;
    int units = (int) Math.max(1, num(r.get("unit_quantity"), 1));
    String promo = r.get("promo_code");
    JsonObject p = dp.promo(c, promo);
    Dispatch.Quote q = dp.quote(t, Dispatch.coords(points), opts, pre, num(r.get("bonus_payment"), 0), c, promo, units);
    JsonObject city = st.cityOrDefault(s(t, "city_id"));
    boolean inCity = points.isEmpty() || inPolygon(city.getAsJsonArray("city_reseption_area"), d(points.get(0), "lat", 0), d(points.get(0), "lon", 0));
    if (priceOnly) return o("cost_result", costResult(q, Dispatch.coords(points), inCity));

    if (points.isEmpty()) throw new ApiError("EMPTY_ADDRESS");
    if (!promo.isBlank() && p == null) throw new ApiError("INVALID_PROMO_CODE");
    double minAhead = num(s(t, "min_pre_order_time"), 0) * 3600;
    if (pre && t0 < now + minAhead) throw new ApiError("BAD_MIN_PRE_ORDER_TIME_TARIFF", o("min_order_time", now + (long) minAhead));
    if (st.orders.values().stream().filter(x -> x.client == c && x.active()).count() >= 5) throw new ApiError("ORDER_LIMIT_EXCEEDED");
    String pay = r.get("pay_type").isEmpty() ? "CASH" : r.get("pay_type");
    String offered = r.get("client_offered_price");
    JsonObject offerInfo = t.getAsJsonObject("client_can_offer_price_info");
    double price = q.cost;
    if (offerInfo != null && !offered.isEmpty()) {
      price = num(offered, -1);
      if (price < q.noDiscount * (1 - d(offerInfo, "min_price_reduction_percent", 0) / 100) - 0.01) throw new ApiError("PRICE_TOO_LOW");
    } else offered = "";
    Dispatch.checkPayment(c, pay, r.get("pan"), r.get("company_id"), price);
    State.Car boat = null;
    if ("BOAT".equals(s(t, "tariff_type"))) {
      long from = t0 > 0 ? t0 : now, to = from + 3600L * units;
      double[] at = Dispatch.coords(points).get(0);
      for (State.Car b : dp.cars(s(t, "city_id"), i(t, "car_class_id", 0), 0, Set.of(), Set.of(), null, at[0], at[1], 100, false, true)) {
        if (st.boatBusy(b).stream().noneMatch(x -> x[0] < to && from < x[1])) { boat = b; break; }
      }
      if (boat == null) throw new ApiError("NO_FREE_BOATS");
      price = d(boat.boat, "rent_cost", q.cost) * units;
    }
    State.Order o = dp.newOrder(r, t, c, points, t0, pre);
    o.type = boat != null ? "BOAT" : "TAXI";
    o.options = opts; o.exceptModels = ids(r.again("except_car_models")); o.units = units; o.car = boat;
    o.offeredPrice = offered; o.fixed = !offered.isEmpty() || boat != null;
    o.passenger = (r.again("client_passenger_name") + " " + r.again("client_passenger_lastname")).trim();
    o.estimate = price; o.bonusUsed = q.bonus; o.costInfo = q.detail();
    o.costInfo.addProperty("summary_cost", money(price));
    if (p != null) dp.usePromo(c, p);
    if ("1".equals(r.get("require_prepayment"))) { o.waitingPrepayment = 1; o.statusId = 110; }
    return Dispatch.created(o, r);
  }

  private Object orderList(Req r) {
    State.Client c = st.client(r);
    Set<String> groups = new HashSet<>();
    for (String g : r.again("status_group").split(",")) if (!g.isBlank()) groups.add(g.trim());
    long from = (long) num(r.get("start_date"), 0), to = (long) num(r.get("end_date"), Long.MAX_VALUE);
    List<State.Order> mine = new ArrayList<>();
    for (State.Order o : st.orders.values()) {
      long t = o.orderTime * 1000;
      boolean inWindow = (t >= from && t <= to) || (o.created >= from && o.created <= to);
      if (o.client == c && (groups.isEmpty() || groups.contains(o.group)) && inWindow) mine.add(o);
    }
    mine.sort((x, y) -> Long.compare(y.orderTime * 1000 + y.id, x.orderTime * 1000 + x.id));
    int page = Math.max(1, (int) num(r.get("page"), 1)), size = (int) num(r.get("page_size"), 50);
    if (size <= 0) size = 50;
    JsonArray list = new JsonArray();
    for (int k = (page - 1) * size; k < Math.min(mine.size(), page * size); k++) list.add(dp.render(mine.get(k), "1".equals(r.get("need_route_line"))));
    return o("orders", list, "meta", TenantApi.meta(page, mine.size(), size));
  }

  private static final Map<String, String> CAUSES = Map.of("121", "Ordered by mistake", "122", "The driver asked to cancel",
      "123", "Waited too long", "124", "Left with another car", "125", "The driver went the wrong way", "126", "Wrong car class");

  private Object reject(Req r) {
    State.Order o = order(r);
    if (!o.active()) throw new ApiError("QUEUE_IS_NOT_EXISTS");
    if (o.group.equals("executing")) throw new ApiError("ORDER_IS_EXECUTING");
    String cause = r.get("status_id").equals("51") ? r.get("comment") : CAUSES.getOrDefault(r.get("status_id"), "Cancelled by the client");
    dp.finish(o, "rejected", 120, cause, st.now());
    return o("reject_result", 1);
  }

  /** Applies a change to a live order and returns the update id; the outcome (1 applied, 0 refused) is read by update_order_result. */
  private Object updateOrder(Req r) {
    State.Order o = order(r);
    String id = st.id("U");
    int result = 0;
    try {
      if (!o.active()) throw new ApiError("QUEUE_IS_NOT_EXISTS");
      if (r.has("address")) {
        List<JsonObject> pts = Dispatch.points(r.again("address"));
        if (pts.isEmpty()) throw new ApiError("EMPTY_ADDRESS");
        o.points = pts;
      }
      if (r.has("payment")) {
        Dispatch.checkPayment(o.client, r.get("payment"), r.get("pan"), r.get("company_id"), o.estimate);
        o.payType = r.get("payment"); o.pan = r.get("pan"); o.companyId = r.get("company_id");
      }
      if (r.has("client_offered_price") && !o.offeredPrice.isEmpty()) {
        if (!o.group.equals("new")) throw new ApiError("QUEUE_IS_NOT_EXISTS");
        o.offeredPrice = money(num(r.get("client_offered_price"), num(o.offeredPrice, 0)));
        o.estimate = num(o.offeredPrice, o.estimate);
        o.costInfo.addProperty("summary_cost", o.offeredPrice);
        o.offers.clear(); o.offersMade = false; o.roundStart = st.now();
        Dispatch.set(o, "new", 1, st.now());
      }
      if (!o.fixed && r.has("address")) {
        Dispatch.Quote q = dp.quote(o.tariff, o.route(), o.options, o.preorder, o.bonusUsed, o.client, "", o.units);
        q.promo = num(s(o.costInfo, "discount"), 0); q.cost = Math.max(0, q.noDiscount - q.promo - q.bonus);
        o.estimate = q.cost; o.costInfo = q.detail();
      }
      result = 1;
    } catch (ApiError e) {
      System.out.println("[backend] update " + id + " of order " + o.id + " refused: " + e.info);
    }
    st.updateResults.put(id, result);
    return id;
  }

  private Object offers(Req r) {
    State.Order o = order(r);
    long now = st.nowS();
    JsonArray list = new JsonArray();
    for (State.Offer f : o.offers) {
      long left = f.createdS + f.ttl - now;
      if (f.rejected || left <= 0) continue;
      list.add(o("worker_response_uuid", f.uuid, "worker_id", String.valueOf(f.car.id), "worker_callsign", f.car.callsign,
          "worker_name", s(f.car.driver, "name"), "worker_last_name", s(f.car.driver, "last_name"), "worker_second_name", "",
          "worker_photo_url", s(f.car.driver, "photo"), "rating", f.car.rating, "distance", (int) Math.round(f.distanceM),
          "time_to_client", (int) Math.ceil(f.distanceM / 1000 * d(st.sim, "road_factor", 1.3) / d(st.sim, "speed_kmh", 30) * 60),
          "order_price", money(f.price), "created_at", f.createdS, "ttl", f.ttl, "offer_sec", f.ttl, "remaining_time_sec", left,
          "car_info", f.car.describe(st)));
    }
    return list;
  }

  private Object offerResponse(Req r) {
    State.Order o = order(r);
    String id = st.id("W");
    int result = 0;
    for (State.Offer f : new ArrayList<>(o.offers)) {
      if (!f.uuid.equals(r.get("worker_response_uuid")) || f.rejected || f.createdS + f.ttl <= st.nowS()) continue;
      if ("reject".equals(r.get("status"))) { f.rejected = true; result = 1; }
      else if ("accept".equals(r.get("status")) && o.group.equals("new") && f.car.orderId == null) {
        o.estimate = f.price; o.fixed = true;
        o.costInfo.addProperty("summary_cost", money(f.price));
        dp.assign(o, f.car, st.now());
        result = 1;
      }
    }
    st.updateResults.put(id, result);
    return id;
  }

  private Object messages(Req r) {
    State.Order o = order(r);
    int page = Math.max(1, (int) num(r.get("page"), 1)), per = 20;
    JsonArray list = new JsonArray();
    for (int k = (page - 1) * per; k < Math.min(o.messages.size(), page * per); k++) list.add(o.messages.get(k).deepCopy());
    return o("messages", list, "meta", TenantApi.meta(page, o.messages.size(), per));
  }

  /** Stores the client's message (type "1"); the simulated driver answers (type "2"). */
  private Object sendMessage(Req r) {
    State.Order o = order(r);
    String text = r.get("text");
    if (text.isBlank() || o.car == null || !o.active()) throw new ApiError("NOT_SEND");
    JsonObject msg = o("time", st.nowS(), "text", text, "type", "1");
    o.messages.add(msg);
    String reply = switch (o.group) {
      case "car_assigned" -> "Got it. I will be there in " + dp.carTime(o) + " min.";
      case "car_at_place" -> "I am already at the pickup point.";
      default -> "OK.";
    };
    o.messages.add(o("time", st.nowS(), "text", reply, "type", "2"));
    return o("message", msg, "total_count", o.messages.size());
  }

  private Object tip(Req r) {
    State.Order o = order(r);
    State.Client c = st.client(r);
    if (o.client != c) throw new ApiError("ORDER_NOT_FOUND");
    if (!"CARD".equals(o.payType)) throw new ApiError("ORDER_PAYMENT_TYPE_NOT_CARD");
    if (c.cards.isEmpty()) throw new ApiError("CLIENT_HAS_NO_ATTACHED_CARDS");
    if (!o.group.equals("completed")) throw new ApiError("ORDER_NOT_COMPLETED");
    double v = num(r.get("value"), 0);
    double amount = Math.round("percent".equalsIgnoreCase(r.get("type")) ? o.finalCost * v / 100 : v);
    if (amount <= 0) throw new ApiError("BAD_TIP_VALUE");
    o.tips += amount;
    o.costInfo.addProperty("tips", money(o.tips));
    return o("tip_for_worker", 1, "amount", money(amount));
  }

  private Object rate(Req r) {
    State.Order o = order(r);
    int grade = (int) num(r.get("grade"), 0);
    if (grade < 1 || grade > 5) throw new ApiError("BAD_GRADE");
    if (o.rating > 0) throw new ApiError("ORDER_ALREADY_HAS_CLIENT_REVIEW");
    if (!o.group.equals("completed")) throw new ApiError("ORDER_NOT_COMPLETED");
    o.rating = grade; o.ratingText = r.get("text");
    if (o.car != null) { o.car.rating = (o.car.rating * o.car.ratingCount + grade) / (o.car.ratingCount + 1); o.car.ratingCount++; }
    return o("response_result", 1);
  }
}
