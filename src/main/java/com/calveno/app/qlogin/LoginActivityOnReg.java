/*
 * Runs the screen shown after an email sign-up: it prefills a read-only email field and a password
 * field from the launching intent, shows a verify-your-email notice, and signs in at once when
 * both values arrived. The resend link opens a dialog that checks an address, sends it to the
 * server's new-user email endpoint on a worker thread, and posts the reply back to the main thread
 * to update the field, link text and alerts. The sign-in button checks the email, policy checkbox
 * and password in a fixed order before handing the credentials to qf.Login. All alerts go through
 * cf.
 */
package com.calveno.app.qlogin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.facebook.CallbackManager;
import com.google.android.material.textfield.TextInputEditText;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.util.HashMap;

public class LoginActivityOnReg extends AppCompatActivity {


    /**
     * Views are looked up in onCreate, so listeners that read them rely on onCreate having
     * finished before any click arrives.
     */
    private Button SigninButton;
    private TextInputEditText mEmailView;
    private TextInputEditText mPasswordView;
    private AppCompatCheckBox policy_check;
    CallbackManager callbackManager;

    CommonFunctions cf;
    CalvenoFunction qf;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_on_reg);

        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);

        getIntent().getExtras();

        // Defaults to an empty string so the concatenations below and the equals checks at the end
        // never meet null; with no extra, the notice reads "We have sent a email to ."
        String email ="";
        try{
            if(getIntent().getStringExtra("email") != null){
                email = getIntent().getStringExtra("email");
            }
        }catch (Exception e){}

        String password ="";

        try{
            if(getIntent().getStringExtra("password") != null){
                password = getIntent().getStringExtra("password");
            }
        }catch (Exception e){}

        // Shown on every onCreate, including when the email extra was missing.
        cf.alertDialog("Verify your account","We have sent a email to " + email + ". Please verify your email and set your password.");

        if(!cf.is_network_availble()){
            cf.alertDialog("Network Unavailable","Please connect to internet before attempting to Sign in");
        }

        findViewById(R.id.policy_text2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.WebViewActivity("Terms of Service","https://blog.learnly.example/terms-of-service/?platform=App");
            }
        });

        findViewById(R.id.policy_text4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.WebViewActivity("Privacy Policy","https://blog.learnly.example/privacy-policy/?platform=App");
            }
        });

        policy_check = findViewById(R.id.policy_check);

        TextView login_act_on_reg_resend_btn = findViewById(R.id.login_act_on_reg_resend_btn);
        // The link text embeds the current address and is rebuilt with the new address after a
        // successful resend.
        login_act_on_reg_resend_btn.setText(cf.setHTML("We have sent a mail to " + email + " ? Resend Confirmation"));

        login_act_on_reg_resend_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivityOnReg.this);
                builder.setTitle("Confirm your email ID");

                final EditText input = new EditText(LoginActivityOnReg.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // mEmailView is assigned further down in onCreate, but this runs only on a click,
                // after onCreate has finished, so the field is set by then.
                input.setText(mEmailView.getText());
                builder.setView(input);


                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // Declared final so the background runnable below can capture it.
                        final String register_email = input.getText().toString();

                        // The same two email checks the sign-in button applies: empty first, then
                        // the platform email pattern, so "a@b" passes the length test but is
                        // rejected by the pattern.
                        if (register_email.length() == 0){
                            cf.alertDialog("Email?","Hey," + "<br>" + " You forgot to type your email id");
                        }
                        else if (!Patterns.EMAIL_ADDRESS.matcher(register_email).matches()){
                            cf.alertDialog("Email?","Hey," + "<br>" + " There seems to be something wrong with your email id");
                        }
                        else {

                            // The request runs on a new thread; only the reply handling is posted
                            // to the main looper, because views and dialogs must be changed on the
                            // UI thread.
                            Thread thread = new Thread(new Runnable(){
                                @Override
                                public void run() {

                                    HashMap resentMap = new HashMap();
                                    resentMap.put("platform","App");
                                    resentMap.put("email",register_email);

                                    // Sends platform and email as parameters; the reply string
                                    // decides which of the three alerts appears.
                                    String Fresult = cf.GetRequest(qf.getWebsiteUrl()+"/user/new_user_email.php",resentMap);

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            // The reply is matched by substring.
                                            if(Fresult.contains("Verification email")){
                                                // Writing the confirmed address into the read-only
                                                // field makes the next sign-in attempt use it.
                                                mEmailView.setText(register_email);
                                                cf.alertDialog("Verify your account","We have sent a email to " + register_email + ". Please verify your email and set your password.");
                                                login_act_on_reg_resend_btn.setText(cf.setHTML("We have sent a mail to " + register_email + " ? Resend Confirmation"));
                                            }



                                            else if(Fresult.contains("User already exists")){
                                                // Any reply without either phrase, including an
                                                // error page, falls through to the generic failure
                                                // alert.
                                                cf.alertDialog("Recover your account","You already have a account with Learnly.<br> Try to recover it by pressing forgot password or login with your social account");
                                            }else{
                                                cf.alertDialog("Unable to Register","Something went wrong. Please try again later.");
                                            }


                                        }
                                    });
                                }
                            });

                            thread.start();


                        }
                        // Runs in every branch, so the dialog closes even when the address was
                        // rejected and an alert is shown instead.
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                builder.show();

            }
        });


        mEmailView = findViewById(R.id.login_act_on_reg_email);
        mPasswordView = findViewById(R.id.login_act_on_reg_password);


        // With no key listener the field cannot be typed into; it changes only through the intent
        // extra or a successful resend.
        mEmailView.setKeyListener(null);
        mEmailView.setText(email);
        mPasswordView.setText(password);

        SigninButton = findViewById(R.id.loginact_on_reg_login_btn);
        SigninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {



                // Checks run in this order and only the first failure is reported: a blank email
                // with an unchecked box shows only the missing-email alert.
                if (mEmailView.getText().length() == 0){
                    cf.alertDialog("Email?","Hey," + "<br>" + " You forgot to type your email id");
                }
                else if (!policy_check.isChecked()){
                    cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Learnly App");
                }
                else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailView.getText()).matches()){
                    cf.alertDialog("Email?","Hey," + "<br>" + " There seems to be something wrong with your email id");
                }
                else if (mPasswordView.getText().length() == 0){
                    cf.alertDialog("Password?","Hey," + "<br>" + " You forgot to type your password");
                }
                else if (mEmailView.getText().length() > 0 && mPasswordView.getText().length() >0 ) {
                    // Passes "Email" as the login type with an empty second argument;
                    // mPasswordView is handed over as well as the activity.
                    qf.Login("Email","",mEmailView.getText().toString(),mPasswordView.getText().toString(),LoginActivityOnReg.this,mPasswordView);
                }
            }});


       // Runs as soon as the screen opens when both extras are non-empty, without the policy
       // checkbox or email pattern checks the button applies.
       if(!email.equals("") && !password.equals("")){
           qf.Login("Email","",email,password,LoginActivityOnReg.this,mPasswordView);

       }

    }

}
