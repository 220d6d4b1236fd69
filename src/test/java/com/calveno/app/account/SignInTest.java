/*
 * Exercises the app's sign-in routes. These are email login with its field checks, the
 * device-limit dialog and slot reset, Google and Facebook sign-in driven by system properties,
 * Microsoft and Apple sign-in through their web views' redirect handling, and deep links opened
 * via WebDeepLinkActivity, including one-use SSO links. Successful routes end at the splash screen
 * and are confirmed by the stored email or name. The StubServer is shared by the class, and the
 * identity properties are cleared after each test so one test's address cannot leak into the next.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.WebDeepLinkActivity;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.AppOverviewActivity;
import com.calveno.app.qlogin.AppleLoginView;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.qlogin.LoginActivityOnReg;
import com.calveno.app.qlogin.MicrosoftLoginView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Email login, Google/Facebook/Microsoft/Apple sign-in, SSO and deep-link login. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("acc-signin");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @After
    public void clearIdentities() {
        // A leftover property would let the next Google or Facebook attempt succeed with that
        // address.
        System.clearProperty("calveno.signin.google.email");
        System.clearProperty("calveno.signin.facebook.email");
    }

    /**
     * Returns a fresh login screen with the terms box set as asked; false lets a test check the
     * terms refusal.
     */
    static LoginActivity loginScreen(boolean acceptTerms) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.policy_check)).setChecked(acceptTerms);
        return activity;
    }

    /**
     * Fills both fields and clicks login on any activity that has these ids, so RegisterTest
     * reuses it.
     */
    static void type(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.login_act_email)).setText(email);
        ((EditText) a.findViewById(R.id.login_act_password)).setText(password);
        a.findViewById(R.id.loginact_login_btn).performClick();
    }

    @Test
    public void emailLoginChecksFieldsThenStoresSessionAndRestartsSplash() {
        LoginActivity a = loginScreen(false);
        // The checks run in a fixed order, each later case reachable only once the earlier one
        // passes: empty email, then terms, then email format, then empty password, then the
        // server's credential check.
        type(a, "", "");
        Ui.awaitDialog("You forgot to type your email id");
        type(a, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Ui.awaitDialog("Please accept the Terms of Service");
        ((CheckBox) a.findViewById(R.id.policy_check)).setChecked(true);
        type(a, "demo@calveno", TestSupport.DEMO_PASSWORD);
        Ui.awaitDialog("something wrong with your email id");
        type(a, TestSupport.DEMO_EMAIL, "");
        Ui.awaitDialog("You forgot to type your password");
        type(a, TestSupport.DEMO_EMAIL, "wrong-password");
        Ui.awaitDialog("Invalid email or password");
        assertTrue(Ui.dialogText().contains("Unable to Login"));

        type(a, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Intent splash = Ui.awaitSplash();
        assertTrue(splash.getBooleanExtra("FullSync", false));
        // CLEAR_TASK is tested as one bit, because other flags may also be set on the splash
        // intent.
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(a.isFinishing());
        assertEquals("Demo Student", Ui.pref("name"));
        assertEquals("2000-01-01", Ui.pref("dob"));
        // user_id must parse as a positive number, not merely be present.
        assertTrue(Long.parseLong(Ui.pref("user_id")) > 0);
        assertTrue(new CalvenoFunction(a).isLoggedin());
    }

    /**
     * Changes the ANDROID_ID the app reports, so each login below counts as a separate device.
     */
    static void device(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    @Test
    public void deviceLimitDialogClearsSlotsAndThenSignsIn() {
        // Starts from cleared slots, so the two direct logins below are the only devices counted.
        Ui.post("/user/device_reset.php", "email", TestSupport.DEMO_EMAIL, "method", "device_clear_request");
        // Two other devices take the slots, so this phone's login, as the third, hits the limit.
        for (String device : new String[] {"phone-one", "phone-two"}) {
            device(device);
            assertTrue(Ui.post("/user/login.php", "provider", "Email", "email", TestSupport.DEMO_EMAIL,
                    "password", TestSupport.DEMO_PASSWORD).contains("user_id"));
        }
        device("this-phone");
        LoginActivity a = loginScreen(true);
        type(a, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        Ui.awaitDialog("Device Limit Reached");
        assertTrue(Ui.dialogText().contains("Clear the device slots"));
        // The negative button here leads to clearing the slots, not to cancelling.
        Ui.clickDialog(DialogInterface.BUTTON_NEGATIVE);
        Ui.awaitDialog("Reset Your Device Slot?");
        assertTrue(Ui.dialogText().contains(TestSupport.DEMO_EMAIL));
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The count of 2 matches the two devices logged in above, and the owner is also mailed
        // about it.
        Ui.awaitDialog("2 device slot(s) of " + TestSupport.DEMO_EMAIL + " were cleared");
        assertTrue(String.join("\n", server.mailsTo(TestSupport.DEMO_EMAIL)).contains("2 device slot(s) of your account were cleared"));

        type(a, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD);
        assertTrue(Ui.awaitSplash().getBooleanExtra("FullSync", false));
    }

    @Test
    public void googleAndFacebookSignInThroughTheirStandIns() {
        LoginActivity a = loginScreen(false);
        a.findViewById(R.id.login_act_google_login).performClick();
        Ui.awaitDialog("Please accept the Terms of Service");
        ((CheckBox) a.findViewById(R.id.policy_check)).setChecked(true);
        a.findViewById(R.id.login_act_google_login).performClick();
        ShadowActivity.IntentForResult google = shadowOf(a).getNextStartedActivityForResult();
        // An empty result with no Google property set must be reported as a failed sign-in.
        shadowOf(a).receiveResult(google.intent, Activity.RESULT_OK, new Intent());
        Ui.awaitDialog("Unable to Signin using Google");

        System.setProperty("calveno.signin.google.email", "gina@example.com");
        a.findViewById(R.id.login_act_google_login).performClick();
        google = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(google.intent, Activity.RESULT_OK, new Intent());
        Ui.awaitSplash();
        assertEquals("gina@example.com", Ui.pref("email"));

        System.setProperty("calveno.signin.facebook.email", "fred@example.com");
        // Facebook needs no activity result here; the click alone reaches the splash screen.
        loginScreen(true).findViewById(R.id.login_act_facebook_login).performClick();
        Ui.awaitSplash();
        assertEquals("fred@example.com", Ui.pref("email"));
        assertEquals("fred", Ui.pref("name"));
    }

    @Test
    public void microsoftAndAppleSignInThroughTheirRedirects() {
        LoginActivity a = loginScreen(true);
        a.findViewById(R.id.login_act_microsoft_login).performClick();
        ShadowActivity.IntentForResult ms = shadowOf(a).getNextStartedActivityForResult();
        MicrosoftLoginView msView = Robolectric.buildActivity(MicrosoftLoginView.class, ms.intent).setup().get();
        WebView web = msView.findViewById(R.id.microsoft_login_webview);
        Uri authorize = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // The authorize request must use the common v2.0 endpoint and return to the app's msauth
        // redirect.
        assertEquals("/common/oauth2/v2.0/authorize", authorize.getPath());
        assertEquals("msauth.com.calveno.calveno://auth", authorize.getQueryParameter("redirect_uri"));
        // Ordinary login pages stay in the web view, so the client returns false.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://login.microsoftonline.com/common/login"));
        // The redirect carrying an id_token fragment is intercepted (true), and the view finishes
        // with a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "msauth.com.calveno.calveno://auth/#id_token=stub-microsoft:mia@example.com&state=123456"));
        assertTrue(msView.isFinishing());
        // The result is delivered by hand from the view's shadow to the login screen.
        shadowOf(a).receiveResult(ms.intent, shadowOf(msView).getResultCode(), shadowOf(msView).getResultIntent());
        Ui.awaitSplash();
        assertEquals("mia@example.com", Ui.pref("email"));

        a = loginScreen(true);
        a.findViewById(R.id.login_act_apple_login).performClick();
        ShadowActivity.IntentForResult apple = shadowOf(a).getNextStartedActivityForResult();
        AppleLoginView appleView = Robolectric.buildActivity(AppleLoginView.class, apple.intent).setup().get();
        web = appleView.findViewById(R.id.apple_login_webview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://appleid.apple.com/auth/authorize?"));
        String capture = apple.intent.getStringExtra("capture_url") + "?idToken=stub-apple:ann@example.com";
        // Unlike the register test, which calls onPageStarted, this goes through
        // shouldOverrideUrlLoading; both paths must capture the token.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, capture));
        shadowOf(a).receiveResult(apple.intent, shadowOf(appleView).getResultCode(), shadowOf(appleView).getResultIntent());
        Ui.awaitSplash();
        assertEquals("ann@example.com", Ui.pref("email"));
    }

    @Test
    public void portalSsoLinkSignsInOnceAndCredentialLinksRoute() {
        CalvenoFunction qf = TestSupport.loginDemo();
        // The portal page must contain an SSO deep link whose code is letters and digits.
        Matcher link = Pattern.compile("calveno://SSO/[A-Za-z0-9]+").matcher(Ui.post("/user/index.php"));
        assertTrue(link.find());
        // Logged out first, so the sign-in below can only come from the link.
        qf.ResetLogin();
        Ui.drain();

        Intent login = deepLink(link.group(), LoginActivity.class);
        // The code after the SSO prefix reaches LoginActivity as the "auth" extra.
        assertEquals(link.group().substring("calveno://SSO/".length()), login.getStringExtra("auth"));
        Robolectric.buildActivity(LoginActivity.class, login).setup();
        assertTrue(Ui.awaitSplash().getBooleanExtra("FullSync", false));
        assertTrue(qf.isLoggedin());

        qf.ResetLogin();
        // The same link used a second time is refused, so an SSO link signs in only once.
        Robolectric.buildActivity(LoginActivity.class, deepLink(link.group(), LoginActivity.class)).setup();
        Ui.awaitDialog("This sign-in link is invalid or has expired");

        // An email,password link to LoginActivity carries the password as an extra; only the
        // routing is checked here.
        Intent credentials = deepLink("calveno://LoginActivity/" + TestSupport.DEMO_EMAIL + "," + TestSupport.DEMO_PASSWORD, LoginActivity.class);
        assertEquals(TestSupport.DEMO_PASSWORD, credentials.getStringExtra("password"));
        // The same form aimed at LoginActivityOnReg signs straight in.
        Intent onReg = deepLink("calveno://LoginActivityOnReg/" + TestSupport.DEMO_EMAIL + "," + TestSupport.DEMO_PASSWORD, LoginActivityOnReg.class);
        Robolectric.buildActivity(LoginActivityOnReg.class, onReg).setup();
        Ui.awaitSplash();
        assertTrue(qf.isLoggedin());
        qf.ResetLogin();
        // A Product link and a credential link without a password both fall back to the overview
        // screen.
        deepLink("calveno://Product/2,1", AppOverviewActivity.class);
        deepLink("calveno://LoginActivity/" + TestSupport.DEMO_EMAIL, AppOverviewActivity.class);
    }

    /** Opens the link as the system does (WebDeepLinkActivity's VIEW filter); returns the screen it starts. */
    static Intent deepLink(String link, Class<?> expected) {
        // Built and set up only so that it routes; the screen it starts is read back afterwards.
        Robolectric.buildActivity(WebDeepLinkActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        Intent next = TestSupport.nextStarted(expected);
        assertTrue("no " + expected.getSimpleName() + " for " + link, next != null);
        return next;
    }
}
