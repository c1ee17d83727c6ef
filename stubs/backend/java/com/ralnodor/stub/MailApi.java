/*
 * Keeps one message list per Backend, reachable through of(b), and answers the six message
 * endpoints and the nickname search from it. It also supplies the unread, sent and received counts
 * for getUserData. Each inbox, outbox or conversation view is rebuilt by scanning the list newest
 * first.
 */
package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Backend stand-in: private messages (BACKEND.md §3.9, https://v2.api.market.example, all six MailManager
 * endpoints), and the value_newmsg / value_msg_send / value_msg_recv counts of getUserData. Fresh data each
 * Backend.start().
 */
public final class MailApi {
    private static final Map<Backend, MailApi> BY_BACKEND = new WeakHashMap<>();

    public static final class Message {
        /** Numeric, strictly increasing (Store.newId()). */
        public String msgid, sender, recevier, title, content;
        public long addtime;
        public int readstate, statussend, statusrecv;
    }

    /** Oldest first. */
    public final List<Message> messages = new ArrayList<>();
    private final Store s;

    private MailApi(Store s) {
        this.s = s;
    }

    /** The message data of a running backend. */
    public static MailApi of(Backend b) {
        return BY_BACKEND.get(b);
    }

    static void install(Backend b) {
        MailApi api = new MailApi(b.store);
        BY_BACKEND.put(b, api);
        Store s = b.store;
        s.counts.put("value_newmsg", u -> {
            int n = 0;
            for (Message m : api.messages) {
                n += m.recevier.equals(u.id) && m.readstate == 0 ? 1 : 0;
            }
            return n;
        });
        s.counts.put("value_msg_send", u -> api.box(u.id, "outbox").size());
        s.counts.put("value_msg_recv", u -> api.box(u.id, "inbox").size());

        b.on("/sendMessage", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            Store.User to = req.param("userid").isEmpty() ? s.userByName(req.param("username"))
                    : s.user(req.param("userid"));
            if (to == null) {
                return Reply.errE("收件人不存在");
            }
            if (to == me) {
                return Reply.errE("不能给自己发消息");
            }
            if (req.param("content").trim().isEmpty()) {
                return Reply.errE("内容不能为空");
            }
            Message m = new Message();
            m.msgid = s.newId();
            m.sender = me.id;
            m.recevier = to.id;
            m.title = req.param("title");
            m.content = req.param("content");
            m.addtime = System.currentTimeMillis();
            api.messages.add(m);
            return Reply.okE();
        });
        b.on("/getMessagesList", req -> {
            Store.User me = req.user();
            String place = req.param("place");
            if (me == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            if (!place.equals("inbox") && !place.equals("outbox")) {
                return Reply.errE("收/发件箱选择不正确");
            }
            List<Object> rows = new ArrayList<>();
            for (Message m : range(api.box(me.id, place), req.intParam("from", 0), req.intParam("to", -1))) {
                rows.add(Json.obj("Message", Json.obj("title", m.title), "Sender",
                        Json.obj("nickname", s.user(m.sender).nickname)));
            }
            return Reply.json(rows);
        });
        b.on("/getNewestMessagesWithDetail", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            List<Message> inbox = api.box(me.id, "inbox");
            List<Object> rows = new ArrayList<>();
            for (Message m : range(inbox, req.intParam("from", 0), req.intParam("to", -1))) {
                rows.add(Json.obj("Message", Json.obj("title", m.title, "addtime", Store.time(m.addtime),
                                "content", m.content, "readstate", m.readstate),
                        "Sender", Json.obj("nickname", s.user(m.sender).nickname),
                        "Recevier", Json.obj("nickname", s.user(m.recevier).nickname)));
            }
            return Reply.json(Json.obj("total", inbox.size(), "messages", rows));
        });
        b.on("/getMessagesListWithDetailBetween", req -> {
            Store.User me = req.user();
            String other = req.param("userid");
            if (me == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            if (s.user(other) == null) {
                return Reply.errE("用户不存在");
            }
            List<Message> between = new ArrayList<>();
            for (Message m : api.newestFirst()) {
                if (m.sender.equals(me.id) && m.recevier.equals(other)
                        || m.sender.equals(other) && m.recevier.equals(me.id)) {
                    between.add(m);
                }
            }
            List<Object> rows = new ArrayList<>();
            for (Message m : FollowApi.slice(between, req.intParam("page", 1), req.intParam("perpage", 10))) {
                rows.add(Json.obj("Message", Json.obj("msgid", m.msgid, "sender", m.sender, "recevier", m.recevier,
                        "title", m.title, "content", m.content, "addtime", Store.time(m.addtime),
                        "statusrecv", m.statusrecv, "statussend", m.statussend, "readstate", m.readstate)));
            }
            // This marks every message in the conversation that the caller received as read,
            // including those outside the page returned.
            for (Message m : between) {
                if (m.recevier.equals(me.id)) {
                    m.readstate = 1;
                }
            }
            return Reply.okE("result", Json.obj("data", rows));
        });
        b.on("/getAccountsListWithNewestMessageDetail", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            Map<String, Message> newest = new LinkedHashMap<>();
            Map<String, Boolean> hasNew = new LinkedHashMap<>();
            for (Message m : api.newestFirst()) {
                // A message counts only when the caller sent or received it, and it is keyed by
                // the other party. Because the scan runs newest first, putIfAbsent keeps each
                // partner's newest message.
                String partner = m.sender.equals(me.id) ? m.recevier : m.recevier.equals(me.id) ? m.sender : null;
                if (partner != null) {
                    newest.putIfAbsent(partner, m);
                    hasNew.merge(partner, m.recevier.equals(me.id) && m.readstate == 0, Boolean::logicalOr);
                }
            }
            List<Object> rows = new ArrayList<>();
            for (String partner : FollowApi.slice(new ArrayList<>(newest.keySet()), req.intParam("page", 1),
                    req.intParam("perpage", 10))) {
                Message m = newest.get(partner);
                Store.User from = s.user(m.sender);
                Store.User to = s.user(m.recevier);
                rows.add(Json.obj("Message", Json.obj("msgid", m.msgid, "title", m.title, "content", m.content,
                                "addtime", Store.time(m.addtime)),
                        "Sender", Json.obj("userid", from.id, "nickname", from.nickname, "headiconid", from.headiconid),
                        "Recevier", Json.obj("userid", to.id, "nickname", to.nickname, "headiconid", to.headiconid),
                        "SenderHeadIcon", s.hashObj(from.headiconid), "RecevierHeadIcon", s.hashObj(to.headiconid),
                        "Extend", Json.obj("hasNew", hasNew.get(partner))));
            }
            return Reply.okE("userid", me.id, "result", Json.obj("data", rows));
        });
        b.on("/searchAccountByNicknameLike", req -> {
            Store.User me = req.user();
            String nickname = req.param("nickname").trim().toLowerCase();
            if (me == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (nickname.isEmpty()) {
                return Reply.errU("请输入要查找的用户");
            }
            // When an exact match (ignoring case) exists, best_match is an object; otherwise it
            // stays an empty array. Any exact match is left out of the paged similar list.
            Object best = new ArrayList<>();
            List<Store.User> similar = new ArrayList<>();
            for (Store.User u : s.users.values()) {
                if (u == me || !u.nickname.toLowerCase().contains(nickname)) {
                    continue;
                }
                if (u.nickname.toLowerCase().equals(nickname)) {
                    best = miniUser(s, u);
                } else {
                    similar.add(u);
                }
            }
            List<Object> rows = new ArrayList<>();
            for (Store.User u : FollowApi.slice(similar, req.intParam("page", 1), req.intParam("perpage", 10))) {
                rows.add(miniUser(s, u));
            }
            return Reply.okU("result", rows, "best_match", best);
        });
    }

    private static Map<String, Object> miniUser(Store s, Store.User u) {
        return Json.obj("Account", Json.obj("nickname", u.nickname, "userid", u.id, "headiconid", u.headiconid),
                "HeadIcon", s.hashObj(u.headiconid));
    }

    private List<Message> newestFirst() {
        List<Message> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            list.add(messages.get(i));
        }
        return list;
    }

    /** The user's received (inbox) or sent (outbox) messages, newest first. */
    private List<Message> box(String userid, String place) {
        List<Message> list = new ArrayList<>();
        for (Message m : newestFirst()) {
            if ((place.equals("inbox") ? m.recevier : m.sender).equals(userid)) {
                list.add(m);
            }
        }
        return list;
    }

    /** Rows from..to, 0-based and both included. */
    private static List<Message> range(List<Message> list, int from, int to) {
        return from < 0 || from > to || from >= list.size() ? new ArrayList<>()
                : new ArrayList<>(list.subList(from, Math.min(list.size(), to + 1)));
    }
}
