package com.ralnodor.stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import javax.imageio.ImageIO;

/**
 * Backend stand-in: the in-memory data, seeded from stubs/backend/seed.txt (format described there) and the
 * placeholder image stubs/backend/placeholder.jpg. Types are plain public classes with public fields, so
 * every area's endpoints can read and change them; Backend runs one request at a time, so no locking is needed.
 * Areas that keep more data (follows, messages, trades...) keep it in their own classes.
 */
public final class Store {
    /** Seconds an access token lives. */
    public static final int TOKEN_SECONDS = 3600;

    public static final class User {
        public String id, username, password, nickname, intro = "", schoolid = "0", headiconid = "0";
        public String classid = "0", state = "0", phone = "", email = "";
        public int authstate, exp;
        public String lastlogintime = "", lastloginip = "";
    }

    public static final class Token {
        public String access, refresh, userid, scope = "basic";
        public long expiresAt;
    }

    public static final class Campus {
        public String id, schoolid, name, pickupAddress, pickupContact;
    }

    public static final class School {
        public String id, location, nameCh, nameEn, tag;
        public boolean needCaptcha;
        /** null, or the site where students verify directly (getSchoolAuthenticationApplyAbility). */
        public String directWebName, directWebUrl;
        public final List<Campus> campuses = new ArrayList<>();
    }

    public static final class ItemClass {
        public String id, fatherid, groupid, name;
    }

    public static final class Image {
        public String id, md5, ownerid;
        public byte[] bytes;
        /** Pixel size, 0 when the bytes don't decode. */
        public int width, height;
    }

    public static final class Item {
        public String id, sellerid, schoolid, location, classid, title, content = "", cover = "0", ean13 = "";
        public int price, oldprice, amount, degree, payment, transport;
        public List<String> images = new ArrayList<>();
        public long addtime, edittime;
        public boolean removed;
    }

    public static final class ItemReply {
        public String id, itemid, userid, content;
        public long addtime;
    }

    public static final class Exhibition {
        public String group, schoolid, imageUrl, url;
        public int weight;
    }

    public static final class Version {
        public int code;
        public String name, url, log, addtime;
    }

    /** An account at a school's own system, which campus authentication checks. */
    public static final class Student {
        public String schoolid, stuno, password, realname;
    }

    /** A campus authentication application (authtype 0: student number, real name, photo): pending. */
    public static final class AuthApply {
        public String userid, schoolid, stuno, realname, imageid;
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, School> schools = new LinkedHashMap<>();
    public final Map<String, ItemClass> classes = new LinkedHashMap<>();
    public final Map<String, Image> images = new LinkedHashMap<>();
    public final Map<String, Item> items = new LinkedHashMap<>();
    public final List<ItemReply> replies = new ArrayList<>();
    public final List<Exhibition> exhibitions = new ArrayList<>();
    public final List<Student> students = new ArrayList<>();
    public final List<AuthApply> authApplies = new ArrayList<>();
    /** Every non-empty search keyword, in order (getHottestSearch counts them). */
    public final List<String> searchLog = new ArrayList<>();
    public Version version = new Version();
    /**
     * getUserData's counts by key (value_follow, value_fan, value_item, value_exp, value_rank, value_rank_t,
     * value_newmsg, value_msg_send, value_msg_recv): an area that holds the data puts its function here in its
     * install(); a key without one reads 0.
     */
    public final Map<String, ToIntFunction<User>> counts = new LinkedHashMap<>();
    /** The placeholder image's bytes (seeded images, school icons). */
    public byte[] placeholder;
    private int nextId = 1000;

    /** A fresh id, unique across all kinds. */
    public String newId() {
        return String.valueOf(++nextId);
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }

    /** "yyyy-MM-dd HH:mm:ss" (BACKEND.md §0). */
    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    // ---- users and tokens

    public User user(String id) {
        return id == null ? null : users.get(id);
    }

    public User userByName(String username) {
        for (User u : users.values()) {
            if (u.username.equals(username)) {
                return u;
            }
        }
        return null;
    }

    /** The owner of a live access token, or null. */
    public User userByToken(String accessToken) {
        Token t = accessToken == null ? null : tokens.get(accessToken);
        if (t == null || t.expiresAt < System.currentTimeMillis()) {
            return null;
        }
        return user(t.userid);
    }

    /** Issues a new token pair for the user. */
    public Token issueToken(User user) {
        Token t = new Token();
        t.access = UUID.randomUUID().toString().replace("-", "");
        t.refresh = UUID.randomUUID().toString().replace("-", "");
        t.userid = user.id;
        t.expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000L;
        tokens.put(t.access, t);
        return t;
    }

    /** The count by key as getUserData reports it (see counts). */
    public int count(String key, User u) {
        ToIntFunction<User> f = counts.get(key);
        return f == null ? 0 : f.applyAsInt(u);
    }

    public User addUser(String username, String password, String nickname) {
        User u = new User();
        u.id = newId();
        u.username = username;
        u.password = password;
        u.nickname = nickname;
        users.put(u.id, u);
        return u;
    }

    // ---- schools, classes

    public Campus campus(String id) {
        for (School s : schools.values()) {
            for (Campus c : s.campuses) {
                if (c.id.equals(id)) {
                    return c;
                }
            }
        }
        return null;
    }

    // ---- images

    public Image addImage(byte[] bytes, String ownerid) {
        Image img = new Image();
        img.id = newId();
        img.bytes = bytes;
        img.md5 = md5(bytes);
        img.ownerid = ownerid;
        try {
            BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
            if (decoded != null) {
                img.width = decoded.getWidth();
                img.height = decoded.getHeight();
            }
        } catch (IOException | RuntimeException e) {
            // not an image the JDK reads: no size
        }
        images.put(img.id, img);
        return img;
    }

    /** The image's hash, or null for "0" / unknown ids (the client's "no image"). */
    public String hash(String imageid) {
        Image img = imageid == null ? null : images.get(imageid);
        return img == null ? null : img.md5;
    }

    /** {"hash": ...} as the replies nest it. */
    public Map<String, Object> hashObj(String imageid) {
        return Json.obj("hash", hash(imageid));
    }

    /** {"hash", "width", "height"} of an item cover; the sizes only when known. */
    public Map<String, Object> coverObj(String imageid) {
        Map<String, Object> cover = hashObj(imageid);
        Image img = images.get(imageid);
        if (img != null && img.width > 0) {
            cover.put("width", img.width);
            cover.put("height", img.height);
        }
        return cover;
    }

    /** A scheme-full URL of the image on img.market.example (as ImageManager builds them). */
    public String imageUrl(Image img, String size) {
        return "http://img.market.example/" + img.id + "/" + img.md5 + "-" + size + ".jpg";
    }

    public static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- items

    /** The item, removed or not; null when unknown. */
    public Item item(String id) {
        return id == null ? null : items.get(id);
    }

    public List<ItemReply> repliesOf(String itemid) {
        List<ItemReply> list = new ArrayList<>();
        for (ItemReply r : replies) {
            if (r.itemid.equals(itemid)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The user's items on sale (not removed). */
    public int activeItemCount(String userid) {
        int n = 0;
        for (Item it : items.values()) {
            if (!it.removed && it.sellerid.equals(userid)) {
                n++;
            }
        }
        return n;
    }

    // ---- seed

    /** The folder of seed.txt and placeholder.jpg: -Dbackend.dir, else stubs/backend under the working folder. */
    static Path dataDir() {
        return Paths.get(System.getProperty("backend.dir", "stubs/backend"));
    }

    static Store seeded() {
        Store s = new Store();
        try {
            s.placeholder = Files.readAllBytes(dataDir().resolve("placeholder.jpg"));
            for (String line : Files.readAllLines(dataDir().resolve("seed.txt"), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    s.seed(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in: cannot read seed data in " + dataDir().toAbsolutePath()
                    + " (run from the project folder or set -Dbackend.dir)", e);
        }
        return s;
    }

    private void seed(String[] f) {
        long minute = 60_000L;
        switch (f[0]) {
            case "school": {
                School sc = new School();
                sc.id = f[1];
                sc.location = f[2];
                sc.nameCh = f[3];
                sc.nameEn = f[4];
                sc.tag = f[5];
                sc.needCaptcha = "1".equals(f[6]);
                sc.directWebName = f[7].isEmpty() ? null : f[7];
                sc.directWebUrl = f[8].isEmpty() ? null : f[8];
                schools.put(sc.id, sc);
                break;
            }
            case "campus": {
                Campus c = new Campus();
                c.schoolid = f[1];
                c.id = f[2];
                c.name = f[3];
                c.pickupAddress = f[4];
                c.pickupContact = f[5];
                schools.get(c.schoolid).campuses.add(c);
                break;
            }
            case "student": {
                Student st = new Student();
                st.schoolid = f[1];
                st.stuno = f[2];
                st.password = f[3];
                st.realname = f[4];
                students.add(st);
                break;
            }
            case "class": {
                ItemClass c = new ItemClass();
                c.id = f[1];
                c.fatherid = f[2];
                c.groupid = f[3];
                c.name = f[4];
                classes.put(c.id, c);
                break;
            }
            case "version":
                version.code = Integer.parseInt(f[1]);
                version.name = f[2];
                version.url = f[3];
                version.log = f[4];
                version.addtime = f[5];
                break;
            case "user": {
                User u = new User();
                u.id = f[1];
                u.username = f[2];
                u.password = f[3];
                u.nickname = f[4];
                u.intro = f[5];
                u.schoolid = f[6];
                u.authstate = Integer.parseInt(f[7]);
                u.headiconid = "1".equals(f[8]) ? addImage(placeholder, u.id).id : "0";
                u.phone = f[9];
                u.exp = Integer.parseInt(f[10]);
                users.put(u.id, u);
                break;
            }
            case "item": {
                Item it = new Item();
                it.id = f[1];
                it.sellerid = f[2];
                it.schoolid = f[3];
                it.location = f[4];
                it.classid = f[5];
                it.title = f[6];
                it.price = Integer.parseInt(f[7]);
                it.oldprice = Integer.parseInt(f[8]);
                it.amount = Integer.parseInt(f[9]);
                it.degree = Integer.parseInt(f[10]);
                it.payment = Integer.parseInt(f[11]);
                it.transport = Integer.parseInt(f[12]);
                for (int i = Integer.parseInt(f[13]); i > 0; i--) {
                    it.images.add(addImage(placeholder, it.sellerid).id);
                }
                it.cover = it.images.isEmpty() ? "0" : it.images.get(0);
                it.addtime = it.edittime = System.currentTimeMillis() - Long.parseLong(f[14]) * minute;
                it.content = f[15];
                items.put(it.id, it);
                break;
            }
            case "reply": {
                ItemReply r = new ItemReply();
                r.id = newId();
                r.itemid = f[1];
                r.userid = f[2];
                r.addtime = System.currentTimeMillis() - Long.parseLong(f[3]) * minute;
                r.content = f[4];
                replies.add(r);
                break;
            }
            case "exhibition": {
                Exhibition e = new Exhibition();
                e.group = f[1];
                e.schoolid = f[2];
                e.weight = Integer.parseInt(f[3]);
                e.imageUrl = imageUrl(addImage(placeholder, "0"), "lg");
                e.url = f[4];
                exhibitions.add(e);
                break;
            }
            case "search":
                for (int i = Integer.parseInt(f[2]); i > 0; i--) {
                    searchLog.add(f[1]);
                }
                break;
            default:
                throw new IllegalArgumentException("seed.txt: unknown record " + f[0]);
        }
    }
}
