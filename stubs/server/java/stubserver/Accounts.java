package stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stands in for the backend's account endpoints under WEBSITE_URL/user: login (email/password,
 * provider tokens, SSO codes) with device slots, auto login, logout, registration, password reset,
 * device-slot reset, profile and its photo, the college logo, subject and stream suggestions.
 *
 * Provider tokens accepted (what the sign-in stand-ins issue): idToken "stub-google:<email>",
 * "stub-facebook:<email>", "stub-microsoft:<email>", "stub-apple:<email>". SSO codes come from the
 * portal page (/user/index.php) and are used once.
 */
final class Accounts {

    private static final long YEAR_SECONDS = 365L * 24 * 3600;
    private static final String[] PROFILE_FIELDS = {"name", "gender", "dob", "org_type", "university_name",
            "college_name", "degree", "stream", "semester", "section", "usn", "phone", "address", "city", "state",
            "country", "pincode"};

    private final StubServer s;
    private final Data d;

    Accounts(StubServer s) {
        this.s = s;
        this.d = s.data;
    }

    void register(Map<String, StubServer.Route> routes) {
        routes.put("/user/login.php", this::login);
        routes.put("/user/auto_login.php", this::autoLogin);
        routes.put("/user/logout.php", this::logout);
        routes.put("/user/new_user_email.php", this::newUser);
        routes.put("/user/password_forgot.php", this::forgot);
        routes.put("/user/device_reset.php", this::deviceReset);
        routes.put("/user/profile.php", this::profile);
        routes.put("/user/profile_photo.php", this::photo);
        routes.put("/user/college_logo.php", this::collegeLogo);
        routes.put("/user/profile_get_subjects.php", this::subjects);
        routes.put("/user/profile_get_streams.php", this::streams);
    }

    /** The login/profile JSON: user_id, email and every profile field (org_type as a number). */
    Map<String, Object> profileJson(Data.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("email", u.email);
        for (Map.Entry<String, String> e : u.profile.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        m.put("org_type", Long.parseLong(u.profile.get("org_type")));
        return m;
    }

    private static String deviceOf(StubServer.Req r) {
        String id = r.p("device_id");
        return id.isEmpty() || id.equals("null") ? "unknown" : id;
    }

    private StubServer.Resp login(StubServer.Req r) {
        String provider = r.p("provider").isEmpty() ? "Email" : r.p("provider");
        Data.User u;
        switch (provider) {
            case "Email": {
                String email = r.p("email"), password = r.params.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty()) {
                    return StubServer.json(Json.obj("message", "Please enter your email and password"));
                }
                u = d.userByEmail(email);
                if (u == null) {
                    return StubServer.json(Json.obj("message", "User not Registered! Please register first."));
                }
                if (!u.password.isEmpty() && u.password.equals(password)) {
                    u.resetPassword = "";
                } else if (!u.resetPassword.isEmpty() && u.resetPassword.equals(password)) {
                    u.password = u.resetPassword;
                    u.resetPassword = "";
                } else {
                    return StubServer.json(Json.obj("message", "Invalid email or password"));
                }
                u.verified = true;
                break;
            }
            case "Google":
            case "Facebook":
            case "Microsoft":
            case "Apple": {
                String prefix = "stub-" + provider.toLowerCase() + ":";
                String token = r.p("idToken");
                String email = token.startsWith(prefix) ? token.substring(prefix.length()).trim() : "";
                if (!email.contains("@")) {
                    return StubServer.json(Json.obj("message", "The " + provider + " sign-in could not be verified"));
                }
                u = d.userByEmail(email);
                if (u == null) {
                    u = d.createUser(email, email.substring(0, email.indexOf('@')), provider, true, r.now);
                }
                break;
            }
            case "SSO": {
                long[] code = d.ssoCodes.remove(r.p("auth"));
                if (code == null || code[1] < r.now || !d.users.containsKey(code[0])) {
                    return StubServer.json(Json.obj("message", "This sign-in link is invalid or has expired"));
                }
                u = d.users.get(code[0]);
                break;
            }
            default:
                return StubServer.json(Json.obj("message", "Unknown sign-in provider " + provider));
        }
        String device = deviceOf(r);
        if (!u.devices.contains(device) && u.devices.size() >= Data.DEVICE_LIMIT) {
            return StubServer.json(Json.obj("response_code", 3L, "message", "<p>This account is signed in on <b>"
                    + u.devices.size() + "</b> devices, the limit is " + Data.DEVICE_LIMIT
                    + ".</p><p>Clear the device slots to sign in on this device.</p>", "email", u.email));
        }
        u.devices.add(device);
        String session = d.token(32), rememberme = d.token(40);
        d.sessions.put(session, u.id);
        Data.Remember rm = new Data.Remember();
        rm.userId = u.id;
        rm.deviceId = device;
        d.remember.put(rememberme, rm);
        return StubServer.json(profileJson(u)).cookie(StubServer.SESSION_COOKIE, session, YEAR_SECONDS, r.host)
                .cookie("rememberme", rememberme, YEAR_SECONDS);
    }

    private StubServer.Resp autoLogin(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        StubServer.Resp resp = StubServer.json(profileJson(u));
        if (!d.sessions.containsKey(r.cookies.getOrDefault(StubServer.SESSION_COOKIE, ""))) {
            String session = d.token(32);
            d.sessions.put(session, u.id);
            resp.cookie(StubServer.SESSION_COOKIE, session, YEAR_SECONDS, r.host);
        }
        return resp;
    }

    /** Ends the session and the rememberme token, and frees this device's slot. */
    private StubServer.Resp logout(StubServer.Req r) {
        Data.User u = s.user(r);
        d.sessions.remove(r.cookies.getOrDefault(StubServer.SESSION_COOKIE, ""));
        Data.Remember rm = d.remember.remove(r.cookies.getOrDefault("rememberme", ""));
        if (u != null) {
            u.devices.remove(rm != null ? rm.deviceId : deviceOf(r));
        }
        return StubServer.text(u == null ? "Already logged out" : "Logged out")
                .cookie(StubServer.SESSION_COOKIE, "deleted", 0, r.host).cookie("rememberme", "deleted", 0);
    }

    /** Registration: a new account waits for its first login with the password mailed to it. */
    private StubServer.Resp newUser(StubServer.Req r) {
        String email = r.p("email").toLowerCase();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return StubServer.text("Please enter a valid Email ID");
        }
        Data.User u = d.userByEmail(email);
        if (u != null && u.verified) {
            return StubServer.text("User already exists with " + email);
        }
        if (u == null) {
            u = d.createUser(email, "", "Email", false, r.now);
            u.password = d.token(8);
        }
        d.mail(email, "Verify your Calveno account", "Welcome to Calveno. Sign in with your email " + email
                + " and the password " + u.password + " to verify your account.", r.now);
        return StubServer.text("Verification email sent to " + email);
    }

    /** Mails a new password; the old one keeps working until the new one is used. */
    private StubServer.Resp forgot(StubServer.Req r) {
        String email = r.p("email");
        if (email.isEmpty()) {
            return StubServer.text("Please enter your Email ID");
        }
        Data.User u = d.userByEmail(email);
        if (u == null) {
            return StubServer.text("User not Registered!");
        }
        u.resetPassword = d.token(8);
        d.mail(u.email, "Your new Calveno password", "Sign in with your email " + u.email + " and the password "
                + u.resetPassword + ".", r.now);
        return StubServer.text("Email Sent to " + u.email + " with a new password");
    }

    /** Clears every device slot of the account and signs all its devices out. */
    private StubServer.Resp deviceReset(StubServer.Req r) {
        if (!r.p("method").equals("device_clear_request")) {
            return StubServer.json(Json.obj("message", "Unknown request"));
        }
        Data.User u = d.userByEmail(r.p("email"));
        if (u == null) {
            return StubServer.json(Json.obj("message", "User not Registered!"));
        }
        int cleared = u.devices.size();
        u.devices.clear();
        d.sessions.values().removeIf(id -> id == u.id);
        for (Iterator<Data.Remember> it = d.remember.values().iterator(); it.hasNext(); ) {
            if (it.next().userId == u.id) {
                it.remove();
            }
        }
        d.mail(u.email, "Calveno device slots cleared", cleared + " device slot(s) of your account were cleared.", r.now);
        return StubServer.json(Json.obj("message", cleared + " device slot(s) of " + u.email
                + " were cleared. You can sign in on this device now."));
    }

    private StubServer.Resp profile(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null) {
            return StubServer.text(StubServer.NOT_SIGNED_IN);
        }
        if (r.p("method").equals("modify")) {
            for (String key : PROFILE_FIELDS) {
                if (!r.has(key)) {
                    continue;
                }
                String v = r.p(key);
                if ((key.equals("gender") || key.equals("org_type")) && !v.matches("[123]")) {
                    continue;
                }
                if (key.equals("name") && v.isEmpty()) {
                    continue;
                }
                u.profile.put(key, v);
            }
            StubServer.Upload photo = r.files.get("profile_photo");
            if (photo != null && photo.data.length > 0) {
                u.photo = photo.data;
                u.photoVersion++;
                u.profile.put("profile_photo", s.website + "/user/profile_photo.php?user_id=" + u.id + "&v=" + u.photoVersion);
            }
        }
        return StubServer.json(profileJson(u));
    }

    private StubServer.Resp photo(StubServer.Req r) {
        Data.User u = d.users.get(r.l("user_id", 0));
        if (u == null || u.photo == null) {
            return StubServer.notFound("No photo");
        }
        String ext = Files.sniffExtension(u.photo);
        return StubServer.file(u.photo, "profile." + ext, Files.contentType(ext));
    }

    /** The logo of the signed-in user's college (the splash background); none without a college. */
    private StubServer.Resp collegeLogo(StubServer.Req r) {
        Data.User u = s.user(r);
        if (u == null || u.profile.get("college_id").equals("0")) {
            return StubServer.notFound("No college logo");
        }
        return StubServer.file(Files.png(480, 800, u.profile.get("college_name")), "college.png", "image/png");
    }

    /** Subject names of the catalogue, narrowed by semester and department (stream). */
    private StubServer.Resp subjects(StubServer.Req r) {
        String semester = r.p("semester"), department = r.p("department");
        TreeSet<String> names = new TreeSet<>();
        for (Data.Book b : d.books.values()) {
            boolean sem = semester.isEmpty() || semester.equalsIgnoreCase("All") || semester.equals(b.semester);
            boolean dep = department.isEmpty() || department.equalsIgnoreCase("All") || department.equalsIgnoreCase(b.stream);
            if (sem && dep) {
                names.add(b.course);
            }
        }
        if (names.isEmpty()) {
            return StubServer.text("No Subjects found for this semester and department");
        }
        return StubServer.json(new ArrayList<Object>(names));
    }

    private StubServer.Resp streams(StubServer.Req r) {
        String semester = r.p("semester");
        TreeSet<String> names = new TreeSet<>();
        for (Data.Book b : d.books.values()) {
            if (semester.isEmpty() || semester.equalsIgnoreCase("All") || semester.equals(b.semester)) {
                names.add(b.stream);
            }
        }
        List<Object> out = new ArrayList<>(names);
        return StubServer.json(out);
    }
}
