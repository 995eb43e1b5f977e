// Test/start replacement of the app's backend (not the real server): the shop - specializations, providers,
// sections, products and stock, search, favourites, offers, cart pricing, delivery slots and shop orders.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.function.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class ShopApi {
  private static final int PER_PAGE = 20;
  private final State st;
  private final Dispatch dp;

  ShopApi(State st, Dispatch dp) { this.st = st; this.dp = dp; }

  void routes(Map<String, BackendServer.Handler> m) {
    m.put("get_specializations", r -> {
      Set<String> used = new HashSet<>();
      for (JsonObject p : cityProviders(r.get("city_id"))) p.getAsJsonArray("specializations").forEach(e -> used.add(e.getAsString()));
      List<JsonObject> list = new ArrayList<>();
      for (JsonObject sp : st.specializations) if (used.contains(s(sp, "id"))) list.add(pub(sp));
      return page(list, r);
    });
    m.put("get_providers", r -> {
      List<JsonObject> list = new ArrayList<>();
      for (JsonObject p : cityProviders(r.get("city_id"))) {
        if (r.has("provider_id") && !s(p, "id").equals(r.get("provider_id"))) continue;
        if (r.has("tariff_id") && !s(p, "tariff_id").equals(r.get("tariff_id"))) continue;
        if (r.has("badge_id") && !s(p, "badge_id").equals(r.get("badge_id"))) continue;
        if (r.has("specialization_id") && !s(p, "specializations").contains("\"" + r.get("specialization_id") + "\"")) continue;
        list.add(provider(p));
      }
      return page(list, r);
    });
    m.put("get_provider_sections", r -> {
      boolean promo = "promo_sections".equals(r.get("type"));
      List<JsonObject> list = new ArrayList<>();
      for (JsonObject x : st.sections)
        if (s(x, "provider_id").equals(r.get("provider_id")) && (!promo || "true".equals(s(x, "promo"))))
          list.add(o("id", s(x, "id"), "name", s(x, "name"), "logo", s(x, "logo")));
      return page(list, r);
    });
    m.put("get_provider_items", r -> {
      JsonArray sections = new JsonArray(), props = new JsonArray();
      Set<String> seen = new HashSet<>();
      for (JsonObject x : st.sections) {
        if (!s(x, "provider_id").equals(r.get("provider_id")) || (r.has("section_id") && !s(x, "id").equals(r.get("section_id")))) continue;
        JsonArray items = new JsonArray();
        for (JsonObject p : st.products)
          if (s(p, "section_id").equals(s(x, "id"))) {
            items.add(product(p, ""));
            for (JsonObject pr : objs(p.get("properties"))) if (seen.add(s(pr, "property_id"))) props.add(pr.deepCopy());
          }
        sections.add(o("id", s(x, "id"), "name", s(x, "name"), "items", items));
      }
      return o("sections", sections, "section_properties", props);
    });
    m.put("search_items", this::search);
    m.put("get_item", r -> item(product(r.need("item_id")), st.findClient(r)));
    m.put("set_product_favorite", r -> {
      State.Client c = st.client(r);
      String id = s(product(r.need("item_id")), "id");
      if ("1".equals(r.get("is_favorite"))) c.favourites.add(id); else c.favourites.remove(id);
      return true;
    });
    m.put("get_favorite_product_list", r -> {
      State.Client c = st.client(r);
      return list(p -> c.favourites.contains(s(p, "id")) && (!r.has("provider_id") || s(p, "provider_id").equals(r.get("provider_id"))),
          r.get("address_id"), r, null);
    });
    m.put("get_product_offers", r -> list(p -> s(p, "provider_id").equals(r.get("provider_id")) && stock(firstType(p), r.get("address_id")) > 0,
        r.get("address_id"), r, Comparator.comparingDouble((JsonObject p) -> -discountPercent(firstType(p)))
            .thenComparing(p -> !"2".equals(s(p, "badge_id")))));   // "Popular" first
  }

  // ---- catalogue ----

  private List<JsonObject> cityProviders(String cityId) {
    String city = s(st.cityOrDefault(cityId), "city_id");
    List<JsonObject> r = new ArrayList<>();
    for (JsonObject p : st.providers) if (s(p, "city_id").equals(city)) r.add(p);
    r.sort(Comparator.comparingInt(p -> i(p, "sort", 0)));
    return r;
  }

  private JsonObject page(List<JsonObject> all, Req r) {
    int page = Math.max(1, (int) num(r.get("page"), 1));
    JsonArray items = new JsonArray();
    for (int k = (page - 1) * PER_PAGE; k < Math.min(all.size(), page * PER_PAGE); k++) items.add(all.get(k));
    return o("items", items, "meta", TenantApi.meta(page, all.size(), PER_PAGE));
  }

  private JsonObject list(Predicate<JsonObject> keep, String addressId, Req r, Comparator<JsonObject> order) {
    List<JsonObject> hit = new ArrayList<>();
    for (JsonObject p : st.products) if (keep.test(p)) hit.add(p);
    if (order != null) hit.sort(order);
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject p : hit) out.add(product(p, addressId));
    return page(out, r);
  }

  private JsonObject product(String id) {
    JsonObject p = st.byId(st.products, "id", id);
    if (p == null) throw new ApiError("ITEM_NOT_FOUND");
    return p;
  }

  private boolean isOpen(String period, String cityId) {
    int[] oc = period(period);
    int now = localMinutes(cityId);
    return oc[0] <= now && now < oc[1];
  }

  private static int[] period(String p) {
    String[] a = p.split("-");
    return new int[]{minutes(a[0]), a.length > 1 ? minutes(a[1]) : 24 * 60};
  }

  private static int minutes(String hhmm) {
    String[] x = hhmm.trim().split(":");
    return (int) num(x[0], 0) * 60 + (x.length > 1 ? (int) num(x[1], 0) : 0);
  }

  private LocalDateTime local(String cityId) {
    return LocalDateTime.ofEpochSecond(st.nowS(), 0, ZoneOffset.ofTotalSeconds((int) st.timeOffset(cityId)));
  }

  private int localMinutes(String cityId) { LocalDateTime t = local(cityId); return t.getHour() * 60 + t.getMinute(); }

  private JsonObject provider(JsonObject p) {
    JsonArray addresses = new JsonArray();
    for (JsonObject a : objs(p.get("addresses"))) {
      JsonObject x = pub(a);
      for (JsonObject pg : objs(x.get("polygons"))) { pg.remove("delivery_cost"); pg.remove("free_from"); }
      boolean open = isOpen(s(a, "period"), s(p, "city_id"));
      x.addProperty("is_working_now", open); x.addProperty("is_address_enabled", true); x.addProperty("period_text", "Daily " + s(a, "period"));
      x.addProperty("disabled_orders_description", open ? "" : "Opens at " + s(a, "period").split("-")[0]);
      addresses.add(x);
    }
    JsonObject badge = st.byId(st.badges, "badge_id", s(p, "badge_id"));
    JsonObject r = pub(p);
    r.remove("addresses"); r.remove("specializations"); r.remove("city_id");
    r.addProperty("provider_id", s(p, "id"));
    r.addProperty("tenant_id", s(st.tenant, "tenant_id"));
    r.addProperty("badge", badge == null ? "" : s(badge, "name"));
    r.add("items", new JsonArray());
    r.add("address", addresses);
    return r;
  }

  static JsonObject firstType(JsonObject p) { return p.getAsJsonArray("types").get(0).getAsJsonObject(); }

  static int stock(JsonObject type, String addressId) {
    JsonObject s = type.getAsJsonObject("stock");
    if (s == null) return 0;
    if (addressId != null && !addressId.isEmpty()) return i(s, addressId, 0);
    int sum = 0;
    for (var e : s.entrySet()) sum += e.getValue().getAsInt();
    return sum;
  }

  private static JsonArray remainders(JsonObject type, String addressId) {
    JsonArray r = new JsonArray();
    JsonObject s = type.getAsJsonObject("stock");
    if (s != null) s.entrySet().forEach(e -> {
      if (addressId.isEmpty() || e.getKey().equals(addressId)) r.add(o("address_id", e.getKey(), "count", e.getValue().getAsInt()));
    });
    return r;
  }

  private static double discountPercent(JsonObject type) {
    double cost = d(type, "cost", 0), disc = d(type, "cost_discount", 0);
    return cost > 0 && disc > 0 && disc < cost ? Math.round((cost - disc) / cost * 100) : 0;
  }

  private JsonObject badge(JsonObject p) {
    JsonObject b = st.byId(st.badges, "badge_id", s(p, "badge_id"));
    return b == null ? null : b.deepCopy();
  }

  /** A catalogue product (ProductItem) shown with its first variant. */
  JsonObject product(JsonObject p, String addressId) {
    JsonObject t = firstType(p);
    JsonObject r = o("id", s(p, "id"), "name", s(p, "name"), "description", s(p, "description"), "images", p.get("images").deepCopy(),
        "badge", badge(p), "provider_id", s(p, "provider_id"), "section_id", s(p, "section_id"),
        "properties", p.has("properties") ? p.get("properties").deepCopy() : new JsonArray(),
        "type_id", s(t, "id"), "type_name", s(t, "name"), "type_cost", s(t, "cost"), "type_description", s(t, "description"),
        "type_description_measure", s(t, "description_measure"),
        "type_counts", p.has("type_counts") ? p.get("type_counts").deepCopy() : o("min", "1", "max", "99"),
        "button_opens_product", p.getAsJsonArray("types").size() > 1 || p.has("additives") || p.has("properties") ? "1" : "0",
        "remainders", remainders(t, addressId));
    if (discountPercent(t) > 0) { r.addProperty("type_cost_discount", s(t, "cost_discount")); r.addProperty("type_cost_discount_percent", money(discountPercent(t))); }
    return r;
  }

  /** The product card (ProviderItemResult): all variants, additives, stock and the client's favourite flag. */
  private JsonObject item(JsonObject p, State.Client c) {
    JsonArray types = new JsonArray();
    for (JsonObject t : objs(p.get("types"))) {
      JsonObject x = pub(t);
      x.remove("stock"); x.add("remainders", remainders(t, ""));
      if (discountPercent(t) > 0) x.addProperty("type_cost_discount_percent", money(discountPercent(t))); else x.remove("cost_discount");
      types.add(x);
    }
    return o("id", s(p, "id"), "name", s(p, "name"), "description", s(p, "description"), "images", p.get("images").deepCopy(), "badge", badge(p),
        "types", types, "additive", p.has("additives") ? p.get("additives").deepCopy() : new JsonArray(), "properties", p.has("properties") ? p.get("properties").deepCopy() : new JsonArray(),
        "type_counts", p.has("type_counts") ? p.get("type_counts").deepCopy() : o("min", "1", "max", "99"),
        "is_favorite", c != null && c.favourites.contains(s(p, "id")) ? 1 : 0);
  }

  /** Case-insensitive search over name, description and section name; type=discount / filter=discount keeps discounted items; badge filter. */
  private Object search(Req r) {
    String[] words = r.get("search").toLowerCase(Locale.ROOT).split("\\s+");
    boolean discount = "discount".equals(r.get("type")) || r.get("filter").contains("discount");
    String badge = st.byId(st.badges, "badge_id", r.get("badge_id")) != null ? r.get("badge_id") : "";   // the app may put an address id here
    return list(p -> {
      if (r.has("provider_id") && !s(p, "provider_id").equals(r.get("provider_id"))) return false;
      if (!badge.isEmpty() && !badge.equals(s(p, "badge_id"))) return false;
      if (discount && discountPercent(firstType(p)) == 0) return false;
      JsonObject section = st.byId(st.sections, "id", s(p, "section_id"));
      String text = (s(p, "name") + " " + s(p, "description") + " " + s(section, "name")).toLowerCase(Locale.ROOT);
      for (String w : words) if (!w.isEmpty() && !text.contains(w)) return false;
      return true;
    }, "", r, Comparator.comparing((JsonObject p) -> !s(p, "name").toLowerCase(Locale.ROOT).startsWith(words[0])));
  }

  // ---- cart pricing and shop orders ----

  /** A line's types, in the order sent: the app's id list, or an order item's "a,b"; the first variant when none is known. */
  static List<JsonObject> findTypes(JsonObject p, JsonElement typeIds) {
    List<String> want = new ArrayList<>();
    if (typeIds != null && typeIds.isJsonArray()) typeIds.getAsJsonArray().forEach(e -> want.add(e.getAsString()));
    else if (typeIds != null && !typeIds.isJsonNull()) want.addAll(Arrays.asList(typeIds.getAsString().split(",")));
    List<JsonObject> r = new ArrayList<>();
    for (String w : want) for (JsonObject t : objs(p.get("types"))) if (s(t, "id").equals(w.trim())) r.add(t);
    if (r.isEmpty()) r.add(firstType(p));
    return r;
  }

  /** Delivery slots (TimeIntervalResponse): "soon" while open, then hourly intervals on the pre_order_time days from today on (the app's date wheel). */
  JsonArray slots(JsonObject provider, JsonObject address) {
    String city = s(provider, "city_id");
    int[] oc = period(s(address, "period"));
    int prep = i(provider, "average_cooking_time", 0) + i(provider, "average_delivery_time", 30), now = localMinutes(city);
    LocalDateTime today = local(city);
    JsonArray r = new JsonArray();
    DateTimeFormatter df = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    if (oc[0] <= now && now + prep < oc[1])
      r.add(o("id", "soon", "date", today.format(df), "value", "", "type", "soon", "soon_time", String.valueOf(prep)));
    if (!"1".equals(s(provider, "pre_order"))) return r;
    int days = Math.max(0, i(provider, "pre_order_time", 1));
    for (int day = 0; day < Math.max(1, days); day++) {
      int from = day == 0 ? Math.max(oc[0], (now + prep + 59) / 60 * 60) : oc[0];
      for (int m = from; m + 60 <= oc[1]; m += 60) {
        LocalDateTime d = today.plusDays(day);
        String value = String.format("%02d:%02d-%02d:%02d", m / 60, m % 60, (m + 60) / 60, (m + 60) % 60);
        r.add(o("id", d.format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + m, "date", d.format(df), "value", value, "type", "interval"));
      }
    }
    return r;
  }

  /** create_order for a shop tariff: prices the cart (type_request 2) or stores the order and takes the stock (1). */
  Object order(Req r, JsonObject tariff, State.Client c, boolean priceOnly) {
    JsonObject prov = st.byId(st.providers, "id", s(tariff, "provider_id"));
    if (prov == null) throw new ApiError("PROVIDER_NOT_FOUND");
    JsonElement die = parse(r.again("delivery_info"));
    JsonObject di = die.isJsonObject() ? die.getAsJsonObject() : new JsonObject();
    List<JsonObject> addrs = objs(prov.get("addresses"));
    JsonObject shopAddr = st.byId(addrs, "id", s(di, "address_id"));
    if (shopAddr == null) shopAddr = addrs.get(0);
    String addressId = s(shopAddr, "id"), type = s(di, "delivery_type").isEmpty() ? "delivery" : s(di, "delivery_type");
    List<JsonObject> points = Dispatch.points(r.again("address"));
    String promoCode = r.get("promo_code");
    JsonObject promo = dp.promo(c, promoCode);

    JsonArray cartItems = new JsonArray(), items = new JsonArray(), missing = new JsonArray();
    double goods = 0, full = 0, promoCut = 0;
    for (JsonObject line : objs(di.get("cart"))) {
      int qty = i(line, "quantity", 1);
      JsonObject p = st.byId(st.products, "id", s(line, "product_id"));
      if (qty <= 0) continue;
      if ("cutlery".equals(s(line, "product_id"))) {   // the cart's cutlery sets, at the provider's cutlery_cost
        double cc = d(prov, "cutlery_cost", 0);
        goods += cc * qty; full += cc * qty;
        cartItems.add(o("productId", "cutlery", "typeId", line.get("type_id").deepCopy(), "name", "cutlery", "quantity", qty, "images", new JsonArray(),
            "price", money(cc), "priceWithDiscount", money(cc), "available", 1, "missingItems", 0));
        items.add(o("product_id", "cutlery", "product_name", "cutlery", "images", new JsonArray(), "type_id", "0", "type_name", "", "quantity", qty, "price", money(cc), "additive_array", new JsonArray()));
        continue;
      }
      if (p == null || !s(p, "provider_id").equals(s(prov, "id"))) {
        cartItems.add(o("productId", s(line, "product_id"), "quantity", qty, "available", 0, "missingItems", qty));
        missing.add(o("product_id", s(line, "product_id"), "missing", qty));
        continue;
      }
      List<String> typeIds = new ArrayList<>(), typeNames = new ArrayList<>();
      double typeFull = 0, typePrice = 0;
      int have = Integer.MAX_VALUE;
      for (JsonObject t : findTypes(p, line.get("type_id"))) {
        typeIds.add(s(t, "id")); typeNames.add(s(t, "name"));
        typeFull += d(t, "cost", 0); typePrice += discountPercent(t) > 0 ? d(t, "cost_discount", 0) : d(t, "cost", 0);
        have = Math.min(have, stock(t, addressId));
      }
      double add = 0;
      JsonArray adds = new JsonArray();   // the app sends the additives' ids; the order gives them back as objects
      for (String a : s(line, "additive_array").split(",")) {
        JsonObject ad = st.byId(objs(p.get("additives")), "id", a.trim());
        if (ad != null) { add += d(ad, "cost", 0); adds.add(o("id", s(ad, "id"), "name", s(ad, "name"), "cost", s(ad, "cost"))); }
      }
      double unitFull = typeFull + add, unit = typePrice + add;
      boolean promoLine = promo != null && promo.has("products") && promo.getAsJsonArray("products").toString().contains("\"" + s(p, "id") + "\"");
      if (promoLine) promoCut += Math.round(unit * qty * d(promo, "value", 0) / 100);
      int lack = Math.max(0, qty - have);
      if (lack > 0) missing.add(o("product_id", s(p, "id"), "type_id", String.join(",", typeIds), "missing", lack));
      goods += unit * qty; full += unitFull * qty;
      JsonObject ci = o("productId", s(p, "id"), "typeId", typeIds, "typeName", typeNames, "name", s(p, "name"),
          "quantity", qty, "images", p.get("images").deepCopy(), "price", money(typeFull), "priceWithDiscount", money(typePrice),
          "available", have > 0 ? 1 : 0, "missingItems", lack);
      if (promoLine) ci.add("promoInfo", o("id", st.promoCodes.indexOf(promo) + 1, "codeId", s(promo, "code")));
      cartItems.add(ci);
      items.add(o("product_id", s(p, "id"), "product_name", s(p, "name"), "images", p.get("images").deepCopy(), "type_id", String.join(",", typeIds),
          "type_name", String.join(", ", typeNames), "quantity", qty, "price", money(unit), "additive_array", adds));
    }
    if (promo != null && !promo.has("products")) promoCut += Math.round(goods * d(promo, "value", 0) / 100);

    double delivery = 0, km = 0;
    int deliveryMin = i(prov, "average_delivery_time", 0);
    JsonObject zone = null;
    if (type.equals("delivery")) {
      if (!points.isEmpty()) {
        double[] to = Dispatch.coords(points).get(points.size() - 1);
        for (JsonObject pg : objs(shopAddr.get("polygons"))) if (inPolygon(pg.getAsJsonArray("area"), to[0], to[1])) zone = pg;
        km = km(d(shopAddr, "lat", 0), d(shopAddr, "lon", 0), to[0], to[1]) * d(st.sim, "road_factor", 1.3);
        if (zone == null && !priceOnly) throw new ApiError("ADDRESS_OUT_OF_DELIVERY_AREA");
      }
      if (zone == null) zone = objs(shopAddr.get("polygons")).isEmpty() ? new JsonObject() : objs(shopAddr.get("polygons")).get(0);
      delivery = goods >= d(zone, "free_from", Double.MAX_VALUE) ? 0 : d(zone, "delivery_cost", 0);
      deliveryMin = (int) Math.round(d(zone, "delivery_time", deliveryMin / 60.0) * 60);   // a zone's delivery_time is in hours
    }
    double bonus = Dispatch.bonusAllowed(tariff, c, goods - promoCut + delivery, num(r.get("bonus_payment"), 0));   // a share of the whole, as the app's bonus dialog
    double total = Math.max(0, goods - promoCut - bonus + delivery);
    JsonArray slots = slots(prov, shopAddr), daySlots = new JsonArray();
    JsonElement askedE = parse(r.again("timeToOrder"));   // a price asked for one day (the app's interval dialog) gets that day's slots
    String asked = askedE.isJsonObject() ? s(askedE.getAsJsonObject(), "date") : "";
    for (JsonObject x : objs(slots)) if (asked.isEmpty() || asked.equals(s(x, "date"))) daySlots.add(x);
    JsonArray line = new JsonArray();
    line.add(arr(List.of(d(shopAddr, "lat", 0), d(shopAddr, "lon", 0))));
    if (type.equals("delivery") && !points.isEmpty()) line.add(arr(List.of(d(points.get(points.size() - 1), "lat", 0), d(points.get(points.size() - 1), "lon", 0))));
    if (priceOnly) {
      return o("cost_result", o("summary_cost", money(total), "summary_cost_no_discount", money(full + delivery), "city_cost", money(goods),
          "delivery_cost", money(delivery), "discount", money(full - goods + promoCut), "additionals_cost", "0", "bonus", money(bonus),
          "summary_time", String.valueOf(deliveryMin), "summary_distance", money(round2(km)), "is_fix", 1,
          "promo_active", promoCut > 0 ? "1" : "0", "start_point_location", "in_city",
          "comment_order", zone != null && goods < d(zone, "min_delivery_sum", 0) ? "Minimum order sum is " + s(zone, "min_delivery_sum") : "",
          "route_line", line, "timeToOrder", daySlots, "cartItems", cartItems,
          "tariffInfo", o("tariff_id", s(tariff, "tariff_id"), "name", s(tariff, "tariff_name"), "provider_id", s(prov, "id"), "min_order_sum", s(prov, "min_order_sum"))));
    }

    if (items.isEmpty()) throw new ApiError("EMPTY_CART");
    if (!missing.isEmpty()) throw new ApiError("NO_REMAINDERS", o("items", missing, "cartItems", cartItems));
    if (type.equals("delivery") && points.isEmpty()) throw new ApiError("EMPTY_ADDRESS");
    if (goods < num(s(prov, "min_order_sum"), 0) || (zone != null && goods < d(zone, "min_delivery_sum", 0))) throw new ApiError("MIN_ORDER_SUM");
    if (slots.isEmpty()) throw new ApiError("PROVIDER_IS_CLOSED");
    if (!promoCode.isBlank() && promo == null) throw new ApiError("INVALID_PROMO_CODE");
    String pay = r.get("pay_type").isEmpty() ? "CASH" : r.get("pay_type");
    Dispatch.checkPayment(c, pay, r.get("pan"), r.get("company_id"), total);

    JsonElement slotE = parse(r.again("timeToOrder"));
    JsonObject slot = slotE.isJsonObject() ? slotE.getAsJsonObject() : new JsonObject();
    long start = slotStart(slot, s(prov, "city_id"));
    JsonObject first = slots.get(0).getAsJsonObject();
    if (start <= st.nowS() && !"soon".equals(s(first, "type"))) { start = slotStart(first, s(prov, "city_id")); slot = first; }   // closed now
    JsonObject shopPoint = o("city_id", s(prov, "city_id"), "city", s(shopAddr, "city"), "street", s(shopAddr, "street"), "house", s(shopAddr, "house"),
        "label", s(shopAddr, "label"), "lat", s(shopAddr, "lat"), "lon", s(shopAddr, "lon"));
    List<JsonObject> route = new ArrayList<>();
    route.add(shopPoint);
    if (type.equals("delivery")) route.add(points.get(points.size() - 1));
    State.Order o = dp.newOrder(r, tariff, c, route, start, start > st.nowS() + 30 * 60);
    o.type = "SHOP"; o.deliveryType = type; o.providerAddressId = addressId; o.fixed = true;
    o.estimate = total; o.bonusUsed = bonus;
    o.costInfo = o("summary_cost", money(total), "cart_cost", money(goods), "delivery_cost", money(delivery), "discount", money(full - goods + promoCut), "bonus", money(bonus));
    o.cart = o("delivery_type", type, "address_id", addressId, "provider_id", s(prov, "id"), "time_to_order", o("date", s(slot, "date"), "value", s(slot, "value")),
        "items", items, "cart_cost", money(goods), "delivery_cost", money(delivery));
    for (JsonObject it : objs(items)) {
      if ("cutlery".equals(s(it, "product_id"))) continue;
      for (JsonObject t : findTypes(st.byId(st.products, "id", s(it, "product_id")), it.get("type_id")))
        t.getAsJsonObject("stock").addProperty(addressId, stock(t, addressId) - i(it, "quantity", 0));
    }
    if (promo != null) dp.usePromo(c, promo);
    if (i(tariff, "require_prepayment", 0) == 1 || "1".equals(r.get("require_prepayment"))) { o.waitingPrepayment = 1; o.statusId = 110; }
    return Dispatch.created(o, r);
  }

  private long slotStart(JsonObject slot, String city) {
    if (s(slot, "date").isEmpty() || s(slot, "value").isEmpty()) return 0;
    try { return dp.parseTime(s(slot, "date") + " " + s(slot, "value").split("-")[0].trim() + ":00", city); } catch (ApiError e) { return 0; }
  }

  /** Gives the stock of a rejected shop order back. */
  static void restock(State st, State.Order o) {
    String addressId = s(o.cart, "address_id");
    for (JsonObject it : objs(o.cart.get("items"))) {
      JsonObject p = st.byId(st.products, "id", s(it, "product_id"));
      if (p == null) continue;
      for (JsonObject t : findTypes(p, it.get("type_id")))
        t.getAsJsonObject("stock").addProperty(addressId, stock(t, addressId) + i(it, "quantity", 0));
    }
  }
}
