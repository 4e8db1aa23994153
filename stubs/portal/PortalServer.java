/*
 * Stand-in for the order portal API (customer/Appfunctions_API_1_0_1.php), for runs and tests: the JDK's own
 * HTTP server on 127.0.0.1. It seeds plain data at start, keeps it in memory, and answers every action the app
 * calls from that data and the request. Mails (reset codes, new guest accounts) go to an outbox that it prints.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortalServer {

    static final String API_PATH = "/customer/Appfunctions_API_1_0_1.php";
    private static final Set<String> TOKEN_ACTIONS = Set.of("login_deshbord", "chat_notification", "logout",
            "order_list", "order_details", "referral_list", "referraladd", "chat_orderid_and_code_list",
            "chat_history", "chat_insert", "profile_update");
    private static final Set<String> CLOSED = Set.of("delivered", "feedback", "payment refund", "not accepted");
    private static final Set<String> DELIVERED = Set.of("delivered", "feedback");
    private static final Set<String> NO_PAYMENT = Set.of("payment refund", "not accepted");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MOMENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // a 1x1 PNG, for the banner and the profile pictures
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private record Paper(String id, String label, long baseCents, List<String> urgencies) {}
    private record Urgency(String id, String label, int hours, int percent) {}
    private record Level(String id, String label, int percent) {}
    private record Currency(String id, String code, double rate) {}
    private record Country(String id, String name, String code) {}
    private record Price(long perPage, long total, long save, long afterDiscount, long report, Currency currency) {
        long gross() {
            return afterDiscount + report;
        }
    }
    private record Delivered(String name, String description, String updated) {}
    private record Payment(String id, long cents, String source, String date, String description) {}
    private record Delivery(String id, String date, String description, String status) {}
    private record Mail(String to, String subject, String body) {}

    private static final class User {
        final String id;
        String name, email, password, country, phone, image;
        String resetCode;
        boolean resetVerified;

        User(String id, String name, String email, String password, String country, String phone, String image) {
            this.id = id;
            this.name = name;
            this.email = email;
            this.password = password;
            this.country = country;
            this.phone = phone;
            this.image = image;
        }
    }

    private static final class Chat {
        String id, message, fileName, datetime;
        boolean writer, read;
    }

    private static final class Order {
        String id, code, topic, description, style = "", paper, urgency, level, currency, ddate, status;
        User owner;
        int pages;
        boolean report, placed, byGuest;
        long costCents;
        final List<String> uploaded = new ArrayList<>();
        final List<Delivered> delivered = new ArrayList<>();
        final List<Payment> payments = new ArrayList<>();
        final List<Delivery> deliveries = new ArrayList<>();
        final List<Chat> chats = new ArrayList<>();

        long paidCents() {
            return payments.stream().mapToLong(Payment::cents).sum();
        }

        int unread() {
            return (int) chats.stream().filter(c -> c.writer && !c.read).count();
        }
    }

    private static final class Referral {
        User owner;
        String name, email, mobile, countryCode, status;
        int points;
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String root;
    private final SecureRandom random = new SecureRandom();

    // site settings
    private final String sitePhone = "+44 20 7946 0321", siteEmail = "support@orderportal.example",
            siteWhatsApp = "+447700900321", webSortName = "ODW";
    private final int discountPercent = 10, reportBaseCents = 500;
    private final Map<String, Country> countries = new LinkedHashMap<>();
    private final Map<String, Paper> papers = new LinkedHashMap<>();
    private final Map<String, Urgency> urgencies = new LinkedHashMap<>();
    private final Map<String, Level> levels = new LinkedHashMap<>();
    private final Map<String, Currency> currencies = new LinkedHashMap<>();
    private final List<Integer> pageCounts = List.of(1, 2, 3, 4, 5, 10, 15, 20);

    // stored data
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final List<Referral> referrals = new ArrayList<>();
    private final List<Map<String, String>> callBacks = new ArrayList<>();
    private final List<Mail> outbox = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId = 101, nextOrderId = 1001, nextId = 1;

    private PortalServer(HttpServer http, ExecutorService pool) {
        this.http = http;
        this.pool = pool;
        this.root = "http://127.0.0.1:" + http.getAddress().getPort();
        seed();
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free one). */
    public static PortalServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "portal-server");
                t.setDaemon(true);
                return t;
            });
            PortalServer server = new PortalServer(http, pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value for the app's zaltetra.base_url setting; the app appends action=NAME. */
    public String baseUrl() {
        return root + API_PATH + "?from=ODW&";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The body of the newest mail to that address, or null. */
    public synchronized String lastMailTo(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--)
            if (outbox.get(i).to().equalsIgnoreCase(email))
                return outbox.get(i).body();
        return null;
    }

    public static void main(String[] args) {
        PortalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Order portal stand-in: " + server.baseUrl());
        System.out.println("Seeded sign-in: jane@example.com / secret12");
    }

    // ---- seed

    private void seed() {
        for (String[] c : new String[][] {{"1", "United Kingdom", "+44"}, {"2", "United States", "+1"},
                {"3", "Australia", "+61"}, {"4", "India", "+91"}, {"5", "United Arab Emirates", "+971"}})
            countries.put(c[0], new Country(c[0], c[1], c[2]));
        for (Urgency u : List.of(new Urgency("1", "14 Days", 336, 100), new Urgency("2", "7 Days", 168, 115),
                new Urgency("3", "3 Days", 72, 135), new Urgency("4", "48 Hours", 48, 160),
                new Urgency("5", "24 Hours", 24, 200), new Urgency("6", "12 Hours", 12, 250)))
            urgencies.put(u.id(), u);
        for (Paper p : List.of(new Paper("1", "Essay", 1000, List.of("1", "2", "3", "4", "5", "6")),
                new Paper("2", "Coursework", 1200, List.of("1", "2", "3", "4", "5")),
                new Paper("3", "Dissertation", 1500, List.of("1", "2", "3")),
                new Paper("4", "Report", 1100, List.of("1", "2", "3", "4"))))
            papers.put(p.id(), p);
        for (Level l : List.of(new Level("1", "2:2 STANDARD", 100), new Level("2", "2:1 STANDARD", 120),
                new Level("3", "1ST CLASS STANDARD", 145), new Level("4", "MASTERS STANDARD", 170)))
            levels.put(l.id(), l);
        for (Currency c : List.of(new Currency("1", "GBP", 1.00), new Currency("2", "USD", 1.27),
                new Currency("3", "EUR", 1.17), new Currency("4", "AUD", 1.95)))
            currencies.put(c.id(), c);
        files.put("/files/site/banner.png", PIXEL);

        User jane = addUser("Jane Doe", "jane@example.com", "secret12", "United Kingdom", "7700900123");

        Order o = seedOrder(jane, "Impact of social media on sleep", "1", "2", "2", 5, false, "2025-03-14", "In Process");
        o.description = "A five page essay on how social media use affects the sleep of teenagers.";
        o.style = "Harvard";
        pay(o, o.costCents / 2, "PayPal", "2025-03-01", "Advance payment");
        o.deliveries.add(new Delivery(id(), "2025-03-10", "First draft (2 pages)", "Delivered"));
        o.deliveries.add(new Delivery(id(), "2025-03-14", "Complete essay", "Pending"));
        chat(o, true, true, "2025-03-02 09:00:00", "Hello Jane, I have started on your essay.", null, null);
        chat(o, false, true, "2025-03-02 10:15:00", "Thanks! Please follow Harvard referencing.", null, null);
        chat(o, true, false, "2025-03-05 14:30:00", "Here is the outline I am following.", "outline.txt",
                "Outline: 1. Introduction 2. Sleep and screens 3. Evidence 4. Conclusion\n");
        chat(o, true, false, "2025-03-06 16:45:00", "The first draft is ready for your review.", null, null);

        o = seedOrder(jane, "Marketing plan for a local bakery", "2", "1", "1", 10, true, "2025-02-24", "Delivered");
        o.description = "A marketing plan for a small bakery opening a second shop.";
        o.style = "APA";
        upload(o, "assignment_brief.txt", "Brief: write a marketing plan for a local bakery.\n");
        upload(o, "reading_list.txt", "Kotler, Principles of Marketing.\n");
        deliver(o, "marketing_plan_final.txt", "Final marketing plan", "2025-02-24", "The final marketing plan.\n");
        deliver(o, "marketing_plan_sources.txt", "Sources and references", "2025-02-24", "References used.\n");
        pay(o, o.costCents / 2, "PayPal", "2025-02-10", "Advance payment");
        pay(o, o.costCents - o.costCents / 2, "Card", "2025-02-22", "Balance payment");
        o.deliveries.add(new Delivery(id(), "2025-02-18", "Draft plan", "Delivered"));
        o.deliveries.add(new Delivery(id(), "2025-02-24", "Final plan", "Delivered"));
        chat(o, true, true, "2025-02-24 12:00:00", "Your final marketing plan has been delivered.", null, null);

        o = seedOrder(jane, "Renewable energy policy in the EU", "3", "1", "3", 20, false, "2025-04-30", "Pending");
        o.description = "A dissertation on how EU policy has shaped renewable energy since 2010.";
        o.style = "Harvard";

        o = seedOrder(jane, "Reflective report on a work placement", "4", "3", "2", 3, false, "2025-01-20", "Feedback");
        o.description = "A reflective report on a six week placement.";
        deliver(o, "reflective_report.txt", "Final report", "2025-01-20", "The reflective report.\n");
        pay(o, o.costCents, "Card", "2025-01-15", "Full payment");
        o.deliveries.add(new Delivery(id(), "2025-01-20", "Final report", "Delivered"));

        o = seedOrder(jane, "Statistics assignment on regression", "2", "4", "1", 2, false, "2025-03-20", "Checked");
        o.description = "Two pages on a simple linear regression of the given data.";
        pay(o, o.costCents / 2, "PayPal", "2025-03-18", "Advance payment");

        referral(jane, "Tom Baker", "tom@example.com", "7700900111", "+44", "Ordered", 100);
        referral(jane, "Ann Lee", "ann@example.com", "7700900222", "+44", "Registered", 50);
    }

    private User addUser(String name, String email, String password, String country, String phone) {
        String id = String.valueOf(nextUserId++);
        files.put("/files/avatar/" + id + ".png", PIXEL);
        User u = new User(id, name, email, password, country, phone, root + "/files/avatar/" + id + ".png");
        users.put(id, u);
        return u;
    }

    private Order seedOrder(User owner, String topic, String paper, String urgency, String level, int pages,
            boolean report, String ddate, String status) {
        Order o = newOrder(owner, topic, paper, urgency, level, "1", pages, report, ddate);
        o.status = status;
        o.placed = true;
        return o;
    }

    private Order newOrder(User owner, String topic, String paper, String urgency, String level, String currency,
            int pages, boolean report, String ddate) {
        Order o = new Order();
        o.id = String.valueOf(nextOrderId++);
        o.code = "ODW-" + o.id;
        o.owner = owner;
        o.topic = topic;
        o.description = "";
        o.paper = paper;
        o.urgency = urgency;
        o.level = level;
        o.currency = currency;
        o.pages = pages;
        o.report = report;
        o.ddate = ddate;
        o.status = "Pending";
        o.costCents = price(paper, urgency, level, currency, pages, report).gross();
        orders.put(o.id, o);
        return o;
    }

    private void pay(Order o, long cents, String source, String date, String description) {
        o.payments.add(new Payment(id(), cents, source, date, description));
    }

    private void upload(Order o, String name, String text) {
        name = uniqueName(o.uploaded, name);
        o.uploaded.add(name);
        files.put("/files/order/" + o.id + "/uploaded/" + name, text.getBytes(StandardCharsets.UTF_8));
    }

    private void deliver(Order o, String name, String description, String date, String text) {
        o.delivered.add(new Delivered(name, description, date));
        files.put("/files/order/" + o.id + "/delivered/" + name, text.getBytes(StandardCharsets.UTF_8));
    }

    private Chat chat(Order o, boolean writer, boolean read, String datetime, String message, String fileName,
            Object content) {
        Chat c = new Chat();
        c.id = id();
        c.writer = writer;
        c.read = read;
        c.datetime = datetime;
        c.message = message;
        c.fileName = fileName == null ? "" : fileName;
        if (fileName != null)
            files.put(chatPath(c), content instanceof byte[] b ? b : content.toString().getBytes(StandardCharsets.UTF_8));
        o.chats.add(c);
        return c;
    }

    private void referral(User owner, String name, String email, String mobile, String code, String status, int points) {
        Referral r = new Referral();
        r.owner = owner;
        r.name = name;
        r.email = email;
        r.mobile = mobile;
        r.countryCode = code;
        r.status = status;
        r.points = points;
        referrals.add(r);
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                byte[] bytes;
                synchronized (this) {
                    bytes = files.get(path);
                }
                if (bytes == null) {
                    send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String type = URLConnection.guessContentTypeFromName(path);
                    send(ex, 200, type == null ? "application/octet-stream" : type, bytes);
                }
                return;
            }
            if (!path.equals(API_PATH)) {
                send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = Wire.pairs(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            Wire.Body body = Wire.body(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            Object reply;
            synchronized (this) {
                reply = answer(query.getOrDefault("action", ""), query.get("token"), body);
            }
            send(ex, 200, "application/json; charset=UTF-8", Wire.json(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=UTF-8",
                    Wire.json(m("error", true, "error_msg", "Server error")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String action, String token, Wire.Body b) {
        User user = token == null ? null : tokens.get(token);
        if (TOKEN_ACTIONS.contains(action) && user == null)
            return m("logout", true);
        return switch (action) {
            case "login" -> login(b);
            case "forgot_password" -> forgotPassword(b);
            case "forgot_password_code_verify" -> verifyCode(b);
            case "forgot_password_change" -> changePassword(b);
            case "default_data" -> defaultData();
            case "login_deshbord" -> dashboard(user);
            case "chat_notification" -> m("chat_notification", String.valueOf(placedOrders(user).stream().mapToInt(Order::unread).sum()));
            case "logout" -> {
                tokens.remove(token);
                yield m("logout", true);
            }
            case "order_list" -> orderList(user, b);
            case "order_details" -> orderDetails(user, b);
            case "referral_list" -> referralList(user);
            case "referraladd" -> addReferral(user, b);
            case "calculatorfield" -> calculatorFields();
            case "geturgency" -> urgenciesOf(b);
            case "pricecalcuter" -> priceReply(b);
            case "order_now_app" -> orderNow(token, b);
            case "order_confirm" -> confirmOrder(b);
            case "chat_orderid_and_code_list" -> m("order_list", placedOrders(user).stream()
                    .map(o -> m("valueshow", o.id + ": " + o.code, "valueoption", o.id)).toList());
            case "chat_history" -> chatHistory(user, b);
            case "chat_insert" -> chatInsert(user, b);
            case "request_call_back" -> requestCallBack(b);
            case "profile_update" -> profileUpdate(user, b);
            default -> m("error", true, "error_msg", "Unknown action: " + action);
        };
    }

    // ---- sign-in and password reset

    private Object login(Wire.Body b) {
        User u = userByEmail(b.get("email"));
        if (u == null || !u.password.equals(b.fields.getOrDefault("password", "")))
            return m("error", true, "error_msg", "Incorrect email or password.");
        Map<String, Object> reply = m("error", false);
        reply.putAll(loginKeys(u));
        return reply;
    }

    private Map<String, Object> loginKeys(User u) {
        String token = randomText("0123456789abcdef", 32);
        tokens.put(token, u);
        return m("login_id", u.id, "name", u.name, "email", u.email, "country", u.country, "phone", u.phone,
                "web_sort_name", webSortName, "profile_img_url", u.image, "token", token);
    }

    private Object forgotPassword(Wire.Body b) {
        User u = userByEmail(b.get("email"));
        if (u == null)
            return m("mail_send", false, "error_msg", "No account is registered with this email.");
        u.resetCode = randomText(CODE_CHARS, 5);
        u.resetVerified = false;
        mail(u.email, "Password reset code", "Hello " + u.name + ", use this code to reset your password. "
                + "Your reset code is " + u.resetCode);
        return m("mail_send", true, "msg", "A reset code has been sent to " + u.email + ".");
    }

    private Object verifyCode(Wire.Body b) {
        User u = userByEmail(b.get("email"));
        if (u == null || u.resetCode == null)
            return m("code_match", false, "error_msg", "No password reset was asked for this email.");
        if (!u.resetCode.equalsIgnoreCase(b.get("code")))
            return m("code_match", false, "error_msg", "The code does not match.");
        u.resetVerified = true;
        return m("code_match", true, "mag", "Code verified. Please choose a new password.");
    }

    private Object changePassword(Wire.Body b) {
        User u = userByEmail(b.get("email"));
        String password = b.fields.getOrDefault("password", "");
        if (u == null || u.resetCode == null || !u.resetVerified)
            return m("password_change", false, "error_msg", "Please verify the reset code first.");
        if (password.isEmpty())
            return m("password_change", false, "error_msg", "Please enter a new password.");
        if (!password.equals(b.fields.getOrDefault("password_confirm", "")))
            return m("password_change", false, "error_msg", "The passwords do not match.");
        u.password = password;
        u.resetCode = null;
        u.resetVerified = false;
        Map<String, Object> reply = m("password_change", true, "msg", "Your password has been changed.");
        reply.putAll(loginKeys(u));
        return reply;
    }

    // ---- home and dashboard

    private Object defaultData() {
        return m("site_phone", sitePhone, "site_email", siteEmail, "site_whatsapp_no", siteWhatsApp,
                "referral_default_text", "Refer a friend and earn reward points when they place their first order.",
                "dashboard_text", "Get " + discountPercent + "% OFF on every order",
                "discount_image", true, "discount_image_url", root + "/files/site/banner.png",
                "country", countries.values().stream()
                        .map(c -> m("valueshow", c.name(), "valueoption", c.id(), "country_code", c.code())).toList());
    }

    private Object dashboard(User u) {
        List<Order> mine = placedOrders(u);
        long live = mine.stream().filter(o -> !CLOSED.contains(o.status.toLowerCase())).count();
        long delivered = mine.stream().filter(o -> DELIVERED.contains(o.status.toLowerCase())).count();
        long due = mine.stream().filter(o -> !NO_PAYMENT.contains(o.status.toLowerCase()))
                .filter(o -> o.costCents > o.paidCents()).count();
        return m("order_detail", m("total_order", String.valueOf(mine.size()), "live_order", String.valueOf(live),
                        "delivered_order", String.valueOf(delivered), "due_payment", String.valueOf(due),
                        "userimage", u.image),
                "default_data", m("rewardvalue", String.valueOf(rewardPoints(u))));
    }

    // ---- orders

    private Object orderList(User u, Wire.Body b) {
        boolean unreadOnly = b.get("chat_list").equals("1");
        List<Object> list = new ArrayList<>();
        List<Order> mine = placedOrders(u);
        for (int i = mine.size() - 1; i >= 0; i--) { // newest first
            Order o = mine.get(i);
            if (unreadOnly && o.unread() == 0)
                continue;
            long paid = o.paidCents();
            String payStatus = paid >= o.costCents ? "Paid" : paid > 0 ? "Partly Paid" : "Unpaid";
            list.add(m("id", o.id, "order_code", o.code, "topic", o.topic, "ddate", o.ddate,
                    "project_status", o.status, "admin_chat_value", o.unread(), "pay_status", payStatus));
        }
        return list;
    }

    private Object orderDetails(User u, Wire.Body b) {
        Order o = placedOrder(u, b.get("order_id"));
        if (o == null)
            return m("error", true, "error_msg", "Order not found.");
        String curr = currencies.get(o.currency).code();
        Map<String, Object> descriptions = new LinkedHashMap<>();
        for (Delivered d : o.delivered)
            descriptions.put(d.name(), List.of(d.description(), d.updated()));
        long paid = o.paidCents();
        return m("order_code", o.code, "project_status", o.status, "type", papers.get(o.paper).label(),
                "topic", o.topic, "level", levels.get(o.level).label(), "ddate", o.ddate,
                "pages", pagesLabel(o.pages), "discription", o.description, "style", o.style,
                "paid", money(paid), "due", money(Math.max(0, o.costCents - paid)), "cost", money(o.costCents),
                "payment_type", curr, "curr_name", curr,
                "delivered_files_downlode_link", root + "/files/order/" + o.id + "/delivered/",
                "uploded_files_downlode_link", root + "/files/order/" + o.id + "/uploaded/",
                "file1", o.uploaded,
                "delivered_files", m("obj", o.delivered.stream().map(Delivered::name).toList()),
                "delivered_files_description", m("obj", descriptions.isEmpty() ? List.of() : descriptions),
                "payment_slice", o.payments.stream().map(p -> m("id", p.id(), "order_id", o.id,
                        "amount", money(p.cents()), "payment_source", p.source(), "date", p.date(),
                        "description", p.description())).toList(),
                "delivery_slice", o.deliveries.stream().map(d -> m("id", d.id(), "order_id", o.id,
                        "delivery_date", d.date(), "description", d.description(), "status", d.status())).toList());
    }

    // ---- referrals

    private Object referralList(User u) {
        int points = rewardPoints(u);
        return m("referral_list", referrals.stream().filter(r -> r.owner == u)
                        .map(r -> m("frnd_name", r.name, "frnd_email", r.email, "frnd_mobile", r.mobile,
                                "status", r.status, "rwards_point", String.valueOf(r.points))).toList(),
                "rwards_point_balance", String.valueOf(points),
                // one point is worth one penny, in each currency at its rate
                "rwards_value", currencies.values().stream().map(c -> m("curr_name", c.code(),
                        "curr_value", money(Math.round(points * c.rate())), "rewards_point", String.valueOf(points))).toList());
    }

    private Object addReferral(User u, Wire.Body b) {
        String name = b.get("name"), email = b.get("email");
        if (name.isEmpty())
            return m("error", true, "msg", "Please enter your friend's name.");
        if (!email.contains("@"))
            return m("error", true, "msg", "Please enter a valid email.");
        if (referrals.stream().anyMatch(r -> r.email.equalsIgnoreCase(email)))
            return m("error", true, "msg", email + " has already been referred.");
        if (userByEmail(email) != null)
            return m("error", true, "msg", email + " already has an account.");
        referral(u, name, email, b.get("phone"), b.get("country_code"), "Invited", 0);
        return m("error", false, "msg", "Thank you! " + name + " has been referred.");
    }

    // ---- calculator

    private Object calculatorFields() {
        return m("type_of_paper", papers.values().stream().map(p -> m("valueshow", p.label(), "valueoption", p.id())).toList(),
                "no_of_page", pageCounts.stream().map(n -> m("valueshow", pagesLabel(n), "valueoption", String.valueOf(n))).toList(),
                "currency", currencies.values().stream().map(c -> m("valueshow", c.code(), "valueoption", c.id())).toList(),
                "level", levels.values().stream().map(l -> m("valueshow", l.label(), "valueoption", l.id())).toList(),
                "discount", String.valueOf(discountPercent));
    }

    private Object urgenciesOf(Wire.Body b) {
        Paper p = papers.get(b.get("type_of_paper"));
        if (p == null)
            return List.of();
        return p.urgencies().stream().map(urgencies::get)
                .map(u -> m("valueshow", u.label(), "valueoption", u.id())).toList();
    }

    private Object priceReply(Wire.Body b) {
        Price p = price(b.get("type_of_paper"), b.get("urgency"), b.get("level"), b.get("currencies"),
                pageCount(b.get("page")), false);
        if (p == null) // not a full, valid choice: no price
            return m("pricer_pr_page", "", "totalprice", "", "you_save", "", "tot_price_show_after_discount", "",
                    "pricer_pr_page_with_curr", "", "tot_price_show_curr", "", "you_save_curr", "",
                    "tot_price_show_after_discount_curr", "");
        return m("pricer_pr_page", money(p.perPage()), "totalprice", money(p.total()), "you_save", money(p.save()),
                "tot_price_show_after_discount", money(p.afterDiscount()),
                "pricer_pr_page_with_curr", withCurr(p, p.perPage()), "tot_price_show_curr", withCurr(p, p.total()),
                "you_save_curr", withCurr(p, p.save()),
                "tot_price_show_after_discount_curr", withCurr(p, p.afterDiscount()));
    }

    /** The price of a choice, or null when an option is unknown or the type of paper does not offer the urgency. */
    private Price price(String paperId, String urgencyId, String levelId, String currencyId, int pages, boolean report) {
        Paper paper = papers.get(paperId);
        Urgency urgency = urgencies.get(urgencyId);
        Level level = levels.get(levelId);
        Currency currency = currencies.get(currencyId);
        if (paper == null || urgency == null || level == null || currency == null || pages <= 0
                || !paper.urgencies().contains(urgencyId))
            return null;
        long perPage = Math.round(paper.baseCents() * urgency.percent() / 100.0 * level.percent() / 100.0 * currency.rate());
        long total = perPage * pages;
        long save = Math.round(total * discountPercent / 100.0);
        long reportCents = report ? Math.round(reportBaseCents * currency.rate()) : 0;
        return new Price(perPage, total, save, total - save, reportCents, currency);
    }

    // ---- new orders

    private Object orderNow(String token, Wire.Body b) {
        String loginId = b.get("loginid");
        User user = null;
        if (!loginId.isEmpty()) {
            user = token == null ? null : tokens.get(token);
            if (user == null)
                return m("logout", true);
        }
        int pages = pageCount(b.get("page"));
        boolean report = b.get("report").equals("1");
        Price p = price(b.get("type_of_paper"), b.get("urgency"), b.get("level"), b.get("currencies"), pages, report);
        if (p == null)
            return m("error", true, "error_msg", "Please choose the type of paper, urgency, level, pages and currency.");
        if (b.get("topic").isEmpty())
            return m("error", true, "error_msg", "Please enter the topic.");
        boolean guest = user == null;
        if (guest) {
            String name = b.get("name"), email = b.get("email"), phone = b.get("phone");
            if (name.isEmpty() || !email.contains("@") || phone.isEmpty() || b.get("country_code").isEmpty())
                return m("error", true, "error_msg", "Please enter your name, email, country and phone.");
            if (userByEmail(email) != null)
                return m("error", true, "error_msg", "An account already exists for " + email + ". Please sign in to order.");
            String country = countries.values().stream().filter(c -> c.code().equals(b.get("country_code")))
                    .map(Country::name).findFirst().orElse("");
            String password = randomText("abcdefghijkmnpqrstuvwxyz23456789", 8);
            user = addUser(name, email, password, country, phone);
            mail(email, "Your account", "Hello " + name + ", your account has been made for your order. "
                    + "Sign in with " + email + " and the password " + password);
        }
        Urgency urgency = urgencies.get(b.get("urgency"));
        Order o = newOrder(user, b.get("topic"), b.get("type_of_paper"), urgency.id(), b.get("level"),
                b.get("currencies"), pages, report, LocalDateTime.now().plusHours(urgency.hours()).format(DAY));
        o.description = b.get("description");
        o.byGuest = guest;
        for (int i = 1; i <= 5; i++) {
            Wire.Upload up = b.files.get("file" + i);
            if (up != null) {
                String name = uniqueName(o.uploaded, safeName(up.fileName()));
                o.uploaded.add(name);
                files.put("/files/order/" + o.id + "/uploaded/" + name, up.bytes());
            }
        }
        return m("error", false, "custom_order_id", o.id, "order_code", o.code, "topic", o.topic,
                "type_of_paper", papers.get(o.paper).label(), "delivery_date", o.ddate, "no_of_pages", pagesLabel(pages),
                "cost_per_page", money(p.perPage()), "cost_per_page_with_curr", withCurr(p, p.perPage()),
                "total_cost", money(p.afterDiscount()), "total_cost_with_curr", withCurr(p, p.afterDiscount()),
                "report_price", report ? money(p.report()) : "0", "report_price_with_curr", withCurr(p, p.report()),
                "gross_total", money(p.gross()), "gross_total_with_curr", withCurr(p, p.gross()));
    }

    private Object confirmOrder(Wire.Body b) {
        Order o = orders.get(b.get("custom_order_id"));
        if (o == null)
            return m("error", true, "error_msg", "Order not found.");
        if (o.placed)
            return m("error", true, "error_msg", "Order " + o.code + " has already been placed.");
        o.placed = true;
        String msg = "Thank you! Your order " + o.code + " has been placed.";
        if (o.byGuest)
            msg += " Your password has been sent to " + o.owner.email + ". Please sign in to follow your order.";
        return m("error", false, "succ_msg", msg);
    }

    // ---- chat

    private Object chatHistory(User u, Wire.Body b) {
        Order o = placedOrder(u, b.get("order_id"));
        if (o == null)
            return m("error", true, "error_msg", "Order not found.");
        List<Object> list = new ArrayList<>();
        for (Chat c : o.chats) {
            list.add(m("order_id", o.id, "admin", c.writer ? 1 : 0, "cust_id", o.owner.id, "message", c.message,
                    "attachment", c.fileName.isEmpty() ? "" : root + chatPath(c), "datetime", c.datetime,
                    "file_name", c.fileName));
            if (c.writer)
                c.read = true;
        }
        return m("order_code", o.code, "order_chat", list);
    }

    private Object chatInsert(User u, Wire.Body b) {
        Order o = placedOrder(u, b.get("order_id"));
        if (o == null)
            return m("error", true, "error_msg", "Order not found.");
        Wire.Upload up = b.files.get("file");
        String message = b.get("message");
        if (message.isEmpty() && up == null)
            return m("error", true, "error_msg", "Please enter a message.");
        chat(o, false, true, LocalDateTime.now().format(MOMENT), message,
                up == null ? null : safeName(up.fileName()), up == null ? null : up.bytes());
        return m("error", false, "msg", "Message sent.");
    }

    // ---- call back and profile

    private Object requestCallBack(Wire.Body b) {
        String name = b.get("name"), phone = b.get("phone");
        if (name.isEmpty() || phone.isEmpty())
            return m("error", true, "error_msg", "Please enter your name and phone.", "msg", "Please enter your name and phone.");
        Map<String, String> request = new LinkedHashMap<>(b.fields);
        request.put("time", LocalDateTime.now().format(MOMENT));
        callBacks.add(request);
        return m("error", false, "succ_msg", "Thank you " + name + ", we will call you back soon.");
    }

    private Object profileUpdate(User u, Wire.Body b) {
        String name = b.get("name"), phone = b.get("phone");
        if (name.isEmpty())
            return m("error", true, "msg", "Please enter your name.");
        if (phone.isEmpty())
            return m("error", true, "msg", "Please enter your phone number.");
        u.name = name;
        u.phone = phone;
        return m("error", false, "msg", "Your profile has been updated.", "name", u.name, "phone", u.phone);
    }

    // ---- helpers

    private List<Order> placedOrders(User u) {
        return orders.values().stream().filter(o -> o.owner == u && o.placed).toList();
    }

    private Order placedOrder(User u, String id) {
        Order o = orders.get(id);
        return o != null && o.owner == u && o.placed ? o : null;
    }

    private User userByEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private int rewardPoints(User u) {
        return referrals.stream().filter(r -> r.owner == u).mapToInt(r -> r.points).sum();
    }

    private void mail(String to, String subject, String body) {
        outbox.add(new Mail(to, subject, body));
        System.out.println("[portal mail] to " + to + " | " + subject + " | " + body);
    }

    private String chatPath(Chat c) {
        return "/files/chat/" + c.id + "/" + URLEncoder.encode(c.fileName, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private String id() {
        return String.valueOf(nextId++);
    }

    private String randomText(String alphabet, int length) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++)
            s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }

    private int pageCount(String option) {
        try {
            int n = Integer.parseInt(option);
            return pageCounts.contains(n) ? n : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String pagesLabel(int n) {
        return n + (n == 1 ? " Page" : " Pages") + " / " + (n * 275) + " Words";
    }

    private static String money(long cents) {
        return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100);
    }

    private static String withCurr(Price p, long cents) {
        return p.currency().code() + " " + money(cents);
    }

    /** A file name as stored and served: the last path piece, with only URL-safe characters. */
    private static String safeName(String fileName) {
        String name = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return name.isEmpty() || name.startsWith(".") ? "file" + name : name;
    }

    private static String uniqueName(List<String> taken, String name) {
        String candidate = name;
        for (int i = 2; taken.contains(candidate); i++)
            candidate = i + "_" + name;
        return candidate;
    }

    /** A map of alternating keys and values, in order. */
    private static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
