package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backend stand-in: the market (BACKEND.md §3.1-3.8, 3.12): classes, banners, search and hot keywords, item
 * details, replies, taking down, publishing and editing.
 */
final class MarketApi {
    private static final String RELOGIN = "登录已失效，请重新登录";

    private MarketApi() {
    }

    static void install(Backend b) {
        Store s = b.store;
        b.on("/getItemClasses", req -> classes(s));
        b.on("/getExhibitions", req -> {
            List<Store.Exhibition> list = new ArrayList<>();
            for (Store.Exhibition e : s.exhibitions) {
                if (e.group.equals(req.param("exhibition_group_id")) && e.schoolid.equals(req.param("school_id"))) {
                    list.add(e);
                }
            }
            list.sort(Comparator.comparingInt((Store.Exhibition e) -> e.weight).reversed());
            List<Object> rows = new ArrayList<>();
            for (Store.Exhibition e : list) {
                rows.add(Json.obj("weight", e.weight, "image_url", e.imageUrl, "url", e.url));
            }
            return Reply.json(rows);
        });
        b.on("/searchItems", req -> search(s, req));
        b.on("/getHottestSearch", req -> {
            Map<String, Integer> counts = new HashMap<>();
            for (String q : s.searchLog) {
                counts.merge(q, 1, Integer::sum);
            }
            List<String> keys = new ArrayList<>(counts.keySet());
            keys.sort(Comparator.comparingInt((String q) -> counts.get(q)).reversed()
                    .thenComparing(q -> -s.searchLog.lastIndexOf(q)));
            return Reply.json(keys.subList(0, Math.min(10, keys.size())));
        });
        b.on("/getItemDetail", req -> {
            Store.Item it = s.item(req.param("itemid"));
            if (it == null || it.removed) {
                return Reply.errE("商品不存在或已下架");
            }
            Store.User seller = s.user(it.sellerid);
            List<Object> images = new ArrayList<>();
            for (String id : it.images) {
                images.add(Json.obj("imageid", id, "hash", s.hash(id)));
            }
            return Reply.json(Json.obj("Item", Json.obj("itemid", it.id, "classid", it.classid, "title", it.title,
                            "schoolid", it.schoolid, "edittime", Store.time(it.edittime), "cover", it.cover,
                            "location", it.location, "content", it.content, "price", it.price,
                            "oldprice", it.oldprice, "degree", it.degree, "amount", it.amount,
                            "reply", s.repliesOf(it.id).size(), "payment", it.payment, "transport", it.transport),
                    "Cover", s.coverObj(it.cover),
                    "Seller", Json.obj("userid", seller.id, "nickname", seller.nickname,
                            "headiconid", seller.headiconid),
                    "SellerHeadIcon", s.hashObj(seller.headiconid),
                    "Images", images));
        });
        b.on("/getItemReplies", req -> {
            List<Store.ItemReply> all = s.repliesOf(req.param("itemid"));
            all.sort(Comparator.comparingLong((Store.ItemReply r) -> r.addtime).reversed());
            List<Object> rows = new ArrayList<>();
            for (Store.ItemReply r : page(all, req.intParam("page", 1), req.intParam("perpage", 10))) {
                Store.User u = s.user(r.userid);
                rows.add(Json.obj("ItemReply", Json.obj("content", r.content, "addtime", Store.time(r.addtime),
                                "userid", r.userid),
                        "Account", Json.obj("nickname", u.nickname, "headiconid", u.headiconid),
                        "HeadIcon", s.hashObj(u.headiconid)));
            }
            return Reply.json(rows);
        });
        b.on("/addItemReply", req -> {
            Store.User u = req.user();
            Store.Item it = s.item(req.param("itemid"));
            String content = req.param("content").trim();
            if (u == null) {
                return Reply.errE(RELOGIN);
            }
            if (it == null || it.removed) {
                return Reply.errE("商品不存在或已下架");
            }
            if (content.isEmpty() || content.length() > 200) {
                return Reply.errE("评论须为 1 到 200 个字");
            }
            Store.ItemReply r = new Store.ItemReply();
            r.id = s.newId();
            r.itemid = it.id;
            r.userid = u.id;
            r.content = content;
            r.addtime = System.currentTimeMillis();
            s.replies.add(r);
            return Reply.okE();
        });
        b.on("/removeItem", req -> {
            Store.User u = req.user();
            Store.Item it = s.item(req.param("itemid"));
            if (u == null) {
                return Reply.errE(RELOGIN);
            }
            if (it == null || it.removed) {
                return Reply.errE("商品不存在或已下架");
            }
            if (!it.sellerid.equals(u.id)) {
                return Reply.errE("只能下架自己的商品");
            }
            it.removed = true;
            return Reply.okE();
        });
        b.on("/addItem", req -> {
            Store.User u = req.user();
            if (u == null) {
                return Reply.errE(RELOGIN);
            }
            Store.Item it = new Store.Item();
            it.sellerid = u.id;
            it.schoolid = req.param("schoolid");
            if (!s.schools.containsKey(it.schoolid)) {
                return Reply.errE("学校不存在");
            }
            if (u.authstate == 0 || !u.schoolid.equals(it.schoolid)) {
                return Reply.errE("请先通过本校的校园认证再发布商品");
            }
            String error = fill(s, u, it, req, 1);
            if (error != null) {
                return Reply.errE(error);
            }
            it.id = s.newId();
            it.addtime = it.edittime = System.currentTimeMillis();
            s.items.put(it.id, it);
            return Reply.okE("itemid", it.id);
        });
        b.on("/editItem", req -> {
            Store.User u = req.user();
            Store.Item old = s.item(req.param("itemid"));
            if (u == null) {
                return Reply.errE(RELOGIN);
            }
            if (old == null || old.removed) {
                return Reply.errE("商品不存在或已下架");
            }
            if (!old.sellerid.equals(u.id)) {
                return Reply.errE("只能编辑自己的商品");
            }
            Store.Item edited = new Store.Item();
            edited.schoolid = old.schoolid;
            edited.images = new ArrayList<>(old.images);
            String error = fill(s, u, edited, req, 0);
            if (error != null) {
                return Reply.errE(error); // nothing changed
            }
            fill(s, u, old, req, 0);
            old.edittime = System.currentTimeMillis();
            return Reply.okE();
        });
    }

    private static Reply classes(Store s) {
        List<Object> tops = new ArrayList<>();
        for (Store.ItemClass top : s.classes.values()) {
            if ("0".equals(top.fatherid)) {
                List<Object> subs = new ArrayList<>();
                for (Store.ItemClass sub : s.classes.values()) {
                    if (sub.fatherid.equals(top.id)) {
                        subs.add(Json.obj("classid", sub.id, "fatherid", sub.fatherid, "groupid", sub.groupid,
                                "name", sub.name));
                    }
                }
                tops.add(Json.obj("classid", top.id, "fatherid", "0", "groupid", top.groupid, "name", top.name,
                        "subclass", subs));
            }
        }
        return Reply.json(tops);
    }

    /** Rows of the 1-based page. */
    static <T> List<T> page(List<T> all, int page, int perpage) {
        int from = (Math.max(page, 1) - 1) * Math.max(perpage, 1);
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + perpage));
    }

    private static Reply search(Store s, Request req) {
        String q = req.param("q").trim();
        String location = req.param("location");
        String classid = req.param("c");
        String userid = req.param("userid");
        boolean hideLack = "true".equals(req.param("hidelack"));
        int p = Math.max(req.intParam("p", 1), 1);
        int pp = req.intParam("pp", 30) < 1 ? 30 : req.intParam("pp", 30);
        // search_after: the first page's timestamp; later pages leave out what was added or edited since,
        // so rows don't shift between pages
        long timestamp;
        try {
            timestamp = Long.parseLong(req.param("search_after"));
        } catch (NumberFormatException e) {
            timestamp = System.currentTimeMillis();
        }
        if (!q.isEmpty() && !req.has("search_after")) {
            s.searchLog.add(q);
        }
        String[] terms = q.toLowerCase(Locale.ROOT).split("\\s+");
        List<Store.Item> found = new ArrayList<>();
        for (Store.Item it : s.items.values()) {
            Store.ItemClass cls = s.classes.get(it.classid);
            if (it.removed || it.edittime > timestamp
                    || !req.param("schoolid").isEmpty() && !it.schoolid.equals(req.param("schoolid"))
                    || !location.isEmpty() && !"0".equals(location) && !it.location.equals(location)
                    || !classid.isEmpty() && !"0".equals(classid) && !it.classid.equals(classid)
                    && (cls == null || !cls.fatherid.equals(classid))
                    || !userid.isEmpty() && !"0".equals(userid) && !it.sellerid.equals(userid)
                    || hideLack && it.amount <= 0
                    || !matches(it, terms)) {
                continue;
            }
            found.add(it);
        }
        found.sort(Comparator.comparingLong((Store.Item it) -> it.edittime)
                .thenComparingLong(it -> Long.parseLong(it.id)).reversed());
        int totalpage = (found.size() + pp - 1) / pp;
        List<Object> rows = new ArrayList<>();
        for (Store.Item it : page(found, p, pp)) {
            Store.User seller = s.user(it.sellerid);
            rows.add(Json.obj("Item", Json.obj("itemid", it.id, "title", it.title, "cover", it.cover,
                            "schoolid", it.schoolid, "location", it.location, "edittime", Store.time(it.edittime),
                            "price", it.price, "oldprice", it.oldprice, "amount", it.amount, "degree", it.degree),
                    "Cover", s.coverObj(it.cover),
                    "Seller", Json.obj("nickname", seller.nickname, "headiconid", seller.headiconid),
                    "SellerHeadIcon", s.hashObj(seller.headiconid)));
        }
        return Reply.json(Json.obj("page", p, "totalpage", totalpage, "timestamp", timestamp, "result", rows));
    }

    /** Every keyword term is in the title or the content. */
    private static boolean matches(Store.Item it, String[] terms) {
        String text = (it.title + "\n" + it.content).toLowerCase(Locale.ROOT);
        for (String term : terms) {
            if (!term.isEmpty() && !text.contains(term)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the form of addItem / editItem and, when it is valid, writes it into the item (schoolid and, for an
     * edit, the current images already set). Returns the message of the first problem, or null.
     */
    private static String fill(Store s, Store.User u, Store.Item it, Request req, int minAmount) {
        String title = req.param("title").trim();
        String content = req.param("content").trim();
        int price = req.intParam("price", -1);
        int oldprice = req.intParam("oldprice", price);
        int amount = req.intParam("amount", -1);
        int degree = req.intParam("degree", -1);
        int payment = req.intParam("payment", -1);
        int transport = req.intParam("transport", -1);
        Store.ItemClass cls = s.classes.get(req.param("classid"));
        Store.Campus campus = s.campus(req.param("location"));
        if (title.isEmpty() || title.length() > 50) {
            return "商品名须为 1 到 50 个字";
        }
        if (content.isEmpty()) {
            return "商品介绍不能为空";
        }
        if (cls == null) {
            return "请选择分类";
        }
        if (campus == null || !campus.schoolid.equals(it.schoolid)) {
            return "请选择校区";
        }
        if (price < 0 || oldprice < 0) {
            return "价格有误";
        }
        if (amount < minAmount) {
            return "数量有误";
        }
        if (degree < 1 || degree > 10) {
            return "请选择成色";
        }
        if (payment < 1 || payment > 3 || transport < 1 || transport > 3) {
            return "请选择支付和配送方式";
        }
        List<String> images = new ArrayList<>();
        for (String id : req.param("images").replaceAll("[\\[\\]\"\\s]", "").split(",")) {
            Store.Image img = s.images.get(id);
            if (id.isEmpty()) {
                continue;
            }
            if (img == null || !u.id.equals(img.ownerid) && !it.images.contains(id)) {
                return "图片不存在";
            }
            images.add(id);
        }
        String cover = req.param("cover").isEmpty() ? "0" : req.param("cover");
        if (!"0".equals(cover) && !images.contains(cover)) {
            return "封面须是商品的图片之一";
        }
        it.title = title;
        it.content = content;
        it.price = price;
        it.oldprice = oldprice;
        it.amount = amount;
        it.degree = degree;
        it.payment = payment;
        it.transport = transport;
        it.classid = cls.id;
        it.location = campus.id;
        it.images = images;
        it.cover = cover;
        it.ean13 = req.param("EAN13");
        return null;
    }
}
