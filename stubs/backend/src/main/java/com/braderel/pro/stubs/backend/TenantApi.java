// Test/start replacement of the app's backend (not the real server): start-up and content endpoints -
// cities, settings, ping, push token, info pages, download links, news, stories, referral programmes.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class TenantApi {
  private final State st;
  private final Dispatch dp;

  TenantApi(State st, Dispatch dp) { this.st = st; this.dp = dp; }

  void routes(Map<String, BackendServer.Handler> m) {
    m.put("get_tenant_city_list", r -> {
      JsonArray list = new JsonArray();
      for (JsonObject c : st.cities) list.add(pub(c));
      return o("city_list", list);
    });
    m.put("settings", r -> o("settings", st.settings.deepCopy()));
    m.put("ping", r -> o("time", st.nowS()));
    m.put("update_push_token", r -> {
      String uuid = r.get("uuid"), token = r.get("push_token");
      st.devices.put(uuid, o("push_token", token, "city_id", r.get("city_id"), "device_name", r.get("device_name"), "service_push", r.get("service_push")));
      State.Client c = st.findClient(r);
      for (State.Client x : st.clients.values()) if (x == c || (!uuid.isEmpty() && uuid.equals(x.uuid))) x.pushToken = token;
      return o("uuid", uuid, "saved", 1);
    });
    m.put("get_info_page", r -> o("result", page("info")));
    m.put("get_agreement_page", r -> o("result", page("agreement")));
    m.put("get_confidential_page", r -> o("result", page("confidential")));
    m.put("get_download_links", r -> pub(st.data.getAsJsonObject("download_links")));
    m.put("get_news", this::newsList);
    m.put("get_news/{id}", r -> {
      JsonObject n = st.byId(st.news, "id", r.arg);
      if (n == null || !visible(n, r.get("city_id"))) throw new ApiError("NOT_FOUND");
      return news(n);
    });
    m.put("get_story_list", r -> {
      JsonArray list = new JsonArray();
      for (JsonObject s : st.stories) if (s(s, "city_id").isEmpty() || s(s, "city_id").equals(cityId(r))) list.add(pub(s));
      return o("list", list, "meta", meta(1, list.size(), Math.max(1, list.size())));
    });
    m.put("get_referral_system_list", r -> {
      State.Client c = st.client(r);
      JsonArray list = new JsonArray();
      for (JsonObject x : st.referrals) {
        if (!c.cityId.equals("0") && !s(x, "city_id").equals(c.cityId)) continue;
        String code = c.referralCodes.getOrDefault(s(x, "referral_id"), "");
        list.add(o("city_id", s(x, "city_id"), "referral_id", s(x, "referral_id"), "title", s(x, "title"), "text", s(x, "text"),
            "content", s(x, "content"), "code", code, "is_activate", code.isEmpty() ? 0 : 1));
      }
      return o("referral_system", list);
    });
    m.put("activate_referral_system", r -> {
      State.Client c = st.client(r);
      JsonObject x = st.byId(st.referrals, "referral_id", r.need("referral_id"));
      if (x == null) throw new ApiError("CODE_NOT_FOUND");
      String code = c.referralCodes.computeIfAbsent(s(x, "referral_id"), k -> "R" + c.id + "X" + k);
      return o("is_activate", 1, "code", code);
    });
    m.put("activate_referral_system_code", r -> activateCode(st.client(r), r.need("code").trim().toUpperCase()));
  }

  private String page(String key) {
    String html = s(st.data.getAsJsonObject("pages"), key);
    if (html.isEmpty()) throw new ApiError("NOT_FOUND");
    return html;
  }

  private String cityId(Req r) { return s(st.cityOrDefault(r.get("city_id")), "city_id"); }

  private boolean visible(JsonObject n, String cityId) {
    long now = st.nowS(), t0 = st.startedMs / 1000;
    boolean cityOk = s(n, "city_id").isEmpty() || s(n, "city_id").equals(s(st.cityOrDefault(cityId), "city_id"));
    return cityOk && t0 + 60L * i(n, "active_from_min", 0) <= now && now < t0 + 60L * i(n, "active_to_min", 1 << 30);
  }

  private JsonObject news(JsonObject n) {
    long t0 = st.startedMs / 1000;
    return o("id", s(n, "id"), "name", s(n, "name"), "description", s(n, "description"), "logo", s(n, "logo"), "type", s(n, "type"),
        "active_from", t0 + 60L * i(n, "active_from_min", 0), "active_to", t0 + 60L * i(n, "active_to_min", 0));
  }

  /** Published items of a type whose active window includes now, newest first, 10 per page. */
  private Object newsList(Req r) {
    List<JsonObject> all = new ArrayList<>();
    for (JsonObject n : st.news) if ((r.get("type").isEmpty() || s(n, "type").equals(r.get("type"))) && visible(n, r.get("city_id"))) all.add(n);
    all.sort(Comparator.comparingInt((JsonObject n) -> i(n, "active_from_min", 0)).reversed());
    int page = Math.max(1, (int) num(r.get("page"), 1)), per = 10;
    JsonArray list = new JsonArray();
    for (int k = (page - 1) * per; k < Math.min(all.size(), page * per); k++) list.add(news(all.get(k)));
    return o("list", list, "meta", meta(page, all.size(), per));
  }

  static JsonObject meta(int page, int total, int per) {
    return o("current_page", String.valueOf(page), "last_page", String.valueOf(Math.max(1, (total + per - 1) / per)),
        "per_page", String.valueOf(per), "total_count", String.valueOf(total));
  }

  /** Someone else's referral code (bonuses to both sides) or a tenant promo code (added to the client's coupons). */
  private JsonObject activateCode(State.Client c, String code) {
    JsonObject promo = st.byId(st.promoCodes, "code", code);
    if (promo != null) {
      if (c.promoUses.containsKey(code)) throw new ApiError("INVALID_PROMO_CODE");
      dp.activatePromo(c, promo);
      return o("type", "promo", "code", code, "name", s(promo, "name"), "value", s(promo, "value"));
    }
    for (State.Client owner : st.clients.values())
      for (Map.Entry<String, String> e : owner.referralCodes.entrySet())
        if (e.getValue().equals(code)) {
          if (owner == c || c.usedReferral) throw new ApiError("REFERRAL_CODE_ERROR");
          JsonObject x = st.byId(st.referrals, "referral_id", e.getKey());
          double mine = d(x, "bonus_friend", 0);
          owner.bonus += d(x, "bonus_owner", 0);
          c.bonus += mine;
          c.usedReferral = true;
          return o("type", "referral", "code", code, "bonus", mine);
        }
    throw new ApiError("CODE_NOT_FOUND");
  }
}
