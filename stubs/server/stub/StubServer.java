/*
 * Serves, on a JDK HttpServer bound to localhost, one in-memory backend that the app and tests
 * share. The constructor loads the seed, and start() must run before port(), base() or stop() are
 * used. handle() reads each body and merges query and form arguments into one map. It then routes
 * by path to a coloured PNG, the hub, the directions answer, the staff calls or the AM endpoint
 * switch, and writes the result map as Gson JSON; an HttpError sets the status code. Account,
 * site, request and mail state is reached through synchronized methods, and every call except
 * login, registration and the password calls needs the token that loginOk issued. Staff methods
 * change requests and push() queues events for each open hub stream of that user, whose connect
 * thread writes them until it takes the close marker.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stands in for everything the app talks to over the network: the app's backend web server (the
 * AM... endpoints that AMHTTPClient calls, the logo images, and the SignalR hub under /signalr),
 * the directions service (/maps/api/directions/json) and the site staff's side (replies to
 * requests, read receipts, request status; as methods tests call and as small calls under
 * /staff/ for manual runs).
 * All state is in memory, loaded from stubs/server/seed.json (relative to the working directory,
 * or the file the system property stub.seed names). Run alone with: java stub.StubServer [port].
 */
public class StubServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String CLOSE = "close";

    // ------------------------------------------------------------------ state

    /** Seed file layout; the lists below are copied out of it. */
    private static class Seed {
        List<Category> categories;
        List<Access> accessibility;
        List<Site> sites;
        List<Partner> partners;
        List<Promotion> promotions;
        List<Option> profileOptions;
        List<InfoField> userInfoFields;
        Map<String, double[]> postcodes;
        List<User> users;
    }

    static class Category {
        long key;
        String name;
        String logo;
        int rank;
        List<Category> subcategories = new ArrayList<>();
    }

    static class Access {
        long key;
        String description;
        String logo;
    }

    static class Site {
        long key;
        String name;
        long category;
        long subcategory;
        double lat;
        double lng;
        String address;
        String postcode;
        String description;
        String contactname;
        String contacttelephone;
        String contactemail;
        String logoimageurl;
        boolean assistancerequests;
        List<Long> access = new ArrayList<>();
        String promotionDetails;
    }

    static class Partner {
        long key;
        String name;
        String logo;
        boolean home;
        boolean app;
        String link1;
        String link2;
    }

    static class Promotion {
        long key;
        String title;
        String text;
        String logo;
        boolean home;
        boolean registration;
        String textRegistered1;
        String textRegistered2;
        String endtime;
    }

    static class Option {
        long key;
        String text;
        int rank;
    }

    static class InfoField {
        String key;
        String description;
        int mandatory;
        int login;
    }

    /** The permit (badge) state, as the BBadgeInfo model reads it. */
    public static class Badge {
        public int status = -1;
        public String badgeID = "";
        public String text = "No badge submitted";
        public String vrm1 = "";
        public String vrm2 = "";
        public String validTo = "";
    }

    public static class Server {
        public long key;
        public String name;
        public String url;
    }

    /** One account; a pre-registered user has no password. */
    public static class User {
        public String email;
        public String password;
        public String token;
        public boolean emailConfirmed;
        public Map<String, String> info = new LinkedHashMap<>();
        public List<Long> profile = new ArrayList<>();
        public List<Long> favourites = new ArrayList<>();
        public List<Long> promotions = new ArrayList<>();
        public Badge bbStatus = new Badge();
        public List<Server> server = new ArrayList<>();
        // What the app sent, kept for the tests.
        public String resetCode;
        public String pushToken;
        public Map<String, String> deviceInfo;
        public double[] location;
        public byte[] badgeFront;
        public byte[] badgeRear;
        public String popupHeader;
        public String popupMsg;
        public List<String> acknowledged = new ArrayList<>();
    }

    /** An assistance request, with the field names of the app's Request model. */
    public static class Request {
        public long key;
        public String dateCreated;
        public String dateUpdated;
        public double siteLat;
        public double siteLng;
        public int siteKey;
        public String siteName;
        public String sitelogoimageurl;
        public String requestDetails;
        public String travelDetails;
        public int status;
        public boolean requestRead;
        public List<Message> messages = new ArrayList<>();
        public transient String email;
    }

    /** A message of a request; manager is null for the user's own messages. */
    public static class Message {
        public int key;
        public String text;
        public String manager;
        public String createDate;
        public String sentDate;
        public String readDate;
        public long requestId;
    }

    private final List<Category> categories;
    private final Map<Long, Access> access = new HashMap<>();
    private final Map<Long, Site> sites = new LinkedHashMap<>();
    private final List<Partner> partners;
    private final List<Promotion> promotions;
    private final List<Option> options;
    private final List<InfoField> fields;
    private final Map<String, double[]> postcodes = new LinkedHashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, List<String>> mails = new HashMap<>();
    private long nextRequestKey = 100;
    private int nextMessageKey = 1000;
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;
    private boolean verbose;

    /** Loads the seed: the file the system property stub.seed names, else stubs/server/seed.json. */
    public StubServer() throws IOException {
        String path = System.getProperty("stub.seed", "stubs/server/seed.json");
        Seed seed;
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(r, Seed.class);
        }
        categories = seed.categories;
        for (Access a : seed.accessibility) {
            access.put(a.key, a);
        }
        for (Site s : seed.sites) {
            sites.put(s.key, s);
        }
        partners = seed.partners;
        promotions = seed.promotions;
        options = seed.profileOptions;
        fields = seed.userInfoFields;
        for (Map.Entry<String, double[]> e : seed.postcodes.entrySet()) {
            postcodes.put(postcodeKey(e.getKey()), e.getValue());
        }
        for (User u : seed.users) {
            u.email = normEmail(u.email);
            users.put(u.email, u);
        }
    }

    // ------------------------------------------------------------------ life cycle

    /** Serves on localhost at the given port (0 = any free port). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Closes the hub streams and the server. */
    public void stop() {
        for (HubConn c : hub.values()) {
            c.queue.offer(CLOSE);
        }
        hub.clear();
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer s = new StubServer();
        s.verbose = true;
        s.start(port);
        System.out.println("Stub server on " + s.base());
        new CountDownLatch(1).await();
    }

    private String base() {
        return "http://localhost:" + port();
    }

    // ------------------------------------------------------------------ HTTP

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> p = params(ex, body);
            if (path.equals("/signalr/connect")) {
                hubConnect(ex, p);
                return;
            }
            Object answer;
            if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", png(path));
                return;
            } else if (path.startsWith("/signalr/")) {
                answer = hubCall(path.substring("/signalr/".length()), p);
            } else if (path.equals("/maps/api/directions/json")) {
                answer = directions(p);
            } else if (path.startsWith("/staff/")) {
                answer = staff(path.substring("/staff/".length()), p);
            } else {
                answer = endpoint(path.substring(1), p, body, bearer(ex));
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } catch (HttpError e) {
            code = e.code;
            send(ex, e.code, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            code = 500;
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            if (verbose) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Query args, plus the form args of a form-urlencoded body. */
    private static Map<String, String> params(HttpExchange ex, byte[] body) {
        Map<String, String> m = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), m);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), m);
        }
        return m;
    }

    private static void parseForm(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h != null && h.startsWith("Bearer ")) {
            return h.substring("Bearer ".length()).trim();
        }
        return null;
    }

    // ------------------------------------------------------------------ endpoints

    private synchronized Object endpoint(String name, Map<String, String> p, byte[] body, String token)
            throws HttpError {
        switch (name) {
            case "AMLogin":
                return login(p);
            case "AMRegistrationUnconfirmed":
                return register(p);
            case "AMRetrievePassword":
                return retrievePassword(p);
            case "AMChangePassword":
                return changePassword(p);
            default:
                break;
        }
        User u = userByToken(token);
        if (u == null) {
            throw new HttpError(401, "not authorised");
        }
        switch (name) {
            case "AMResendEmail":
                mailConfirmation(u);
                return ok();
            case "AMGetCategories":
                return getCategories();
            case "AMGetPartners":
                return listAnswer("partners", partners);
            case "AMGetPromotions":
                return getPromotions(u);
            case "AMRegisterForPromotion":
                return registerForPromotion(u, p);
            case "AMGetFavourites":
                return getFavourites(u);
            case "AMUpdateFavourites":
                u.favourites = siteKeys(p.get("arguments"));
                return ok();
            case "AMGetSitesByDistance":
                return siteList(byDistance(inCategory(p), num(p.get("lat")), num(p.get("lng"))));
            case "AMGetSitesByDistanceAndPostcode":
                return sitesByPostcode(p);
            case "AMGetSitesByDistanceAndKeyword":
                return sitesByKeyword(p);
            case "AMGetSitesByList":
                return siteList(sitesOf(siteKeys(p.get("list"))));
            case "AMGetSiteDetail":
                return siteDetail(site(p.get("siteID")));
            case "AMGetRequests":
                return getRequests(u);
            case "AMAssistanceRequest":
                return newRequest(u, p);
            case "AMCancelActiveRequests":
                return cancelRequests(u, p);
            case "AMMessage":
                return newMessage(u, p);
            case "AMMarkMessagesRead":
                return markStaffMessagesRead(u, p);
            case "AMGetProfile":
                return getProfile(u);
            case "AMGetProfileList":
                return listAnswer("profile", ranked(options));
            case "AMUpdateUserInfo":
                for (InfoField f : fields) {
                    if (p.containsKey(f.key)) {
                        u.info.put(f.key, p.get(f.key));
                    }
                }
                return ok();
            case "AMUpdateProfile":
                u.profile = optionKeys(p.get("arguments"));
                return ok();
            case "AMUpdateBBInfo":
                if (p.containsKey("vrm1")) {
                    u.bbStatus.vrm1 = p.get("vrm1");
                }
                if (p.containsKey("vrm2")) {
                    u.bbStatus.vrm2 = p.get("vrm2");
                }
                return ok();
            case "AMSubmitBadge":
            case "AMSubmitBadgeRear":
                if (name.equals("AMSubmitBadge")) {
                    u.badgeFront = body;
                } else {
                    u.badgeRear = body;
                }
                u.bbStatus.status = 1;
                u.bbStatus.text = "Pending Approval";
                return ok();
            case "AMSetDeviceInfo":
                u.deviceInfo = new LinkedHashMap<>(p);
                return ok();
            case "AMSetDeviceToken":
                u.pushToken = p.get("pushToken");
                Map<String, String> tokenAnswer = new LinkedHashMap<>();
                tokenAnswer.put("success", "1");
                return tokenAnswer;
            case "AMPopupCheck":
                return popupCheck(u);
            case "AMUpdateLocation":
                u.location = new double[]{num(p.get("lat")), num(p.get("lon"))};
                return ok();
            default:
                throw new HttpError(404, "no endpoint " + name);
        }
    }

    private static Map<String, Object> ok() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", 1);
        return m;
    }

    /**
     * A list answer with its ticks: the list tables of the app keep a list whose ticks they
     * already hold, so ticks are a hash of the content and change whenever the content does.
     */
    private static Map<String, Object> listAnswer(String field, Object list) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ticks", ticks(list));
        m.put(field, list);
        return m;
    }

    private static long ticks(Object content) {
        long h = 0xcbf29ce484222325L;
        for (byte b : GSON.toJson(content).getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        return (h & 0xFFFFFFFFFFFFFL) + 1;
    }

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> login(Map<String, String> p) {
        User u = users.get(normEmail(p.get("email")));
        if (u != null && u.password == null) {
            return failure("No password has been set for this account yet.");
        }
        if (u == null || !u.password.equals(p.get("password"))) {
            return failure("Incorrect email address or password.");
        }
        return loginOk(u);
    }

    /** Creates an account, or sets the password of a pre-registered one, and logs it in. */
    private Map<String, Object> register(Map<String, String> p) {
        String email = normEmail(p.get("email"));
        String password = p.get("password");
        if (!email.contains("@")) {
            return failure("Please enter a valid email address.");
        }
        if (password == null || password.isEmpty()) {
            return failure("Please enter a password.");
        }
        User u = users.get(email);
        if (u != null && u.password != null) {
            return failure("An account with this email address already exists.");
        }
        if (u == null) {
            u = new User();
            u.email = email;
            users.put(email, u);
        }
        u.password = password;
        for (String k : new String[]{"firstName", "lastName"}) {
            if (p.get(k) != null && !p.get(k).isEmpty()) {
                u.info.put(k, p.get(k));
            }
        }
        mailConfirmation(u);
        return loginOk(u);
    }

    /** "Mails" a numeric code that AMChangePassword takes. */
    private Map<String, Object> retrievePassword(Map<String, String> p) {
        User u = users.get(normEmail(p.get("email")));
        if (u == null) {
            return failure("No account was found for this email address.");
        }
        u.resetCode = String.valueOf(100000 + random.nextInt(900000));
        mail(u.email, "Your password reset code is " + u.resetCode);
        Map<String, Object> m = ok();
        m.put("error", "");
        return m;
    }

    private Map<String, Object> changePassword(Map<String, String> p) {
        User u = users.get(normEmail(p.get("email")));
        if (u == null) {
            return failure("No account was found for this email address.");
        }
        String code = p.get("code") == null ? "" : p.get("code").trim();
        if (u.resetCode == null || !u.resetCode.equals(code)) {
            return failure("The code is not valid.");
        }
        String password = p.get("password");
        if (password == null || password.isEmpty()) {
            return failure("Please enter a password.");
        }
        u.password = password;
        u.resetCode = null;
        return loginOk(u);
    }

    private static Map<String, Object> failure(String error) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", 0);
        m.put("error", error);
        return m;
    }

    private Map<String, Object> loginOk(User u) {
        if (u.token == null) {
            u.token = UUID.randomUUID().toString().replace("-", "");
        }
        Map<String, Object> m = ok();
        m.put("error", "");
        m.put("token", u.token);
        m.put("info", userInfo(u));
        return m;
    }

    private void mailConfirmation(User u) {
        mail(u.email, "Please confirm your email address: " + base() + "/staff/confirm?email="
                + URLEncoder.encode(u.email, StandardCharsets.UTF_8));
    }

    private void mail(String email, String text) {
        mails.computeIfAbsent(email, k -> new ArrayList<>()).add(text);
    }

    private User userByToken(String token) {
        if (token == null) {
            return null;
        }
        for (User u : users.values()) {
            if (token.equals(u.token)) {
                return u;
            }
        }
        return null;
    }

    private static String normEmail(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    // ------------------------------------------------------------------ profile

    /** The user's details as UserInfo entries; rank is the position, as the app's store keys them. */
    private List<Map<String, Object>> userInfo(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (InfoField f : fields) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", f.key);
            m.put("text", u.info.getOrDefault(f.key, ""));
            m.put("description", f.description);
            m.put("mandatory", f.mandatory);
            m.put("rank", list.size());
            m.put("login", f.login);
            list.add(m);
        }
        return list;
    }

    private Map<String, Object> getProfile(User u) {
        List<Option> chosen = new ArrayList<>();
        for (Option o : ranked(options)) {
            if (u.profile.contains(o.key)) {
                chosen.add(o);
            }
        }
        List<Server> servers = new ArrayList<>();
        for (Server s : u.server) {
            Server c = new Server();
            c.key = s.key;
            c.name = s.name;
            c.url = s.url.replace("{base}", base());
            servers.add(c);
        }
        Map<String, Object> m = ok();
        m.put("emailConfirmed", u.emailConfirmed);
        m.put("profile", chosen);
        m.put("info", userInfo(u));
        m.put("bbStatus", u.bbStatus);
        m.put("server", servers);
        m.put("ticks", ticks(m));
        return m;
    }

    private static List<Option> ranked(List<Option> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).rank = i;
        }
        return list;
    }

    private List<Long> optionKeys(String csv) {
        List<Long> keys = new ArrayList<>();
        for (long k : longs(csv)) {
            for (Option o : options) {
                if (o.key == k && !keys.contains(k)) {
                    keys.add(k);
                }
            }
        }
        return keys;
    }

    private Map<String, Object> popupCheck(User u) {
        Map<String, Object> m = ok();
        m.put("header", u.popupMsg == null ? "" : u.popupHeader);
        m.put("msg", u.popupMsg == null ? "" : u.popupMsg);
        u.popupHeader = null;
        u.popupMsg = null;
        return m;
    }

    // ------------------------------------------------------------------ categories, partners, offers

    private Map<String, Object> getCategories() {
        for (int i = 0; i < categories.size(); i++) {
            Category c = categories.get(i);
            c.rank = i;
            for (int j = 0; j < c.subcategories.size(); j++) {
                c.subcategories.get(j).rank = j;
            }
        }
        return listAnswer("categories", categories);
    }

    private Map<String, Object> getPromotions(User u) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Promotion o : promotions) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", o.key);
            m.put("title", o.title);
            m.put("text", o.text);
            m.put("logo", o.logo);
            m.put("home", o.home);
            m.put("rank", list.size());
            m.put("registration", o.registration);
            m.put("registered", u.promotions.contains(o.key));
            m.put("textRegistered1", o.textRegistered1);
            m.put("textRegistered2", o.textRegistered2);
            m.put("endtime", o.endtime);
            list.add(m);
        }
        return listAnswer("promotions", list);
    }

    private Map<String, Object> registerForPromotion(User u, Map<String, String> p) {
        long id = (long) num(p.get("id"));
        for (Promotion o : promotions) {
            if (o.key == id && o.registration) {
                if (!u.promotions.contains(id)) {
                    u.promotions.add(id);
                }
                return ok();
            }
        }
        return failure("No offer to register for.");
    }

    private Map<String, Object> getFavourites(User u) {
        Map<String, Object> m = listAnswer("list", u.favourites);
        m.put("success", 1);
        return m;
    }

    // ------------------------------------------------------------------ sites

    private Map<String, Object> siteList(List<Site> list) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Site s : list) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("key", s.key);
            m.put("category", s.category);
            m.put("subcategory", s.subcategory);
            m.put("name", s.name);
            m.put("lat", s.lat);
            m.put("lng", s.lng);
            m.put("logoimageurl", s.logoimageurl);
            out.add(m);
        }
        return listAnswer("sites", out);
    }

    /** The listed sites (all but site 0, the organisation) in the given category and subcategory. */
    private List<Site> inCategory(Map<String, String> p) {
        long cat = (long) num(p.get("category"));
        long sub = (long) num(p.get("subcategory"));
        List<Site> list = new ArrayList<>();
        for (Site s : sites.values()) {
            if (s.key != 0 && (cat <= 0 || s.category == cat) && (sub <= 0 || s.subcategory == sub)) {
                list.add(s);
            }
        }
        return list;
    }

    private static List<Site> byDistance(List<Site> list, double lat, double lng) {
        list.sort(Comparator.comparingDouble((Site s) -> metres(lat, lng, s.lat, s.lng))
                .thenComparingLong(s -> s.key));
        return list;
    }

    /** Sites by distance from the postcode's point; an unknown postcode falls back to its district. */
    private Map<String, Object> sitesByPostcode(Map<String, String> p) {
        String key = postcodeKey(p.get("postcode"));
        double[] at = postcodes.get(key);
        if (at == null && key.length() > 3) {
            String district = key.substring(0, key.length() - 3);
            for (Map.Entry<String, double[]> e : postcodes.entrySet()) {
                if (e.getKey().substring(0, e.getKey().length() - 3).equals(district)) {
                    at = e.getValue();
                    break;
                }
            }
        }
        if (at == null) {
            return siteList(new ArrayList<>());
        }
        return siteList(byDistance(inCategory(p), at[0], at[1]));
    }

    /** Sites whose name, description or category names hold the keyword; by distance when a point is given. */
    private Map<String, Object> sitesByKeyword(Map<String, String> p) {
        String word = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
        List<Site> list = new ArrayList<>();
        if (!word.isEmpty()) {
            for (Site s : sites.values()) {
                String text = (s.name + " " + s.description + " " + categoryNames(s)).toLowerCase(Locale.ROOT);
                if (s.key != 0 && text.contains(word)) {
                    list.add(s);
                }
            }
        }
        if (p.containsKey("lat") && p.containsKey("lng")) {
            byDistance(list, num(p.get("lat")), num(p.get("lng")));
        } else {
            list.sort(Comparator.comparing((Site s) -> s.name));
        }
        return siteList(list);
    }

    private String categoryNames(Site s) {
        StringBuilder sb = new StringBuilder();
        for (Category c : categories) {
            if (c.key == s.category) {
                sb.append(c.name);
                for (Category sub : c.subcategories) {
                    if (sub.key == s.subcategory) {
                        sb.append(' ').append(sub.name);
                    }
                }
            }
        }
        return sb.toString();
    }

    private List<Long> siteKeys(String csv) {
        List<Long> keys = new ArrayList<>();
        for (long k : longs(csv)) {
            if (sites.containsKey(k) && k != 0 && !keys.contains(k)) {
                keys.add(k);
            }
        }
        return keys;
    }

    private List<Site> sitesOf(List<Long> keys) {
        List<Site> list = new ArrayList<>();
        for (long k : keys) {
            list.add(sites.get(k));
        }
        return list;
    }

    private Site site(String id) throws HttpError {
        Site s = null;
        try {
            s = sites.get(Long.parseLong(id == null ? "" : id.trim()));
        } catch (NumberFormatException e) {
            // answered below
        }
        if (s == null) {
            throw new HttpError(404, "no site " + id);
        }
        return s;
    }

    private Map<String, Object> siteDetail(Site s) {
        List<Access> list = new ArrayList<>();
        for (long k : s.access) {
            list.add(access.get(k));
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("key", s.key);
        d.put("category", s.category);
        d.put("subcategory", s.subcategory);
        d.put("name", s.name);
        d.put("description", s.description);
        d.put("address", s.address);
        d.put("postcode", s.postcode);
        d.put("contactname", s.contactname);
        d.put("contactemail", s.contactemail);
        d.put("contacttelephone", s.contacttelephone);
        d.put("logoimageurl", s.logoimageurl);
        d.put("lat", s.lat);
        d.put("lng", s.lng);
        d.put("accessibility", list);
        d.put("assistancerequests", s.assistancerequests);
        d.put("canRate", false);
        d.put("averageRating", 0);
        d.put("numberOfRatings", 0);
        d.put("haslogoimage", s.logoimageurl != null && !s.logoimageurl.isEmpty());
        d.put("hasPromotion", s.promotionDetails != null && !s.promotionDetails.isEmpty());
        d.put("promotionDetails", s.promotionDetails == null ? "" : s.promotionDetails);
        return listAnswer("siteDetail", d);
    }

    // ------------------------------------------------------------------ requests and messages

    private Map<String, Object> getRequests(User u) {
        List<Request> list = requestsOf(u.email);
        Collections.reverse(list);
        Map<String, Object> m = listAnswer("requests", list);
        m.put("success", 1);
        m.put("unread", unread(u));
        return m;
    }

    private List<Request> requestsOf(String email) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) {
            if (r.email.equals(email)) {
                list.add(r);
            }
        }
        return list;
    }

    /** Staff messages the user has not read yet. */
    private int unread(User u) {
        int n = 0;
        for (Request r : requestsOf(u.email)) {
            for (Message m : r.messages) {
                if (m.manager != null && m.readDate == null) {
                    n++;
                }
            }
        }
        return n;
    }

    private Request request(User u, String id) throws HttpError {
        Request r = request((long) num(id));
        if (r == null || (u != null && !r.email.equals(u.email))) {
            throw new HttpError(404, "no request " + id);
        }
        return r;
    }

    private Request request(long id) {
        for (Request r : requests) {
            if (r.key == id) {
                return r;
            }
        }
        return null;
    }

    private Map<String, Object> newRequest(User u, Map<String, String> p) throws HttpError {
        Site s = site(p.get("siteID"));
        if (!s.assistancerequests) {
            return failure("This site does not take assistance requests.");
        }
        Request r = new Request();
        r.key = nextRequestKey++;
        r.email = u.email;
        r.dateCreated = now();
        r.dateUpdated = r.dateCreated;
        r.siteKey = (int) s.key;
        r.siteLat = s.lat;
        r.siteLng = s.lng;
        r.siteName = s.name;
        r.sitelogoimageurl = s.logoimageurl;
        r.requestDetails = p.getOrDefault("requestDetails", "");
        r.travelDetails = p.getOrDefault("travelDetails", "");
        r.status = 1;
        requests.add(r);
        Map<String, Object> m = ok();
        m.put("requestID", r.key);
        return m;
    }

    private Map<String, Object> cancelRequests(User u, Map<String, String> p) {
        long site = (long) num(p.get("siteID"));
        int n = 0;
        for (Request r : requestsOf(u.email)) {
            if (r.siteKey == site && r.status < 3) {
                r.status = 4;
                r.dateUpdated = now();
                n++;
            }
        }
        Map<String, Object> m = ok();
        m.put("cancelled", n);
        return m;
    }

    /** Adds the user's message; answers the app's tempKey with the message's key and sent date. */
    private Map<String, String> newMessage(User u, Map<String, String> p) throws HttpError {
        Request r = request(u, p.get("requestID"));
        Message m = new Message();
        m.key = nextMessageKey++;
        m.text = p.getOrDefault("message", "");
        m.sentDate = now();
        m.createDate = p.getOrDefault("created", m.sentDate);
        m.requestId = r.key;
        r.messages.add(m);
        r.dateUpdated = m.sentDate;
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("tempKey", p.getOrDefault("tempKey", "0"));
        answer.put("date", m.sentDate);
        answer.put("key", String.valueOf(m.key));
        return answer;
    }

    private Map<String, String> markStaffMessagesRead(User u, Map<String, String> p) throws HttpError {
        Request r = request(u, p.get("requestID"));
        for (Message m : r.messages) {
            if (m.manager != null && m.readDate == null) {
                m.readDate = now();
            }
        }
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("success", "1");
        answer.put("unread", String.valueOf(unread(u)));
        return answer;
    }

    // ------------------------------------------------------------------ staff side

    /** Staff reply to a request: adds a staff message and pushes newMsgNotificationToMobileUser. */
    public synchronized long reply(long requestId, String text) {
        Request r = request(requestId);
        Message m = new Message();
        m.key = nextMessageKey++;
        m.text = text;
        Site s = sites.get((long) r.siteKey);
        m.manager = s != null && s.contactname != null ? s.contactname : "Staff";
        m.sentDate = now();
        m.createDate = m.sentDate;
        m.requestId = r.key;
        r.messages.add(m);
        r.dateUpdated = m.sentDate;
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("messageID", String.valueOf(m.key));
        push(r.email, "newMsgNotificationToMobileUser", payload);
        return m.key;
    }

    /**
     * Staff have read the user's messages of a request: marks them read and pushes
     * hasReadMsgNotificationToMobileUser with the last of them (0 when there is none).
     */
    public synchronized void markRead(long requestId) {
        Request r = request(requestId);
        r.requestRead = true;
        int last = 0;
        for (Message m : r.messages) {
            if (m.manager == null) {
                if (m.readDate == null) {
                    m.readDate = now();
                }
                last = Math.max(last, m.key);
            }
        }
        Map<String, String> payload = new LinkedHashMap<>();
        payload.put("requestID", String.valueOf(r.key));
        payload.put("lastMessageID", String.valueOf(last));
        push(r.email, "hasReadMsgNotificationToMobileUser", payload);
    }

    /** Sets a request's status: 1 requested, 2 accepted, 3 completed, 4 cancelled. */
    public synchronized void setStatus(long requestId, int status) {
        Request r = request(requestId);
        r.status = status;
        r.dateUpdated = now();
    }

    /** The popup the user's next AMPopupCheck answers (once). */
    public synchronized void setPopup(String email, String header, String msg) {
        User u = users.get(normEmail(email));
        u.popupHeader = header;
        u.popupMsg = msg;
    }

    /** What the confirmation mail's link does. */
    public synchronized void confirmEmail(String email) {
        users.get(normEmail(email)).emailConfirmed = true;
    }

    public synchronized String lastMail(String email) {
        List<String> list = mails.get(normEmail(email));
        return list == null ? null : list.get(list.size() - 1);
    }

    /** The user's record (favourites, profile, info, badge, device info, location, ...). */
    public synchronized User user(String email) {
        return users.get(normEmail(email));
    }

    /** Last location sent with AMUpdateLocation, {lat, lon}, or null. */
    public synchronized double[] lastLocation(String email) {
        return user(email).location;
    }

    public synchronized String deviceToken(String email) {
        return user(email).pushToken;
    }

    public synchronized Map<String, String> deviceInfo(String email) {
        return user(email).deviceInfo;
    }

    /** The front or rear badge photo uploaded, or null. */
    public synchronized byte[] badgeFile(String email, boolean front) {
        return front ? user(email).badgeFront : user(email).badgeRear;
    }

    /** The user's requests, oldest first. */
    public synchronized List<Request> requests(String email) {
        return requestsOf(normEmail(email));
    }

    public synchronized List<Message> messages(long requestId) {
        return new ArrayList<>(request(requestId).messages);
    }

    /** Whether the user has an open hub connection (pushes reach only open connections). */
    public boolean hubConnected(String email) {
        for (HubConn c : hub.values()) {
            if (c.email.equals(normEmail(email))) {
                return true;
            }
        }
        return false;
    }

    private synchronized Object staff(String name, Map<String, String> p) throws HttpError {
        Map<String, Object> m = ok();
        try {
            switch (name) {
                case "reply":
                    m.put("messageID", reply((long) num(p.get("requestID")), p.getOrDefault("text", "")));
                    return m;
                case "read":
                    markRead((long) num(p.get("requestID")));
                    return m;
                case "status":
                    setStatus((long) num(p.get("requestID")), (int) num(p.get("status")));
                    return m;
                case "popup":
                    setPopup(p.get("email"), p.getOrDefault("header", ""), p.getOrDefault("msg", ""));
                    return m;
                case "confirm":
                    confirmEmail(p.get("email"));
                    return m;
                case "requests":
                    return requests(p.get("email"));
                case "mail":
                    m.put("mail", lastMail(p.get("email")));
                    return m;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            throw new HttpError(404, "unknown user or request");
        }
        throw new HttpError(404, "no staff call " + name);
    }

    // ------------------------------------------------------------------ SignalR hub

    private static class HubConn {
        final String email;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        HubConn(String email) {
            this.email = email;
        }
    }

    private final Map<String, HubConn> hub = new ConcurrentHashMap<>();

    /** Milliseconds the hub waits before it answers a connection: a slow push server. */
    public volatile long hubDelay;

    private synchronized String hubUser(Map<String, String> p) throws HttpError {
        User u = userByToken(p.get("token"));
        if (u == null) {
            throw new HttpError(401, "not authorised");
        }
        return u.email;
    }

    /** One server-sent-events stream per connection; it first sends the connection id. */
    private void hubConnect(HttpExchange ex, Map<String, String> p) throws HttpError, IOException {
        String email = hubUser(p);
        try {
            Thread.sleep(hubDelay);
        } catch (InterruptedException e) {
            return;
        }
        String id = UUID.randomUUID().toString();
        HubConn c = new HubConn(email);
        hub.put(id, c);
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            String event = "data: {\"C\":\"" + id + "\"}\n\n";
            while (!event.equals(CLOSE)) {
                out.write(event.getBytes(StandardCharsets.UTF_8));
                out.flush();
                event = c.queue.take();
            }
        } catch (IOException | InterruptedException e) {
            // the app went away
        } finally {
            hub.remove(id);
            try {
                out.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private Object hubCall(String name, Map<String, String> p) throws HttpError {
        String email = hubUser(p);
        if (name.equals("send")) {
            JsonObject call = JsonParser.parseString(p.getOrDefault("data", "{}")).getAsJsonObject();
            String method = call.has("M") ? call.get("M").getAsString() : "";
            JsonArray args = call.has("A") ? call.getAsJsonArray("A") : new JsonArray();
            if (method.equalsIgnoreCase("Acknowledge") && args.size() > 0) {
                synchronized (this) {
                    users.get(email).acknowledged.add(args.get(0).getAsString());
                }
            }
            Map<String, String> answer = new LinkedHashMap<>();
            answer.put("I", call.has("I") ? call.get("I").getAsString() : "0");
            return answer;
        } else if (name.equals("abort")) {
            HubConn c = hub.remove(p.getOrDefault("connectionId", ""));
            if (c != null) {
                c.queue.offer(CLOSE);
            }
            return new LinkedHashMap<String, String>();
        }
        // Only send and abort are served under /signalr/ besides connect, so negotiate, start,
        // ping and reconnect, which an ASP.NET SignalR server answers, get 404 here.
        throw new HttpError(404, "no hub call " + name);
    }

    private void push(String email, String event, Map<String, String> payload) {
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("H", "assistmihub");
        msg.put("M", event);
        msg.put("A", Collections.singletonList(payload));
        String line = "data: " + GSON.toJson(msg) + "\n\n";
        for (HubConn c : hub.values()) {
            if (c.email.equals(email)) {
                c.queue.offer(line);
            }
        }
    }

    // ------------------------------------------------------------------ directions service

    /**
     * A walking route along an L-shaped path: north or south from the origin to the
     * destination's latitude, then east or west to the destination. Each leg of the L is a step.
     */
    private static Map<String, Object> directions(Map<String, String> p) {
        // Origin and destination must both be "lat,lng" pairs; an address or place ID, which the
        // Directions service geocodes, gives INVALID_REQUEST here, and every other argument (key,
        // mode, units, waypoints) is ignored, so no REQUEST_DENIED comes for a missing key.
        double[] from = point(p.get("origin"));
        double[] to = point(p.get("destination"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (from == null || to == null) {
            answer.put("routes", new ArrayList<>());
            answer.put("status", "INVALID_REQUEST");
            return answer;
        }
        // The corner shares the destination's latitude and the origin's longitude, so the route is
        // two straight legs rather than a path along roads as the real service plans it.
        double[] corner = {to[0], from[1]};
        List<Map<String, Object>> steps = new ArrayList<>();
        List<double[]> all = new ArrayList<>();
        all.add(from);
        int total = 0;
        double[] start = from;
        int northSign = 0;
        for (double[] end : new double[][]{corner, to}) {
            int metres = (int) Math.round(metres(start[0], start[1], end[0], end[1]));
            if (metres < 1) {
                continue;
            }
            String html;
            if (end == corner) {
                northSign = end[0] > start[0] ? 1 : -1;
                html = "Head <b>" + (northSign > 0 ? "north" : "south") + "</b>";
            } else {
                String heading = end[1] > start[1] ? "east" : "west";
                if (northSign == 0) {
                    html = "Head <b>" + heading + "</b>";
                } else {
                    // heading north then east is a right turn; the sign of the cross product tells
                    boolean left = -(northSign * (end[1] > start[1] ? 1 : -1)) > 0;
                    html = "Turn <b>" + (left ? "left" : "right") + "</b> to head <b>" + heading + "</b>";
                }
                html += "<div>Destination will be ahead</div>";
            }
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i <= 4; i++) {
                pts.add(new double[]{start[0] + (end[0] - start[0]) * i / 4, start[1] + (end[1] - start[1]) * i / 4});
            }
            all.addAll(pts.subList(1, pts.size()));
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("html_instructions", html);
            step.put("distance", measure(metres, String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0)));
            // Duration assumes walking at 1.4 m/s and rounds up to whole minutes, for example 700
            // m gives 700*10/14 = 500 s and (500+59)/60 = 9, so "9 mins"; a one-minute step reads
            // "1 mins" where the service writes "1 min".
            step.put("duration", measure(metres * 10 / 14, (metres * 10 / 14 + 59) / 60 + " mins"));
            step.put("start_location", location(start));
            step.put("end_location", location(end));
            step.put("polyline", Collections.singletonMap("points", encodePolyline(pts)));
            step.put("travel_mode", "WALKING");
            steps.add(step);
            total += metres;
            start = end;
        }
        if (steps.isEmpty()) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("html_instructions", "You are at your <b>destination</b>");
            step.put("distance", measure(0, "0.0 km"));
            step.put("duration", measure(0, "0 mins"));
            step.put("start_location", location(from));
            step.put("end_location", location(to));
            step.put("polyline", Collections.singletonMap("points", encodePolyline(Arrays.asList(from, to))));
            step.put("travel_mode", "WALKING");
            steps.add(step);
            all.add(to);
        }
        // Only distance, duration, locations and steps are set on the leg; the service's
        // start_address and end_address are not.
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", measure(total, String.format(Locale.ENGLISH, "%.1f km", total / 1000.0)));
        leg.put("duration", measure(total * 10 / 14, (total * 10 / 14 + 59) / 60 + " mins"));
        leg.put("start_location", location(from));
        leg.put("end_location", location(to));
        leg.put("steps", steps);
        Map<String, Object> route = new LinkedHashMap<>();
        route.put("legs", Collections.singletonList(leg));
        route.put("overview_polyline", Collections.singletonMap("points", encodePolyline(all)));
        route.put("summary", "");
        answer.put("routes", Collections.singletonList(route));
        // Parseable points always give status OK with exactly one route, so ZERO_RESULTS and the
        // service's other failure statuses never occur.
        answer.put("status", "OK");
        return answer;
    }

    private static Map<String, Object> measure(int value, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", text);
        m.put("value", value);
        return m;
    }

    private static Map<String, Object> location(double[] p) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("lat", p[0]);
        m.put("lng", p[1]);
        return m;
    }

    private static double[] point(String s) {
        try {
            String[] parts = s.split(",");
            return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Encoded polyline: per point the latitude and longitude differences from the previous point in
     * 1e-5 degrees, each zigzag-signed and written low 5 bits first, 0x20 on all chunks but the
     * last, plus 63.
     */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        long u = v < 0 ? ~(v << 1) : (v << 1);
        while (u >= 0x20) {
            sb.append((char) ((0x20 | (u & 0x1f)) + 63));
            u >>= 5;
        }
        sb.append((char) (u + 63));
    }

    /** Great-circle distance in metres. */
    private static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ images

    private static final int[] COLOURS = {
            0x1E88E5, 0x43A047, 0xE53935, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0x6D4C41, 0x3949AB
    };

    /** A 48x48 PNG of one colour, chosen from the path so different logos look different. */
    private static byte[] png(String path) throws IOException {
        int rgb = COLOURS[Math.floorMod(path.hashCode(), COLOURS.length)];
        int size = 48;
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int y = 0; y < size; y++) {
            int row = y * (1 + size * 3);
            for (int x = 0; x < size; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            deflated.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] header = {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ------------------------------------------------------------------ small helpers

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** "12,34," -> [12, 34]; what is not a number is skipped. */
    private static List<Long> longs(String csv) {
        List<Long> list = new ArrayList<>();
        if (csv != null) {
            for (String part : csv.split(",")) {
                try {
                    list.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException e) {
                    // empty or not a number
                }
            }
        }
        return list;
    }

    private static String postcodeKey(String postcode) {
        return postcode == null ? "" : postcode.replace(" ", "").toUpperCase(Locale.ROOT);
    }
}
