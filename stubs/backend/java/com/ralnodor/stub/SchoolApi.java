package com.ralnodor.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Backend stand-in: schools and campus authentication (BACKEND.md §5). The captcha answer sits in the cookie
 * session under "auth_captcha"; tests read it with backend.lastCode("captcha").
 */
final class SchoolApi {
    private static final String CAPTCHA = "auth_captcha";

    private SchoolApi() {
    }

    static void install(Backend b) {
        Store s = b.store;
        b.on("/getSchools", req -> {
            Map<String, Object> all = new LinkedHashMap<>();
            for (Store.School sc : s.schools.values()) {
                List<Object> campuses = new ArrayList<>();
                for (Store.Campus c : sc.campuses) {
                    campuses.add(Json.obj("id", c.id, "name", c.name, "ZTD_DZ", c.pickupAddress,
                            "ZTD_LXFS", c.pickupContact));
                }
                all.put(sc.id, Json.obj("id", sc.id, "location", sc.location, "nameCh", sc.nameCh,
                        "nameEn", sc.nameEn, "tag", sc.tag, "campus", campuses));
            }
            return Reply.json(all);
        });
        b.on("/getSchoolAuthenticationApplyAbility", req -> {
            Store.School sc = s.schools.get(req.param("schoolid"));
            if (sc == null) {
                return Reply.errU("学校不存在");
            }
            return Reply.okU("needCapthcha", sc.needCaptcha, "canDirectlyVerify", sc.directWebName == null ? false
                    : Json.obj("web_name", sc.directWebName, "web_url", sc.directWebUrl));
        });
        b.on("/getAuthenticationApplyCapthcha", req -> b.captcha(req, CAPTCHA));
        b.on("/setAccountSchool", req -> {
            Store.User u = req.user();
            Store.School sc = s.schools.get(req.param("schoolid"));
            if (u == null) {
                return Reply.errU("登录已失效，请重新登录");
            }
            if (sc == null) {
                return Reply.errU("学校不存在");
            }
            if (!sc.id.equals(u.schoolid)) {
                u.schoolid = sc.id;
                u.authstate = 0;
            }
            return Reply.okU("msg", "学校已设为" + sc.nameCh);
        });
        b.on("/addAuthenticationApply", req -> apply(b, s, req));
    }

    private static Reply apply(Backend b, Store s, Request req) {
        Store.User u = req.user();
        if (u == null) {
            return Reply.errU("登录已失效，请重新登录");
        }
        Store.School sc = s.schools.get(u.schoolid);
        if (sc == null) {
            return Reply.errU("请先选择学校");
        }
        if (u.authstate != 0) {
            return Reply.errU("已通过本校认证");
        }
        if ("0".equals(req.param("authtype"))) {
            Store.Image photo = s.images.get(req.param("imageid"));
            if (req.param("stuno").isEmpty() || req.param("realname").isEmpty()) {
                return Reply.errU("请填写学号和姓名");
            }
            if (photo == null || !u.id.equals(photo.ownerid)) {
                return Reply.errU("未上传过证件照");
            }
            Store.AuthApply a = new Store.AuthApply();
            a.userid = u.id;
            a.schoolid = sc.id;
            a.stuno = req.param("stuno");
            a.realname = req.param("realname");
            a.imageid = photo.id;
            s.authApplies.add(a);
            return Reply.okU("msg", "申请已提交，请等待审核");
        }
        if (!"1".equals(req.param("authtype"))) {
            return Reply.errU("不支持的认证方式");
        }
        if (sc.needCaptcha && !b.checkCaptcha(req, CAPTCHA, req.param("vcode"))) {
            return Reply.errU("验证码错误");
        }
        for (Store.Student st : s.students) {
            if (st.schoolid.equals(sc.id) && st.stuno.equals(req.param("username"))
                    && st.password.equals(req.param("password"))) {
                u.authstate = 1;
                return Reply.okU("msg", "认证成功");
            }
        }
        return Reply.errU("学号或密码错误");
    }
}
