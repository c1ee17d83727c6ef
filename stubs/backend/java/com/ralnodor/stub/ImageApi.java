/*
 * Serves a stored image only when both its id and its md5 match the path, and serves the one Store
 * placeholder as the icon of every known school. Uploads are Base64 decoded and must be between 1
 * byte and 4 << 20 = 4194304 bytes.
 */
package com.ralnodor.stub;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Backend stand-in: images (BACKEND.md §7): GET /<imageid>/<md5>-<size>.jpg on the image hosts, school icons,
 * and POST /images/add (Base64 in a form field).
 */
final class ImageApi {
    private static final Pattern IMAGE = Pattern.compile("/(\\w+)/(\\w+)-(sm|md|lg|xl)\\.jpg");
    private static final Pattern SCHOOL_ICON = Pattern.compile("/image/schools/([^/]+)/icon\\.gif");
    private static final int MAX_BYTES = 4 << 20;

    private ImageApi() {
    }

    static void install(Backend b) {
        Store s = b.store;
        b.onMatch(IMAGE.pattern(), req -> {
            Matcher m = IMAGE.matcher(req.path);
            Store.Image img = m.matches() ? s.images.get(m.group(1)) : null;
            return img != null && img.md5.equals(m.group(2)) ? Reply.image(img.bytes) : Reply.status(404);
        });
        b.onMatch(SCHOOL_ICON.pattern(), req -> {
            Matcher m = SCHOOL_ICON.matcher(req.path);
            return m.matches() && s.schools.containsKey(m.group(1)) ? Reply.image(s.placeholder) : Reply.status(404);
        });
        b.on("/images/add", req -> {
            Store.User u = req.user();
            if (u == null) {
                return Reply.errE("登录已失效，请重新登录");
            }
            String field = req.param("fileElementName").isEmpty() ? "fileToUpload" : req.param("fileElementName");
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(req.param(field));
            } catch (IllegalArgumentException e) {
                return Reply.errE("图片数据有误");
            }
            if (bytes.length == 0) {
                return Reply.errE("请选择图片");
            }
            if (bytes.length > MAX_BYTES) {
                return Reply.errE("图片太大");
            }
            return Reply.okE("imageid", s.addImage(bytes, u.id).id);
        });
    }
}
