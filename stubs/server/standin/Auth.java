// Stand-in, not production code: accounts, sessions, phone OTP, e-mail and WeChat sign-in of the backend stand-in
// (GET /api/config/public and /api/auth/*). Everything is kept in memory.
package standin;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Auth {
    static final long SESSION_SECONDS = 30L * 24 * 60 * 60;
    static final long OTP_MILLIS = 5 * 60 * 1000L;
    static final long WECHAT_MILLIS = 10 * 60 * 1000L;

    /** A user with its own workspace. */
    public static final class Account {
        public final String id = "usr_" + StandIn.randomHex(8);
        public String name;
        public String email;
        public String phoneNumber;
        String password;
        public String wechatCode;
        public final String workspaceId = "ws_" + StandIn.randomHex(8);
        public String workspaceName;

        public JSONObject user() {
            return StandIn.obj("id", id, "name", name, "email", email, "phoneNumber", phoneNumber);
        }

        public JSONObject workspace() {
            return StandIn.obj("id", workspaceId, "name", workspaceName);
        }
    }

    static final class Session {
        final String id = "ses_" + StandIn.randomHex(8);
        final Account account;
        final long expiresAt = System.currentTimeMillis() + SESSION_SECONDS * 1000;

        Session(Account account) {
            this.account = account;
        }
    }

    private final StandIn standIn;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** phone → {code, expiresAt, attempts}. */
    private final Map<String, Object[]> otps = new HashMap<>();
    /** state → {verifier, expiresAt}. */
    private final Map<String, Object[]> wechatStarts = new HashMap<>();

    Auth(StandIn standIn) {
        this.standIn = standIn;
    }

    void register() {
        standIn.route("GET", "/api/config/public", req -> StandIn.obj(
                "phone_auth_enabled", "true", "email_auth_enabled", "true", "wechat_login_enabled", "true",
                "phone_auth_sms_signature", "AI播小助"));
        standIn.route("POST", "/api/auth/phone-number/send-otp", this::sendOtp);
        standIn.route("POST", "/api/auth/phone-number/verify", this::verifyOtp);
        standIn.route("POST", "/api/auth/sign-up/email", this::signUpEmail);
        standIn.route("POST", "/api/auth/sign-in/email", this::signInEmail);
        standIn.route("GET", "/api/auth/get-session", this::getSession);
        standIn.route("POST", "/api/auth/sign-out", this::signOut);
        standIn.route("POST", "/api/auth/wechat-mobile/start", this::wechatStart);
        standIn.route("POST", "/api/auth/wechat-mobile/exchange", this::wechatExchange);
        standIn.route("POST", "/api/auth/wechat-mobile/link", this::wechatLink);
    }

    // ---- lookups for route code ----

    /** The account of the request's session cookie, or null (no cookie, unknown or expired token). */
    public synchronized Account account(StandIn.Req req) {
        Session session = session(req);
        return session == null ? null : session.account;
    }

    synchronized Session session(StandIn.Req req) {
        String token = req.cookie(StandIn.SESSION_COOKIE);
        Session session = token == null || token.isEmpty() ? null : sessions.get(token);
        if (session != null && session.expiresAt < System.currentTimeMillis()) {
            sessions.remove(token);
            return null;
        }
        return session;
    }

    synchronized String lastOtp(String phone) {
        Object[] otp = otps.get(phone);
        return otp == null || (Long) otp[1] < System.currentTimeMillis() ? null : (String) otp[0];
    }

    synchronized void expireSessions() {
        sessions.clear();
    }

    // ---- routes ----

    private Object sendOtp(StandIn.Req req) {
        String phone = phone(req.json());
        String code = String.format("%06d", StandIn.RANDOM.nextInt(1_000_000));
        synchronized (this) {
            otps.put(phone, new Object[] {code, System.currentTimeMillis() + OTP_MILLIS, 0});
        }
        StandIn.log("OTP for " + phone + ": " + code);
        return StandIn.obj("success", true);
    }

    private synchronized Object verifyOtp(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String phone = phone(body);
        Object[] otp = otps.get(phone);
        if (otp == null) throw new StandIn.ApiError(400, "OTP_NOT_FOUND", "OTP_NOT_FOUND");
        if ((Long) otp[1] < System.currentTimeMillis()) {
            otps.remove(phone);
            throw new StandIn.ApiError(400, "OTP_EXPIRED", "OTP_EXPIRED");
        }
        if (!otp[0].equals(body.optString("code"))) {
            otp[2] = (Integer) otp[2] + 1;
            if ((Integer) otp[2] >= 5) {
                otps.remove(phone);
                throw new StandIn.ApiError(400, "TOO_MANY_ATTEMPTS", "TOO_MANY_ATTEMPTS");
            }
            throw new StandIn.ApiError(400, "INVALID_OTP", "INVALID_OTP");
        }
        otps.remove(phone);
        Account account = find(a -> phone.equals(a.phoneNumber));
        if (account == null) {
            account = create("用户" + phone.substring(phone.length() - 4));
            account.phoneNumber = phone;
        }
        return signIn(req, account).put("status", true);
    }

    private synchronized Object signUpEmail(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String email = email(body);
        String password = body.optString("password");
        if (password.length() < 8) throw new StandIn.ApiError(400, "PASSWORD_TOO_SHORT", "PASSWORD_TOO_SHORT");
        if (find(a -> email.equals(a.email)) != null) {
            throw new StandIn.ApiError(422, "USER_ALREADY_EXISTS", "USER_ALREADY_EXISTS");
        }
        String name = body.optString("name").trim();
        Account account = create(name.isEmpty() ? email.substring(0, email.indexOf('@')) : name);
        account.email = email;
        account.password = password;
        return signIn(req, account);
    }

    private synchronized Object signInEmail(StandIn.Req req) throws Exception {
        JSONObject body = req.json();
        String email = body.optString("email").trim().toLowerCase();
        Account account = find(a -> email.equals(a.email));
        if (account == null || !account.password.equals(body.optString("password"))) {
            throw new StandIn.ApiError(401, "INVALID_EMAIL_OR_PASSWORD", "INVALID_EMAIL_OR_PASSWORD");
        }
        return signIn(req, account).put("redirect", false);
    }

    private Object getSession(StandIn.Req req) {
        Session session = session(req);
        if (session == null) throw new StandIn.ApiError(401, "UNAUTHORIZED", "Unauthorized");
        return StandIn.obj("user", session.account.user(),
                "session", StandIn.obj("id", session.id, "expiresAt", Instant.ofEpochMilli(session.expiresAt).toString()),
                "workspace", session.account.workspace());
    }

    private Object signOut(StandIn.Req req) {
        String token = req.cookie(StandIn.SESSION_COOKIE);
        if (token != null) {
            synchronized (this) {
                sessions.remove(token);
            }
        }
        req.setCookie(StandIn.SESSION_COOKIE + "=; Max-Age=0; Path=/");
        return StandIn.obj("success", true);
    }

    private synchronized Object wechatStart(StandIn.Req req) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder appId = new StringBuilder("wx");
        for (int i = 0; i < 16; i++) appId.append(alphabet.charAt(StandIn.RANDOM.nextInt(alphabet.length())));
        String state = StandIn.randomHex(16);
        String verifier = StandIn.randomHex(16);
        wechatStarts.put(state, new Object[] {verifier, System.currentTimeMillis() + WECHAT_MILLIS});
        return StandIn.obj("appId", appId.toString(), "state", state, "verifier", verifier);
    }

    private synchronized Object wechatExchange(StandIn.Req req) throws Exception {
        String code = wechatCode(req.json());
        Account account = find(a -> code.equals(a.wechatCode));
        if (account == null) {
            account = create("微信用户" + code.substring(0, Math.min(4, code.length())));
            account.wechatCode = code;
        }
        return signIn(req, account);
    }

    private synchronized Object wechatLink(StandIn.Req req) {
        Account account = req.requireAccount();
        String code = wechatCode(req.json());
        Account owner = find(a -> code.equals(a.wechatCode));
        if (owner != null && owner != account) {
            throw new StandIn.ApiError(409, "WECHAT_ALREADY_LINKED", "This WeChat account is already linked");
        }
        account.wechatCode = code;
        return StandIn.obj("linked", true);
    }

    // ---- helpers ----

    private static String phone(JSONObject body) {
        String phone = body.optString("phoneNumber").trim();
        if (!phone.matches("1[3-9]\\d{9}")) throw new StandIn.ApiError(400, "INVALID_PHONE_NUMBER", "INVALID_PHONE_NUMBER");
        return phone;
    }

    private static String email(JSONObject body) {
        String email = body.optString("email").trim().toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new StandIn.ApiError(400, "INVALID_EMAIL", "INVALID_EMAIL");
        return email;
    }

    /** Checks and uses up a started WeChat state; returns the SDK auth code. */
    private String wechatCode(JSONObject body) {
        Object[] started = wechatStarts.remove(body.optString("state"));
        String code = body.optString("code").trim();
        if (started == null || (Long) started[1] < System.currentTimeMillis()
                || !started[0].equals(body.optString("verifier")) || code.isEmpty()) {
            throw new StandIn.ApiError(400, "WECHAT_AUTH_FAILED", "WeChat authorization failed");
        }
        return code;
    }

    private Account find(java.util.function.Predicate<Account> test) {
        for (Account a : accounts.values()) if (test.test(a)) return a;
        return null;
    }

    private Account create(String name) {
        Account account = new Account();
        account.name = name;
        account.workspaceName = name + "的工作区";
        accounts.put(account.id, account);
        return account;
    }

    /** Opens a session: sets the host-only session cookie and returns {token, user, workspace}. */
    private JSONObject signIn(StandIn.Req req, Account account) {
        String token = StandIn.randomHex(24);
        sessions.put(token, new Session(account));
        req.setCookie(StandIn.SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly; Secure; Max-Age=" + SESSION_SECONDS);
        return StandIn.obj("token", token, "user", account.user(), "workspace", account.workspace());
    }
}
