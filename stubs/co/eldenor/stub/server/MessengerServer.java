/*
 * Stand-in for the messenger server, which cannot be had. Written from the client's calls alone
 * (co.eldenor.client templates and error handlers, and the SDK operations that call them); it is not
 * the real server and knows only what the client shows of it. In-memory, loopback only, JDK HTTP server
 * plus Jackson.
 *
 * Start:  java -cp <app classes>:<jackson jars> co.eldenor.stub.server.MessengerServer [port]
 *         (no port, or 0: a free one), then point the app's base URL (pref "baseURL" in
 *         co.eldenor.messenger.xml, or R.string.eldenor_base_url) at the printed http://127.0.0.1:<port>.
 * Tests:  MessengerServer server = MessengerServer.start(0); ... server.getBaseUrl(); ... server.stop();
 *
 * Serves {base}/oauth/token, {base}/oauth/authorize and {base}/mfa/challenge (see OAuthService) and, under {base}/api/v1/,
 * the calls the SDK makes: config, devices, users/{uid}/clients, clients/{id}, client/{id}, users/{uid}/profile, signup,
 * validate, password_recover, password_reset/{token}, password_change/{uid}, users/{uid}/recovery_codes,
 * recovery_codes/{id}, users/{uid}/avatars, avatars/{id}/{small|large}.jpg, users/{uid}/contacts(/search),
 * users/{uid}/keys, keys/{id}, messages/{id}/attachments(/{aid}/content), ua/* and devices/{id}/sync
 * (see SyncStore). Codes the real server would e-mail or text (validation, password reset, MFA) are
 * printed to standard output and can be read back with lastValidationCode, lastPasswordResetToken and
 * lastMfaCode.
 */
package co.eldenor.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MessengerServer {

    /** An error reply: HTTP status and JSON body. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final ObjectNode body;

        HttpError(int status, ObjectNode body) {
            super(body.toString(), null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] bytes;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SyncStore store = new SyncStore();
    private final OAuthService oauth = new OAuthService(store);
    private final CertificateSigner signer = new CertificateSigner();
    /** Avatar and attachment bytes by entity id. */
    private final Map<String, byte[]> blobs = new HashMap<>();
    /** Path parts of requests to refuse once, with the HTTP status to answer (see failNext). */
    private final Map<String, Integer> failures = new HashMap<>();
    private String authFlow = "password";

    private MessengerServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port). */
    public static MessengerServer start(int port) throws IOException {
        MessengerServer server = new MessengerServer(port);
        server.http.start();
        log("listening on " + server.getBaseUrl());
        return server;
    }

    public static void main(String[] args) throws IOException {
        MessengerServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        log("point the app's base URL at " + server.getBaseUrl());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app is given (no trailing slash). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The validation code "e-mailed" at signup, or null. */
    public synchronized String lastValidationCode(String email) {
        OAuthService.Account account = oauth.byEmail(email);
        return account == null ? null : account.validationCode;
    }

    /** The token "e-mailed" by password_recover, or null. */
    public synchronized String lastPasswordResetToken(String login) {
        OAuthService.Account account = oauth.byLogin(login);
        return account == null ? null : account.resetToken;
    }

    /** The code "sent" for the last MFA login of this user, or null. */
    public synchronized String lastMfaCode(String login) {
        OAuthService.Account account = oauth.byLogin(login);
        return account == null ? null : account.mfaCode;
    }

    /**
     * With an MFA kind ("otp", "oob" with a typed binding code, "oob_wait" answered elsewhere; null: none), a password
     * grant answers mfa_required and the login ends with an mfa_* grant.
     */
    public synchronized void setMfaKind(String login, String kind) {
        account(login).mfaKind = kind;
    }

    /** Approves or refuses the user's pending "oob_wait" login, as the user's other device would. */
    public synchronized void answerMfa(String login, boolean approve) {
        oauth.answer(account(login), approve);
    }

    private OAuthService.Account account(String login) {
        OAuthService.Account account = oauth.byLogin(login);
        if (account == null) {
            throw new IllegalArgumentException("No such user: " + login);
        }
        return account;
    }

    /** The environment's auth_flow that the app fetches once: "password" (the default) or "sso" (see OAuthService). */
    public synchronized void setAuthFlow(String authFlow) {
        this.authFlow = authFlow;
    }

    /** For error paths: the next request whose path contains pathPart is refused with this HTTP status. */
    public synchronized void failNext(String pathPart, int status) {
        failures.put(pathPart, status);
    }

    /** Lifetime of access tokens issued from now on (default one hour). */
    public synchronized void setTokenLifetime(long seconds) {
        oauth.tokenSeconds = seconds;
    }

    /**
     * Stores an entity as the server's own change, e.g. a policy_statements or management_actions record
     * linked to a user or device; syncs hand it out like any other. Returns the stored copy.
     */
    public synchronized ObjectNode addEntity(String collection, ObjectNode entity) {
        return store.create(collection, entity.deepCopy()).deepCopy();
    }

    /** Copies of the stored entities of a collection (e.g. "conference_callers"): what has reached the server. */
    public synchronized List<ObjectNode> entities(String collection) {
        List<ObjectNode> copies = new ArrayList<>();
        for (ObjectNode entity : store.all(collection)) {
            copies.add(entity.deepCopy());
        }
        return copies;
    }

    static void log(String line) {
        System.out.println("[messenger stand-in] " + line);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String contentType = "application/json;charset=UTF-8";
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Object result;
            synchronized (this) {
                result = route(exchange, body);
            }
            if (result instanceof byte[]) {
                reply = (byte[]) result;
                contentType = "application/octet-stream";
            } else if (result instanceof String) {
                reply = ((String) result).getBytes(StandardCharsets.UTF_8);
                contentType = "text/html;charset=UTF-8";
            } else if (result instanceof URI) {
                status = 302;
                reply = new byte[0];
                exchange.getResponseHeaders().set("Location", result.toString());
            } else {
                reply = SyncStore.JSON.writeValueAsBytes(result);
            }
        } catch (HttpError e) {
            status = e.status;
            reply = SyncStore.JSON.writeValueAsBytes(e.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = SyncStore.JSON.writeValueAsBytes(messageBody("RuntimeException", String.valueOf(e.getMessage())));
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object route(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getRawPath();
        String method = exchange.getRequestMethod();
        for (Map.Entry<String, Integer> failure : failures.entrySet()) {
            if (path.contains(failure.getKey())) {
                failures.remove(failure.getKey());
                throw new HttpError(failure.getValue(), messageBody("error", "Refused by the test"));
            }
        }
        if (path.endsWith("/oauth/token") && method.equals("POST")) {
            return oauth.token(parseForm(new String(body, StandardCharsets.UTF_8)),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        }
        if (path.endsWith("/oauth/authorize")) {
            boolean post = method.equals("POST");
            Map<String, String> form = parseForm(post ? new String(body, StandardCharsets.UTF_8) : exchange.getRequestURI().getRawQuery());
            String redirect = post ? oauth.authorize(form) : null;
            return redirect != null ? URI.create(redirect) : OAuthService.signInPage(form, post ? "Wrong login or password." : null);
        }
        if (path.endsWith("/mfa/challenge") && method.equals("POST")) {
            return oauth.challenge(parseJson(body));
        }
        int api = path.indexOf("/api/v1/");
        if (api < 0) {
            throw notFound();
        }
        String[] p = path.substring(api + "/api/v1/".length()).split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());

        // Calls made without a token.
        if (is(method, p, "GET", "config")) {
            return environment();
        }
        if (is(method, p, "POST", "devices")) {
            return envelope(store.post(null, null, "devices", data(body)));
        }
        if (is(method, p, "POST", "signup")) {
            return signup(data(body));
        }
        if (is(method, p, "POST", "validate")) {
            return validate(data(body));
        }
        if (is(method, p, "POST", "password_recover")) {
            return recoverPassword(data(body));
        }
        if (is(method, p, "POST", "password_reset", "*")) {
            return resetPassword(p[1], data(body));
        }

        OAuthService.Token token = oauth.check(exchange.getRequestHeaders().getFirst("Authorization"));
        if (method.equals("POST") && p.length >= 3 && p[0].equals("devices") && p[2].equals("sync")) {
            return sync(token, p[1], data(body), query);
        }
        if (is(method, p, "PUT", "devices", "*")) {
            return update(token, "devices", p[1], data(body));
        }
        if (is(method, p, "GET", "users", "*", "profile")) {
            ObjectNode user = store.get("users", p[1].equals("me") ? token.userId : p[1]);
            if (user == null) {
                throw notFound();
            }
            return envelope(store.output("users", user));
        }
        if (is(method, p, "POST", "password_change", "*")) {
            return changePassword(self(token, p[1]), data(body));
        }
        if (is(method, p, "GET", "users", "*", "clients")) {
            return envelope(owned(self(token, p[1]), "clients", "owner"));
        }
        if (is(method, p, "POST", "users", "*", "clients")) {
            ObjectNode client = data(body);
            client.set("owner", SyncStore.link(self(token, p[1])));
            return envelope(store.post(token.userId, token.clientId, "clients", client));
        }
        if (is(method, p, "PUT", "clients", "*")) {
            return update(token, "clients", p[1], data(body));
        }
        if (is(method, p, "DELETE", "client", "*")) {
            // Marked destroyed, as a deletion posted through the sync is, so the user's devices drop it.
            return update(token, "clients", p[1], SyncStore.JSON.createObjectNode().put("_destroy", true));
        }
        if (is(method, p, "POST", "users", "*", "recovery_codes")) {
            return createRecoveryCode(self(token, p[1]), data(body));
        }
        if (is(method, p, "GET", "recovery_codes", "*")) {
            ObjectNode code = oauth.recoveryCodes.get(p[1]);
            boolean own = code != null && token.userId != null && token.userId.equals(SyncStore.linkId(code, "owner"));
            return envelope(own ? code : SyncStore.link(p[1]));
        }
        if (is(method, p, "DELETE", "recovery_codes", "*")) {
            oauth.recoveryCodes.remove(p[1]);
            return ok();
        }
        if (is(method, p, "GET", "users", "*", "contacts")) {
            return envelope(owned(self(token, p[1]), "contacts", "owner"));
        }
        if (is(method, p, "GET", "users", "*", "contacts", "search")) {
            return searchContacts(self(token, p[1]), query.get("query"));
        }
        if (is(method, p, "POST", "users", "*", "contacts")) {
            ObjectNode contact = data(body);
            contact.set("owner", SyncStore.link(self(token, p[1])));
            return envelope(store.post(token.userId, token.clientId, "contacts", contact));
        }
        if (is(method, p, "GET", "users", "*", "keys")) {
            return envelope(owned(p[1].equals("me") ? token.userId : p[1], "keys", "owner"));
        }
        if (is(method, p, "POST", "users", "*", "keys")) {
            return createKey(token, self(token, p[1]), data(body));
        }
        if (is(method, p, "PUT", "keys", "*")) {
            return update(token, "keys", p[1], data(body));
        }
        if (is(method, p, "POST", "users", "*", "avatars")) {
            return createAvatar(self(token, p[1]), multipart(exchange, body));
        }
        if (is(method, p, "GET", "avatars", "*", "*")) {
            return blob(p[1]);
        }
        if (is(method, p, "POST", "messages", "*", "attachments")) {
            return uploadAttachments(p[1], multipart(exchange, body));
        }
        if (is(method, p, "GET", "messages", "*", "attachments", "*", "content")) {
            return blob(p[3]);
        }
        if (is(method, p, "GET", "ua", "*", "*", "*")) {
            return envelope(userAgent(p[1], p[2], p[3]));
        }
        if (is(method, p, "GET", "ua", "provider_access", "*")) {
            ObjectNode access = SyncStore.JSON.createObjectNode();
            access.put("provider", p[2]);
            access.put("uid", p[2]);
            access.put("access_token", OAuthService.random(16));
            return envelope(access);
        }
        throw notFound();
    }

    private ObjectNode environment() {
        ObjectNode environment = SyncStore.JSON.createObjectNode();
        environment.put("environment_name", "messenger stand-in");
        environment.put("push_provider_name", "none");
        environment.put("auth_flow", authFlow);
        environment.put("allow_generic_clients", true);
        environment.put("allow_user_registration", true);
        environment.put("allow_device_registration", true);
        environment.put("allow_password_recovery", true);
        environment.put("upgrade_available", false);
        environment.put("upgrade_required", false);
        environment.put("supported", true);
        return envelope(environment);
    }

    private ObjectNode signup(ObjectNode request) {
        String login = SyncStore.text(request, "login");
        String email = SyncStore.text(request, "email");
        String password = SyncStore.text(request, "password");
        if (login == null || email == null || password == null
                || !password.equals(SyncStore.text(request, "password_confirmation"))) {
            throw error(400, "Registration.invalidRequest", "Invalid request parameters");
        }
        if (oauth.byLogin(login) != null) {
            throw error(400, "Registration.accountUniqueLogin", "This login is already taken");
        }
        if (oauth.byEmail(email) != null) {
            throw error(400, "Registration.accountUniqueEmail", "This e-mail address is already registered");
        }
        ObjectNode user = SyncStore.JSON.createObjectNode();
        user.put("login", login.trim().toLowerCase());
        user.put("email", email.trim());
        for (String field : new String[]{"first_name", "last_name", "mobile_phone"}) {
            if (SyncStore.text(request, field) != null) {
                user.put(field, SyncStore.text(request, field));
            }
        }
        user.put("status", "available");
        user.put("active", false);
        user.put("searchable", true);
        store.create("users", user);

        OAuthService.Account account = new OAuthService.Account();
        account.id = user.get("_id").asText();
        account.login = login.trim().toLowerCase();
        account.email = email.trim();
        account.passwordHash = password;
        account.validationCode = OAuthService.code();
        oauth.accounts.put(account.id, account);
        log("validation code for " + account.email + ": " + account.validationCode);
        return message("Registration.success", "Registration successful, a validation code was sent to " + account.email);
    }

    private ObjectNode validate(ObjectNode request) {
        OAuthService.Account account = oauth.byEmail(SyncStore.text(request, "email"));
        if (account == null) {
            throw error(400, "Validation.invalidRegistration", "No registration found for this e-mail address");
        }
        if (account.validationCode == null || !account.validationCode.equals(SyncStore.text(request, "token"))) {
            throw error(400, "Registration.invalidEmailToken", "The validation code is not valid");
        }
        account.verified = true;
        ObjectNode user = store.get("users", account.id);
        user.put("active", true);
        store.touch(user);
        return message("Validation.success", "Your account is verified");
    }

    private ObjectNode recoverPassword(ObjectNode request) {
        String login = SyncStore.text(request, "login");
        OAuthService.Account account = login != null ? oauth.byLogin(login) : oauth.byEmail(SyncStore.text(request, "email"));
        if (account == null) {
            throw error(404, "RecoverPassword.userNotFound", "No such user");
        }
        account.resetToken = OAuthService.random(8);
        log("password reset token for " + account.login + ": " + account.resetToken);
        return message("RecoverPassword.success", "Password recovery instructions were sent to " + account.email);
    }

    private ObjectNode resetPassword(String pathToken, ObjectNode request) {
        String token = SyncStore.text(request, "token") != null ? SyncStore.text(request, "token")
                : pathToken.equals("me") ? null : pathToken;
        OAuthService.Account account = oauth.byLogin(SyncStore.text(request, "login"));
        if (account == null) {
            for (OAuthService.Account candidate : oauth.accounts.values()) {
                if (token != null && token.equals(candidate.resetToken)) {
                    account = candidate;
                }
            }
        }
        if (account == null || account.resetToken == null) {
            throw error(400, "ResetPassword.tokenNotSet", "No token set for this user");
        }
        if (!account.resetToken.equals(token) || SyncStore.text(request, "new_password") == null) {
            throw error(400, "ResetPassword.tokenMismatch", "The password reset token does not match");
        }
        account.passwordHash = SyncStore.text(request, "new_password");
        account.resetToken = null;
        return message("ResetPassword.success", "Your password was reset");
    }

    private ObjectNode changePassword(String userId, ObjectNode request) {
        OAuthService.Account account = oauth.accounts.get(userId);
        if (!account.passwordHash.equalsIgnoreCase(String.valueOf(SyncStore.text(request, "current_password")))
                || SyncStore.text(request, "new_password") == null) {
            throw error(400, "ChangePassword.passwordMismatch", "The current password is not correct");
        }
        account.passwordHash = SyncStore.text(request, "new_password");
        return message("ChangePassword.success", "Your password was changed");
    }

    private ObjectNode createRecoveryCode(String userId, ObjectNode request) {
        ObjectNode code = SyncStore.JSON.createObjectNode();
        code.put("_id", store.newId());
        code.set("owner", SyncStore.link(userId));
        code.put("code", SyncStore.text(request, "code"));
        code.put("created_at", SyncStore.iso(System.currentTimeMillis()));
        oauth.recoveryCodes.put(code.get("_id").asText(), code);
        ObjectNode echo = code.deepCopy();
        if (SyncStore.text(request, "_ref") != null) {
            echo.put("_ref", SyncStore.text(request, "_ref"));
        }
        return envelope(echo);
    }

    private ObjectNode searchContacts(String userId, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase();
        ArrayNode found = SyncStore.JSON.createArrayNode();
        for (ObjectNode user : store.all("users")) {
            String id = user.get("_id").asText();
            String words = (user.path("login").asText() + " " + user.path("email").asText() + " "
                    + user.path("first_name").asText() + " " + user.path("last_name").asText()).toLowerCase();
            if (id.equals(userId) || needle.isEmpty() || !words.contains(needle) || !user.path("active").asBoolean()) {
                continue;
            }
            ObjectNode contact = null;
            for (ObjectNode own : store.all("contacts")) {
                if (userId.equals(SyncStore.linkId(own, "owner")) && id.equals(SyncStore.linkId(own, "user"))) {
                    contact = store.output("contacts", own);
                }
            }
            if (contact == null) {
                contact = SyncStore.JSON.createObjectNode();
                contact.put("display_name", (user.path("first_name").asText() + " " + user.path("last_name").asText()).trim());
                contact.set("user", store.output("users", user));
            }
            found.add(contact);
        }
        return envelope(found);
    }

    private ObjectNode createKey(OAuthService.Token token, String userId, ObjectNode key) {
        String publicKey = SyncStore.text(key, "pub_key_info");
        if (publicKey == null) {
            throw error(400, "BindException", "pub_key_info is required");
        }
        try {
            key.put("certificate", signer.sign(publicKey, "user " + userId));
        } catch (Exception e) {
            throw error(400, "BindException", "pub_key_info is not a usable public key: " + e);
        }
        key.set("owner", SyncStore.link(userId));
        key.put("revoked", false);
        if (!key.hasNonNull("messaging")) {
            key.put("messaging", true);
        }
        return envelope(store.post(token.userId, token.clientId, "keys", key));
    }

    private ObjectNode createAvatar(String userId, List<Part> parts) {
        Part content = part(parts, "content", 0);
        ObjectNode avatar = SyncStore.JSON.createObjectNode();
        avatar.set("user", SyncStore.link(userId));
        avatar.put("content_type", contentType(content));
        if (content.fileName != null) {
            avatar.put("file_name", content.fileName);
        }
        store.create("avatars", avatar);
        blobs.put(avatar.get("_id").asText(), content.bytes);
        ObjectNode user = store.get("users", userId);
        user.set("avatar", SyncStore.link(avatar.get("_id").asText()));
        store.touch(user);
        return envelope(avatar.deepCopy());
    }

    /** Parts come as repeated id, ref and content, matched by position. */
    private ObjectNode uploadAttachments(String messageId, List<Part> parts) {
        ArrayNode uploaded = SyncStore.JSON.createArrayNode();
        for (int i = 0; part(parts, "content", i) != null; i++) {
            Part content = part(parts, "content", i);
            Part id = part(parts, "id", i);
            Part ref = part(parts, "ref", i);
            String attachmentId = id == null ? "" : new String(id.bytes, StandardCharsets.UTF_8).trim();
            ObjectNode attachment = store.get("message_attachments", attachmentId);
            if (attachment == null) {
                attachment = SyncStore.JSON.createObjectNode();
                attachment.set("message", SyncStore.link(messageId));
                attachment.put("content_type", contentType(content));
                if (content.fileName != null) {
                    attachment.put("file_name", content.fileName);
                }
                store.create("message_attachments", attachment);
            }
            attachment.put("content_available", true);
            store.touch(attachment);
            blobs.put(attachment.get("_id").asText(), content.bytes);
            ObjectNode echo = attachment.deepCopy();
            if (ref != null && ref.bytes.length > 0) {
                echo.put("_ref", new String(ref.bytes, StandardCharsets.UTF_8).trim());
            }
            uploaded.add(echo);
        }
        return envelope(uploaded);
    }

    private ObjectNode sync(OAuthService.Token token, String deviceId, ObjectNode request, Map<String, String> query) {
        Set<String> applied = new HashSet<>();
        ArrayNode results = SyncStore.JSON.createArrayNode();
        for (JsonNode changeSet : request.path("change_sets")) {
            try {
                results.add(store.apply(token.userId, deviceId, (ObjectNode) changeSet, applied));
            } catch (IllegalArgumentException e) {
                throw error(400, "BindException", e.getMessage());
            }
        }
        ObjectNode changes = store.changesFor(token.userId, deviceId, SyncStore.parseIso(query.get("since")),
                split(query.get("includes")), split(query.get("filters")), applied);
        ObjectNode response = SyncStore.JSON.createObjectNode();
        ArrayNode changeSets = response.putArray("change_sets");
        if (changes.size() > 0) {
            changeSets.add(changes);
        }
        response.set("results", results);
        response.put("synced_at", SyncStore.iso(store.tick()));
        response.put("fetch_delay", 60);
        return envelope(response);
    }

    /** PUT of a stored entity: the posted fields replace the stored ones. */
    private ObjectNode update(OAuthService.Token token, String collection, String id, ObjectNode entity) {
        if (store.get(collection, id) == null) {
            throw notFound();
        }
        entity.put("_id", id);
        try {
            store.post(token.userId, token.clientId, collection, entity);
        } catch (IllegalArgumentException e) {
            throw error(400, "BindException", e.getMessage());
        }
        return ok();
    }

    /** ua/defaults/{xmpp|sip}/{id} and ua/credentials/{xmpp|sip}/{id}; no media server stands behind them. */
    private ObjectNode userAgent(String kind, String protocol, String id) {
        ObjectNode agent = SyncStore.JSON.createObjectNode();
        if (kind.equals("defaults")) {
            agent.putArray("ws_servers").addObject().put("ws_uri", "ws://127.0.0.1:" + getPort() + "/ws").put("weight", 1);
            agent.putArray("stun_servers");
            agent.putArray("turn_servers");
            if (protocol.equals("xmpp")) {
                agent.put("domain", "127.0.0.1");
                agent.put("bosh", "http://127.0.0.1:" + getPort() + "/http-bind");
            } else {
                agent.put("registrar_server", "127.0.0.1");
            }
            return agent;
        }
        if (!kind.equals("credentials")) {
            throw notFound();
        }
        ObjectNode conferenceUser = store.get("conference_users", id);
        String login = SyncStore.text(conferenceUser, "login");
        String password = SyncStore.text(conferenceUser, "password");
        if (protocol.equals("sip")) {
            agent.put("sip_id", SyncStore.text(conferenceUser, "sip_id") != null ? SyncStore.text(conferenceUser, "sip_id") : id);
        }
        agent.put("login", login != null ? login : id);
        agent.put("password", password != null ? password : OAuthService.random(8));
        agent.put("domain", "127.0.0.1");
        return agent;
    }

    private ArrayNode owned(String userId, String collection, String ownerField) {
        ArrayNode list = SyncStore.JSON.createArrayNode();
        for (ObjectNode entity : store.all(collection)) {
            if (userId != null && userId.equals(SyncStore.linkId(entity, ownerField))) {
                list.add(store.output(collection, entity));
            }
        }
        return list;
    }

    private byte[] blob(String id) {
        byte[] bytes = blobs.get(id);
        if (bytes == null) {
            throw notFound();
        }
        return bytes;
    }

    /** The caller's own user id for a users/{uid} path ("me" or the caller's id), else 403. */
    private static String self(OAuthService.Token token, String uid) {
        if (token.userId == null || !(uid.equals("me") || uid.equals(token.userId))) {
            throw error(403, "AccessDeniedException", "Access is denied");
        }
        return token.userId;
    }

    private static boolean is(String method, String[] path, String expectedMethod, String... pattern) {
        if (!method.equals(expectedMethod) || path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static ObjectNode envelope(JsonNode data) {
        ObjectNode envelope = SyncStore.JSON.createObjectNode();
        envelope.put("success", true);
        envelope.set("data", data);
        return envelope;
    }

    private static ObjectNode ok() {
        return SyncStore.JSON.createObjectNode().put("success", true);
    }

    private static ObjectNode message(String key, String text) {
        ObjectNode reply = ok();
        reply.putObject("message").put("key", key).put("text", text);
        return reply;
    }

    private static ObjectNode messageBody(String key, String text) {
        ObjectNode body = SyncStore.JSON.createObjectNode();
        body.put("success", false);
        body.putObject("message").put("key", key).put("text", text);
        body.putArray("errors").addObject().put("key", key).put("text", text);
        return body;
    }

    /** An error in the shape EldeNorErrorHandler maps by message key. */
    static HttpError error(int status, String key, String text) {
        return new HttpError(status, messageBody(key, text));
    }

    private static HttpError notFound() {
        return error(404, "DataRetrievalException", "Not found");
    }

    private static ObjectNode parseJson(byte[] body) {
        try {
            JsonNode node = SyncStore.JSON.readTree(body);
            if (node instanceof ObjectNode) {
                return (ObjectNode) node;
            }
        } catch (IOException e) {
            // answered below
        }
        throw error(400, "HttpMessageNotReadable", "Request body is not a JSON object");
    }

    /** The "data" object of a {"data": ...} request. */
    private static ObjectNode data(byte[] body) {
        JsonNode data = parseJson(body).get("data");
        if (!(data instanceof ObjectNode)) {
            throw error(400, "HttpMessageNotReadable", "Request has no data object");
        }
        return (ObjectNode) data;
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            values.put(name, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static Set<String> split(String list) {
        return list == null || list.isEmpty() ? null : new HashSet<>(Arrays.asList(list.split(",")));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static Part part(List<Part> parts, String name, int index) {
        for (Part part : parts) {
            if (name.equals(part.name) && index-- == 0) {
                return part;
            }
        }
        return null;
    }

    private static String contentType(Part part) {
        if (part.contentType != null && !part.contentType.startsWith("application/octet-stream")) {
            return part.contentType;
        }
        String name = part.fileName == null ? "" : part.fileName.toLowerCase();
        return name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : "application/octet-stream";
    }

    private static List<Part> multipart(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            throw error(400, "MultipartException", "Not a multipart request");
        }
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int start = position + delimiter.length;
            if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            start += 2;
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            Part part = new Part();
            for (String header : new String(body, start, headerEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerParameter(header, "name");
                    part.fileName = headerParameter(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            part.bytes = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            parts.add(part);
            position = next;
        }
        return parts;
    }

    private static String headerParameter(String header, String name) {
        for (String piece : header.split(";")) {
            String trimmed = piece.trim();
            if (trimmed.startsWith(name + "=")) {
                return trimmed.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
