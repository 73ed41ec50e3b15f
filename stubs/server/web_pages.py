# Stand-in for the shop's web host (s.shop.example and its debug forms <prefix>s.shop.example)
# and the account pages (account.example):
# plain HTML pages that say which page they stand in for and show the query data they were given,
# with the shop data the page is about (goods, trades, coupons, shares) and the meiyin:// links
# the real pages hand to the app (goods-sku.html: the choice of each SKU, meiyin://transmit?skuData=).
# order-confirm.html also takes a form POST that creates a trade
# through the shop stand-in, so the pay job can follow. The account pages take the login forms
# (phone code, email, third-party callback) and hand the login to the app as
# mtaccount://accountLoginConnect?data=<login json>&type=1 (2 after a registration).
import html
import json
import re
import urllib.parse

import sdk_hosts
from common import html_response

PAGES = {
    "goods-list.html": "Home: goods list",
    "aboutme-page.html": "About me (account entries)",
    "about-meitu.html": "About us",
    "order-list.html": "My orders",
    "order-detail.html": "Order detail",
    "order-success.html": "Order placed",
    "order-confirm.html": "Confirm order",
    "order-logistic.html": "Shipping progress",
    "coupon.html": "Coupon campaign",
    "my-coupon.html": "My coupons",
    "address-manage.html": "Shipping addresses",
    "help-support.html": "Help and support",
    "person-server.html": "Customer service",
    "special_topic.html": "Special topic",
    "seal-preview.html": "Seal preview",
    "goods-sku.html": "Choose a specification (floating page)",
    "goods-detail.html": "Goods detail",
    "detail-share.html": "Shared goods detail",
    "share.html": "Shared content",
    "index.html": "Account pages",
}


def esc(v):
    return html.escape(str(v))


def page(title, path, params, body):
    rows = "".join("<tr><th>%s</th><td>%s</td></tr>" % (esc(k), esc(v)) for k, v in sorted(params.items()))
    return ("<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width'>"
            "<title>%s</title></head><body><h1>%s</h1><p>Stand-in page for <code>%s</code>.</p>"
            "<h2>Query data</h2><table>%s</table>%s</body></html>"
            % (esc(title), esc(title), esc(path), rows or "<tr><td>(none)</td></tr>", body))


def link(href, text):
    return "<li><a href='%s'>%s</a></li>" % (esc(href), esc(text))


def trade_block(t):
    items = "".join("<li>SKU %s x %d at %s</li>" % (esc(i["sku_id"]), i["num"], esc(i["price"])) for i in t["items"])
    pay = ""
    if t["status"] == "NOT_PAID":
        pay = "<ul>%s%s</ul>" % (link("meiyin://pay?orderId=%s&payMethod=alipay" % t["trade_id"], "Pay with Alipay"),
                                 link("meiyin://pay?orderId=%s&payMethod=wxpay" % t["trade_id"], "Pay with WeChat Pay"))
    return ("<div class='trade' id='trade-%s'><h3>Trade %s: %s</h3><ul>%s</ul><p>Total %s, discount %s, "
            "to pay %.2f</p>%s</div>" % (esc(t["trade_id"]), esc(t["trade_id"]), esc(t["status"]), items,
                                         esc(t["total_price"]), esc(t["discount"]), t["payment"], pay))


ACCOUNT_FORMS = (
    "<h2>Phone</h2><form method='post'><input type='hidden' name='action' value='send_code'>"
    "<input name='phone' placeholder='phone'><button>Send code</button></form>"
    "<form method='post'><input type='hidden' name='grant_type' value='phone_login_by_login_verify_code'>"
    "<input name='phone' placeholder='phone'><input name='verify_code' placeholder='code'><button>Log in</button></form>"
    "<h2>Email</h2><form method='post'><input type='hidden' name='grant_type' value='email'>"
    "<input name='email' placeholder='email'><input name='password' type='password'><button>Log in</button></form>"
    "<h2>Third-party login callback</h2><form method='post'><input type='hidden' name='grant_type' value='external'>"
    "<input name='platform' placeholder='platform'><input name='external_token' placeholder='external_token'>"
    "<button>Continue</button></form>")


def account_page(req, title):
    body = ""
    if req.method == "POST" and req.p("action") == "send_code":
        code, msg = sdk_hosts.send_code(req)
        body = "<p>%s</p>" % ("Code sent." if code == 0 else "#%d: %s" % (code, esc(msg)))
    elif req.method == "POST":
        code, msg, response, created = sdk_hosts.account_login(req)
        if code:
            body = "<p class='error'>#%d: %s</p>" % (code, esc(msg))
        else:
            target = "mtaccount://accountLoginConnect?data=%s&type=%d" % (
                urllib.parse.quote(json.dumps(response, ensure_ascii=False)), 2 if created else 1)
            body = "<h2>Logged in as %s</h2><ul>%s</ul>" % (esc(response["user"]["screen_name"]),
                                                           link(target, "Continue in the app"))
    params = {k: v for k, v in req.params.items() if k not in ("password", "verify_code")}
    return html_response(page(title, req.path, params, body + ACCOUNT_FORMS))


def handle(req):
    shop, state = req.ctx.shop, req.ctx.state
    name = req.path.rsplit("/", 1)[-1] or "index.html"
    if not re.match(r"^[\w.-]+\.html$", name):
        return html_response(page("Not found", req.path, req.query, ""), 404)
    title = PAGES.get(name, "Page %s" % name)
    if req.host.split(":")[0].endswith("account.example"):
        return account_page(req, title)
    params = {k: v for k, v in req.params.items() if k != "access_token"}
    uid = state.uid_for(req)
    body = ""
    if name == "goods-list.html":
        body = "<h2>Goods</h2><ul>%s</ul>" % "".join(
            link("meiyin://direct?page=customDetail&goods_id=%s" % g["goods_id"],
                 "%s (%s)" % (g["main_heading"], shop.price_desc(g)["min_price"])) for g in shop.d["goods"])
    elif name in ("goods-detail.html", "detail-share.html", "seal-preview.html", "goods-sku.html"):
        g = shop.goods.get(req.p("goods_id"))
        if g:
            body = "<h2>%s</h2><p>%s</p><p>SKUs: %s</p>" % (
                esc(g["main_heading"]), esc(g["description"]),
                esc(", ".join("%s %s" % (s["sku_id"], s["price"]) for s in g["sku_detail_list"])))
            if name == "goods-sku.html":
                body += "<h2>Choose</h2><ul>%s</ul>" % "".join(
                    link("meiyin://transmit?skuData=" + urllib.parse.quote(json.dumps(shop.sku_choice(g, s))),
                         "SKU %s" % s["sku_id"]) for s in g["sku_detail_list"])
    elif name == "order-confirm.html":
        if req.method == "POST":
            resp = json.loads(shop.trade_create(req, uid).body)
            if resp["code"] == 0:
                body = "<h2>Trade created</h2>" + trade_block(resp["data"]["trade_data"])
            else:
                body = "<p class='error'>#%s: %s</p>" % (esc(resp["code"]), esc(resp["msg"]))
        body += ("<h2>Create a trade</h2><form method='post'><input name='sku_id' placeholder='sku_id'>"
                 "<input name='num' value='1'><input name='coupon_id' placeholder='coupon_id'>"
                 "<input name='access_token' placeholder='access token'><button>Submit order</button></form>")
    elif name in ("order-list.html", "order-detail.html", "order-success.html", "order-logistic.html"):
        with state.lock:
            trades = [t for t in state.trades.values()
                      if (not req.p("trade_id") or t["trade_id"] == req.p("trade_id"))
                      and (not req.p("status") or t["status"] == req.p("status").upper())
                      and (uid is None or t["uid"] == uid)]
            body = "<h2>Trades</h2>" + ("".join(trade_block(t) for t in trades) or "<p>No trades.</p>")
    elif name in ("coupon.html", "my-coupon.html"):
        coupons = [shop.coupon(c, uid) for c in shop.d["coupons"]]
        if name == "my-coupon.html":
            coupons = [c for c in coupons if c["status"] == 0]
        body = "<h2>Coupons</h2><ul>%s</ul>" % "".join(
            "<li>%s: %s (%s left for you)</li>" % (esc(c["coupon_id"]), esc(c["name"]), c["user_remain_count"])
            for c in coupons)
    elif name == "share.html":
        with state.lock:
            s = state.shares.get(req.p("share_id"))
        if s:
            body = "<h2>%s</h2><p>%s</p><img src='%s' alt=''>" % (esc(s["title"]), esc(s["summary"]), esc(s["pic"]))
    return html_response(page(title, req.path, params, body))
