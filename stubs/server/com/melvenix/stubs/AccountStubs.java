// Stand-in for the sign-in service (api.app.example/api/android/auth), the website
// (www.app-home.example: pricing pages and a plain sign-in step) and the AI identity endpoint
// (api.sample-vendor.example/api/android/ai/identity). Billing is not rebuilt: every account is on
// plan "Free".
package com.melvenix.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Keeps every attempt, session, account and anonymous token in static in-memory maps that nothing
 * here clears, so state carries across tests for as long as the JVM runs. A sign-in goes /start,
 * which stores an attempt under a random poll secret; then the website's POST /signin, which
 * creates the account and sets the attempt's e-mail; then /exchange, which needs that poll secret
 * as bearer and a verifier whose SHA-256 matches the stored challenge, and issues an access and
 * refresh pair for a new session id. /refresh consumes its refresh token, drops the old access
 * token and issues a new pair under the same session id. The identity route hands back the
 * caller's anonymous token while it is unexpired and tied to the same installation, else a new
 * 24-hour one.
 */
public final class AccountStubs {
    /** How long a sign-in attempt may wait for the website's approval. */
    static final long ATTEMPT_TTL_MS = 10 * 60_000L;
    static final long ACCESS_TTL_MS = 60 * 60_000L;
    static final long ANONYMOUS_TTL_MS = 24 * 60 * 60_000L;

    public static final class Account {
        public final String email;
        public volatile String plan = "Free";

        Account(String email) { this.email = email; }
    }

    private static final class Attempt {
        final String challenge;
        final String pollSecret = hex(16);
        final long createdMs = System.currentTimeMillis();
        volatile String email;

        Attempt(String challenge) { this.challenge = challenge; }
    }

    private record Session(Account account, String sessionId, long expiresMs) {}

    private record Anonymous(String installationId, long expiresMs) {}

    /** Accounts by e-mail. */
    public static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Map<String, Attempt> attempts = new ConcurrentHashMap<>();
    private static final Map<String, Session> access = new ConcurrentHashMap<>();
    private static final Map<String, Session> refresh = new ConcurrentHashMap<>();
    private static final Map<String, Anonymous> anonymous = new ConcurrentHashMap<>();
    /** Installation id to the e-mail of the account that took over its allowance. */
    public static final Map<String, String> linked = new ConcurrentHashMap<>();
    /** While set, the AI identity endpoint is down (503), for tests. */
    public static volatile boolean identityDown;
    /** The latest release manifest that the identity reply carries, or null. */
    public static volatile JSONObject release;

    private static final SecureRandom random = new SecureRandom();

    private AccountStubs() {}

    static void install(StubServer server) {
        server.route("api.app.example", "/api/android/auth/", AccountStubs::auth)
                .route("www.app-home.example", "/", AccountStubs::website)
                .route("api.sample-vendor.example", "/api/android/ai/identity", AccountStubs::identity);
    }

    /** The account behind an unexpired access token, or null. */
    public static Account account(String accessToken) {
        Session session = accessToken == null ? null : access.get(accessToken);
        return session == null || session.expiresMs() < System.currentTimeMillis() ? null : session.account();
    }

    /** True for an unexpired anonymous AI token. */
    public static boolean isAnonymous(String token) {
        Anonymous identity = token == null ? null : anonymous.get(token);
        return identity != null && identity.expiresMs() > System.currentTimeMillis();
    }

    private static void auth(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/api/android/auth".length());
        String method = exchange.getRequestMethod();
        JSONObject body = "POST".equals(method) ? new JSONObject(orEmptyObject(StubServer.body(exchange))) : new JSONObject();
        if ("POST".equals(method) && path.equals("/start")) {
            String challenge = body.optString("codeChallenge");
            if (!challenge.matches("[A-Za-z0-9_-]{43}")) { StubServer.fail(exchange, 400, "INVALID_CHALLENGE"); return; }
            String id = UUID.randomUUID().toString();
            Attempt attempt = new Attempt(challenge);
            attempts.put(id, attempt);
            StubServer.ok(exchange, new JSONObject().put("attemptId", id).put("pollSecret", attempt.pollSecret));
        } else if ("GET".equals(method) && path.startsWith("/status/")) {
            Attempt attempt = attempts.get(path.substring("/status/".length()));
            if (attempt == null || !attempt.pollSecret.equals(StubServer.bearer(exchange))) { StubServer.fail(exchange, 401, "UNKNOWN_ATTEMPT"); return; }
            if (expired(attempt)) { StubServer.fail(exchange, 410, "ATTEMPT_EXPIRED"); return; }
            StubServer.ok(exchange, new JSONObject().put("status", attempt.email == null ? "pending" : "approved"));
        } else if ("POST".equals(method) && path.equals("/exchange")) {
            String id = body.optString("attemptId");
            Attempt attempt = attempts.get(id);
            if (attempt == null || !attempt.pollSecret.equals(StubServer.bearer(exchange))) { StubServer.fail(exchange, 401, "UNKNOWN_ATTEMPT"); return; }
            if (expired(attempt)) { attempts.remove(id); StubServer.fail(exchange, 410, "ATTEMPT_EXPIRED"); return; }
            if (attempt.email == null) { StubServer.fail(exchange, 409, "ATTEMPT_PENDING"); return; }
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(body.optString("codeVerifier").getBytes(StandardCharsets.US_ASCII)));
            if (!challenge.equals(attempt.challenge)) { StubServer.fail(exchange, 400, "INVALID_VERIFIER"); return; }
            attempts.remove(id);
            StubServer.ok(exchange, bundle(accounts.get(attempt.email), UUID.randomUUID().toString()));
        } else if ("POST".equals(method) && path.equals("/refresh")) {
            Session session = refresh.remove(body.optString("refreshToken"));
            if (session == null) { StubServer.fail(exchange, 401, "UNKNOWN_REFRESH_TOKEN"); return; }
            access.values().remove(session);
            StubServer.ok(exchange, bundle(session.account(), session.sessionId()));
        } else if ("GET".equals(method) && path.equals("/session")) {
            Account account = account(StubServer.bearer(exchange));
            if (account == null) { StubServer.fail(exchange, 401, "UNKNOWN_SESSION"); return; }
            StubServer.ok(exchange, new JSONObject().put("planName", account.plan).put("email", account.email));
        } else if ("POST".equals(method) && path.equals("/revoke")) {
            Session session = access.remove(String.valueOf(StubServer.bearer(exchange)));
            refresh.remove(body.optString("refreshToken"));
            if (session != null) refresh.values().remove(session);
            StubServer.ok(exchange, new JSONObject().put("revoked", session != null));
        } else {
            StubServer.fail(exchange, 404, "NOT_FOUND");
        }
    }

    private static JSONObject bundle(Account account, String sessionId) throws Exception {
        Session session = new Session(account, sessionId, System.currentTimeMillis() + ACCESS_TTL_MS);
        String accessToken = hex(32);
        String refreshToken = "ref_" + hex(24);
        access.put(accessToken, session);
        refresh.put(refreshToken, session);
        return new JSONObject()
                .put("pluginAccessToken", accessToken)
                .put("pluginRefreshToken", refreshToken)
                .put("pluginAccessTokenExpiresAt", Instant.ofEpochMilli(session.expiresMs()).toString())
                .put("pluginSessionId", sessionId);
    }

    private static boolean expired(Attempt attempt) {
        return attempt.createdMs + ATTEMPT_TTL_MS < System.currentTimeMillis();
    }

    private static void website(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String attemptId = query.get("androidAuthAttempt");
        if (path.equals("/signin") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = form(StubServer.body(exchange));
            Attempt attempt = attempts.get(String.valueOf(form.get("androidAuthAttempt")));
            String email = String.valueOf(form.get("email")).trim().toLowerCase();
            if (attempt == null || expired(attempt) || !email.matches("[^@\\s]+@[^@\\s]+")) {
                page(exchange, 400, "Sign-in", "<p>This sign-in link is no longer valid.</p>");
                return;
            }
            accounts.computeIfAbsent(email, Account::new);
            attempt.email = email;
            page(exchange, 200, "Signed in", "<p>Signed in as " + email + ". Return to the app.</p>");
        } else if (path.equals("/signin")) {
            page(exchange, 200, "Sign-in", "<form method=\"post\" action=\"/signin\">"
                    + "<input type=\"hidden\" name=\"androidAuthAttempt\" value=\"" + attr(attemptId) + "\">"
                    + "<label>E-mail <input name=\"email\" type=\"email\"></label><button>Sign in</button></form>");
        } else if (path.equals("/pricing") || path.matches("/[A-Za-z-]+/pricing")) {
            String signIn = attemptId == null ? "" : "<a href=\"/signin?androidAuthAttempt=" + attr(attemptId) + "\">Sign in</a>";
            page(exchange, 200, "Pricing", "<p>Free: the daily AI allowance. Pro: more.</p>" + signIn);
        } else if (path.equals("/")) {
            page(exchange, 200, "Home", "<p>A YouTube reader with word-by-word captions.</p><a href=\"/pricing\">Pricing</a>");
        } else {
            page(exchange, 404, "Not found", "<p>Not found.</p>");
        }
    }

    private static void identity(HttpExchange exchange) throws Exception {
        if (identityDown) { StubServer.fail(exchange, 503, "UNAVAILABLE"); return; }
        JSONObject body = new JSONObject(orEmptyObject(StubServer.body(exchange)));
        String installationId = body.optString("installationId");
        String bearer = StubServer.bearer(exchange);
        if (exchange.getRequestURI().getPath().endsWith("/link")) {
            Account account = account(bearer);
            if (account == null) { StubServer.fail(exchange, 401, "ANDROID_ACCOUNT_REQUIRED"); return; }
            linked.put(installationId, account.email);
            StubServer.ok(exchange, new JSONObject().put("linked", true));
            return;
        }
        if (installationId.isBlank()) { StubServer.fail(exchange, 400, "INSTALLATION_REQUIRED"); return; }
        Anonymous kept = bearer == null ? null : anonymous.get(bearer);
        String token = bearer;
        if (!isAnonymous(bearer) || !kept.installationId().equals(installationId)) {
            token = hex(32);
            kept = new Anonymous(installationId, System.currentTimeMillis() + ANONYMOUS_TTL_MS);
            anonymous.put(token, kept);
        }
        JSONObject data = new JSONObject().put("token", token)
                .put("expiresAt", Instant.ofEpochMilli(kept.expiresMs()).toString());
        if (release != null) data.put("release", release);
        StubServer.ok(exchange, data);
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws Exception {
        StubServer.send(exchange, status, "text/html; charset=utf-8",
                "<!doctype html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            values.putIfAbsent(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String attr(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9-]", "");
    }

    static String orEmptyObject(String text) {
        return text == null || text.isBlank() ? "{}" : text;
    }

    static String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }
}
