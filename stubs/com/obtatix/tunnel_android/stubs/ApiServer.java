package com.obtatix.tunnel_android.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obtatix.tunnel_android.models.AccessToken;
import com.obtatix.tunnel_android.models.Device;
import com.obtatix.tunnel_android.models.GetNodeResponse;
import com.obtatix.tunnel_android.models.LoginResponse;
import com.obtatix.tunnel_android.models.NetworkInfo;
import com.obtatix.tunnel_android.models.Organization;
import com.obtatix.tunnel_android.models.UserInfo;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the API server behind dash.example and api.example: a MockWebServer over HTTPS on
 * 127.0.0.1:443 (stubs/hosts points both names here) whose dispatcher does the API's work from each
 * request for one account. This JVM's HttpsURLConnection is set to trust its certificate.
 */
public class ApiServer extends Dispatcher implements Closeable {

    private static final Gson gson = new Gson();
    private static final long LEASE_SECONDS = 600;

    private final MockWebServer server = new MockWebServer();
    private final String email;
    private final String password;
    private final String passCode;
    private final int clusterId;
    private final GetNodeResponse network;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> leases = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    /** Posted log batches. */
    public final List<JsonObject> logs = new CopyOnWriteArrayList<>();
    /** Addresses whose lease was renewed. */
    public final List<String> renewed = new CopyOnWriteArrayList<>();
    /** The lifetime of the tokens it issues, in seconds. */
    public volatile long expiredIn = 3600;

    public ApiServer(String email, String password, String passCode, int clusterId, GetNodeResponse network) throws IOException {
        this.email = email;
        this.password = password;
        this.passCode = passCode;
        this.clusterId = clusterId;
        this.network = network;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("api.example")
                .addSubjectAlternativeName("dash.example")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory());
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    }

    /** Forgets every token it issued, as a server does when logins expire there. */
    public void revokeTokens() {
        tokens.clear();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getUrl().encodedPath();
        JsonObject body = request.getBody() == null || request.getBody().size() == 0
                ? new JsonObject() : gson.fromJson(request.getBody().utf8(), JsonObject.class);
        Headers headers = request.getHeaders();
        switch (path) {
            case "/api/v1/tunnel/smartwan/user/login":
                return login(body);
            case "/api/v1/smartwan/logging":
                logs.add(body);
                return answer(0, "ok", null);
        }
        if (!tokens.contains(String.valueOf(headers.get("Authorization")))) {
            return new MockResponse.Builder().code(401).build();
        }
        Device device = seen(headers);
        switch (path) {
            case "/api/v2/tunnel/smartwan/network":
                return answer(0, "ok", gson.toJsonTree(network));
            case "/api/v1/tunnel/smartwan/network/acquire":
                return acquire(device);
            case "/api/v1/tunnel/smartwan/network/renew":
                String ip = body.get("ip").getAsString();
                if (!body.get("uniq_id").getAsString().equals(leases.get(ip))) {
                    return answer(1, "no such lease", null);
                }
                device.setExpiredAt(System.currentTimeMillis() / 1000 + LEASE_SECONDS);
                renewed.add(ip);
                return answer(0, "ok", body);
            case "/api/v1/tunnel/smartwan/user/devices":
                return answer(0, "ok", gson.toJsonTree(new ArrayList<>(devices.values())));
            default:
                return answer(404, "not found", null);
        }
    }

    private MockResponse login(JsonObject body) {
        if (!email.equals(body.get("email").getAsString()) || !password.equals(body.get("password").getAsString())
                || !passCode.equals(body.get("pass_code").getAsString())) {
            return answer(1001, "wrong email, password or pass code", null);
        }
        AccessToken token = new AccessToken();
        token.setToken(UUID.randomUUID().toString().replace("-", ""));
        token.setExpiredIn(expiredIn);
        token.setUserId(1);
        UserInfo user = new UserInfo();
        user.setId(1);
        user.setUserId(1);
        user.setEmail(email);
        user.setClusterId(clusterId);
        Organization org = new Organization();
        org.setEmail(email);
        org.setNickname("Ops | Tunnel");
        LoginResponse response = new LoginResponse();
        response.setToken(token);
        response.setUser(user);
        response.setOrg(org);
        tokens.add(token.getToken());
        return answer(0, "ok", gson.toJsonTree(response));
    }

    private Device seen(Headers headers) {
        Device device = devices.computeIfAbsent(String.valueOf(headers.get("X-DID")), did -> {
            Device created = new Device();
            created.setDid(did);
            created.setUserId(1);
            return created;
        });
        device.setHostname(headers.get("X-NAME"));
        device.setPlatform(headers.get("X-PLATFORM"));
        device.setActiveAt(System.currentTimeMillis() / 1000);
        return device;
    }

    private synchronized MockResponse acquire(Device device) {
        NetworkInfo info = new NetworkInfo();
        info.setIp("10.8.0." + (leases.size() + 2));
        info.setGateway("10.8.0.254");
        info.setMask(24);
        info.setRoutes(List.of("10.9.0.0/16"));
        info.setDns(List.of("10.8.0.1"));
        info.setUniqueId(UUID.randomUUID().toString());
        leases.put(info.getIp(), info.getUniqueId());
        device.setIp(info.getIp());
        device.setExpiredAt(System.currentTimeMillis() / 1000 + LEASE_SECONDS);
        return answer(0, "ok", gson.toJsonTree(info));
    }

    private static MockResponse answer(int code, String msg, JsonElement data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("msg", msg);
        envelope.add("data", data);
        return new MockResponse.Builder().code(200).setHeader("Content-Type", "application/json").body(envelope.toString()).build();
    }

    @Override
    public void close() {
        server.close();
    }
}
