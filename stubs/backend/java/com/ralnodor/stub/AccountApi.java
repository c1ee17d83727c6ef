/*
 * Registers handlers on the backend that answer login tokens, user data, a school's top sellers,
 * profile edits and the version record, all from the in-memory Store. It also adds the value_item
 * and value_exp counts that getUserData looks up by key. Passwords are compared as plain text
 * against the stored user.
 */
package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: tokens (BACKEND.md §5, proposed: POST https secure.shop.example/oauth/token), user data and
 * profile edits (§1), the app version record (§6).
 */
final class AccountApi {
    private AccountApi() {
    }

    static void install(Backend b) {
        Store s = b.store;
        s.counts.put("value_item", u -> s.activeItemCount(u.id));
        s.counts.put("value_exp", u -> u.exp);

        b.on("/oauth/token", req -> token(s, req));
        b.on("/getUserData", req -> userData(s, req));
        b.on("/getAccountsHottest", req -> hottest(s, req.param("schoolid")));
        b.on("/setAccountNickname", req -> {
            Store.User u = req.user();
            String nickname = req.param("nickname").trim();
            if (u == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (nickname.isEmpty() || nickname.length() > 20) {
                return Reply.errU("昵称须为 1 到 20 个字");
            }
            for (Store.User other : s.users.values()) {
                if (other != u && other.nickname.equals(nickname)) {
                    return Reply.errU("该昵称已被使用");
                }
            }
            u.nickname = nickname;
            return Reply.okU();
        });
        b.on("/setAccountIntro", req -> {
            Store.User u = req.user();
            if (u == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (req.param("intro").length() > 200) {
                return Reply.errU("简介不能超过 200 个字");
            }
            u.intro = req.param("intro");
            return Reply.okU();
        });
        b.on("/setAccountHeadicon", req -> {
            Store.User u = req.user();
            if (u == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            Store.Image img = s.images.get(req.param("headiconid"));
            if (img == null || !u.id.equals(img.ownerid)) {
                return Reply.errU("头像图片不存在");
            }
            u.headiconid = img.id;
            return Reply.okU();
        });
        b.on("/version.php", req -> Reply.json(Json.obj("versionCode", s.version.code,
                "versionName", s.version.name, "url", s.version.url, "log", s.version.log,
                "addtime", s.version.addtime)));
    }

    private static Reply token(Store s, Request req) {
        switch (req.param("grant_type")) {
            case "password": {
                Store.User u = s.userByName(req.param("username"));
                if (u == null || !u.password.equals(req.param("password"))) {
                    return Reply.errU("用户名或密码错误");
                }
                u.lastlogintime = Store.now();
                // The stub stores a fixed loopback address here, not the address the request came
                // from.
                u.lastloginip = "127.0.0.1";
                return tokenReply(s.issueToken(u));
            }
            case "refresh_token": {
                String refresh = req.param("refresh_token");
                for (Store.Token t : s.tokens.values()) {
                    if (t.refresh.equals(refresh) && s.user(t.userid) != null) {
                        // the old pair stays valid: the app's threads may refresh with it at the same time
                        return tokenReply(s.issueToken(s.user(t.userid)));
                    }
                }
                return Reply.errU("登录已过期，请重新登录");
            }
            default:
                return Reply.errU("不支持的授权方式");
        }
    }

    private static Reply tokenReply(Store.Token t) {
        return Reply.okU("access_token", t.access, "refresh_token", t.refresh, "expires_in", Store.TOKEN_SECONDS,
                "scope", t.scope, "userid", t.userid);
    }

    private static Reply userData(Store s, Request req) {
        Store.User me = req.user();
        String userid = req.param("userid");
        Store.User u = "me".equals(userid) ? me : s.user(userid);
        if (me == null || u == null) {
            return Reply.json(Json.obj("Account", null));
        }
        Map<String, Object> account = Json.obj("userid", u.id, "nickname", u.nickname, "class", u.classid,
                "state", u.state, "intro", u.intro, "headiconid", u.headiconid, "schoolid", u.schoolid,
                "authstate", u.authstate);
        for (String key : new String[] {"value_follow", "value_fan", "value_item", "value_exp", "value_rank",
                "value_rank_t"}) {
            account.put(key, s.count(key, u));
        }
        if (u == me) {
            account.put("username", u.username);
            account.put("emailstate", u.email.isEmpty() ? "0" : "1");
            account.put("phone", u.phone);
            account.put("phonestate", u.phone.isEmpty() ? "0" : "1");
            account.put("lastlogintry", "0");
            account.put("lastlogintime", u.lastlogintime);
            account.put("lastloginip", u.lastloginip);
            for (String key : new String[] {"value_newmsg", "value_msg_send", "value_msg_recv"}) {
                account.put(key, s.count(key, u));
            }
        }
        Map<String, Object> reply = Json.obj("Account", account);
        if (!"0".equals(u.headiconid)) {
            reply.put("HeadIcon", s.hashObj(u.headiconid));
        }
        return Reply.json(reply);
    }

    /** The school's users with items on sale, most items first (then most experience), at most 10. */
    private static Reply hottest(Store s, String schoolid) {
        List<Store.User> sellers = new ArrayList<>();
        for (Store.User u : s.users.values()) {
            if (u.schoolid.equals(schoolid) && s.activeItemCount(u.id) > 0) {
                sellers.add(u);
            }
        }
        sellers.sort(Comparator.comparingInt((Store.User u) -> s.activeItemCount(u.id))
                .thenComparingInt(u -> u.exp).reversed());
        List<Object> rows = new ArrayList<>();
        for (Store.User u : sellers.subList(0, Math.min(10, sellers.size()))) {
            rows.add(Json.obj("Account", Json.obj("userid", u.id, "nickname", u.nickname, "headiconid", u.headiconid),
                    "HeadIcon", s.hashObj(u.headiconid)));
        }
        return Reply.json(rows);
    }
}
