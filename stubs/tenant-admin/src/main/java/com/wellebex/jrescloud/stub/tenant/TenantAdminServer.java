package com.wellebex.jrescloud.stub.tenant;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the tenant admin server that 017_tenant's MultiTenantCommonServiceImpl registers
 * middleware with (written from that client: HttpRequestUtil, RegistryRequest, TenantInfo).
 * <ul>
 * <li>{@code POST /sdk/ruok} answers {@code imok}.</li>
 * <li>{@code POST /sdk/register} with a RegistryRequest JSON ({config:{connectString, mode,
 * midType}, appName, gsv, ip, port, tenantToken}): for a token in the table, records the
 * registration and answers the tenant's TenantInfo JSON (tenantPrefix, tenantName, tenantId,
 * userId, appId, spaceId, compType = config.midType); for an unknown token answers an empty
 * body, which the client takes as an invalid token.</li>
 * <li>{@code POST /sdk/unregister} with a TenantInfo JSON: drops the registration of that
 * tenantId and compType and answers {@code true}, or {@code false} when there was none.</li>
 * </ul>
 * Use from a test: {@code new TenantAdminServer().addTenant("tok", "prefix").start(0)}, point
 * {@code mid.tenant.admin.addresses} at {@link #getAddress()}, and {@link #stop()} at the end.
 * Run alone: {@code java ... TenantAdminServer <port> token=prefix ...}.
 */
public class TenantAdminServer {

    private final ObjectMapper mapper = new ObjectMapper();

    /** token -> TenantInfo fields (without compType) */
    private final Map<String, Map<String, String>> tenants = new ConcurrentHashMap<>();

    /** tenantId + "/" + compType -> the RegistryRequest as received */
    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();

    private final AtomicInteger unregistered = new AtomicInteger();

    private final AtomicInteger tenantSeq = new AtomicInteger();

    private HttpServer server;

    /**
     * Adds (or replaces) a known token; its tenant gets the given prefix (the key prefix of the
     * cache, the vhost of RabbitMQ) and generated ids.
     */
    public TenantAdminServer addTenant(String token, String tenantPrefix) {
        int n = tenantSeq.incrementAndGet();
        Map<String, String> tenant = new LinkedHashMap<>();
        tenant.put("tenantPrefix", tenantPrefix);
        tenant.put("tenantName", "tenant-" + tenantPrefix);
        tenant.put("tenantId", "T" + n);
        tenant.put("userId", "U" + n);
        tenant.put("appId", "A" + n);
        tenant.put("spaceId", "S" + n);
        tenants.put(token, tenant);
        return this;
    }

    public TenantAdminServer removeTenant(String token) {
        tenants.remove(token);
        return this;
    }

    /**
     * Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sdk/ruok", ex -> reply(ex, "imok"));
        server.createContext("/sdk/register", this::register);
        server.createContext("/sdk/unregister", this::unregister);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** e.g. http://127.0.0.1:40123, the value for mid.tenant.admin.addresses */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The registrations not yet unregistered, as received. */
    public List<Map<String, Object>> getRegistrations() {
        return new ArrayList<>(registrations.values());
    }

    /** How many unregister calls removed a registration. */
    public int getUnregisterCount() {
        return unregistered.get();
    }

    @SuppressWarnings("unchecked")
    private void register(HttpExchange ex) throws IOException {
        Map<String, Object> request = readJson(ex);
        Map<String, String> tenant = request == null ? null : tenants.get(String.valueOf(request.get("tenantToken")));
        if (tenant == null) {
            reply(ex, "");
            return;
        }
        Map<String, Object> config = (Map<String, Object>) request.get("config");
        Map<String, String> info = new LinkedHashMap<>(tenant);
        info.put("compType", config == null ? null : (String) config.get("midType"));
        registrations.put(info.get("tenantId") + "/" + info.get("compType"), request);
        reply(ex, mapper.writeValueAsString(info));
    }

    private void unregister(HttpExchange ex) throws IOException {
        Map<String, Object> info = readJson(ex);
        boolean removed = info != null
                && registrations.remove(info.get("tenantId") + "/" + info.get("compType")) != null;
        if (removed) {
            unregistered.incrementAndGet();
        }
        reply(ex, String.valueOf(removed));
    }

    /** null for an empty or malformed body */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readJson(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            return body.length == 0 ? null : mapper.readValue(body, Map.class);
        } catch (IOException e) {
            return null;
        }
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        TenantAdminServer stub = new TenantAdminServer();
        for (int i = 1; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            stub.addTenant(kv[0], kv.length > 1 ? kv[1] : kv[0]);
        }
        int port = stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("tenant admin stub listening on http://127.0.0.1:" + port);
    }
}
