# Stand-in for the shop's HTTP API (<prefix>api.shop.example) and its pay
# API (/alipay|/wxpay /pay.json, /trace.json): answers in the {"code","msg","data"} envelope from the
# data set in data/shop.json and the shared state -- paging, lookups by id, follow/unfollow, likes,
# coupon claims per user, subscriptions, survey votes, trades and price totals, upload tokens,
# share records, behaviour reports. The user is the one Meiyin-Access-Token names. The pay API is a
# billing stand-in: it hands out pay parameters but never marks a trade paid.
import base64
import copy
import hashlib
import hmac
import json
import time
import uuid

from common import fail, json_response, ok, page_of, to_int, web_host_for
import placeholders
from placeholders import img_url

SECRET = b"stand-in-shop-secret"
LOGIN_REQUIRED = (10001, "Please log in first")
UPLOAD_TYPES = {"1": "portrait", "2": "original", "3": "design", "4": "zip", "5": "comment"}


class Shop:
    def __init__(self, data, state, packages):
        self.d, self.state, self.packages = data, state, packages
        self.goods = {g["goods_id"]: g for g in data["goods"]}
        self.sku = {s["sku_id"]: (g, s) for g in data["goods"] for s in g["sku_detail_list"]}
        self.materials = {m["material_id"]: m for m in data["materials"]}
        self.designers = {x["uid"]: x for x in data["designers"]}
        self.coupons = {c["coupon_id"]: c for c in data["coupons"]}
        self.invest = {i["investigate_id"]: i for i in data["investigations"]}

    # ---------------------------------------------------------------- builders

    def coupon(self, c, uid):
        with self.state.lock:
            claimed = self.state.coupon_claims.get((uid, c["coupon_id"]), 0) if uid else 0
            left = c["stock"] - self.state.coupon_taken.get(c["coupon_id"], 0)
        out = {k: c[k] for k in ("coupon_id", "name", "start_time", "finish_time", "discount_type",
                                 "discount_limit", "discount_value", "scope_message")}
        out["user_remain_count"] = max(0, min(c["per_user"] - claimed, left))
        out["status"] = 0 if claimed else -10       # 0: the user holds it; -10: not claimed
        return out

    def template_info(self, m, parent_id=11):
        """StickerOrTemplateBean of a template material (its first ratio variant)."""
        c = m["children"][0]
        (w, h), win = placeholders.frame_window(c["mask_cord"], c["mask_show_pix"])
        name = "tpl%d" % m["material_id"]
        return {"id": m["material_id"], "parent_id": parent_id, "name": m["title"],
                "thumbnail": img_url(name + "_thumb", 120, 120, m["color"]),
                "preview": img_url(name + "_preview", w, h, m["color"], win + ("00000000",)),
                "mask": img_url(name + "_mask", w, h, "00000000", win + ("000000FF",)),
                "mask_cord": c["mask_cord"], "mask_show_pix": c["mask_show_pix"],
                "scale": 1.0, "centerX": 0.5, "centerY": 0.5, "rotation": 0}

    def sticker_info(self, m, s, parent_id=21):
        return {"id": s["id"], "parent_id": parent_id, "name": s["name"],
                "thumbnail": img_url("st%d_thumb" % s["id"], 96, 96, s["color"]),
                "preview": img_url("st%d" % s["id"], 240, 240, s["color"]),
                "scale": 1.0, "centerX": 0.5, "centerY": 0.5, "rotation": 0}

    def combination_info(self, m, parent_id=71):
        r = m["ratio_list"][0]
        t = dict(r["template"])
        (w, h), win = placeholders.frame_window(t["mask_cord"], t["mask_show_pix"])
        t.update(parent_id=parent_id, thumbnail=img_url("cb%d_tpl" % t["id"], 120, 120, m["color"]),
                 preview=img_url("cb%d_tpl" % t["id"], w, h, m["color"], win + ("00000000",)),
                 mask=img_url("cb%d_mask" % t["id"], w, h, "00000000", win + ("000000FF",)))
        stickers = [dict(s, parent_id=parent_id, thumbnail=img_url("cb%d" % s["id"], 96, 96, "FFD54F"),
                         preview=img_url("cb%d" % s["id"], 160, 160, "FFD54F")) for s in r["sticker_list"]]
        return {"id": m["material_id"], "thumbnail": img_url("mat%d_cover" % m["material_id"], 120, 120, m["color"]),
                "package": placeholders.FILES_HOST + "/material/combination/%d.zip" % m["material_id"],
                "parent_id": parent_id, "sticker_list": stickers, "template": t}

    def prop_details(self, g):
        out = []
        for p in g["prop_detail_list"]:
            s = self.sku[p["sku_id"]][1]
            w, h = [int(v) for v in p["pix"].split(",")]
            # the mask (the printable area, pix) sits at mask_cord (percent of the base), as far from each edge
            mw, mh = [n - 2 * int(float(c) * n / 100) for c, n in zip(p["mask_cord"].split(","), (w, h))]
            name = "g%s_p%s" % (g["goods_id"], p["id"].replace(";", "-"))
            out.append({"id": p["id"], "base_url": img_url(name + "_base", w, h, g["color"]),
                        "mask_url": img_url(name + "_mask", mw, mh, "000000FF"), "base_ratio": p["base_ratio"],
                        "mask_scale": p["mask_scale"], "stock": s["stock"], "mask_cord": p["mask_cord"],
                        "pix": "%d,%d" % (mw, mh), "text_rgb": p["text_rgb"],
                        "sku_info": {"sku_id": s["sku_id"], "price": s["price"]}})
        return out

    def sku_choice(self, g, s):
        """The choice the SKU page hands to the app (meiyin://transmit?skuData=) for SKU s of goods g:
        the SKU, its props, its picture data and, for calendar / specified-number goods, the pages."""
        values = set(s["sale_props"].split(","))
        choice = {"sku_id": s["sku_id"], "num": 1, "goods_id": g["goods_id"], "price": s["price"],
                  "goods_name": g["main_heading"],
                  "prop": [{"name": p["name"], "value": v["name"]}
                           for p in g["sale_prop_list"] for v in p["values"] if v["id"] in values]}
        # its group (propId): the part of its picture data's id before ";", which the material's goods list reads
        choice["propId"] = next((p["id"].split(";")[0] for p in g["prop_detail_list"] if p["id"].split(";")[0] in values), "")
        for p in self.prop_details(g):
            if p["sku_info"]["sku_id"] == s["sku_id"]:
                choice["custom_detail_data"] = p
        pages = g.get("page_custom_detail_list")
        if pages:
            bw, bh = [int(v) for v in pages["page_pix"].split(",")]
            mw, mh = [int(v) for v in pages["mask_pix"].split(",")]
            choice["page_custom_detail_list"] = {"id": pages["id"], "title": pages["title"], "page_list": [
                dict(p, base_url=img_url("g%s_page%s" % (g["goods_id"], p["id"]), bw, bh, g["color"]),
                     mask_url=img_url("g%s_window" % g["goods_id"], mw, mh, "000000FF")) for p in pages["page_list"]]}
        return choice

    def price_desc(self, g):
        prices = [float(s["price"]) for s in g["sku_detail_list"]]
        market = [float(s.get("market_price", s["price"])) for s in g["sku_detail_list"]]
        return {"min_price": "%.2f" % min(prices), "max_price": "%.2f" % max(prices),
                "max_market_price": "%.2f" % max(market), "goods_unit": g["goods_unit"]}

    def comment(self, c, uid):
        with self.state.lock:
            likers = self.state.comment_likes.get(c["evaluation_id"], set())
            count, mine = c["like_count"] + len(likers), uid in likers
        return {"evaluation_id": c["evaluation_id"], "screen_name": c["screen_name"],
                "avatar": img_url("avatar_%s" % c["screen_name"].lower(), 96, 96, "90A4AE"),
                "total_score": c["total_score"], "evaluation": c["evaluation"], "create_time": c["create_time"],
                "like_count": count, "reply": c["reply"], "is_like": mine,
                "sales_description": c["sales_description"],
                "evaluation_img": [img_url("ev%d_%d" % (c["evaluation_id"], i), 800, 800, "B0BEC5")
                                   for i in range(c["pics"])]}

    def goods_bean(self, g, uid, with_comments=False):
        gid = g["goods_id"]
        with self.state.lock:
            subscribed = 1 if uid and uid in self.state.subscriptions.get(gid, set()) else 0
        coupons = [self.coupon(self.coupons[c], uid) for c in g["coupon_ids"]]
        acts = [a for a in self.d["activities"] if a["activity_id"] in g["activity_ids"]]
        comments = [c for c in self.d["comments"] if c["goods_id"] == gid]
        tpl = self.materials.get(g["default_template_id"])
        return {
            "goods_id": gid, "goods_type": g["goods_type"], "goods_key": g["goods_key"],
            "new_goods_key": g["new_goods_key"], "price_desc": self.price_desc(g),
            "description": g["description"], "main_heading": g["main_heading"], "sub_heading": g["sub_heading"],
            "desc_img_list": [{"url": img_url("g%s_desc%d" % (gid, i), 1080, 1440, g["color"]),
                               "pix": "1080,1440", "link": ""} for i in range(g["desc_imgs"])],
            "tag_pic": g["tag_pic"], "sdk_update_text": g["sdk_update_text"], "suit_sdk_version": g["suit_sdk_version"],
            "share_info": g["share_info"], "status": g["status"], "goods_status": g["status"], "subscribed": subscribed,
            "evaluation_count": len(comments),
            "evaluation_list": [self.comment(c, uid) for c in comments[:2]] if with_comments else [],
            "coupon_list": coupons, "user_coupon_list": [c for c in coupons if c["status"] == 0],
            "activity_list": acts, "prop_detail_list": self.prop_details(g),
            "photo_check_percent": g["photo_check_percent"], "config": g["config"],
            "effect_material_list": g["effect_material_list"], "sale_prop_list": g["sale_prop_list"],
            "side_list": g["side_list"],
            "sku_detail_list": [{"sku_id": s["sku_id"], "sale_props": s["sale_props"], "price": s["price"],
                                 "sku_pic": img_url("sku%s" % s["sku_id"], 300, 300, g["color"]), "stock": s["stock"]}
                                for s in g["sku_detail_list"]],
            "default_prop_detail_id": g["default_prop_detail_id"],
            "default_material": {"template": self.template_info(tpl)} if tpl else None,
            "special_tag": g["special_tag"], "price": float(self.price_desc(g)["min_price"]),
            "imgs": [{"pic_url": img_url("g%s_img%d" % (gid, i), 1080, 1080, g["color"])} for i in range(3)],
            "promotion_text": " / ".join(a["name"] for a in acts),
            "pic_max_amount": g["pic_max_amount"], "pic_min_amount": g["pic_min_amount"],
            "edge_rule": g["edge_rule"], "service_qq": g["service_qq"],
        }

    def tpl_bean(self, g, template_id=0, item=None):
        """TemplateBean: a goods card, optionally rendered with a template."""
        item = item or {}
        tpl = self.materials.get(template_id)
        props = self.prop_details(g)
        custom = dict(props[0]) if props else {}
        if tpl:
            custom["template_info"] = self.template_info(tpl)
        pd = self.price_desc(g)
        return {"goods_id": g["goods_id"],
                "pic_url": img_url("g%s_card%s" % (g["goods_id"], template_id or ""), 540, 720, g["color"]),
                "link": "meiyin://direct?page=customDetail&goods_id=%s" % g["goods_id"],
                "main_heading": g["main_heading"], "sub_heading": g["sub_heading"],
                "price_desc": {"price": pd["min_price"], "goods_unit": pd["goods_unit"]},
                "tag_pic": item.get("tag_pic", g["tag_pic"]), "goods_key_com": g["goods_key"],
                "highlight_desc": item.get("highlight_desc", g["sub_heading"]),
                "template_id": str(template_id) if template_id else "", "custom_info": custom or None,
                "config": g["config"]}

    def material_card(self, m):
        w, h = m["cover"]
        return {"material_id": m["material_id"], "title": m["title"],
                "cover_pic": img_url("mat%d_cover" % m["material_id"], w, h, m["color"]),
                "cover_pic_width": w, "cover_pic_height": h, "is_top": m["is_top"], "is_new": m["is_new"]}

    def designer(self, x, uid):
        with self.state.lock:
            follow = 1 if uid and x["uid"] in self.state.follows.get(uid, set()) else 0
        return {"uid": x["uid"], "avatar": img_url("designer%s" % x["uid"], 160, 160, x["color"]),
                "screen_name": x["screen_name"], "authentication": x["authentication"], "follow": follow}

    def download_url(self, m):
        return placeholders.FILES_HOST + "/material/%s/%d.zip" % ({1: "template", 2: "sticker", 3: "combination"}[m["type"]],
                                                     m["material_id"])

    def sorted_materials(self, type_):
        ms = [m for m in self.d["materials"] if m["type"] == type_]
        return sorted(ms, key=lambda m: (-m["is_top"], -m["update_time"]))

    # ---------------------------------------------------------------- start-up / home

    def get_config(self, req, uid):
        cfg = self.d["configs"].get(req.p("name"))
        if cfg is None:
            return fail(20404, "No config named '%s'" % req.p("name"))
        text = json.dumps(cfg).replace("{web}", web_host_for(req.host))
        return ok(json.loads(text))

    def effect_update_time(self, req, uid):
        m = max(self.d["materials"], key=lambda x: x["update_time"])
        return ok({"update_time": m["update_time"], "type": m["type"]})

    def find_update_time(self, req, uid):
        return ok({"update_time": max(i["update_time"] for i in self.d["investigations"])})

    def guide_icon(self, req, uid):
        icon = self.d["guide_icons"].get(req.p("type"))
        return ok(icon) if icon else fail(20404, "No guide icon of type '%s'" % req.p("type"))

    def floating_button(self, req, uid):
        page = req.p("from_page")
        buttons = [{k: b[k] for k in ("id", "name", "pic_url", "link", "frequency")}
                   for b in self.d["floating_buttons"] if page in b["pages"]]
        return ok({"button_list": buttons})

    def tpl_goods_list(self, req, uid):
        cats = self.d["template_categories"]
        cat_id = req.p("tpl_category_id")
        cat = next((c for c in cats if c["id"] == cat_id), None) if cat_id else cats[0]
        if cat is None:
            return fail(20404, "No template category %s" % cat_id)
        data = {"category_id": cat["id"], "category_name": cat["name"],
                "tpl_goods_list": [self.tpl_bean(self.goods[i["goods_id"]], i["template_id"], i) for i in cat["items"]]}
        extra = [x.strip() for x in req.p("data_extra").split(",") if x.strip()]
        if "banner" in extra:
            data["banner_list"] = self.d["banner_list"]
        if "top_banner" in extra:
            data["top_banner_list"] = self.d["top_banner_list"]
        if "recommend" in extra:
            rec = self.d["recommend"]
            data.update(recommend_title=rec["title"], recommend_en_title=rec["en_title"],
                        recommend_list=[self.tpl_bean(self.goods[g]) for g in rec["goods_ids"]])
        return ok(data)

    def behavior(self, req, uid):
        if not req.p("type"):
            return fail(20400, "type is required")
        self.state.log("behavior", {"type": req.p("type"), "gid": req.p("gid"), "uid": uid,
                                    "client_id": req.header("Meiyin-Client-Id"),
                                    "channel": req.header("Meiyin-Channel"), "version": req.header("Meiyin-Version")})
        return ok({})

    # ---------------------------------------------------------------- find tab / survey

    def voter(self, req, uid):
        return uid or ("gid:" + req.header("Meiyin-Gid")) if (uid or req.header("Meiyin-Gid")) else None

    def invest_list(self, req, uid):
        items = []
        for i in self.d["investigations"]:
            with self.state.lock:
                voters = len(self.state.survey_votes.get(i["investigate_id"], {}))
            items.append({"investigate_id": i["investigate_id"], "type": i["type"],
                          "cover_url": img_url("inv%s_cover" % i["investigate_id"], 1080, 540, i["color"]),
                          "title": i["title"], "total": i["base_total"] + voters, "desc": i["desc"]})
        return ok(page_of(items, req))

    def invest_pics(self, inv):
        return [{"id": p["id"], "pic_url": img_url("inv_pic%s" % p["id"], 720, 960, p["color"])} for p in inv["pics"]]

    def invest_detail(self, req, uid):
        inv = self.invest.get(req.p("investigate_id"))
        if not inv:
            return fail(60001, "No such survey")
        return ok({"pic_data": self.invest_pics(inv)})

    def invest_result(self, req, uid):
        inv = self.invest.get(req.p("investigate_id"))
        if not inv:
            return fail(60001, "No such survey")
        who = self.voter(req, uid)
        if not who:
            return fail(*LOGIN_REQUIRED)
        valid = {p["id"] for p in inv["pics"]}
        choice = {}
        for part in req.p("result").split(","):
            pid, _, sel = part.partition(":")
            if pid.strip() in valid:
                choice[pid.strip()] = to_int(sel)
        if not choice:
            return fail(60003, "result must score the survey's pictures as id:selection")
        with self.state.lock:
            votes = self.state.survey_votes.setdefault(inv["investigate_id"], {})
            votes[who] = choice
            all_votes = list(votes.values())
        out = []
        for p in self.invest_pics(inv):
            likes = sum(1 for v in all_votes if v.get(p["id"]) == 1)
            out.append(dict(p, like=round(100 * likes / len(all_votes)), option=1 if choice.get(p["id"]) == 1 else 0))
        return ok({"result_data": out})

    def invest_coupon(self, req, uid):
        inv = self.invest.get(req.p("investigate_id"))
        if not inv:
            return fail(60001, "No such survey")
        if not uid:
            return fail(*LOGIN_REQUIRED)
        with self.state.lock:
            if uid not in self.state.survey_votes.get(inv["investigate_id"], {}):
                return fail(60002, "Finish the survey first")
            if (uid, inv["investigate_id"]) in self.state.survey_coupons:
                return fail(5000002, "You already received this survey's coupon")
            self.state.survey_coupons.add((uid, inv["investigate_id"]))
            cid = inv["coupon"]["coupon_id"]
            self.state.coupon_claims[(uid, cid)] = self.state.coupon_claims.get((uid, cid), 0) + 1
            self.state.coupon_taken[cid] = self.state.coupon_taken.get(cid, 0) + 1
        return ok({"discount_value": inv["coupon"]["discount_value"],
                   "discount_message": inv["coupon"]["discount_message"]})

    # ---------------------------------------------------------------- shop, materials, designers

    def material_list(self, req, uid):
        return ok(page_of([self.material_card(m) for m in self.sorted_materials(to_int(req.p("type"), 1))], req))

    def works_list(self, req, uid):
        author = req.p("author_uid")
        if author not in self.designers:
            return fail(30404, "No such designer")
        ms = [m for m in self.sorted_materials(to_int(req.p("type"), 1)) if m["author_uid"] == author]
        return ok(page_of([self.material_card(m) for m in ms], req))

    def material_detail(self, req, uid):
        m = self.materials.get(to_int(req.p("material_id")))
        if not m:
            return fail(30405, "No such material")
        url = self.download_url(m)
        return ok({"material_id": m["material_id"], "type": m["type"], "title": m["title"],
                   "description": m["description"], "download_url": url, "download_md5": self.packages.md5(url),
                   "author": self.designer(self.designers[m["author_uid"]], uid)})

    def material_goods(self, req, uid):
        m = self.materials.get(to_int(req.p("material_id")))
        if not m:
            return fail(30405, "No such material")
        tid = m["material_id"] if m["type"] == 1 else 0
        return ok({"goods_list": [self.tpl_bean(self.goods[g], tid) for g in m["goods_ids"]]})

    def follow(self, req, uid, on=True):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        author = req.p("author_uid")
        if author not in self.designers:
            return fail(30404, "No such designer")
        with self.state.lock:
            s = self.state.follows.setdefault(uid, set())
            s.add(author) if on else s.discard(author)
        return ok({"follow": 1 if on else 0})

    def follow_list(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        with self.state.lock:
            followed = sorted(self.state.follows.get(uid, set()))
        return ok(page_of([self.designer(self.designers[x], uid) for x in followed], req))

    # ---------------------------------------------------------------- account summary

    def me(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        with self.state.lock:
            trades = [t for t in self.state.trades.values() if t["uid"] == uid]
            coupons = sum(v for (u, _), v in self.state.coupon_claims.items() if u == uid)
            designers = len(self.state.follows.get(uid, set()))
        counts = {k: sum(1 for t in trades if t["status"] == k) for k in ("NOT_PAID", "MAKING", "SHIPPED", "WAIT_EVALUATION")}
        return ok({"trade_status_num": counts, "coupon_num": coupons, "sub_designer_num": designers})

    def pin(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        self.state.log("account_pin", {"uid": uid, "gid": req.header("Meiyin-Gid")})
        return ok({"uid": uid})

    # ---------------------------------------------------------------- goods detail, coupons, reviews

    def goods_detail(self, req, uid):
        g = self.goods.get(req.p("goods_id"))
        if not g:
            return fail(20001, "This item does not exist")
        return ok(self.goods_bean(g, uid, "evaluation" in req.p("data_extra")))

    def goods_sku(self, req, uid):
        g = self.goods.get(req.p("goods_id"))
        if not g:
            return fail(20001, "This item does not exist")
        bean = self.goods_bean(g, uid)
        wanted = {x for x in req.p("sale_props").split(",") if x}
        if wanted:
            bean["sku_detail_list"] = [s for s in bean["sku_detail_list"] if wanted <= set(s["sale_props"].split(","))]
        bean["side_gain_price"] = {s["id"]: "0.00" for s in g["side_list"]}
        bean["cmall_sku_map"] = {s["sku_id"]: [s["sku_id"]] for s in g["sku_detail_list"]}
        return ok(bean)

    def recommend(self, req, uid):
        rec = self.d["recommend"]
        beans = [self.tpl_bean(self.goods[i]) for i in rec["goods_ids"] if i != req.p("goods_id")]
        # the detail page writes the photo into each goods' custom_info: goods that have one
        return ok({"recommend_list": [b for b in beans if b["custom_info"]],
                   "recommend_title": rec["title"], "recommend_en_title": rec["en_title"]})

    def subscribe(self, req, uid):
        g = self.goods.get(req.p("goods_id"))
        if not g:
            return fail(20001, "This item does not exist")
        if not uid:
            return fail(*LOGIN_REQUIRED)
        if g["status"] == "onshelf" and any(s["stock"] > 0 for s in g["sku_detail_list"]):
            return fail(6000000, "This item is in stock")
        with self.state.lock:
            subs = self.state.subscriptions.setdefault(g["goods_id"], set())
            if uid in subs:
                return fail(6000001, "You will be told when it is back")
            subs.add(uid)
        return ok({}, "We will tell you when it is back")

    def coupon_get(self, req, uid):
        ids = [x.strip() for x in req.p("coupon_id").split(",") if x.strip()]
        return ok({"coupon_list": [self.coupon(self.coupons[i], uid) for i in ids if i in self.coupons]})

    def coupon_list(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        held = [self.coupon(c, uid) for c in self.d["coupons"]]
        return ok({"coupon_list": [c for c in held if c["status"] == 0]})

    def coupon_claim(self, req, uid):
        c = self.coupons.get(req.p("coupon_id"))
        if not c:
            return fail(5000001, "No such coupon")
        if not uid:
            return fail(*LOGIN_REQUIRED)
        now = time.time()
        if not c["start_time"] <= now <= c["finish_time"]:
            return fail(5000004, "This coupon is not valid now")
        with self.state.lock:
            mine = self.state.coupon_claims.get((uid, c["coupon_id"]), 0)
            if mine >= c["per_user"]:
                return fail(5000002, "You already claimed this coupon")
            if self.state.coupon_taken.get(c["coupon_id"], 0) >= c["stock"]:
                return fail(5000003, "All of this coupon have been claimed")
            self.state.coupon_claims[(uid, c["coupon_id"])] = mine + 1
            self.state.coupon_taken[c["coupon_id"]] = self.state.coupon_taken.get(c["coupon_id"], 0) + 1
        return ok(self.coupon(c, uid))

    def comments(self, req, uid):
        gid = req.p("goods_id")
        if gid not in self.goods:
            return fail(20001, "This item does not exist")
        all_c = [c for c in self.d["comments"] if c["goods_id"] == gid]
        with_pic = [c for c in all_c if c["pics"]]
        chosen = with_pic if req.p("has_pic") == "1" else all_c
        if not chosen:
            return fail(22002, "No reviews yet")
        size = max(1, to_int(req.p("page_size"), 10))
        page = max(1, to_int(req.p("page"), 1))
        return ok({"data_count": len(all_c), "data_has_pic_count": len(with_pic), "page_size": size,
                   "data_list": [self.comment(c, uid) for c in chosen[(page - 1) * size: page * size]]})

    def comment_like(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        eid = to_int(req.p("evaluation_id"))
        c = next((x for x in self.d["comments"] if x["evaluation_id"] == eid), None)
        if not c:
            return fail(22001, "No such review")
        with self.state.lock:
            likers = self.state.comment_likes.setdefault(eid, set())
            likers.add(uid) if req.p("like_status") == "1" else likers.discard(uid)
        return ok({"like_count": self.comment(c, uid)["like_count"]})

    # ---------------------------------------------------------------- design editor

    def editor_children(self, entry):
        out = []
        for ch in entry["child_list"]:
            item = {"id": ch["id"], "name": ch["name"], "update_time": max(m["update_time"] for m in self.d["materials"]),
                    "pic_url": img_url("ed%d" % ch["id"], 96, 96, entry["color"]), "vertical": 0}
            if "package_url" in ch:
                item["package_url"] = ch["package_url"]
            if entry["type"] == "text":
                item.update(selected_pic_url=img_url("ed%d_sel" % ch["id"], 96, 96, "FF5A5F"),
                            bold_name=ch["bold_name"], size=ch["size"])
            out.append(item)
        return out

    def overall(self, req, uid):
        if req.p("goods_id") not in self.goods:
            return fail(20001, "This item does not exist")
        by_type = {e["type"]: e for e in self.d["editor"]}
        wanted = [t.strip() for t in req.p("goods_material_type").split(",") if t.strip()] or list(by_type)
        cats = []
        for t in wanted:
            e = by_type.get(t)
            if not e:
                continue
            cat = {"type": t, "id": e["id"], "name": e["name"], "pic_url": img_url("tab_%s" % t, 72, 72, e["color"]),
                   "child_list": self.editor_children(e),
                   "appearance": {"normal": {"font_color": "#999999", "pic_url": img_url("tab_%s" % t, 72, 72, "BDBDBD")},
                                  "selected": {"font_color": "#FF5A5F", "pic_url": img_url("tab_%s" % t, 72, 72, e["color"])}}}
            if "model_url" in e:
                cat.update(model_url=e["model_url"], model_md5=self.packages.md5(e["model_url"]))
            cats.append(cat)
        return ok({"material_category_list": cats, "selected_category_index": 0})

    def editor_material_list(self, req, uid):
        cid = to_int(req.p("category_id"))
        entry = next((ch for e in self.d["editor"] for ch in e["child_list"] if ch["id"] == cid), None)
        if not entry:
            return fail(30406, "No material category %s" % req.p("category_id"))
        if "material_type" not in entry:
            # fonts, patterns: the category is its own package, it lists no materials
            return ok({"sticker_list": []})
        ms = self.sorted_materials(entry["material_type"])
        if entry["material_type"] == 1:
            items = [self.template_info(m, cid) for m in ms]
        elif entry["material_type"] == 2:
            items = [self.sticker_info(m, s, cid) for m in ms for s in m["children"]]
        else:
            items = [self.combination_info(m, cid) for m in ms]
        return ok({"sticker_list": items})

    def more_material(self, req, uid):
        gid = req.p("goods_id")
        ms = [m for m in self.sorted_materials(to_int(req.p("type"), 1)) if not gid or gid in m["goods_ids"]]
        items = []
        for m in ms:
            card, url = self.material_card(m), self.download_url(m)
            names = [c["id"] for c in m.get("children", [])] if m["type"] == 2 else [m["material_id"]]
            card.update(download_url=url, download_md5=self.packages.md5(url),
                        thumbnails=[img_url("mat%d_th%s" % (m["material_id"], n), 96, 96, m["color"]) for n in names])
            del card["is_top"], card["is_new"]
            items.append(card)
        return ok(page_of(items, req))

    # ---------------------------------------------------------------- upload token, share

    def upload_token(self, req, uid):
        type_, ext = req.p("type"), (req.p("ext") or "jpg").lower().lstrip(".")
        if type_ not in UPLOAD_TYPES or not ext.isalnum():
            return fail(40001, "type must be one of %s and ext a file suffix" % ",".join(UPLOAD_TYPES))
        key = "%s/%s/%s.%s" % (UPLOAD_TYPES[type_], time.strftime("%Y%m%d"), uuid.uuid4().hex, ext)
        policy = json.dumps({"scope": "shop:" + key, "deadline": int(time.time()) + 3600}).encode()
        encoded = base64.urlsafe_b64encode(policy).decode()
        sign = base64.urlsafe_b64encode(hmac.new(SECRET, encoded.encode(), hashlib.sha1).digest()).decode()
        token = "standin:%s:%s" % (sign, encoded)
        with self.state.lock:
            self.state.upload_tokens[token] = {"key": key, "deadline": int(time.time()) + 3600, "uid": uid}
        return ok({"key": key, "token": token, "domain": [req.ctx.upload_base]})

    def share(self, req, uid):
        sid = self.state.next_id("share", 601)
        prefix = req.p("domain_path") or web_host_for(req.host) + "/activity/dist/"
        if req.p("source") == "4":
            t = self.state.trades.get(req.p("trade_id"))
            if not t:
                return fail(70001, "No such trade")
            g = self.goods[t["items"][0]["goods_id"]]
            pic = img_url("g%s_card" % g["goods_id"], 540, 720, g["color"])
            title, summary = "I just ordered %s" % g["main_heading"], g["sub_heading"]
        else:
            g = self.goods.get(req.p("goods_id"))
            if not g:
                return fail(20001, "This item does not exist")
            pic = req.p("pic_url") or img_url("g%s_card" % g["goods_id"], 540, 720, g["color"])
            title, summary = "My %s" % g["main_heading"].lower(), g["sub_heading"]
        info = {"pic": pic, "title": title, "summary": summary,
                "url": "%sshare.html?share_id=%d&goods_id=%s" % (prefix, sid, g["goods_id"]), "weibo_at": ""}
        with self.state.lock:
            self.state.shares[str(sid)] = dict(info, uid=uid, source=req.p("source"), params=req.params)
        return ok({"share_info": info})

    # ---------------------------------------------------------------- trades and pay

    def price_items(self, req):
        """Items from sku_list=[{"sku_id","num"}] (JSON), sku_ids=a,b,c or sku_id+num."""
        items = []
        if req.p("sku_list"):
            try:
                raw = json.loads(req.p("sku_list"))
            except ValueError:
                return None
        elif req.p("sku_ids"):
            raw = [{"sku_id": s.strip(), "num": 1} for s in req.p("sku_ids").split(",") if s.strip()]
        elif req.p("sku_id"):
            raw = [{"sku_id": req.p("sku_id"), "num": to_int(req.p("num"), 1)}]
        else:
            return None
        for r in raw:
            if str(r.get("sku_id")) not in self.sku:
                return None
            g, s = self.sku[str(r["sku_id"])]
            n = max(1, to_int(r.get("num"), 1))
            items.append({"sku_id": s["sku_id"], "goods_id": g["goods_id"], "num": n, "price": s["price"],
                          "market_price": s.get("market_price", s["price"])})
        return items

    def totals(self, items, coupon=None):
        total = sum(float(i["price"]) * i["num"] for i in items)
        original = sum(float(i["market_price"]) * i["num"] for i in items)
        discount = 0.0
        if coupon and coupon["discount_type"] in (1, 11) and total >= float(coupon["discount_limit"] or 0):
            discount = min(total, float(coupon["discount_value"]))
        return {"original_price": "%.2f" % original, "total_price": "%.2f" % total,
                "discount": "%.2f" % discount, "payment": round(total - discount, 2)}

    def trade_create(self, req, uid):
        if not uid:
            return fail(*LOGIN_REQUIRED)
        items = self.price_items(req)
        if not items:
            return fail(70002, "sku_list / sku_ids / sku_id must name known SKUs")
        coupon = None
        if req.p("coupon_id"):
            c = self.coupons.get(req.p("coupon_id"))
            with self.state.lock:
                held = c and self.state.coupon_claims.get((uid, c["coupon_id"]), 0) > 0
                if not held:
                    return fail(5000005, "You do not hold this coupon")
                self.state.coupon_claims[(uid, c["coupon_id"])] -= 1
            coupon = c
        with self.state.lock:
            tid = str(self.state.next_trade)
            self.state.next_trade += 1
            t = dict(self.totals(items, coupon), trade_id=tid, uid=uid, items=items,
                     coupon_id=coupon["coupon_id"] if coupon else "", create_time=int(time.time()), pay_requests=[])
            t["status"] = "NOT_PAID" if t["payment"] > 0 else "MAKING"
            self.state.trades[tid] = t
        return ok({"trade_id": tid, "trade_data": t})

    def trade_get(self, req, uid):
        if req.p("trade_id"):
            with self.state.lock:
                t = self.state.trades.get(req.p("trade_id"))
                t = copy.deepcopy(t) if t else None
            if not t:
                return fail(70001, "No such trade")
            if uid and t["uid"] != uid:
                return fail(70003, "This trade belongs to another user")
            return ok({"trade_data": t})
        items = self.price_items(req)
        if not items:
            return fail(70002, "trade_id, or sku_list / sku_ids / sku_id naming known SKUs, is required")
        return ok({"trade_data": dict(self.totals(items), items=items)})

    def pay(self, req, uid, method):
        with self.state.lock:
            t = self.state.trades.get(req.p("trade_id"))
            if not t:
                return fail(70001, "No such trade")
            if t["status"] != "NOT_PAID":
                return fail(70004, "This trade does not wait for payment (status %s)" % t["status"])
            rid = uuid.uuid4().hex
            t["pay_requests"].append({"method": method, "request_id": rid, "time": int(time.time())})
        amount = "%.2f" % t["payment"]
        ts = str(int(time.time()))
        debug = {"request_uri": req.path, "request_id": rid}
        if method == "alipay":
            biz = json.dumps({"out_trade_no": t["trade_id"], "total_amount": amount, "subject": "Order %s" % t["trade_id"]})
            unsigned = "app_id=standin&method=alipay.trade.app.pay&charset=utf-8&timestamp=%s&biz_content=%s" % (ts, biz)
            sign = hmac.new(SECRET, unsigned.encode(), hashlib.sha256).hexdigest()
            data = {"order_info": unsigned + "&sign=" + sign, "app_id": "standin", "method": "alipay.trade.app.pay",
                    "sign": sign, "trade_id": t["trade_id"], "total_amount": amount}
        else:
            nonce = uuid.uuid4().hex[:16]
            prepay = "wx" + hashlib.md5((t["trade_id"] + rid).encode()).hexdigest()[:20]
            sign = hmac.new(SECRET, (prepay + nonce + ts).encode(), hashlib.sha256).hexdigest().upper()
            data = {"appid": "standin", "partnerid": "1900000000", "prepayid": prepay, "noncestr": nonce,
                    "timestamp": ts, "package": "Sign=WXPay", "sign": sign}
        return json_response({"code": 0, "msg": "", "data": data, "debug": debug})

    def pay_trace(self, req, uid, method):
        self.state.log("pay_trace", {"method": method, "uid": uid, "params": req.params})
        return ok({})

    # ---------------------------------------------------------------- cloud effect

    def cloud(self, req, uid):
        photo = req.p("photo_url")
        if not photo or not req.p("effect_type"):
            return fail(80001, "photo_url and effect_type are required")
        self.state.log("cloud_effect", {"uid": uid, "method": req.method, "params": req.params})
        sep = "&" if "?" in photo else "?"
        url = photo if photo.startswith(placeholders.FILES_HOST + "/upload/") else photo + sep + "effect=" + req.p("effect_type")
        # the goods the effect picture can be put on: those with a custom area (custom_info)
        beans = [self.tpl_bean(self.goods[g]) for g in self.d["recommend"]["goods_ids"]]
        return ok({"url": url, "recommend_list": [b for b in beans if b["custom_info"]][:4]})

    def debug_state(self, req, uid):
        snap = self.state.snapshot()
        snap["behavior"] = self.state.read_log("behavior")
        snap["analytics_events"] = self.state.read_log("analytics_events")
        snap["apm"] = self.state.read_log("apm")
        snap["push_stats"] = self.state.read_log("push_stats")
        snap["cloud_effect"] = self.state.read_log("cloud_effect")
        return json_response(snap)

    # ---------------------------------------------------------------- dispatch

    def routes(self):
        return {
            "/common/get_config.json": self.get_config,
            "/effect/material/update_time.json": self.effect_update_time,
            "/investigation/newest_time.json": self.find_update_time,
            "/index/guide_icon.json": self.guide_icon,
            "/index/floating_button.json": self.floating_button,
            "/custom/tpl_goods_list.json": self.tpl_goods_list,
            "/behavior.json": self.behavior,
            "/investigation/get_list.json": self.invest_list,
            "/investigation/detail.json": self.invest_detail,
            "/investigation/result.json": self.invest_result,
            "/investigation/receive_coupon.json": self.invest_coupon,
            "/effect/material/get_list.json": self.material_list,
            "/effect/designer/works_list.json": self.works_list,
            "/effect/material/detail.json": self.material_detail,
            "/effect/material/goods_list.json": self.material_goods,
            "/effect/designer/follow.json": lambda r, u: self.follow(r, u, True),
            "/effect/designer/unfollow.json": lambda r, u: self.follow(r, u, False),
            "/effect/designer/follow_list.json": self.follow_list,
            "/account/me.json": self.me,
            "/account/pin.json": self.pin,
            "/goods/detail.json": self.goods_detail,
            "/goods/sku.json": self.goods_sku,
            "/recommend/content_list.json": self.recommend,
            "/goods/subscribe.json": self.subscribe,
            "/coupon/get.json": self.coupon_get,
            "/coupon/coupon_list.json": self.coupon_list,
            "/coupon/claim.json": self.coupon_claim,
            "/goods_evaluation/get_list.json": self.comments,
            "/goods_evaluation/like.json": self.comment_like,
            "/custom/overall.json": self.overall,
            "/custom/material_list.json": self.editor_material_list,
            "/effect/material/more_material.json": self.more_material,
            "/common/get_upload_token.json": self.upload_token,
            "/share/save_content.json": self.share,
            "/trade/create.json": self.trade_create,
            "/trade/get.json": self.trade_get,
            "/alipay/pay.json": lambda r, u: self.pay(r, u, "alipay"),
            "/wxpay/pay.json": lambda r, u: self.pay(r, u, "wxpay"),
            "/alipay/trace.json": lambda r, u: self.pay_trace(r, u, "alipay"),
            "/wxpay/trace.json": lambda r, u: self.pay_trace(r, u, "wxpay"),
            "/cloud/effect.json": self.cloud,
            "/_stub/state": self.debug_state,
        }
