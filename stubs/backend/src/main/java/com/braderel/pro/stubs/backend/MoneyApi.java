// Test/start replacement of the app's backend (not the real server): balances and bonuses, bank cards
// (binding through a small built-in page), balance refill links and the client's active promo codes.
package com.braderel.pro.stubs.backend;

import com.google.gson.*;
import java.util.*;

import static com.braderel.pro.stubs.backend.Util.*;

final class MoneyApi {
  private final State st;

  MoneyApi(State st) { this.st = st; }

  void routes(Map<String, BackendServer.Handler> m, Map<String, BackendServer.Handler> web) {
    m.put("get_client_balance", this::balance);
    m.put("create_client_card", r -> {
      State.Client c = st.client(r);
      String op = st.id("B");
      State.CardOp cop = new State.CardOp();
      cop.client = c;
      st.cardOps.put(op, cop);
      return o("order_id", op, "url", r.url("card_bind/" + op));
    });
    m.put("check_client_card", this::checkCard);
    m.put("get_client_cards", r -> new ArrayList<>(st.client(r).cards));
    m.put("delete_client_card", r -> st.client(r).cards.remove(r.get("pan")));
    m.put("get_refill_link", r -> {
      State.Client c = st.client(r);
      double sum = num(r.get("sum"), -1);
      if (sum <= 0 || sum > 1_000_000) throw new ApiError("INVALID_SUM");
      String id = st.id("R");
      State.Refill f = new State.Refill();
      f.client = c; f.sum = round2(sum);
      st.refills.put(id, f);
      return o("url", r.url("refill/" + id), "id", id, "sum", money(f.sum));
    });
    m.put("get_active_promocode", r -> promoList(st.client(r)));
    web.put("card_bind", this::cardPage);
    web.put("refill", this::refillPage);
  }

  private Object balance(Req r) {
    State.Client c = st.client(r);
    Util.decodeAgain(r.get("update_external_data"));     // accepted, nothing external to refresh
    JsonArray companies = new JsonArray();
    for (JsonObject co : c.companies)
      companies.add(o("company_id", s(co, "company_id"), "company_name", s(co, "company_name"), "value", money(d(co, "value", 0))));
    return o("currency", o("code", s(st.cityOrDefault(r.get("city_id").isEmpty() ? c.cityId : r.get("city_id")), "currency")),
        "personal_balance", o("value", money(c.balance), "credit_limit", money(c.creditLimit)),
        "personal_bonus", o("value", money(c.bonus)),
        "client_balances_bonus_system", o("id", i(st.tenant, "bonus_system_id", 1), "active", 1),
        "company_balance", companies, "cards", c.cards);
  }

  /**
   * Envelope code is the binding status: 20 pending on the first check (the bank binds the card meanwhile, so
   * get_client_cards, which the app then polls, lists it), then 0 bound or 1 failed.
   */
  private Object checkCard(Req r) {
    State.Client c = st.client(r);
    State.CardOp op = st.cardOps.get(r.get("order_id"));
    if (op == null || op.client != c) throw new ApiError("CARD_IS_NOT_BIND");
    if (op.failed || op.pan == null) return new BackendServer.Reply(1, "INVALID_PAN", null);   // a bad number, or the page never sent
    String masked = mask(op.pan);
    if (op.checks++ == 0) { if (!c.cards.contains(masked)) c.cards.add(masked); return new BackendServer.Reply(20, "CARD_BINDING_IN_PROGRESS", null); }
    return new BackendServer.Reply(0, "OK", masked);
  }

  private Object cardPage(Req r) {
    State.CardOp op = st.cardOps.get(r.arg);
    if (op == null) return BackendServer.Page.html("Card binding", "<p>Unknown binding request.</p>");
    if (r.method.equals("POST") || r.has("pan")) {
      String pan = digits(r.get("pan"));
      if (!luhn(pan)) { op.failed = true; return BackendServer.Page.html("Card binding", "<p>Card number is not valid. Close this page.</p>"); }
      op.pan = pan; op.failed = false;
      return BackendServer.Page.html("Card binding", "<p>Card " + mask(pan) + " accepted. Close this page.</p>");
    }
    return BackendServer.Page.html("Card binding (test page)", "<form method=post><p>Card number<br><input name=pan value='4111111111111111'></p>"
        + "<p><button>Bind card</button></p></form>");
  }

  private Object refillPage(Req r) {
    State.Refill f = st.refills.get(r.arg);
    if (f == null) return BackendServer.Page.html("Balance refill", "<p>Unknown refill.</p>");
    if (!f.done && (r.method.equals("POST") || r.has("confirm"))) { f.done = true; f.client.balance = round2(f.client.balance + f.sum); }
    if (f.done) return BackendServer.Page.html("Balance refill", "<p>" + money(f.sum) + " added. Balance: " + money(f.client.balance) + ".</p>");
    return BackendServer.Page.html("Balance refill (test page)", "<form method=post><p>Add " + money(f.sum) + " to the balance?</p><button>Pay</button></form>");
  }

  private JsonArray promoList(State.Client c) {
    JsonArray list = new JsonArray();
    long now = st.nowS();
    for (Map.Entry<String, Integer> e : c.promoUses.entrySet()) {
      JsonObject p = st.byId(st.promoCodes, "code", e.getKey());
      long end = c.promoEnd.getOrDefault(e.getKey(), 0L);
      if (p == null || e.getValue() <= 0 || end <= now) continue;
      List<JsonObject> products = new ArrayList<>();
      if (p.has("products")) for (var id : p.getAsJsonArray("products")) {
        JsonObject pr = st.byId(st.products, "id", id.getAsString());
        if (pr != null) products.add(o("shop_item_id", s(pr, "id"), "product_name", s(pr, "name"),
            "product_image", pr.getAsJsonArray("images").isEmpty() ? "" : pr.getAsJsonArray("images").get(0).getAsString()));
      }
      list.add(o("code", e.getKey(), "name", s(p, "name"), "value", s(p, "value"), "period_end", end, "promo_type", s(p, "promo_type"),
          "status_label", "Active, " + e.getValue() + " use(s) left", "product_list", products));
    }
    return list;
  }
}
