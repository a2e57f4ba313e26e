/*
 * Stand-in for the platform's server, which can't be had here: one HTTP server on the address that
 * server_url in src/main/assets/build_game.properties gives, its state in memory. It answers the
 * platform's settings, the guest sign-in, the lobby's XML and icons, the games' packages and APKs,
 * the newest versions, and the payment's requests. Tests change its state only through the
 * methods and fields marked for them.
 */
package com.lannoria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer implements HttpHandler {
    private static final int PAY_TYPE_SMS = 33;

    private final HttpServer server;
    private final String base;
    private final byte[] icon;
    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<String, BigDecimal> coins = new HashMap<String, BigDecimal>();
    private final Map<String, Boolean> orderPaid = new HashMap<String, Boolean>();

    // Settings that a test's own call may change
    public volatile boolean initFails;
    public volatile boolean lobbyEnable = true;
    public volatile String lobbyXml;
    public volatile int payType = 21;
    public volatile String carrier = "CU";
    public volatile int payStyle = 0;
    public volatile int popType = 1;
    public volatile int apkVersion = 1;
    public volatile int deltaVersion = 0;
    /** When set, /pay/lobby/info answers this body instead. */
    public volatile String lobbyInfoReply;
    /** What the app told of each order: "order:state". */
    public final List<String> notifies = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private PlatformServer(URI url) throws IOException {
        base = url.toString();
        icon = Files.readAllBytes(Paths.get("stubs/icon.png"));
        lobbyXml = new String(Files.readAllBytes(Paths.get("stubs/lobby.xml")), StandardCharsets.UTF_8)
                .replace("${server}", base);
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server where build_game.properties says it is. */
    public static PlatformServer start() throws IOException {
        Properties properties = new Properties();
        InputStream is = new FileInputStream("src/main/assets/build_game.properties");
        properties.load(is);
        is.close();
        return new PlatformServer(URI.create(properties.getProperty("server_url")));
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: sets a user's platform coins. */
    public synchronized void setCoins(String userId, String amount) {
        coins.put(userId, new BigDecimal(amount));
    }

    /** A test's own call: marks an order paid. */
    public synchronized void payOrder(String order) {
        orderPaid.put(order, true);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange);
        requests.add(path);
        try {
            synchronized (this) {
                answer(exchange, path, params);
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void answer(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        String userId = params.get("userId");
        if (path.equals("/platform/init") && initFails) {
            send(exchange, 200, "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/platform/init")) {
            json(exchange, new JSONObject().put("lobbyEnable", lobbyEnable).put("lobbyXmlUrl", base + "lobby.xml"));
        } else if (path.equals("/lobby.xml") && lobbyXml != null) {
            send(exchange, 200, lobbyXml.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/icon/")) {
            send(exchange, 200, icon);
        } else if (path.equals("/game/res") || path.startsWith("/apk/")) {
            send(exchange, 200, gamePackage());
        } else if (path.equals("/update/apk")) {
            json(exchange, new JSONObject().put("versionCode", apkVersion).put("url", base + "apk/app.apk")
                    .put("desc", "版本" + apkVersion));
        } else if (path.equals("/update/delta")) {
            json(exchange, new JSONObject().put("version", deltaVersion)
                    .put("url", base + "game/res?gameId=" + params.get("gameId")));
        } else if (path.equals("/user/guest")) {
            String deviceId = String.valueOf(params.get("deviceId"));
            if (!users.containsKey(deviceId)) {
                users.put(deviceId, "u" + (users.size() + 1));
            }
            String id = users.get(deviceId);
            json(exchange, new JSONObject().put("userId", id).put("platCoin", coins(id)));
        } else if (path.equals("/pay/type")) {
            json(exchange, new JSONObject().put("payType", payType).put("carrier", carrier).put("payStyle", payStyle)
                    .put("popType", popType));
        } else if (path.equals("/pay/info")) {
            payInfo(exchange, params);
        } else if (path.equals("/pay/notify")) {
            notifies.add(params.get("order") + ":" + params.get("state"));
            send(exchange, 200, "{\"ret\":1}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/pay/lobby/info") && lobbyInfoReply != null) {
            send(exchange, 200, lobbyInfoReply.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/pay/lobby/info") && params.containsKey("paymentId")) {
            boolean paid = Boolean.TRUE.equals(orderPaid.get(params.get("paymentId")));
            send(exchange, 200, new JSONObject().put("ret", paid ? 1 : 0).toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/pay/lobby/info")) {
            json(exchange, new JSONObject().put("platCoin", coins(userId)));
        } else if (path.equals("/pay/lobby/exchange")) {
            BigDecimal price = new BigDecimal(params.get("price"));
            BigDecimal balance = new BigDecimal(coins(userId));
            if (balance.compareTo(price) < 0) {
                send(exchange, 200, new JSONObject().put("ret", 0).put("msg", "平台币不足").toString()
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            coins.put(userId, balance.subtract(price));
            String order = newOrder();
            orderPaid.put(order, true);
            send(exchange, 200, new JSONObject().put("ret", 1).put("data", order).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    /** A new order, and how to pay it: an SMS for the carrier's SMS type, else the SDK's. */
    private void payInfo(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        BigDecimal price = new BigDecimal(params.get("price"));
        String order = newOrder();
        boolean sms = String.valueOf(PAY_TYPE_SMS).equals(params.get("payType"));
        JSONObject info = new JSONObject().put("ret", 1).put("data", order).put("smsFlag", sms)
                .put("xmsg", "本次支付{" + price.toPlainString() + "元[ff7800]}，客服电话{400-000-0000[ff0000]}");
        if (sms) {
            info.put("smsPort", "10658000").put("smsMsg", "PAY" + order);
        }
        send(exchange, 200, info.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String newOrder() {
        String order = "O" + (orderPaid.size() + 1);
        orderPaid.put(order, false);
        return order;
    }

    private String coins(String userId) {
        BigDecimal balance = coins.get(userId);
        return balance == null ? "0" : balance.stripTrailingZeros().toPlainString();
    }

    /** A game's package: its placeholder icons under assets/. */
    private byte[] gamePackage() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("assets/pay_icon.png"));
        zip.write(icon);
        zip.close();
        return out.toByteArray();
    }

    private void json(HttpExchange exchange, JSONObject data) throws IOException, JSONException {
        send(exchange, 200, new JSONObject().put("ret", 1).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        InputStream is = exchange.getRequestBody();
        String body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<String, String>();
        for (String text : new String[] { query, body }) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
