package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Backend stand-in: trades (BACKEND.md §4, https://v3.api.market.example/trade/..., style E) with their state
 * machine, trade reviews (§3.10 getTradeReviewsByUserId, §3.11 reviewToTrade, style U), and the value_rank /
 * value_rank_t counts of getUserData. Fresh data each Backend.start(), with one finished trade that both sides
 * reviewed (小红 bought 小明's item 109).
 */
public final class TradeApi {
    private static final Map<Backend, TradeApi> BY_BACKEND = new WeakHashMap<>();
    private static final String LOGIN = "登录已失效，请重新登录";

    public static final int WAIT_FOR_SEND = 1, WAIT_FOR_RECEIVE = 2, FINISHED = 10, CANCELED = 11;
    public static final int REVIEW_BUYER = 1, REVIEW_SELLER = 2;

    /** One item of a trade, with the item's title, content, price and cover as they were when bought. */
    public static final class Line {
        public String itemid, comment, title, content, cover;
        public int amount, price;
    }

    public static final class Trade {
        public String id, buyer, seller, phone, email, comment;
        /** payment 1 cash on delivery, 2 online; transport 1 arrange yourselves, 2 pick-up point. */
        public int payment, transport;
        /** State: trade (1, 2, 10, 11), cancel (0 none, 1 buyer asked), pay (-1, 0, 1), review bits. */
        public int state = WAIT_FOR_SEND, cancel, pay, review;
        public long create, modify;
        public final List<Line> lines = new ArrayList<>();
        /** Reviews written by the buyer (buy*) and by the seller (sell*); null ranks when not written. */
        public Integer buyRank, sellRank;
        public String buyText, sellText;
        public long buyTime, sellTime;
    }

    /** Oldest first. */
    public final List<Trade> trades = new ArrayList<>();
    private final Store s;

    private TradeApi(Store s) {
        this.s = s;
    }

    /** The trade data of a running backend. */
    public static TradeApi of(Backend b) {
        return BY_BACKEND.get(b);
    }

    static void install(Backend b) {
        TradeApi api = new TradeApi(b.store);
        BY_BACKEND.put(b, api);
        Store s = b.store;
        s.counts.put("value_rank", u -> {
            List<Integer> ranks = api.ranksReceived(u.id);
            int sum = 0;
            for (int r : ranks) {
                sum += r;
            }
            return ranks.isEmpty() ? 0 : Math.round((float) sum / ranks.size());
        });
        s.counts.put("value_rank_t", u -> api.ranksReceived(u.id).size());
        api.seed();

        b.on("/trade/create", api::create);
        b.on("/trade/cancel", req -> api.step(req, (t, me) -> {
            if (!me.id.equals(t.buyer)) {
                return "只有买家可以取消订单";
            }
            if (t.state != WAIT_FOR_SEND || t.cancel != 0) {
                return "当前状态不能取消订单";
            }
            if (t.pay == 0) {
                api.cancelNow(t);
            } else {
                t.cancel = 1;
            }
            return null;
        }));
        b.on("/trade/deliver", req -> api.step(req, (t, me) -> {
            if (!me.id.equals(t.seller)) {
                return "只有卖家可以发货";
            }
            if (t.state != WAIT_FOR_SEND || t.cancel != 0 || t.pay == 0) {
                return "当前状态不能发货";
            }
            t.state = WAIT_FOR_RECEIVE;
            return null;
        }));
        b.on("/trade/receive", req -> api.step(req, (t, me) -> {
            if (!me.id.equals(t.buyer)) {
                return "只有买家可以确认收货";
            }
            if (t.state != WAIT_FOR_RECEIVE) {
                return "当前状态不能确认收货";
            }
            t.state = FINISHED;
            return null;
        }));
        b.on("/trade/response_to_cancel", req -> api.step(req, (t, me) -> {
            if (t.cancel == 0 || t.state == FINISHED || t.state == CANCELED) {
                return "没有待处理的取消申请";
            }
            switch (req.param("action")) {
                case "accept":
                    if (!me.id.equals(t.seller)) {
                        return "只有卖家可以接受取消";
                    }
                    api.cancelNow(t);
                    return null;
                case "reject":
                    t.cancel = 0;
                    return null;
                default:
                    return "操作不正确";
            }
        }));
        b.on("/trade/mark", req -> api.step(req,
                (t, me) -> api.review(t, me, req.param("rank"), req.param("comment"))));
        b.on("/reviewToTrade", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errU(LOGIN);
            }
            Trade t = api.trade(req.param("tradeid"), me);
            String error = t == null ? "订单不存在" : api.review(t, me, req.param("rank"), req.param("text"));
            return error == null ? Reply.okU() : Reply.errU(error);
        });
        b.on("/trade/list", api::list);
        b.on("/trade/detail", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errE(LOGIN);
            }
            Trade t = api.trade(req.param("id"), me);
            return t == null ? Reply.errE("订单不存在") : Reply.okE("result", api.detail(t));
        });
        b.on("/getTradeReviewsByUserId", api::reviews);
    }

    private interface Step {
        /** Changes the trade, or returns the message why it can't. */
        String apply(Trade t, Store.User me);
    }

    /** A step on trade "id" by one of its two parties; a done step updates modify. */
    private Reply step(Request req, Step step) {
        Store.User me = req.user();
        if (me == null) {
            return Reply.errE(LOGIN);
        }
        Trade t = trade(req.param("id"), me);
        if (t == null) {
            return Reply.errE("订单不存在");
        }
        String error = step.apply(t, me);
        if (error != null) {
            return Reply.errE(error);
        }
        t.modify = System.currentTimeMillis();
        return Reply.okE();
    }

    /** The trade when the user is one of its parties, else null. */
    private Trade trade(String id, Store.User me) {
        for (Trade t : trades) {
            if (t.id.equals(id) && (me.id.equals(t.buyer) || me.id.equals(t.seller))) {
                return t;
            }
        }
        return null;
    }

    private void cancelNow(Trade t) {
        t.state = CANCELED;
        for (Line l : t.lines) {
            s.item(l.itemid).amount += l.amount;
        }
    }

    /** trade/mark and reviewToTrade: the caller's review of a finished trade, once. */
    private String review(Trade t, Store.User me, String rankText, String text) {
        int rank;
        try {
            rank = Integer.parseInt(rankText.trim());
        } catch (NumberFormatException e) {
            rank = 0;
        }
        if (rank < 1 || rank > 5) {
            return "请选择 1~5 星评价";
        }
        if (text.trim().isEmpty()) {
            return "请填写评价内容";
        }
        if (t.state != FINISHED) {
            return "订单完成后才能评价";
        }
        boolean buyer = me.id.equals(t.buyer);
        if ((t.review & (buyer ? REVIEW_BUYER : REVIEW_SELLER)) != 0) {
            return "已经评价过了";
        }
        long now = System.currentTimeMillis();
        if (buyer) {
            t.buyRank = rank;
            t.buyText = text;
            t.buyTime = now;
        } else {
            t.sellRank = rank;
            t.sellText = text;
            t.sellTime = now;
        }
        t.review |= buyer ? REVIEW_BUYER : REVIEW_SELLER;
        t.modify = now;
        return null;
    }

    private Reply create(Request req) {
        Store.User me = req.user();
        if (me == null) {
            return Reply.errE(LOGIN);
        }
        List<?> entries;
        try {
            entries = (List<?>) new JsonIn(req.param("items")).value();
        } catch (RuntimeException e) {
            entries = null;
        }
        if (entries == null || entries.isEmpty()) {
            return Reply.errE("请选择商品");
        }
        if (!req.param("phone").matches("\\d{11}")) {
            return Reply.errE("请输入11位电话号码");
        }
        int payment = req.intParam("payment", 0);
        int transport = req.intParam("transport", 0);
        if (payment != 1 && payment != 2) {
            return Reply.errE("请选择支付方式");
        }
        if (transport != 1 && transport != 2) {
            return Reply.errE("请选择运输方式");
        }
        Trade t = new Trade();
        Map<String, Integer> wanted = new LinkedHashMap<>();
        for (Object entry : entries) {
            Map<?, ?> e = entry instanceof Map ? (Map<?, ?>) entry : new LinkedHashMap<>();
            Store.Item it = s.item(String.valueOf(e.get("id")));
            int amount;
            try {
                amount = Integer.parseInt(String.valueOf(e.get("amount")));
            } catch (NumberFormatException ex) {
                amount = 0;
            }
            if (it == null || it.removed) {
                return Reply.errE("商品不存在或已下架");
            }
            if (amount < 1) {
                return Reply.errE("请选择购买数量");
            }
            if (it.sellerid.equals(me.id)) {
                return Reply.errE("不能购买自己的商品");
            }
            if (t.seller != null && !t.seller.equals(it.sellerid)) {
                return Reply.errE("一次只能购买同一卖家的商品");
            }
            if (wanted.merge(it.id, amount, Integer::sum) > it.amount) {
                return Reply.errE("「" + it.title + "」库存不足");
            }
            if ((it.payment & payment) == 0) {
                return Reply.errE("该商品不支持此支付方式");
            }
            if ((it.transport & transport) == 0) {
                return Reply.errE("该商品不支持此运输方式");
            }
            t.seller = it.sellerid;
            t.lines.add(line(it, amount, e.get("comment") == null ? "" : String.valueOf(e.get("comment"))));
        }
        for (Line l : t.lines) {
            s.item(l.itemid).amount -= l.amount;
        }
        t.id = s.newId();
        t.buyer = me.id;
        t.phone = req.param("phone");
        t.email = req.param("email");
        t.comment = req.param("comment");
        t.payment = payment;
        t.transport = transport;
        t.pay = payment == 2 ? 0 : -1;
        t.create = t.modify = System.currentTimeMillis();
        trades.add(t);
        return Reply.okE();
    }

    private static Line line(Store.Item it, int amount, String comment) {
        Line l = new Line();
        l.itemid = it.id;
        l.amount = amount;
        l.comment = comment;
        l.title = it.title;
        l.content = it.content;
        l.price = it.price;
        l.cover = it.cover;
        return l;
    }

    /** The user's trades, newest modify first. */
    private List<Trade> newest(String userid) {
        List<Trade> list = new ArrayList<>();
        for (Trade t : trades) {
            if (userid.equals(t.buyer) || userid.equals(t.seller)) {
                list.add(t);
            }
        }
        list.sort(Comparator.comparingLong((Trade t) -> t.modify).thenComparingLong(t -> Long.parseLong(t.id))
                .reversed());
        return list;
    }

    private Reply list(Request req) {
        Store.User me = req.user();
        if (me == null) {
            return Reply.errE(LOGIN);
        }
        String role = req.param("role");
        if (!role.equals("buyer") && !role.equals("seller")) {
            return Reply.errE("请选择买家或卖家身份");
        }
        boolean buyer = role.equals("buyer");
        List<Trade> matching = new ArrayList<>();
        for (Trade t : newest(me.id)) {
            if (!me.id.equals(buyer ? t.buyer : t.seller)) {
                continue;
            }
            boolean wait = t.state == WAIT_FOR_SEND;
            switch (req.param("type")) {
                case "all":
                    break;
                case "WAIT_FOR_PAY":
                    if (!wait || t.pay != 0) {
                        continue;
                    }
                    break;
                case "WAIT_FOR_CONFIRM":
                    if (!wait || t.pay == 0) {
                        continue;
                    }
                    break;
                case "WAIT_FOR_RECEIVE":
                    if (t.state != WAIT_FOR_RECEIVE) {
                        continue;
                    }
                    break;
                case "WAIT_FOR_REVIEW":
                    if (t.state != FINISHED || (t.review & (buyer ? REVIEW_BUYER : REVIEW_SELLER)) != 0) {
                        continue;
                    }
                    break;
                default:
                    return Reply.errE("订单类型不正确");
            }
            matching.add(t);
        }
        List<Object> rows = new ArrayList<>();
        for (Trade t : FollowApi.slice(matching, req.intParam("page", 1), req.intParam("limit", 10))) {
            List<Object> items = new ArrayList<>();
            for (Line l : t.lines) {
                items.add(Json.obj("id", l.itemid, "amount", l.amount, "title", l.title, "price", l.price,
                        "Cover", cover(l.cover, true)));
            }
            Map<String, Object> trade = tradeObj(t);
            trade.put("total_items", t.lines.size());
            trade.put("State", state(t));
            rows.add(Json.obj("Trade", trade, "Cover", cover(t.lines.get(0).cover, true),
                    "Seller", party(t.seller), "Buyer", party(t.buyer), "Items", items));
        }
        return Reply.okE("result", rows.isEmpty() ? (Object) false : rows);
    }

    private Map<String, Object> detail(Trade t) {
        List<Object> items = new ArrayList<>();
        for (Line l : t.lines) {
            items.add(Json.obj("id", l.itemid, "amount", l.amount, "comment", l.comment, "title", l.title,
                    "price", l.price, "Cover", cover(l.cover, false)));
        }
        Map<String, Object> trade = tradeObj(t);
        trade.put("State", state(t));
        Map<String, Object> seller = party(t.seller);
        seller.put("Review", Json.obj("rank", t.sellRank, "comment", t.sellText,
                "create", t.sellRank == null ? null : Store.time(t.sellTime)));
        Map<String, Object> buyer = party(t.buyer);
        buyer.put("Review", Json.obj("rank", t.buyRank, "comment", t.buyText,
                "create", t.buyRank == null ? null : Store.time(t.buyTime)));
        return Json.obj("Trade", trade, "Seller", seller, "Buyer", buyer, "Items", items);
    }

    private static Map<String, Object> tradeObj(Trade t) {
        int total = 0;
        for (Line l : t.lines) {
            total += l.price * l.amount;
        }
        return Json.obj("id", t.id, "create", Store.time(t.create), "modify", Store.time(t.modify),
                "phone", t.phone, "email", t.email, "comment", t.comment, "transport", t.transport,
                "payment", t.payment, "total_price", total);
    }

    private static Map<String, Object> state(Trade t) {
        return Json.obj("trade", t.state, "cancel", t.cancel, "pay", t.pay, "review", t.review);
    }

    /** {id, hash, Size{width, height}} (list) or {id, hash, width, height} (detail); sizes 0 when unknown. */
    private Map<String, Object> cover(String imageid, boolean nested) {
        Store.Image img = s.images.get(imageid);
        int width = img == null ? 0 : img.width;
        int height = img == null ? 0 : img.height;
        Map<String, Object> cover = Json.obj("id", imageid, "hash", s.hash(imageid));
        if (nested) {
            cover.put("Size", Json.obj("width", width, "height", height));
        } else {
            cover.put("width", width);
            cover.put("height", height);
        }
        return cover;
    }

    private Map<String, Object> party(String userid) {
        Store.User u = s.user(userid);
        return Json.obj("id", userid, "nickname", u == null ? null : u.nickname,
                "Avatar", Json.obj("id", u == null ? "0" : u.headiconid, "hash", u == null ? null : s.hash(u.headiconid)));
    }

    /** getTradeReviewsByUserId: the reviewed trades the user took part in, newest first. */
    private Reply reviews(Request req) {
        if (req.user() == null) {
            return Reply.errU(LOGIN);
        }
        if (s.user(req.param("userid")) == null) {
            return Reply.errU("用户不存在");
        }
        List<Trade> reviewed = new ArrayList<>();
        for (Trade t : newest(req.param("userid"))) {
            if (t.review != 0) {
                reviewed.add(t);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Trade t : FollowApi.slice(reviewed, req.intParam("page", 1), req.intParam("perpage", 10))) {
            Line first = t.lines.get(0);
            Store.User seller = s.user(t.seller);
            Store.User buyer = s.user(t.buyer);
            rows.add(Json.obj("Trade", Json.obj("userid", t.buyer, "seller", t.seller, "itemid", first.itemid,
                            "snapshot_title", first.title, "snapshot_content", first.content,
                            "snapshot_cover", first.cover, "review_state", t.review,
                            "review_buy_text", t.buyRank == null ? "" : t.buyText,
                            "review_buy_time", t.buyRank == null ? "" : Store.time(t.buyTime),
                            "review_sell_text", t.sellRank == null ? "" : t.sellText,
                            "review_sell_time", t.sellRank == null ? "" : Store.time(t.sellTime),
                            "review_buy_rank", t.buyRank, "review_sell_rank", t.sellRank),
                    "Cover", s.hashObj(first.cover),
                    "Seller", Json.obj("nickname", seller.nickname, "schoolid", seller.schoolid,
                            "headiconid", seller.headiconid),
                    "Buyer", Json.obj("nickname", buyer.nickname, "schoolid", buyer.schoolid,
                            "headiconid", buyer.headiconid),
                    "SellerHeadIcon", s.hashObj(seller.headiconid), "BuyerHeadIcon", s.hashObj(buyer.headiconid)));
        }
        return Reply.okU("result", rows);
    }

    /** The ranks of the reviews the user received: the buyer's on trades they sold, the seller's on those they bought. */
    private List<Integer> ranksReceived(String userid) {
        List<Integer> ranks = new ArrayList<>();
        for (Trade t : trades) {
            Integer rank = userid.equals(t.seller) ? t.buyRank : userid.equals(t.buyer) ? t.sellRank : null;
            if (rank != null) {
                ranks.add(rank);
            }
        }
        return ranks;
    }

    /** 小红 (2) bought 小明's (1) 围城 (109) three days ago, cash on delivery; both reviewed it two days ago. */
    private void seed() {
        long day = 24 * 3600_000L;
        long now = System.currentTimeMillis();
        Trade t = new Trade();
        t.id = s.newId();
        t.buyer = "2";
        t.seller = "1";
        t.phone = s.user("2").phone;
        t.email = "";
        t.comment = "下午五点图书馆门口见";
        t.payment = 1;
        t.transport = 1;
        t.state = FINISHED;
        t.pay = -1;
        t.review = REVIEW_BUYER | REVIEW_SELLER;
        t.lines.add(line(s.item("109"), 1, ""));
        t.create = now - 3 * day;
        t.buyRank = 5;
        t.buyText = "书很新，卖家很守时。";
        t.buyTime = now - 2 * day - 3600_000L;
        t.sellRank = 5;
        t.sellText = "买家爽快，推荐。";
        t.sellTime = t.modify = now - 2 * day;
        trades.add(t);
    }

    /** Reads the JSON of trade/create's items parameter: objects, arrays, strings; numbers and words as text. */
    private static final class JsonIn {
        private final String text;
        private int pos;

        JsonIn(String text) {
            this.text = text;
        }

        Object value() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{' || c == '[') {
                boolean object = c == '{';
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                pos++;
                skipSpace();
                if (text.charAt(pos) == (object ? '}' : ']')) {
                    pos++;
                } else {
                    do {
                        if (object) {
                            String key = (String) value();
                            skipSpace();
                            pos++; // ':'
                            map.put(key, value());
                        } else {
                            list.add(value());
                        }
                        skipSpace();
                    } while (text.charAt(pos++) == ',');
                }
                return object ? map : list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else {
                            ch = "bfnrt".indexOf(ch) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(ch)) : ch;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            return word.equals("null") ? null : word;
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
