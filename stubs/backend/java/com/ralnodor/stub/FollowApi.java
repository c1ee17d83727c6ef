/*
 * Keeps one follow list per Backend, registered in a weak map so that tests can reach it through
 * of(b), and answers the list, check, set and unset requests from that list. The getUserData
 * follow and fan counts rescan the whole list on each call. Install seeds one follow dated three
 * days back.
 */
package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Backend stand-in: following users (BACKEND.md §2, https://v2.api.sample-shop.example, style U), and the
 * value_follow / value_fan counts of getUserData. Fresh data each Backend.start().
 */
public final class FollowApi {
    private static final Map<Backend, FollowApi> BY_BACKEND = new WeakHashMap<>();

    /** userid follows followedid. */
    public static final class Follow {
        public String userid, followedid;
        public long addtime;
    }

    /** Oldest first. */
    public final List<Follow> follows = new ArrayList<>();
    private final Store s;

    private FollowApi(Store s) {
        this.s = s;
    }

    /** The follow data of a running backend. */
    public static FollowApi of(Backend b) {
        return BY_BACKEND.get(b);
    }

    static void install(Backend b) {
        FollowApi api = new FollowApi(b.store);
        BY_BACKEND.put(b, api);
        Store s = b.store;
        s.counts.put("value_follow", u -> api.list(u.id, true).size());
        s.counts.put("value_fan", u -> api.list(u.id, false).size());
        // seed: 小红 follows 小明
        api.follow("2", "1", System.currentTimeMillis() - 3 * 24 * 3600_000L);

        b.on("/getFollowList", req -> api.page(req, true));
        b.on("/getFanList", req -> api.page(req, false));
        b.on("/checkFollow", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (s.user(req.param("userid")) == null) {
                return Reply.errU("用户不存在");
            }
            return Reply.okU("followed", api.find(me.id, req.param("userid")) != null);
        });
        b.on("/setFollow", req -> {
            Store.User me = req.user();
            String userid = req.param("userid");
            if (me == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (s.user(userid) == null) {
                return Reply.errU("用户不存在");
            }
            if (me.id.equals(userid)) {
                return Reply.errU("不能关注自己");
            }
            if (api.find(me.id, userid) != null) {
                return Reply.errU("已经关注过了");
            }
            api.follow(me.id, userid, System.currentTimeMillis());
            return Reply.okU();
        });
        b.on("/unsetFollow", req -> {
            Store.User me = req.user();
            if (me == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            Follow f = api.find(me.id, req.param("userid"));
            if (f == null) {
                return Reply.errU("还没有关注该用户");
            }
            api.follows.remove(f);
            return Reply.okU();
        });
    }

    private void follow(String userid, String followedid, long addtime) {
        Follow f = new Follow();
        f.userid = userid;
        f.followedid = followedid;
        f.addtime = addtime;
        follows.add(f);
    }

    private Follow find(String userid, String followedid) {
        for (Follow f : follows) {
            if (f.userid.equals(userid) && f.followedid.equals(followedid)) {
                return f;
            }
        }
        return null;
    }

    /** The user's follows (following) or the follows of the user (fans), newest first. */
    private List<Follow> list(String userid, boolean following) {
        List<Follow> list = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            if ((following ? f.userid : f.followedid).equals(userid)) {
                list.add(f);
            }
        }
        return list;
    }

    /** getFollowList / getFanList: Account is the other side of each follow. */
    private Reply page(Request req, boolean following) {
        if (req.user() == null) {
            return Reply.errU("登录已失效，请重新登录");
        }
        if (s.user(req.param("userid")) == null) {
            return Reply.errU("用户不存在");
        }
        List<Object> rows = new ArrayList<>();
        for (Follow f : slice(list(req.param("userid"), following), req.intParam("page", 1),
                req.intParam("perpage", 10))) {
            Store.User other = s.user(following ? f.followedid : f.userid);
            rows.add(Json.obj("Follow", Json.obj("userid", f.userid, "followedid", f.followedid,
                            "addtime", Store.time(f.addtime)),
                    "Account", Json.obj("nickname", other.nickname, "intro", other.intro, "schoolid", other.schoolid,
                            "headiconid", other.headiconid),
                    "HeadIcon", s.hashObj(other.headiconid)));
        }
        return Reply.okU("result", rows);
    }

    /** Page page (1-based) of perpage rows; empty past the end or for bad values. */
    static <T> List<T> slice(List<T> list, int page, int perpage) {
        if (page < 1 || perpage < 1) {
            return new ArrayList<>();
        }
        long from = (long) (page - 1) * perpage;
        if (from >= list.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list.subList((int) from, (int) Math.min(list.size(), from + perpage)));
    }
}
