/*
 * Registration screen that offers email sign-up and Google, Facebook, Microsoft and Apple sign-in,
 * each gated on the terms checkbox. Email sign-up checks the address, sends it to the server's
 * new-user endpoint on a worker thread, and routes on substrings of the reply back on the main
 * thread. Google, Microsoft and Apple are launched with startActivityForResult using the
 * request-code fields, and onActivityResult pulls each provider's ID token and hands it to
 * qf.Login. Facebook delivers its token through the callback registered on callbackManager
 * instead, which onActivityResult must feed. When account permission is granted, the email box
 * suggests device account names.
 */
package com.calveno.app.qlogin;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Facebook SDK result router. onActivityResult forwards every result to it, and that is what
     * makes the LoginButton callback fire.
     */
    CallbackManager callbackManager;
    private LoginButton FacebookLogin;
    private SignInButton GoogleLogin;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct so each result reaches its own branch.
     */
    private int EmailRequest=1;
    private int GoogleRequest=2;
    private int FacebookRequest=3;
    private int AppleRequest=4;
    private int MicrosoftRequest=5;
    private GoogleSignInClient mGoogleSignInClient;
    private RelativeLayout login_act_apple_login;
    private RelativeLayout login_act_microsoft_login;
    String TAG="LearnhubLogin";

    private TextInputEditText mPasswordView;
    private TextView SignupButton;
    private Button SigninButton;
    private AppCompatCheckBox policy_check;
    CalvenoFunction qf;
    CommonFunctions cf;
    private GoogleApiClient mGoogleApiClient;
    private AutoCompleteTextView register_act_email;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before setContentView so it is ready when the layout, which holds
        // the Facebook LoginButton, is inflated.
        FacebookSdk.sdkInitialize(RegisterActivity.this);
        setContentView(R.layout.activity_register);
        cf=new CommonFunctions(RegisterActivity.this);
        qf=new CalvenoFunction(RegisterActivity.this);

        TextView terms=(TextView)findViewById(R.id.policy_text2);
        terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.WebViewActivity("Terms of Service","https://blog.learnhub.example/terms-of-service/?platform=App");
            }
        });
        TextView privacy=(TextView)findViewById(R.id.policy_text4);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cf.WebViewActivity("Privacy Policy","https://blog.learnhub.example/privacy-policy/?platform=App");
            }
        });
        policy_check=(AppCompatCheckBox)findViewById(R.id.policy_check);

        // This only warns. The screen stays usable, and the email-register and Google actions
        // re-check the network when tapped.
        if(!cf.is_network_availble()){
            cf.alertDialog("Network Unavailable","Please connect to internet before attempting to Register");
        }
        TextView signin=(TextView)findViewById(R.id.register_act_login_btn);
        signin.setText(cf.setHTML("Have a account? <font color=\"#7a319f\">Login</font>"));
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(RegisterActivity.this, LoginActivity.class);
               RegisterActivity.this.startActivity(intent);
              RegisterActivity.this.overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
              // Finishing removes this screen, so pressing Back on the login screen does not
              // return here.
              RegisterActivity.this.finish();
            }
        });

        register_act_email=(AutoCompleteTextView)findViewById(R.id.register_act_email);
        // getAccounts is reached only when the platform itself reports GET_ACCOUNTS as granted,
        // whatever getPermission returned. Without it the field is a plain text box with no
        // suggestions.
        if(cf.getPermission(RegisterActivity.this,new String[]{Manifest.permission.GET_ACCOUNTS})) {
            AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
            if (ActivityCompat.checkSelfPermission(RegisterActivity.this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Account[] list = manager.getAccounts();

                ArrayList<String> emailIds = new ArrayList<>();
                for (int i = 0; i < list.length; i++) {
                    if(list[i].name.contains("@")){
                        emailIds.add(list[i].name);
                    }
                }
                String[] emailIdArray = emailIds.toArray(new String[emailIds.size()]);
                ArrayAdapter<String> arrayadapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, emailIdArray);
                register_act_email.setAdapter(arrayadapter);

                register_act_email.setThreshold(0);

                // Opens the full suggestion list as soon as the field gains focus, so the user can
                // pick an account without typing.
                register_act_email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override

                    public void onFocusChange(View v, boolean hasFocus) {

                        if (hasFocus) {

                            try {

                                register_act_email.showDropDown();
                            } catch (Exception e) {
                                // A failure from showDropDown is printed and ignored so that a
                                // focus change cannot crash the screen.
                                e.printStackTrace();

                            }
                        }
                    }
                });
            }
        }

        Button register_act_email_register_btn=(Button)findViewById(R.id.register_act_email_register_btn);
        register_act_email_register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: network, empty text, terms checkbox, then address
                // format. Only the first failing check shows its dialog.
                if(cf.is_network_availble()){
                    final String register_email=register_act_email.getText().toString();
                    if(register_email.length()==0){
                        cf.alertDialog("Email?","Hey,<br> You forgot to type your email id");
                    }else if(!policy_check.isChecked()){
                        cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Learnhub App");
                    }else{

                        if (!Patterns.EMAIL_ADDRESS.matcher(register_email).matches()) {
                            cf.alertDialog("Email?","Hey,<br> There seems to be something wrong with your email id");
                        }else{
                            // The request blocks while it waits for the server, so it runs off the
                            // main thread. Android throws NetworkOnMainThreadException for network
                            // calls made on the UI thread.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, String> params = new HashMap<>();
                                    params.put("platform", "App");
                                    params.put("email", register_email);
                                    final String Fresult = cf.GetRequest(qf.getWebsiteUrl() + "/user/new_user_email.php",params);

                                    // Dialogs and startActivity touch the UI, so the reply is
                                    // handled back on the main looper.
                                    final Handler mainHandler = new Handler(Looper.getMainLooper());
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reply is classified by substring. Text
                                            // containing "Verification email" moves on, text
                                            // containing "User already exists" suggests recovery,
                                            // and anything else gets the generic failure dialog.
                                            if (Fresult.contains("Verification email")) {
                                                Intent intent=new Intent(RegisterActivity.this,LoginActivityOnReg.class);
                                                // The next screen receives the address the user
                                                // typed, under the "email" extra.
                                                intent.putExtra("email",register_email);
                                                startActivity(intent);
                                            }else if (Fresult.contains("User already exists")){
                                                cf.alertDialog("Recover your account","You already have a account with Learnhub.<br> Try to recover it by pressing forgot password or login with your social account");
                                            }else{
                                                cf.alertDialog("Unable to Register","Something went wrong. Please try again later.");
                                            }
                                        }});
                                }
                            }).start();
                        }
                    }
                }else{
                    cf.alertDialog("Network Unavailable","Please connect to internet for Signin in.");
                }
            }
        });

        GoogleLogin=(SignInButton)findViewById(R.id.login_act_google_login);
        //google signin
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();
        // Relabels the stock Google button through setGooglePlusButtonText before it is shown.
        setGooglePlusButtonText(GoogleLogin, "Google");

        // The options request an ID token for the server_client_id string plus email and profile.
        // That ID token is what the GoogleRequest branch of onActivityResult passes to qf.Login.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        GoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Check for network and policy acceptance
                if(!cf.is_network_availble()){
                    cf.alertDialog("Network Unavailable","Please connect to internet for Signin in.");
                }else if (policy_check.isChecked()) {
                    // The result comes back to onActivityResult under GoogleRequest.
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    RegisterActivity.this.startActivityForResult(signInIntent, GoogleRequest);
                } else {
                    cf.alertDialog("Accept the Terms", "Please accept the Terms of Service and Privacy Policy of Learnhub App");
                }
                }
        });

        //Facebook Login
        FacebookLogin=(LoginButton)findViewById(R.id.login_act_facebook_login);
        FacebookLogin.setReadPermissions(Arrays.asList("public_profile, email, user_birthday"));
        // Must exist before registerCallback below and before any result is forwarded to it.
        callbackManager = CallbackManager.Factory.create();

        // Callback registration
        FacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();
                // The raw token string is captured here for use inside the Graph callback, which
                // is the value sent to qf.Login.
                final String ats=accessToken.getToken();
                GraphRequest request = GraphRequest.newMeRequest(accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.d("FacebookLoginToken", ats);
                                // Check for policy acceptance
                                if (policy_check.isChecked()) {
                                    // Unlike the other providers, the terms checkbox is checked
                                    // only after Facebook login and the Graph request have both
                                    // completed. The Graph response object is not read, and only
                                    // the access token is used.
                                    qf.Login("Facebook", ats, "", "", RegisterActivity.this, mPasswordView);
                                } else {
                                    cf.alertDialog("Accept the Terms", "Please accept the Terms of Service and Privacy Policy of Learnhub App");
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Limits the Graph "me" request to the email field.
                parameters.putString("fields", "email");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {}


            @Override
            public void onError(FacebookException exception) {
                // Only errors seen while offline are reported to the user. Other Facebook errors
                // are silent.
                if(!cf.is_network_availble()){
                    cf.alertDialog("Network Unavailable","Please connect to internet for Signin in.");
                }
            }
        });


        login_act_microsoft_login =(RelativeLayout)findViewById(R.id.login_act_microsoft_login);
        login_act_microsoft_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check for policy acceptance
                if (policy_check.isChecked()) {
                    Intent intent = new Intent(RegisterActivity.this, MicrosoftLoginView.class);
                    Bundle bundle = new Bundle();
                    // The redirect_uri must match the prefix stripped in ParseTokenFromUrl. If it
                    // differed, the token parser would return the whole URL up to its first '&'.
                    bundle.putString("client_id", "YOUR_MICROSOFT_CLIENT_ID");
                    bundle.putString("redirect_uri", "msauth.com.calveno.calveno://auth");
                    bundle.putString("response_type", "id_token");
                    bundle.putString("scope", "Contacts.Read openid User.Read profile email");
                    bundle.putString("return_scopes", "true");
                    bundle.putString("display", "page");
                    bundle.putString("enabled", "true");
                    bundle.putString("state", "123456");
                    bundle.putString("nonce", "5678900");
                    intent.putExtras(bundle);
                    // The result is handled in the MicrosoftRequest branch of onActivityResult.
                    RegisterActivity.this.startActivityForResult(intent, MicrosoftRequest);
                } else {
                    cf.alertDialog("Accept the Terms", "Please accept the Terms of Service and Privacy Policy of Learnhub App");
                }
            }
        });

        login_act_apple_login =(RelativeLayout)findViewById(R.id.login_act_apple_login);
        login_act_apple_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Check for policy acceptance
                if (policy_check.isChecked()) {
                    Intent intent = new Intent(RegisterActivity.this, AppleLoginView.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("client_id", "YOUR_APPLE_SERVICE_ID");
                    bundle.putString("scope", "email name");
                    bundle.putString("redirect_url", "https://learnhub.example/user/hybridauth/apple/index.php");
                    bundle.putString("capture_url", "https://learnhub.example/user/login.php");
                    intent.putExtras(bundle);
                    // The result is handled in the AppleRequest branch, which reads the returned
                    // "URL" extra and its idToken query parameter.
                    RegisterActivity.this.startActivityForResult(intent, AppleRequest);
                } else {
                    cf.alertDialog("Accept the Terms", "Please accept the Terms of Service and Privacy Policy of Learnhub App");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request code before the branches below, so the Facebook callback
        // registered in onCreate receives its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GoogleRequest) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in fails or is cancelled, which leads to
                // the "Unable to Login" dialog instead of a login attempt.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                Log.w(TAG, "signInResult:failed code= idtoken"+account.getIdToken());
                qf.Login("Google",account.getIdToken(),"","",RegisterActivity.this,mPasswordView);
            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                cf.alertDialog("Unable to Login","Unable to Signin using Google");
            }
        }else if(requestCode==AppleRequest){
            try {
                // Any failure here, such as a null result Intent or a missing extra, is caught by
                // the empty catch below, and the user stays on this screen.
                String string_response=data.getStringExtra("URL");
                Uri response=Uri.parse(string_response);
                String id_token = response.getQueryParameter("idToken");
                Log.d(TAG, "idToken:" + id_token);
                // Unlike Google, Apple and Microsoft logins also send whatever is currently typed
                // in the email field.
                qf.Login("Apple",id_token,register_act_email.getText().toString(),"",RegisterActivity.this,mPasswordView);
            } catch (Exception e) {
            }
        }else if(requestCode==FacebookRequest){

        }else
        if(requestCode==MicrosoftRequest){

            try {
                String string_response=data.getStringExtra("URL");
                Log.d(TAG, "idToken: uri : " + string_response);
                // Concatenating with "" turns a null result into the text "null" rather than a
                // null reference.
                String id_token = "" + ParseTokenFromUrl(string_response);
                Log.d(TAG, "idToken:" + id_token);

                qf.Login("Microsoft",id_token,register_act_email.getText().toString(),"",RegisterActivity.this,mPasswordView);
            } catch (Exception e) {
            }
        }
    }

    private static String ParseTokenFromUrl(String url) {
        String tidyUrl = url.trim();
        String tokenAndParams = tidyUrl.replace("msauth.com.calveno.calveno://auth/#id_token=", "");
        String[] values = tokenAndParams.split("&");
        String extracted_token = "";
        // split drops trailing empty strings, so a remainder made only of '&' characters gives an
        // empty array and the method returns "".
        if (values.length > 0) {
            extracted_token = values[0];
        }
        return extracted_token;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG,"onConnected:" + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG,"onConnectionSuspended:" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG,"onConnectionFailed:" + connectionResult);

    }

    @Override
    protected void onStart() {
        // Connect the API client if it exists and is not connected yet
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }

        super.onStart();
    }
    @Override
    protected void onStop() {
        // Disconnect API
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Walks the SignInButton's direct children and restyles and relabels only the first TextView
     * it finds, then returns. If no child is a TextView, the button is left unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                tv.setText(buttonText);
                return;
            }
        }
    }


}
