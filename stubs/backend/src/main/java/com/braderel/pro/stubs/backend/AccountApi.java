// Test/start replacement of the app's backend (not the real server): login by SMS code, the client profile,
// saved ("own") addresses and history addresses derived from past orders.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.security.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class AccountApi {
  private final State st;
  private final SecureRandom random = new SecureRandom();

  AccountApi(State st) { this.st = st; }

  void routes(Map<String, BackendServer.Handler> m) {
    m.put("send_password", this::sendPassword);
    m.put("accept_password", this::acceptPassword);
    m.put("get_client_profile", r -> o("client_profile", profile(st.client(r))));
    m.put("update_client_profile", this::updateProfile);
    m.put("delete_client_profile", r -> {
      State.Client c = st.client(r);
      st.clients.remove(c.phone);
      System.out.println("[backend] client " + c.id + " (" + c.phone + ") deleted");
      return true;
    });
    m.put("get_client_own_addresses", r -> ownList(st.client(r)));
    m.put("create_client_own_address", r -> saveAddress(r, null));
    m.put("update_client_own_address", r -> saveAddress(r, r.need("id")));
    m.put("delete_client_own_address", r -> {
      State.Client c = st.client(r);
      if (!c.addresses.removeIf(a -> s(a, "id").equals(r.get("id")))) throw new ApiError("CLIENT_OWN_ADDRESS_ERROR");
      return ownList(c);
    });
    m.put("get_client_history_address", r -> history(st.client(r), r.get("city_id")));
  }

  // ---- login ----

  private Object sendPassword(Req r) {
    String phone = digits(r.need("phone"));
    if (phone.length() < 10 || phone.length() > 15) throw new ApiError("INVALID_PHONE");
    long now = st.now(), day = now / 86_400_000L;
    int interval = (int) num(s(st.settings, "RESENDING_SMS_VIA"), 60);
    State.Sms s = st.sms.computeIfAbsent(phone, k -> new State.Sms());
    if (s.day != day) { s.day = day; s.sentToday = 0; }
    long wait = (s.sentMs + interval * 1000L - now + 999) / 1000;
    if (s.code != null && wait > 0) throw new ApiError("YOU_CAN_NOT_SEND_SMS_YET", o("wait_seconds", wait));
    if (s.sentToday >= st.simS("sms_day_limit")) throw new ApiError("EXCEEDED_SMS_LIMIT", o("wait_seconds", interval));
    s.code = String.format("%06d", random.nextInt(1_000_000));
    s.sentMs = now; s.expiresMs = now + (long) (st.simS("sms_ttl_s") * 1000); s.attempts = 0; s.sentToday++;
    st.lastCodes.put(phone, s.code);
    State.Client c = st.clients.get(phone);
    if (c != null && r.has("uuid")) c.uuid = r.get("uuid");
    // The code is only printed to standard output and kept in lastCodes for lastSmsCode to read;
    // unlike the real backend, which texts it to the phone, this stub sends no SMS.
    System.out.println("[backend] SMS to +" + phone + ": your code is " + s.code);
    return o("wait_seconds", interval);
  }

  private Object acceptPassword(Req r) {
    String phone = digits(r.need("phone"));
    State.Sms s = st.sms.get(phone);
    if (s == null || s.code == null || st.now() > s.expiresMs) throw new ApiError("SMS_LIFE_TIME_EXPIRED");
    if (!s.code.equals(r.get("password").trim())) {
      if (++s.attempts >= st.simS("sms_attempts")) s.code = null;
      throw new ApiError("SMS_CODE_INVALID", o("accept_result", 0));
    }
    s.code = null;
    State.Client c = st.clients.get(phone);
    if (c == null) { c = new State.Client(st.nextClientId++, phone); st.clients.put(phone, c); }
    if (st.city(r.get("city_id")) != null) c.cityId = r.get("city_id");
    if (r.has("uuid")) c.uuid = r.get("uuid");
    String token = r.get("device_token");
    if (!token.isEmpty() && !token.equals("emptyToken")) c.pushToken = token;
    JsonObject city = st.cityOrDefault(c.cityId);
    return o("accept_result", 1, "need_profile", c.name.isEmpty() ? 1 : 0,
        "client_profile", o("client_id", c.id, "name", c.name, "surname", c.surname, "patronymic", c.patronymic, "birth", c.birth,
            "photo", c.photo, "email", c.email,
            "personal_balance", o("personal_balance_value", c.balance, "personal_balance_currency", s(city, "currency")),
            "personal_bonus", List.of(o("bonus_name", "bonus", "bonus_value", c.bonus))),
        "bonus_system", o("id", i(st.tenant, "bonus_system_id", 1)));
  }

  // ---- profile ----

  static JsonObject profile(State.Client c) {
    JsonArray companies = new JsonArray();
    for (JsonObject co : c.companies) companies.add(o("company_id", s(co, "company_id"), "company_name", s(co, "company_name")));
    return o("client_id", c.id, "city_id", c.cityId, "name", c.name, "surname", c.surname, "patronymic", c.patronymic, "email", c.email,
        "birth", c.birth, "gender", c.gender, "photo", c.photo, "passport_number", c.passport, "is_agent", 0, "agent_commission", "0",
        "client_cards", c.cards, "client_companies", companies, "client_phones", List.of(o("phone", c.phone)));
  }

  private Object updateProfile(Req r) {
    State.Client c = st.client(r);
    String email = r.get("email");
    if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return o("update_result", 0, "client_profile", profile(c));
    if (r.p.containsKey("name")) c.name = r.get("name");
    if (r.p.containsKey("surname")) c.surname = r.get("surname");
    if (r.p.containsKey("patronymic")) c.patronymic = r.get("patronymic");
    if (r.p.containsKey("email")) c.email = email;
    if (r.p.containsKey("birthday")) c.birth = r.get("birthday");
    if (r.p.containsKey("passport_number")) c.passport = r.get("passport_number");
    if (r.has("corp_name")) {
      JsonObject co = null;
      for (JsonObject x : c.companies) if (s(x, "company_name").equals(r.get("corp_name"))) co = x;
      if (co == null) { co = o("company_id", String.valueOf(st.nextId++), "value", 0); c.companies.add(co); }
      co.addProperty("company_name", r.get("corp_name"));
      co.addProperty("inn", r.get("corp_inn"));
      co.addProperty("address", r.get("corp_address"));
    }
    String np = digits(r.get("new_phone"));
    if (!np.isEmpty() && !np.equals(c.phone)) {
      if (st.clients.containsKey(np)) return o("update_result", 0, "client_profile", profile(c));
      st.clients.remove(c.phone); c.phone = np; st.clients.put(np, c);
    }
    if (r.file != null && r.file.length > 0) {
      String name = c.id + "-" + st.nextId++ + ".jpg";
      st.photos.put(name, r.file);
      c.photo = r.url("files/photo/" + name);
    }
    return o("update_result", 1, "client_profile", profile(c));
  }

  // ---- addresses ----

  static JsonObject reverseAddress(JsonObject a) {
    JsonObject r = o("city", s(a, "city"), "street", s(a, "street"), "house", s(a, "house"), "housing", s(a, "housing"),
        "porch", s(a, "porch"), "apt", s(a, "apt"), "floor", s(a, "floor"), "intercom", s(a, "intercom"), "comment", s(a, "comment"),
        "label", s(a, "label").isEmpty() ? (s(a, "street") + (s(a, "house").isEmpty() ? "" : ", " + s(a, "house"))) : s(a, "label"),
        "lat", d(a, "lat", 0), "lon", d(a, "lon", 0));
    return r;
  }

  private JsonArray ownList(State.Client c) {
    JsonArray list = new JsonArray();
    for (JsonObject a : c.addresses) list.add(o("id", i(a, "id", 0), "type", s(a, "type"), "address", a.get("address").deepCopy()));
    return list;
  }

  private Object saveAddress(Req r, String id) {
    State.Client c = st.client(r);
    double lat = num(r.get("lat"), Double.NaN), lon = num(r.get("lon"), Double.NaN);
    if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new ApiError("CLIENT_OWN_ADDRESS_ERROR");
    JsonObject a = null;
    if (id != null) {
      for (JsonObject x : c.addresses) if (s(x, "id").equals(id)) a = x;
      if (a == null) throw new ApiError("CLIENT_OWN_ADDRESS_ERROR");
    } else {
      a = o("id", st.nextId++);
      c.addresses.add(a);
    }
    JsonObject fields = new JsonObject();
    for (String k : new String[]{"city", "street", "house", "housing", "porch", "apt", "floor", "intercom", "label", "comment"}) fields.addProperty(k, r.get(k));
    fields.addProperty("lat", lat); fields.addProperty("lon", lon);
    String type = r.get("type");
    a.addProperty("type", type.equals("home") || type.equals("work") ? type : "other");
    a.add("address", reverseAddress(fields));
    return ownList(c);
  }

  /** Distinct addresses of the client's orders in the city, most recent first. */
  private JsonArray history(State.Client c, String cityId) {
    List<State.Order> mine = new ArrayList<>();
    for (State.Order o : st.orders.values()) if (o.client == c && (cityId.isEmpty() || cityId.equals("0") || o.cityId.equals(cityId))) mine.add(o);
    mine.sort((x, y) -> Long.compare(y.created, x.created));
    JsonArray list = new JsonArray();
    Set<String> seen = new HashSet<>();
    for (State.Order o : mine)
      for (int k = o.cart != null && o.points.size() > 1 ? 1 : 0; k < o.points.size(); k++) {    // a shop order starts at the shop
        JsonObject ra = reverseAddress(o.points.get(k));
        if (seen.add(s(ra, "label") + "|" + Math.round(d(ra, "lat", 0) * 1e4) + "|" + Math.round(d(ra, "lon", 0) * 1e4)) && list.size() < 20)
          list.add(o("address", ra));
      }
    return list;
  }
}
