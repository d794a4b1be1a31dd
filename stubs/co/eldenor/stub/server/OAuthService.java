/*
 * Stand-in for the messenger server, written from the client's calls alone (not the real server).
 * This part is {base}/oauth/token and {base}/mfa/challenge as EldeNorOAuth2Template and Spring Social's
 * OAuth2Template call them (form posts; client_id / client_secret are the base device's id and secret,
 * sent as parameters or HTTP Basic), the accounts behind them, and the bearer check of every API call.
 * Grants: password (password = sha256 hex of "login:password", as the client hashes it), client_credentials,
 * refresh_token, mfa_otp, mfa_oob and mfa_recovery_code; an account's MFA kind (Account.mfaKind) picks the challenge:
 * "otp" (the code is typed on the one-time-code screen), "oob" (a binding code typed on the out-of-band screen) or
 * "oob_wait" (approved or refused elsewhere, see answer; until then mfa_oob answers with no token and the client
 * polls again). Recovery codes are compared without regard to case. With the environment's SSO, {base}/oauth/authorize
 * is a plain sign-in page (login and password) that sends the browser to the redirect URI with a one-time code
 * (and the request's state, as given), which the authorization_code grant takes. Errors come in the shapes
 * EldeNorOAuth2ErrorHandler and EldeNorErrorHandler read: 400 invalid_grant "Bad credentials" / "MFA authorization rejected" /
 * "Invalid refresh token: ...", 403 mfa_required with mfa_token, 401 invalid_token "Access token expired: ...".
 */
package co.eldenor.stub.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

final class OAuthService {

    static final class Account {
        String id;
        String login;
        String email;
        String passwordHash;
        boolean verified;
        /** Null (no MFA), "otp", "oob" or "oob_wait". */
        String mfaKind;
        String validationCode;
        String resetToken;
        String mfaCode;
    }

    static final class Token {
        String access;
        String refresh;
        /** Null for a device's client_credentials token. */
        String userId;
        String clientId;
        long expiresAt;
    }

    private static final class PendingMfa {
        Account account;
        String clientId;
        String code;
        String oobCode;
        /** For "oob_wait": null until approved (true) or refused (false) elsewhere. */
        Boolean approved;
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Recovery code id to {_id, owner, code}; the client uses the code as its keystore password. */
    final Map<String, ObjectNode> recoveryCodes = new HashMap<>();
    long tokenSeconds = 3600;

    private final SyncStore store;
    private final Map<String, Token> accessTokens = new HashMap<>();
    private final Map<String, Token> refreshTokens = new HashMap<>();
    private final Map<String, PendingMfa> pendingMfa = new HashMap<>();
    /** One-time codes of the sign-in page: code to {user id, client id, redirect URI}. */
    private final Map<String, String[]> authorizationCodes = new HashMap<>();

    OAuthService(SyncStore store) {
        this.store = store;
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The password hash the client sends: SHA-256 of "login:password" in lower-case hex. */
    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String code() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    Account byLogin(String login) {
        for (Account account : accounts.values()) {
            if (login != null && account.login.equalsIgnoreCase(login.trim())) {
                return account;
            }
        }
        return null;
    }

    Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email != null && account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    /** POST {base}/oauth/token */
    ObjectNode token(Map<String, String> form, String authorization) {
        String clientId = form.get("client_id");
        String clientSecret = form.get("client_secret");
        if (clientId == null && authorization != null && authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            clientId = colon < 0 ? pair : pair.substring(0, colon);
            clientSecret = colon < 0 ? "" : pair.substring(colon + 1);
        }
        ObjectNode device = store.get("devices", clientId);
        if (device == null || !String.valueOf(clientSecret).equals(SyncStore.text(device, "secret"))) {
            throw oauthError(401, "invalid_client", "Bad client credentials");
        }

        String grant = String.valueOf(form.get("grant_type"));
        switch (grant) {
            case "password": {
                Account account = byLogin(form.get("username"));
                if (account == null || !account.passwordHash.equalsIgnoreCase(String.valueOf(form.get("password")))) {
                    throw oauthError(400, "invalid_grant", "Bad credentials");
                }
                if (!account.verified) {
                    throw oauthError(400, "invalid_grant", "User is disabled");
                }
                if (account.mfaKind != null) {
                    PendingMfa pending = new PendingMfa();
                    pending.account = account;
                    pending.clientId = clientId;
                    pending.code = code();
                    account.mfaCode = pending.code;
                    String mfaToken = random(16);
                    pendingMfa.put(mfaToken, pending);
                    MessengerServer.log("MFA code for " + account.login + ": " + pending.code);
                    ObjectNode body = oauthBody("mfa_required", "Multifactor authentication required");
                    body.put("mfa_token", mfaToken);
                    throw new MessengerServer.HttpError(403, body);
                }
                return issue(account.id, clientId, null);
            }
            case "authorization_code": {
                String[] signedIn = authorizationCodes.remove(String.valueOf(form.get("code")));
                if (signedIn == null || !signedIn[1].equals(clientId) || !signedIn[2].equals(form.get("redirect_uri"))) {
                    throw oauthError(400, "invalid_grant", "Invalid authorization code: " + form.get("code"));
                }
                return issue(signedIn[0], clientId, null);
            }
            case "client_credentials":
                return issue(null, clientId, null);
            case "refresh_token": {
                Token old = refreshTokens.get(form.get("refresh_token"));
                if (old == null || !clientId.equals(old.clientId)) {
                    throw oauthError(400, "invalid_grant", "Invalid refresh token: " + form.get("refresh_token"));
                }
                return issue(old.userId, clientId, old.refresh);
            }
            case "mfa_otp": {
                PendingMfa pending = pendingMfa.get(form.get("mfa_token"));
                checkMfa(pending, clientId, pending != null && pending.code.equals(form.get("otp")));
                return completeMfa(form.get("mfa_token"), pending);
            }
            case "mfa_oob": {
                PendingMfa pending = pendingMfa.get(form.get("mfa_token"));
                boolean known = pending != null && pending.oobCode != null && pending.oobCode.equals(form.get("oob_code"));
                boolean waiting = known && "oob_wait".equals(pending.account.mfaKind);
                if (waiting && pending.approved == null) {
                    return SyncStore.JSON.createObjectNode();
                }
                checkMfa(pending, clientId, known && (waiting ? pending.approved
                        : pending.code.equals(form.get("binding_code"))));
                return completeMfa(form.get("mfa_token"), pending);
            }
            case "mfa_recovery_code": {
                PendingMfa pending = pendingMfa.get(form.get("mfa_token"));
                boolean known = false;
                for (ObjectNode recoveryCode : recoveryCodes.values()) {
                    known |= pending != null && pending.account.id.equals(SyncStore.linkId(recoveryCode, "owner"))
                            && recoveryCode.path("code").asText().equalsIgnoreCase(form.get("recovery_code"));
                }
                checkMfa(pending, clientId, known);
                return completeMfa(form.get("mfa_token"), pending);
            }
            default:
                throw oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
    }

    /** POST {base}/mfa/challenge: the code printed at the password grant is the one-time or binding code. */
    ObjectNode challenge(JsonNode body) {
        PendingMfa pending = pendingMfa.get(body.path("mfa_token").asText());
        if (pending == null) {
            throw oauthError(400, "invalid_grant", "MFA authorization rejected");
        }
        MessengerServer.log("MFA code for " + pending.account.login + ": " + pending.code);
        ObjectNode challenge = SyncStore.JSON.createObjectNode();
        if (pending.account.mfaKind.equals("otp")) {
            return challenge.put("challenge_type", "otp");
        }
        pending.oobCode = random(8);
        challenge.put("challenge_type", "oob");
        if (pending.account.mfaKind.equals("oob")) {
            challenge.put("binding_method", "prompt");
        }
        challenge.put("oob_code", pending.oobCode);
        return challenge;
    }

    /** Approves or refuses the account's pending "oob_wait" logins, as the user's other device would. */
    void answer(Account account, boolean approve) {
        for (PendingMfa pending : pendingMfa.values()) {
            if (pending.account == account) {
                pending.approved = approve;
            }
        }
    }

    /** POST {base}/oauth/authorize: the redirect URI with a one-time code for the signed-in account, or null. */
    String authorize(Map<String, String> form) {
        Account account = byLogin(form.get("login"));
        if (account == null || !account.verified || form.get("redirect_uri") == null
                || !account.passwordHash.equalsIgnoreCase(sha256(account.login + ":" + form.get("password")))) {
            return null;
        }
        String code = random(16);
        authorizationCodes.put(code, new String[]{account.id, form.get("client_id"), form.get("redirect_uri")});
        String state = form.get("state");
        return form.get("redirect_uri") + "?code=" + code
                + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
    }

    /** The sign-in page of {base}/oauth/authorize: posts the query's fields back with login and password. */
    static String signInPage(Map<String, String> query, String message) {
        StringBuilder page = new StringBuilder("<!DOCTYPE html>\n<html><head><title>Sign in</title></head><body>\n<h1>Sign in</h1>\n");
        if (message != null) {
            page.append("<p>").append(message).append("</p>\n");
        }
        page.append("<form method=\"post\" action=\"authorize\">\n");
        for (String field : new String[]{"response_type", "client_id", "redirect_uri", "state"}) {
            if (query.get(field) == null) {
                continue;
            }
            page.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"")
                    .append(String.valueOf(query.get(field)).replace("&", "&amp;").replace("\"", "&quot;")).append("\">\n");
        }
        return page.append("<p><label>Login <input name=\"login\"></label></p>\n")
                .append("<p><label>Password <input type=\"password\" name=\"password\"></label></p>\n")
                .append("<p><button type=\"submit\">Sign in</button></p>\n</form></body></html>\n").toString();
    }

    /** The token of an API call's "Authorization: Bearer" header, or the 401 the client expects. */
    Token check(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            throw oauthError(401, "unauthorized", "Full authentication is required to access this resource");
        }
        String value = authorization.substring(7).trim();
        Token token = accessTokens.get(value);
        if (token == null) {
            throw oauthError(401, "invalid_token", "Invalid access token: " + value);
        }
        if (System.currentTimeMillis() >= token.expiresAt) {
            throw oauthError(401, "invalid_token", "Access token expired: " + value);
        }
        return token;
    }

    private void checkMfa(PendingMfa pending, String clientId, boolean accepted) {
        if (pending == null || !pending.clientId.equals(clientId) || !accepted) {
            throw oauthError(400, "invalid_grant", "MFA authorization rejected");
        }
    }

    private ObjectNode completeMfa(String mfaToken, PendingMfa pending) {
        pendingMfa.remove(mfaToken);
        return issue(pending.account.id, pending.clientId, null);
    }

    private ObjectNode issue(String userId, String clientId, String refresh) {
        Token token = new Token();
        token.access = random(20);
        token.refresh = refresh != null ? refresh : userId != null ? random(20) : null;
        token.userId = userId;
        token.clientId = clientId;
        token.expiresAt = System.currentTimeMillis() + tokenSeconds * 1000;
        accessTokens.put(token.access, token);
        ObjectNode grant = SyncStore.JSON.createObjectNode();
        grant.put("access_token", token.access);
        grant.put("token_type", "bearer");
        if (token.refresh != null) {
            refreshTokens.put(token.refresh, token);
            grant.put("refresh_token", token.refresh);
        }
        grant.put("expires_in", tokenSeconds);
        grant.put("scope", "read write");
        return grant;
    }

    private static ObjectNode oauthBody(String error, String description) {
        ObjectNode body = SyncStore.JSON.createObjectNode();
        body.put("error", error);
        body.put("error_description", description);
        return body;
    }

    static MessengerServer.HttpError oauthError(int status, String error, String description) {
        return new MessengerServer.HttpError(status, oauthBody(error, description));
    }
}
