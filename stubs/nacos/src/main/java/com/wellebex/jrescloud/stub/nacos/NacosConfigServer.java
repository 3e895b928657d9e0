/*
 * Serves the Nacos config HTTP calls from memory: handle routes each request by path and method,
 * the get, publish and delete branches address a config through key, and every publish or delete
 * wakes the shared changed monitor so that listen re-runs its MD5 comparison and can answer a
 * waiting long poll early.
 */
package com.wellebex.jrescloud.stub.nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Nacos config server, speaking the HTTP config API of Nacos 1.x that
 * nacos-client 1.4.x uses, with configs kept in memory (written from what 010_common's
 * NacosChannel needs of the client: getConfig, addListener, publishConfig).
 * <ul>
 * <li>{@code GET  /nacos/v1/cs/configs?dataId=&group=[&tenant=]}: the content (200), or 404 when
 * there is none.</li>
 * <li>{@code POST /nacos/v1/cs/configs} (form: dataId, group, content[, tenant]): stores it,
 * answers {@code true} and wakes the listeners.</li>
 * <li>{@code DELETE /nacos/v1/cs/configs?dataId=&group=[&tenant=]}: removes it, answers
 * {@code true}.</li>
 * <li>{@code POST /nacos/v1/cs/configs/listener} (form: Listening-Configs = lines of
 * dataId^2group^2md5[^2tenant] ended by ^1; header Long-Pulling-Timeout in ms): answers at once
 * with the URL-encoded lines dataId^2group[^2tenant]^1 of the configs whose MD5 (of the UTF-8
 * content; "" for none) differs; with none it holds the request until one changes or the timeout
 * (less half a second) passes, or answers at once empty when the header
 * Long-Pulling-Timeout-No-Hangup is true.</li>
 * </ul>
 * Run standalone with {@code java NacosConfigServer <port>}.
 */
public class NacosConfigServer implements AutoCloseable {

    private static final String PREFIX = "/nacos/v1/cs/configs";

    private static final char WORD = 2;

    private static final char LINE = 1;

    /**
     * Configs live only in this map and are lost when the process ends, unlike a Nacos server,
     * which persists them.
     */
    private final Map<String, String> configs = new ConcurrentHashMap<>();

    private final Object changed = new Object();

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "nacos-stub");
        t.setDaemon(true);
        return t;
    });

    public NacosConfigServer(int port) throws IOException {
        // Binds to the loopback address only, whereas a Nacos server listens on all interfaces by
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address to give the client as serverAddr.
     */
    public String getServerAddr() {
        return "127.0.0.1:" + getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static String key(String dataId, String group, String tenant) {
        return dataId + WORD + (group == null || group.isEmpty() ? "DEFAULT_GROUP" : group) + WORD + (tenant == null ? "" : tenant);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> params = params(exchange);
            if (path.equals(PREFIX + "/listener") && "POST".equals(method)) {
                listen(exchange, params);
            } else if (path.equals(PREFIX)) {
                // No accessToken or other credential is checked here, whereas a Nacos server with
                // auth enabled refuses requests without a valid token.
                String key = key(params.get("dataId"), params.get("group"), params.get("tenant"));
                if ("GET".equals(method)) {
                    String content = configs.get(key);
                    if (content == null) {
                        send(exchange, 404, "config data not exist");
                    } else {
                        send(exchange, 200, content);
                    }
                } else if ("POST".equals(method) && params.get("dataId") != null && params.get("content") != null) {
                    configs.put(key, params.get("content"));
                    signal();
                    send(exchange, 200, "true");
                } else if ("DELETE".equals(method)) {
                    configs.remove(key);
                    signal();
                    send(exchange, 200, "true");
                } else {
                    send(exchange, 400, "bad request");
                }
            } else {
                send(exchange, 404, "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    private void signal() {
        synchronized (changed) {
            changed.notifyAll();
        }
    }

    private void listen(HttpExchange exchange, Map<String, String> params) throws IOException, InterruptedException {
        String probe = params.getOrDefault("Listening-Configs", "");
        long timeout = 30000;
        String header = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        if (header != null) {
            timeout = Long.parseLong(header.trim());
        }
        boolean noHangup = "true".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        long deadline = System.currentTimeMillis() + Math.max(0, timeout - 500);
        String answer;
        synchronized (changed) {
            answer = changedConfigs(probe);
            while (answer.isEmpty() && !noHangup) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    break;
                }
                changed.wait(wait);
                answer = changedConfigs(probe);
            }
        }
        send(exchange, 200, answer.isEmpty() ? "" : URLEncoder.encode(answer, "UTF-8"));
    }

    private String changedConfigs(String probe) {
        StringBuilder sb = new StringBuilder();
        for (String line : probe.split(String.valueOf(LINE))) {
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split(String.valueOf(WORD), -1);
            if (words.length < 3) {
                continue;
            }
            String tenant = words.length > 3 ? words[3] : null;
            String content = configs.get(key(words[0], words[1], tenant));
            if (!md5(content).equals(words[2])) {
                sb.append(words[0]).append(WORD).append(words[1]);
                if (tenant != null) {
                    sb.append(WORD).append(tenant);
                }
                sb.append(LINE);
            }
        }
        return sb.toString();
    }

    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(name, value);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws Exception {
        NacosConfigServer server = new NacosConfigServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        System.out.println("Nacos config stand-in listening on " + server.getServerAddr());
        Thread.currentThread().join();
    }
}
