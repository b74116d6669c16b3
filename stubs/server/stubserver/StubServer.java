/*
 * A small stand-in for the app's backend server, for tests and local runs.
 * It keeps its state in memory, seeded at start from stubs/server/seed.json (relative to the working
 * directory), answers the app's form POSTs under /musicstore/mobile/... with the JSON envelope
 * {"status", "msg", "data"}, and serves the files it names (PDF scores, WAV tones, PNG banners,
 * uploaded photos) under /files/ at its own address. Payment is a billing service it does not stand
 * in for: it creates orders and never marks them paid; only test code may do that (see orders()).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {

    public static final String SEED_FILE = "stubs/server/seed.json";
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Settings of the pay request the app hands to the WeChat SDK (this server's own values). */
    static final String WX_APPID = "wx00stubserver00", WX_PARTNER = "1900000000", WX_KEY = "stubserver-sign-key";

    // ---------------------------------------------------------------- state (public for test code)

    /** A registered user; test code may change coin and the VIP dates directly. */
    public static class User {
        public int uId;
        public String username, password, nickname = "", photo = "", school = "", major = "", email = "";
        public int coin;
        /** Membership or trial period; null while unset. */
        public LocalDateTime vipStart, vipEnd;
        public Set<Integer> boughtSongs = new LinkedHashSet<>();
        public Set<Integer> favorites = new LinkedHashSet<>();
        /** Newest first. */
        public List<Consume> consumes = new ArrayList<>();
    }

    public static class Consume {
        public int consumeType; // 1 spend, 2 recharge
        public String consumeTime;
        public int coin;
        public float price;
    }

    public static class Order {
        public int id, uId, priceId, payMethod;
        public String orderNo, price, couponCode, createTime;
        /** Set only by test code: nothing in the server marks an order paid. */
        public boolean paid;
    }

    public static class Song {
        public int id, category, coin, downloadTimes;
        public String name, author, opern, audio, createTime, createBy;
    }

    public static class News {
        public int id, showFlag;
        public String title, bannerUrl, createTime, modifyTime, contentUrl, content;
    }

    /** A training item, course, blank paper or mock exam (TrainDetailsInfoModel's fields). */
    public static class Train {
        public int id, category, freeFlag;
        public String name, subCategory, opern, audio, exam, answer, paper, file;
        public long createTime, modifyTime;
    }

    public static class ExamCategory {
        public int id, priceId;
        public String name, price;
    }

    public static class Price {
        public int id, type, days, price, coin, gift;
        public String name, remark;
    }

    public static class Coupon {
        public int id, giftPrice;
        public String couponCode;
    }

    /** The shape of seed.json. */
    static class Seed {
        List<User> users = new ArrayList<>();
        List<Song> songs = new ArrayList<>();
        List<News> news = new ArrayList<>();
        Map<String, List<Train>> training = new HashMap<>();
        List<ExamCategory> examCategories = new ArrayList<>();
        List<Train> modelExams = new ArrayList<>();
        List<Price> prices = new ArrayList<>();
        List<Coupon> coupons = new ArrayList<>();
    }

    static class Upload {
        final String fileName;
        final byte[] bytes;
        Upload(String fileName, byte[] bytes) { this.fileName = fileName; this.bytes = bytes; }
    }

    /** A failed call: its status goes into the envelope. */
    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String msg) { super(msg); this.status = status; }
    }

    interface Route {
        Object handle(Map<String, String> p, Map<String, Upload> up) throws Exception;
    }

    private final Seed db;
    private final Map<String, Integer> sessions = new HashMap<>();   // token -> uId
    private final Map<String, String> smsCodes = new HashMap<>();    // phone -> code
    private final List<Order> orders = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();       // name -> bytes (null: made on first fetch)
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();   // unset values go out as null
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    // ---------------------------------------------------------------- public API

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        s.nameFiles();
        s.http.createContext("/musicstore/mobile/", s::serveApi);
        s.http.createContext("/files/", s::serveFile);
        s.pool = Executors.newCachedThreadPool();
        s.http.setExecutor(s.pool);
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("StubServer running at " + s.baseUrl() + "  (API: " + s.baseUrl() + "musicstore/mobile/...)");
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return base; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The live user object, or null. */
    public synchronized User user(String username) {
        return db.users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    /** The live list of orders (order/add appends; only test code sets paid). */
    public List<Order> orders() { return orders; }

    /** The last SMS code sent to the phone, or null. */
    public synchronized String lastCode(String phone) { return smsCodes.get(phone); }

    // ---------------------------------------------------------------- set-up

    private StubServer() throws IOException {
        Gson seedGson = new GsonBuilder().registerTypeAdapter(LocalDateTime.class,
                (JsonDeserializer<LocalDateTime>) (json, type, ctx) ->
                        json.getAsString().isEmpty() ? null : LocalDateTime.parse(json.getAsString(), DATE)).create();
        try (Reader r = Files.newBufferedReader(Paths.get(SEED_FILE), StandardCharsets.UTF_8)) {
            db = seedGson.fromJson(r, Seed.class);
        }
        routes();
    }

    /** Seed file fields hold file names: register each and turn it into this server's URL. */
    private void nameFiles() {
        for (Song s : db.songs) { s.opern = url(s.opern); s.audio = url(s.audio); }
        for (News n : db.news) { n.bannerUrl = url(n.bannerUrl); n.contentUrl = url(n.contentUrl); }
        List<Train> all = new ArrayList<>(db.modelExams);
        db.training.values().forEach(all::addAll);
        for (Train t : all) {
            t.opern = url(t.opern); t.audio = url(t.audio); t.exam = url(t.exam);
            t.answer = url(t.answer); t.paper = url(t.paper); t.file = url(t.file);
        }
    }

    private String url(String name) {
        if (name == null || name.isEmpty()) return "";
        files.put(name, null);
        return base + "files/" + name;
    }

    // ---------------------------------------------------------------- HTTP

    private void serveApi(HttpExchange ex) throws IOException {
        Map<String, Object> env = new LinkedHashMap<>();
        int httpStatus = 200;
        try {
            Map<String, String> p = new HashMap<>();
            Map<String, Upload> up = new HashMap<>();
            parseRequest(ex, p, up);
            String path = ex.getRequestURI().getPath().substring("/musicstore/mobile/".length());
            Route route = routes.get(path);
            if (route == null) throw new Fail(404, "没有这个接口: " + path);
            Object data;
            synchronized (this) { data = route.handle(p, up); }
            env.put("status", 200);
            env.put("msg", "ok");
            env.put("data", data == null ? new LinkedHashMap<>() : data);
        } catch (Fail f) {
            if (f.status == 404) httpStatus = 404;
            env.put("status", f.status);
            env.put("msg", f.getMessage());
        } catch (NumberFormatException e) {
            env.put("status", 400);
            env.put("msg", "参数错误");
        } catch (Exception e) {
            e.printStackTrace();
            env.put("status", 500);
            env.put("msg", "服务器错误");
        }
        send(ex, httpStatus, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        byte[] body;
        synchronized (this) {
            if (!files.containsKey(name)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            body = files.get(name);
            if (body == null) files.put(name, body = makeFile(name));
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = ext.equals("pdf") ? "application/pdf" : ext.equals("wav") ? "audio/wav"
                : ext.equals("png") ? "image/png" : ext.matches("jpe?g") ? "image/jpeg" : "application/octet-stream";
        send(ex, 200, type, body);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            if (!head) o.write(body);
        }
    }

    /** Form fields (query string, url-encoded body or multipart parts) into p, files into up. */
    private static void parseRequest(HttpExchange ex, Map<String, String> p, Map<String, Upload> up) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) { body = in.readAllBytes(); }
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.startsWith("multipart/form-data") && b.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1); // one char per byte
            for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                if (h < 0) continue;
                String head = part.substring(0, h), value = part.substring(h + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head);
                Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (!n.find()) continue;
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (f.find()) up.put(n.group(1), new Upload(f.group(1), bytes));
                else p.put(n.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static void decodeForm(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- routes

    private void routes() {
        // users
        routes.put("user/sendVCode", (p, up) -> {
            String phone = need(p, "phone");
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            System.out.println("[StubServer SMS] code for " + phone + ": " + code);
            return null;
        });
        routes.put("user/register", (p, up) -> {
            String name = need(p, "username"), pwd = need(p, "password");
            if (user(name) != null) throw new Fail(203, "用户已存在");
            String code = smsCodes.get(name);
            if (code == null || !code.equals(p.get("vcode"))) throw new Fail(204, "验证码错误");
            smsCodes.remove(name);
            User u = new User();
            u.uId = db.users.stream().mapToInt(x -> x.uId).max().orElse(0) + 1;
            u.username = name;
            u.password = pwd;
            db.users.add(u);
            return userJson(u, newSession(u));
        });
        routes.put("user/login", (p, up) -> {
            User u = user(need(p, "username"));
            if (u == null) throw new Fail(201, "用户不存在");
            if (!u.password.equals(p.get("password"))) throw new Fail(202, "密码错误");
            return userJson(u, newSession(u));
        });
        routes.put("user/logout", (p, up) -> {
            auth(p);
            sessions.remove(p.get("token"));
            return null;
        });
        routes.put("user/setInfo", (p, up) -> {
            User u = auth(p);
            if (p.containsKey("nickname")) u.nickname = p.get("nickname");
            if (p.containsKey("school")) u.school = p.get("school");
            if (p.containsKey("major")) u.major = p.get("major");
            if (p.containsKey("email")) u.email = p.get("email");
            return userJson(u, p.get("token"));
        });
        routes.put("user/uploadPhoto", (p, up) -> {
            User u = auth(p);
            Upload f = up.get("srcFile");
            if (f == null || f.bytes.length == 0) throw new Fail(400, "没有文件");
            String name = f.fileName; // kept as sent: the app looks for its own copy under that name
            files.put(name, f.bytes);
            u.photo = base + "files/" + name;
            return map("photo", u.photo);
        });
        routes.put("user/getVipInfo", (p, up) -> map("vipInfo", vipInfo(auth(p))));
        routes.put("user/addTry", (p, up) -> {
            User u = auth(p);
            if (u.vipEnd != null) throw new Fail(208, "已经试用或开通过会员");
            u.vipStart = LocalDateTime.now();
            u.vipEnd = u.vipStart.plusDays(2);
            return map("vipInfo", vipInfo(u));
        });
        routes.put("user/checkSongBuy", (p, up) -> {
            User u = auth(p);
            return map("buyFlag", u.boughtSongs.contains(song(p).id) ? 1 : 0);
        });
        routes.put("user/addConsume", (p, up) -> {
            User u = auth(p);
            Song s = song(p);
            if (!u.boughtSongs.contains(s.id)) {
                if (u.coin < s.coin) throw new Fail(206, "乐谱币不足");
                u.coin -= s.coin;
                u.boughtSongs.add(s.id);
                Consume c = new Consume();
                c.consumeType = 1;
                c.consumeTime = LocalDateTime.now().format(DATE);
                c.coin = s.coin;
                u.consumes.add(0, c);
            }
            return map("vipInfo", vipInfo(u));
        });
        routes.put("user/checkFavoriteBySong", (p, up) -> map("favoriteFlag", auth(p).favorites.contains(song(p).id) ? 1 : 0));
        routes.put("user/addFavorite", (p, up) -> { auth(p).favorites.add(song(p).id); return null; });
        routes.put("user/removeFavorite", (p, up) -> { auth(p).favorites.remove(song(p).id); return null; });
        routes.put("user/getFavorite", (p, up) -> {
            Set<Integer> fav = auth(p).favorites;
            List<Song> songs = new ArrayList<>();
            for (int id : fav) db.songs.stream().filter(s -> s.id == id).forEach(songs::add);
            return map("songList", page(songs, p));
        });
        routes.put("user/getConsumeList", (p, up) -> map("consumeList", page(auth(p).consumes, p)));

        // songs and news
        routes.put("song/getList", (p, up) -> {
            int cat = Integer.parseInt(p.getOrDefault("category", "0"));
            String q = p.getOrDefault("searchContent", "").trim().toLowerCase();
            return map("songList", page(filter(db.songs, s -> (cat == 0 || s.category == cat)
                    && (q.isEmpty() || s.name.toLowerCase().contains(q) || s.author.toLowerCase().contains(q))), p));
        });
        routes.put("song/addDownloadTimes", (p, up) -> {
            auth(p);
            Song s = song(p);
            s.downloadTimes++;
            return map("downloadTimes", s.downloadTimes);
        });
        routes.put("news/getList", (p, up) -> {
            String flag = p.getOrDefault("showFlag", "");
            return map("newsList", page(filter(db.news, n -> flag.isEmpty() || n.showFlag == Integer.parseInt(flag)), p));
        });

        // training
        for (String kind : new String[]{"listen", "sing", "voice", "musicTheory", "modelExam"}) {
            routes.put("trainning/" + kind + "/getList", (p, up) -> {
                auth(p);
                return map("trainningList", page(trainList(kind, p), p).stream()
                        .map(t -> map("id", t.id, "freeFlag", t.freeFlag, "name", t.name)).collect(Collectors.toList()));
            });
            routes.put("trainning/" + kind + "/getDetail", (p, up) -> {
                auth(p);
                return map("trainningDetail", byId(db.training.get(kind), p));
            });
        }
        routes.put("qualityCourse/getList", (p, up) -> {
            auth(p);
            return map("qualityCourseList", page(trainList("qualityCourse", p), p));
        });
        routes.put("trainning/opernDownload/getList", (p, up) -> {
            auth(p);
            return map("opernDownloadList", page(db.training.get("opernDownload"), p).stream()
                    .map(t -> map("id", t.id, "name", t.name, "file", t.file)).collect(Collectors.toList()));
        });

        // exam tab
        routes.put("modelexam/getCategoryList", (p, up) -> map("modelExamCategoryList", page(db.examCategories, p).stream()
                .map(c -> map("id", c.id, "name", c.name, "priceId", c.priceId, "price", c.price, "is_paid", false))
                .collect(Collectors.toList())));
        routes.put("modelexam/getBuyList", (p, up) -> {
            User u = auth(p);
            return map("buyList", filter(orders, o -> o.uId == u.uId && o.paid).stream()
                    .map(o -> map("priceId", o.priceId, "productId", o.orderNo)).collect(Collectors.toList()));
        });
        routes.put("modelexam/getModelExamList", (p, up) -> {
            auth(p);
            int cat = Integer.parseInt(need(p, "category"));
            return map("modelExamList", page(filter(db.modelExams, e -> e.category == cat), p).stream()
                    .map(e -> map("id", e.id, "name", e.name, "category", e.category)).collect(Collectors.toList()));
        });
        routes.put("modelexam/getModelExamDetail", (p, up) -> {
            auth(p);
            return map("modelExamDetail", byId(db.modelExams, p));
        });

        // orders and payment
        routes.put("order/getPriceList", (p, up) -> {
            String type = p.getOrDefault("type", "");
            return map("priceList", page(filter(db.prices, x -> type.isEmpty() || x.type == Integer.parseInt(type)), p));
        });
        routes.put("couponCode/check", (p, up) -> {
            auth(p);
            return map("coupon", coupon(need(p, "couponCode")));
        });
        routes.put("order/add", (p, up) -> {
            User u = auth(p);
            int priceId = Integer.parseInt(need(p, "priceId"));
            if (db.prices.stream().noneMatch(x -> x.id == priceId)) throw new Fail(400, "价格不存在");
            String code = p.getOrDefault("couponCode", "");
            if (!code.isEmpty()) coupon(code);
            Order o = new Order();
            o.id = orders.size() + 1;
            o.uId = u.uId;
            o.priceId = priceId;
            o.payMethod = Integer.parseInt(p.getOrDefault("payMethod", "1"));
            o.price = need(p, "price");
            o.couponCode = code;
            o.createTime = LocalDateTime.now().format(DATE);
            o.orderNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", o.id);
            orders.add(o);
            // WeChat Pay issues a real prepay id from its own order API. This stub does not call
            // it: it makes the id locally as "wx" plus the first 24 hex characters of an MD5 of
            // the order's fields.
            Map<String, Object> pay = map("appid", WX_APPID, "partnerid", WX_PARTNER,
                    "prepayid", "wx" + md5(o.orderNo + "|" + o.uId + "|" + o.priceId + "|" + o.price).substring(0, 24),
                    "noncestr", String.format("%032x", new BigInteger(128, random)),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            pay.put("sign", md5("appid=" + pay.get("appid") + "&noncestr=" + pay.get("noncestr") + "&package=Sign=WXPay&partnerid="
                    + pay.get("partnerid") + "&prepayid=" + pay.get("prepayid") + "&timestamp=" + pay.get("timestamp")
                    + "&key=" + WX_KEY).toUpperCase());
            return pay;
        });
    }

    // ---------------------------------------------------------------- helpers

    private String newSession(User u) {
        String token = new BigInteger(130, random).toString(32);
        sessions.put(token, u.uId);
        return token;
    }

    /** The logged-in user the request's uId and token name, else status 205. */
    private User auth(Map<String, String> p) {
        Integer uId = sessions.get(String.valueOf(p.get("token")));
        if (uId == null || !String.valueOf(uId).equals(p.get("uId"))) throw new Fail(205, "token无效，请重新登录");
        return db.users.stream().filter(u -> u.uId == uId).findFirst().orElseThrow(() -> new Fail(205, "token无效"));
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw new Fail(400, "缺少参数 " + key);
        return v;
    }

    private Song song(Map<String, String> p) {
        int id = Integer.parseInt(need(p, "sId"));
        return db.songs.stream().filter(s -> s.id == id).findFirst().orElseThrow(() -> new Fail(400, "曲目不存在"));
    }

    private static Train byId(List<Train> list, Map<String, String> p) {
        int id = Integer.parseInt(need(p, "id"));
        return list.stream().filter(t -> t.id == id).findFirst().orElseThrow(() -> new Fail(400, "内容不存在"));
    }

    private Coupon coupon(String code) {
        return db.coupons.stream().filter(c -> c.couponCode.equalsIgnoreCase(code)).findFirst()
                .orElseThrow(() -> new Fail(207, "邀请码无效"));
    }

    /** Items of a training list; category and subCategory filter when given. */
    private List<Train> trainList(String kind, Map<String, String> p) {
        String c = p.getOrDefault("category", "");
        int cat = c.isEmpty() ? 0 : Integer.parseInt(c);
        String sub = p.getOrDefault("subCategory", "");
        return filter(db.training.get(kind), t -> (cat <= 0 || t.category == cat) && (sub.isEmpty() || sub.equals(t.subCategory)));
    }

    private static <T> List<T> filter(List<T> list, Predicate<T> keep) {
        return list.stream().filter(keep).collect(Collectors.toList());
    }

    /** start is an offset, size a count; without them the whole list. */
    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int start = Integer.parseInt(p.getOrDefault("start", "0"));
        int size = p.containsKey("size") ? Integer.parseInt(p.get("size")) : list.size();
        return new ArrayList<>(list.subList(Math.min(Math.max(start, 0), list.size()), Math.min(Math.max(start, 0) + size, list.size())));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Map<String, Object> userJson(User u, String token) {
        return map("uId", u.uId, "token", token, "username", u.username, "nickname", u.nickname, "photo", u.photo,
                "school", u.school, "major", u.major, "email", u.email, "vipInfo", vipInfo(u));
    }

    private static Map<String, Object> vipInfo(User u) {
        boolean vip = u.vipEnd != null && u.vipEnd.isAfter(LocalDateTime.now());
        return map("flag", vip ? 1 : 0, "coin", u.coin,
                "startDate", u.vipStart == null ? null : u.vipStart.format(DATE),
                "endDate", u.vipEnd == null ? null : u.vipEnd.format(DATE));
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- generated files

    /** Makes a named file: .pdf two A4 pages with staves and the title, .wav a tone, .png a solid colour. */
    static byte[] makeFile(String name) throws IOException {
        String stem = name.substring(0, name.lastIndexOf('.'));
        int hash = stem.hashCode() & 0x7fffffff;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (name.endsWith(".pdf")) {
            String title = Character.toUpperCase(stem.charAt(0)) + stem.substring(1).replace('-', ' ');
            try (PDDocument doc = new PDDocument()) {
                for (int page = 1; page <= 2; page++) {
                    PDPage pg = new PDPage(PDRectangle.A4);
                    doc.addPage(pg);
                    try (PDPageContentStream c = new PDPageContentStream(doc, pg)) {
                        c.beginText();
                        c.setFont(PDType1Font.HELVETICA, 24);
                        c.newLineAtOffset(60, 770);
                        c.showText(title + " - page " + page);
                        c.endText();
                        c.setLineWidth(0.8f);
                        for (int staff = 0; staff < 8; staff++)
                            for (int line = 0; line < 5; line++) {
                                float y = 700 - staff * 80 - line * 8;
                                c.moveTo(60, y);
                                c.lineTo(535, y);
                            }
                        c.stroke();
                    }
                }
                doc.save(out);
            }
        } else if (name.endsWith(".wav")) {
            int rate = 8000, n = rate; // one second, 16-bit mono
            double freq = 262 * Math.pow(2, (hash % 12) / 12.0);
            out.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            le(out, 36 + n * 2, 4);
            out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            le(out, 16, 4); le(out, 1, 2); le(out, 1, 2); le(out, rate, 4); le(out, rate * 2, 4); le(out, 2, 2); le(out, 16, 2);
            out.write("data".getBytes(StandardCharsets.US_ASCII));
            le(out, n * 2, 4);
            for (int i = 0; i < n; i++) le(out, (int) (Math.sin(2 * Math.PI * freq * i / rate) * 8000), 2);
        } else {
            BufferedImage img = new BufferedImage(720, 320, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(Color.getHSBColor((hash % 360) / 360f, 0.5f, 0.9f));
            g.fillRect(0, 0, 720, 320);
            g.dispose();
            ImageIO.write(img, "png", out);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) out.write((v >> (8 * i)) & 0xff);
    }
}
