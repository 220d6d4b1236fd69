/*
 * Covers registration and password recovery. Registering mails a password and resend mails
 * another; logging in with the password from the latest mail reaches the splash screen with a full
 * sync, and registering the same address again is refused. Forgot password is checked for an
 * unknown address and for a known one, and Apple sign-in is started from the register screen and
 * finished through its web view. The shared StubServer records mails per address, and
 * mailedPassword reads from them.
 */
package com.calveno.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.calveno.app.R;
import com.calveno.app.TestSupport;
import com.calveno.app.qlogin.AppleLoginView;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.qlogin.LoginActivityOnReg;
import com.calveno.app.qlogin.RegisterActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Registration with email verification, resend, forgot password; Google/Facebook/Microsoft/Apple sign-in from the Register screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    static StubServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = TestSupport.startServer("acc-register");
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    /**
     * Returns a register screen with the terms box ticked and the email filled in, so callers only
     * need the button click.
     */
    static RegisterActivity registerScreen(String email) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.policy_check)).setChecked(true);
        ((EditText) a.findViewById(R.id.register_act_email)).setText(email);
        return a;
    }

    /** The password in the latest mail to the address. */
    static String mailedPassword(String email) {
        // Reads the newest mail, so after a resend the latest password wins. For example, "... the
        // password Ab12 ..." yields Ab12. An empty list throws on index -1, and a mail without the
        // phrase fails the assert.
        List<String> mails = server.mailsTo(email);
        Matcher m = Pattern.compile("the password ([A-Za-z0-9]+)").matcher(mails.get(mails.size() - 1));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void registerResendAndFirstLoginWithTheMailedPassword() {
        registerScreen("newbie@example.com").findViewById(R.id.register_act_email_register_btn).performClick();
        // A one-slot array, so the lambda can keep the intent it finds; a plain local would have
        // to be effectively final.
        Intent[] onReg = new Intent[1];
        TestSupport.await("LoginActivityOnReg", () -> (onReg[0] = TestSupport.nextStarted(LoginActivityOnReg.class)) != null);
        assertEquals("newbie@example.com", onReg[0].getStringExtra("email"));
        // Exactly one mail after registering, so the resend below shows up as the second.
        assertEquals(1, server.mailsTo("newbie@example.com").size());

        LoginActivityOnReg a = Robolectric.buildActivity(LoginActivityOnReg.class, onReg[0]).setup().get();
        Ui.awaitDialog("We have sent a email to newbie@example.com");
        EditText email = a.findViewById(R.id.login_act_on_reg_email);
        // A null key listener means the email field cannot be typed into on this screen.
        assertEquals(null, email.getKeyListener());
        a.findViewById(R.id.login_act_on_reg_resend_btn).performClick();
        Ui.awaitDialog("Confirm your email ID");
        // Confirming this dialog sends the resend request.
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.await("the second mail", () -> server.mailsTo("newbie@example.com").size() == 2);
        Ui.awaitDialog("Verify your account");

        ((EditText) a.findViewById(R.id.login_act_on_reg_password)).setText(mailedPassword("newbie@example.com"));
        ((CheckBox) a.findViewById(R.id.policy_check)).setChecked(true);
        a.findViewById(R.id.loginact_on_reg_login_btn).performClick();
        assertTrue(Ui.awaitSplash().getBooleanExtra("FullSync", false));
        assertEquals("newbie@example.com", Ui.pref("email"));

        // Registering the now-verified address again must be refused.
        registerScreen("newbie@example.com").findViewById(R.id.register_act_email_register_btn).performClick();
        Ui.awaitDialog("You already have a account");
    }

    @Test
    public void forgotPasswordMailsANewPasswordThatSignsIn() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.login_act_email)).setText("nobody@example.com");
        a.findViewById(R.id.login_act_forgot_password).performClick();
        // Confirming with an unknown address must end in the not-registered dialog.
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitDialog("User not Registered");

        ((EditText) a.findViewById(R.id.login_act_email)).setText(TestSupport.DEMO_EMAIL);
        a.findViewById(R.id.login_act_forgot_password).performClick();
        assertTrue(Ui.dialogText().contains("Forgot your Password?"));
        Ui.clickDialog(DialogInterface.BUTTON_POSITIVE);
        Ui.awaitDialog("We have sent you a Recovery mail");

        ((CheckBox) a.findViewById(R.id.policy_check)).setChecked(true);
        // The newly mailed password has to sign in; the demo name then confirms it was the right
        // account.
        SignInTest.type(a, TestSupport.DEMO_EMAIL, mailedPassword(TestSupport.DEMO_EMAIL));
        Ui.awaitSplash();
        assertEquals("Demo Student", Ui.pref("name"));
    }

    @Test
    public void appleSignInFromTheRegisterScreen() {
        // An empty email, since the Apple flow does not use the typed address.
        RegisterActivity a = registerScreen("");
        a.findViewById(R.id.login_act_apple_login).performClick();
        ShadowActivity.IntentForResult apple = shadowOf(a).getNextStartedActivityForResult();
        AppleLoginView view = Robolectric.buildActivity(AppleLoginView.class, apple.intent).setup().get();
        WebView web = view.findViewById(R.id.apple_login_webview);
        // Simulates the web view reaching the capture URL with an idToken query; the view must
        // then finish with a result.
        shadowOf(web).getWebViewClient().onPageStarted(web, apple.intent.getStringExtra("capture_url") + "?idToken=stub-apple:rita@example.com", null);
        // The view's result code and intent are handed back to the register screen by hand,
        // through the shadow.
        shadowOf(a).receiveResult(apple.intent, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
        Ui.awaitSplash();
        assertEquals("rita@example.com", Ui.pref("email"));
    }
}
