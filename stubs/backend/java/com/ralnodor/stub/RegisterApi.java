package com.ralnodor.stub;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Backend stand-in: registration (BACKEND.md §5, proposed; the paths are those of tools/RegisterManager). The
 * captcha answer sits in the cookie session under "register_captcha" (single use); the phone code is kept in the
 * session with its phone and "sent" as an SMS text that tests read with backend.lastCode("sms").
 */
final class RegisterApi {
    private static final String CAPTCHA = "register_captcha";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RegisterApi() {
    }

    static void install(Backend b) {
        Store s = b.store;
        b.on("/getRegisterCapthcha", req -> b.captcha(req, CAPTCHA));
        b.on("/sendRegisterPhoneCode", req -> {
            String phone = req.param("phone").trim();
            if (!b.checkCaptcha(req, CAPTCHA, req.param("capthcha"))) {
                return Reply.errU("图片验证码错误，请点击验证码刷新");
            }
            if (!phone.matches("1\\d{10}")) {
                return Reply.errU("手机号不合法");
            }
            if (taken(s, phone)) {
                return Reply.errU("该手机号已注册");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            Map<String, Object> session = req.session();
            session.put("register_phone", phone);
            session.put("register_code", code);
            b.issueCode("sms", "您的注册验证码是" + code + "，10分钟内有效。");
            return Reply.okU();
        });
        b.on("/register", req -> {
            String username = req.param("username").trim();
            String password = req.param("password");
            Map<String, Object> session = req.session();
            if (!username.equals(session.get("register_phone")) || !req.param("code").equals(session.get("register_code"))) {
                return Reply.errU("短信验证码错误");
            }
            if (password.length() < 6 || password.length() > 16) {
                return Reply.errU("密码须为 6 到 16 位");
            }
            if (taken(s, username)) {
                return Reply.errU("该手机号已注册");
            }
            session.remove("register_code");
            s.addUser(username, password, username).phone = username; // a new account is named by its username until it picks a nickname (UserInfoAty)
            return Reply.okU();
        });
    }

    private static boolean taken(Store s, String phone) {
        for (Store.User u : s.users.values()) {
            if (u.username.equals(phone) || u.phone.equals(phone)) {
                return true;
            }
        }
        return false;
    }
}
