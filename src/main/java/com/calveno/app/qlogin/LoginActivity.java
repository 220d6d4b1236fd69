/*
 * Shows the sign-in screen and sends every way of signing in to qf.Login with a method label and a
 * credential: typed email and password, an "auth" token from the launching intent, Google,
 * Facebook, Microsoft and Apple. onCreate wires each button, and the button-driven sign-ins are
 * refused until policy_check is ticked. Google, Microsoft and Apple open other activities, and
 * their results return through onActivityResult, matched by the request-code fields. Facebook
 * results also pass through onActivityResult, which hands them to callbackManager so the
 * LoginButton callback can fire. Email, password and token extras can start a login before the
 * user touches anything.
 */
package com.calveno.app.qlogin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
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
import androidx.appcompat.widget.AppCompatImageView;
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
import java.util.List;

import org.json.JSONObject;

/**
 * The GoogleApiClient callbacks implemented here only log. Sign-in itself runs through
 * mGoogleSignInClient and callbackManager.
 */
public class LoginActivity extends AppCompatActivity  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    // UI references.
    private AutoCompleteTextView mEmailView;
    private TextInputEditText mPasswordView;
    private Button SigninButton;
    private RelativeLayout login_act_facebook_login,login_act_microsoft_login,login_act_apple_login;
    private TextView SignupButton;
    private LoginButton FacebookLogin;
    private SignInButton GoogleLogin;
    CommonFunctions cf;
    CalvenoFunction qf;
    private  int EmailRequest = 1;
    /**
     * Filled from the "email" and "password" intent extras, falling back to "" when absent. When
     * both are non-empty, the end of onCreate logs in with them at once.
     */
    private  String email="";
    private  String password="";
    /**
     * GoogleRequest, AppleRequest and MicrosoftRequest are passed to startActivityForResult, and
     * onActivityResult uses them to tell the returning screens apart, so they must stay distinct.
     */
    private  int GoogleRequest=2;
    private  int FacebookRequest=3;
    private  int AppleRequest=4;
    private  int MicrosoftRequest=5;
    String TAG="CalvenoLogin";
    private GoogleApiClient mGoogleApiClient;
    private GoogleSignInClient mGoogleSignInClient;
    CallbackManager callbackManager;
    private AppCompatCheckBox policy_check;

    private AppCompatImageView hidePassword;
    /**
     * When true, the next tap on hidePassword removes the masking from mPasswordView. When false,
     * the next tap restores it. Each tap flips the value.
     */
    boolean showPassword = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the Facebook SDK
        FacebookSdk.sdkInitialize(this);
        setContentView(R.layout.activity_login);
        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);
        // Only warns. The rest of onCreate still runs, so the screen stays usable once the network
        // returns.
        if (!cf.is_network_availble()) {
            cf.alertDialog("Network Unavailable", "Please connect to internet before attempting to Sign in");
        }

        try{
            String token =getIntent().getStringExtra("auth");
            // If the "auth" extra is missing, getStringExtra gives null and length() throws, which
            // the empty catch absorbs, so no SSO login happens. A token of 31 or more characters
            // logs in with label "SSO". A token of 30 or fewer is ignored.
            if(token.length()>30){
                qf.Login("SSO","",
                        "", token,
                        this,null);
            }
        }catch(Exception e){}
        try{
            // The ternary keeps email non-null, so the equals("") test near the end of onCreate
            // cannot throw.
            email =getIntent().getStringExtra("email")!=null?getIntent().getStringExtra("email"):"";
        }catch(Exception e){}
        try{
            password =getIntent().getStringExtra("password")!=null?getIntent().getStringExtra("password"):"";
        }catch(Exception e){}
        // This local, not the field of the same name, is the view hidden later when registration
        // is disabled.
        TextView SignupButton = (TextView)findViewById(R.id.login_act_register_btn);
        policy_check = findViewById(R.id.policy_check);
        SignupButton.setText(cf.setHTML("Don't have a account? <font color=\"#7a319f\">Register</font>"));
        SignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_login_to_register = new Intent(LoginActivity.this,RegisterActivity.class);
                startActivity(i_login_to_register);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // finish removes this screen from the back stack, so pressing back on the register
                // screen does not return here.
                finish();
            }
        });


        TextView termsLink = findViewById(R.id. policy_text2);
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ToolbarTitle = "Terms of Service";
                String url = "https://blog.learnapp.example/terms-of-service/?platform=App";
                cf.WebViewActivity(ToolbarTitle,url);
            }
        });


        TextView privacyLink = findViewById(R.id.policy_text4);
        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ToolbarTitle = "Privacy Policy";
                String url = "https://blog.learnapp.example/privacy-policy/?platform=App";
                cf.WebViewActivity(ToolbarTitle,url);
            }
        });


        TextView TxtViewResetDeviceSlot = (TextView)findViewById(R.id.login_act_device_reset);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.login_act_email);
        mPasswordView = (TextInputEditText) findViewById(R.id.login_act_password);

        mEmailView.setText(email) ;
        mPasswordView.setText(password);
        AccountManager manager = null;


        // Account names are read only when cf.getPermission passes and checkSelfPermission
        // confirms GET_ACCOUNTS is granted. Otherwise the email box simply has no suggestions.
        if(cf.getPermission(this,new String[]{android.Manifest.permission.GET_ACCOUNTS})){
            manager = (AccountManager) this.getSystemService(this.ACCOUNT_SERVICE);

            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                Account[] list = manager.getAccounts();

                List<String> accountsList = new ArrayList<>();
                for(int i = 0; i < list.length; i++) {
                    Log.d("Accounts", list[i].name);
                    // Check to ensure email is valid
                    if(list[i].name.contains("@")) {
                        accountsList.add(list[i].name);
                    }
                }
                String emailID[] = accountsList.toArray(new String[accountsList.size()]);

                // The adapter is attached only when at least one name survived the "@" filter.
                if(emailID.length > 0) {
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                            android.R.layout.simple_list_item_1, emailID);
                    mEmailView.setAdapter(arrayAdapter);
                    mEmailView.setThreshold(0);
                    // showDropDown on focus opens the suggestion list without the user having to
                    // type first.
                    mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                try {
                                    mEmailView.showDropDown();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        }





        SigninButton = (Button) findViewById(R.id.loginact_login_btn);
        SigninButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order, and only the first failure's dialog is shown: empty
                // email, unticked policy, bad email format, empty password. For example, typing
                // "a@b" with the policy unticked shows the terms dialog, not the format dialog.
                if(mEmailView.getText().length()==0){
                    cf.alertDialog("Email?", "Hey,<br> You forgot to type your email id");
                }else if(!policy_check.isChecked()){
                    cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Calveno App");
                }else if(!Patterns.EMAIL_ADDRESS.matcher(mEmailView.getText()).matches()) {
                    cf.alertDialog("Email?", "Hey,<br> There seems to be something wrong with your email id");
                }else if(mPasswordView.getText().length()==0){
                    cf.alertDialog("Password?", "Hey,<br> You forgot to type your password");
                }else {
                    // The branches above already ensure both fields are non-empty by this point.
                    if (mEmailView.getText().length() > 0 && mPasswordView.getText().length() > 0) {
                        qf.Login("Email",
                                "",
                                mEmailView.getText().toString(),
                                mPasswordView.getText().toString(),
                                LoginActivity.this,
                                mPasswordView);
                    }
                }

            }
        });

        TextView ForgotPassword =(TextView)findViewById(R.id.login_act_forgot_password);
        ForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Passes whatever is in the email box, which may be empty.
                qf.forgot_password_dialog(mEmailView.getText().toString());
            }
        });


        TxtViewResetDeviceSlot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qf.ResetDeviceSlotDialog(mEmailView.getText().toString());
            }
        });

        // Configure sign-in to request the user's ID token, email address and basic profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleLogin = (SignInButton) findViewById(R.id.login_act_google_login);
        // requestIdToken with the server_client_id resource makes the returned account carry an ID
        // token issued for that server client. onActivityResult sends that token to qf.Login.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .requestProfile()
                .build();

        // Relabels the Google button before any click can reach it.
        setGooglePlusButtonText(GoogleLogin,"Google");
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        GoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Network is checked before the policy box, so an offline user sees the network
                // dialog even if the box is unticked.
                if(!cf.is_network_availble()){
                    cf.alertDialog("Network Unavailable","Please connect to internet for Signin in.");
                }else {
                    if(policy_check.isChecked()== true){
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        startActivityForResult(signInIntent, GoogleRequest);
                    }else{
                        cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Calveno App");
                    }

                }

            }
        });




        FacebookLogin = (LoginButton)findViewById(R.id.login_act_facebook_login);
        FacebookLogin.setReadPermissions(Arrays.asList("email", "public_profile"));
        callbackManager = CallbackManager.Factory.create();
        // Facebook results reach these callbacks only because onActivityResult forwards every
        // result to callbackManager.
        FacebookLogin.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        final com.facebook.AccessToken accessToken = loginResult.getAccessToken();
                        // The token string is copied into a final local so the Graph callback
                        // below can use it after onSuccess returns.
                        final String ats = accessToken.getToken();
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,GraphResponse response) {
                                        // The policy box is checked only after Facebook sign-in
                                        // and the Graph request have both completed. The returned
                                        // JSON object and response are not read; only the access
                                        // token and the current field texts go to qf.Login.
                                        if(policy_check.isChecked()== true){
                                            qf.Login("Facebook",
                                                    ats,
                                                    mEmailView.getText().toString(),
                                                    mPasswordView.getText().toString(),
                                                    LoginActivity.this,
                                                    mPasswordView);
                                        }else{
                                            cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Calveno App");
                                        }

                                    }
                                });
                        // These fields shape the Graph "me" request. The callback above ignores
                        // the data it returns.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,first_name,last_name,picture.type(large),email");
                        request.setParameters(parameters);
                        request.executeAsync();


                    }

                    @Override
                    public void onCancel() {
                        cf.alertDialog("Unable to Login", "Unable to Signin using Facebook");

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        exception.printStackTrace();
                        Log.d("Facebook",exception.getMessage());
                        // After a Facebook error, the dialog depends on whether the network is
                        // currently available.
                        if(!cf.is_network_availble()){
                            cf.alertDialog("Network Unavailable","Please connect to internet for Signin in.");
                        }else {
                            cf.alertDialog("Login failed","Please try again");
                        }
                    }
                });

         /* Microsoft Login */
        login_act_microsoft_login = (RelativeLayout)findViewById(R.id.login_act_microsoft_login);
        login_act_microsoft_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_ms_login = null;
                if(policy_check.isChecked()== true){
                    // The extras are OpenID request parameters for MicrosoftLoginView. With
                    // response_type id_token, the token comes back in the redirect URL's fragment,
                    // and ParseTokenFromUrl strips that same redirect prefix.
                    intent_ms_login = new Intent(LoginActivity.this, MicrosoftLoginView.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("client_id", "YOUR_MICROSOFT_CLIENT_ID");
                    bundle.putString("redirect_uri", "msauth.com.calveno.calveno://auth");
                    bundle.putString("response_type", "id_token");
                    bundle.putString("scope", "Contacts.Read openid User.Read profile email");
                    bundle.putString("return_scopes", "true");
                    bundle.putString("display", "page");
                    bundle.putString("enabled", "true");
                    bundle.putString("state", "123456");
                    bundle.putString("nonce", "5678900");
                    intent_ms_login.putExtras(bundle);
                    Log.d("GOOGLE","INT : RESULT"+intent_ms_login);
                    // Returns through onActivityResult under MicrosoftRequest, with the redirect
                    // URL expected in the "URL" extra.
                    startActivityForResult(intent_ms_login, MicrosoftRequest);
                }else{
                    cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Calveno App");
                }


            }
        });


        /* Apple Login */
        login_act_apple_login = (RelativeLayout)findViewById(R.id.login_act_apple_login);
        login_act_apple_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_apple_login = null;
                if(policy_check.isChecked()== true){
                    // AppleLoginView is expected to return a URL in the "URL" extra whose
                    // "idToken" query parameter onActivityResult reads.
                    intent_apple_login = new Intent(LoginActivity.this, AppleLoginView.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("client_id", "YOUR_APPLE_SERVICES_ID");
                    bundle.putString("scope", "email name");
                    bundle.putString("redirect_url", "https://learnapp.example/user/hybridauth/apple/index.php");
                            bundle.putString("capture_url", "https://learnapp.example/user/login.php");
                    intent_apple_login.putExtras(bundle);
                    startActivityForResult(intent_apple_login, AppleRequest);
                }else{
                    cf.alertDialog("Accept the Terms","Please accept the Terms of Service and Privacy Policy of Calveno App");
                }

            }
        });

            // Any value other than exactly "true" hides the register link and the Google and
            // Facebook buttons. The Microsoft and Apple buttons stay visible. For example, a
            // resource value of "false" leaves only email, Microsoft and Apple sign-in.
            if(!getResources().getString(R.string.registration).equals("true")) {
                SignupButton.setVisibility(View.GONE);
                GoogleLogin.setVisibility(View.GONE);
                FacebookLogin.setVisibility(View.GONE);
            }

        // Runs at the end of onCreate, after every listener is set, and does not consult
        // policy_check.
        if(!email.equals("") && !password.equals("")){
            qf.Login("Email",
                    "",
                    email,
                    password,
                    LoginActivity.this,
                    mPasswordView);
        }

        hidePassword = findViewById(R.id.showPassword);

        hidePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (showPassword) {
                    showPassword = false;
                    // A null transformation method shows the password as plain text. The branch
                    // below restores masking with a new PasswordTransformationMethod.
                    mPasswordView.setTransformationMethod(null);
                    hidePassword.setImageResource(R.drawable.ic_hide_password);
                } else {
                    showPassword = true;
                    mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
                    hidePassword.setImageResource(R.drawable.ic_show_password);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("GOOGLE","INT : RESULT"+data);
        // Forwarded for every request code. The Facebook SDK picks out its own results, and
        // without this call the LoginButton callbacks never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Log.d("Google",requestCode+" "+resultCode);
        if (requestCode == GoogleRequest) {
            // getResult(ApiException.class) throws ApiException when Google sign-in failed or was
            // cancelled. The catch below turns that into the "Unable to Login" dialog.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount acct = task.getResult(ApiException.class);
                Log.w(TAG, "signInResult:failed code= idtoken" + acct.getIdToken());
                qf.Login("Google",
                        acct.getIdToken(),
                        mEmailView.getText().toString(),
                        mPasswordView.getText().toString(),
                        LoginActivity.this,
                        mPasswordView);


            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                cf.alertDialog("Unable to Login", "Unable to Signin using Google");
            }
        }else if(requestCode == AppleRequest) {
            try {
                // If the Apple screen returns no data or no "URL" extra, the resulting exception
                // is swallowed and nothing is shown. For example, a URL ending "?idToken=T1&x=2"
                // yields "T1".
                String url = data.getStringExtra("URL");
                String idToken = Uri.parse(url).getQueryParameter("idToken");
                Log.d(TAG, "idToken:"+idToken);
                qf.Login("Apple",
                        idToken,
                        mEmailView.getText().toString(),
                        mPasswordView.getText().toString(),
                        LoginActivity.this,
                        mPasswordView);
            }catch (Exception e){}

        }else if(requestCode != FacebookRequest && requestCode == MicrosoftRequest){ // Microsoft
            // Any exception here, including null data when the Microsoft screen is cancelled, is
            // swallowed silently.
            try {
                Log.d(TAG, "idToken: uri : "+data.getStringExtra("URL"));
                // For example, the redirect prefix followed by "T1&state=123456" yields "T1",
                // which is sent with label "Microsoft".
                String idToken = ParseTokenFromUrl(data.getStringExtra("URL"));
                idToken = "" + idToken;
                Log.d(TAG, "idToken:"+idToken);
                qf.Login("Microsoft",
                        idToken,
                        mEmailView.getText().toString(),
                        mPasswordView.getText().toString(),
                        LoginActivity.this,
                        mPasswordView);

            }catch (Exception e){}
        }
    }

    private static String ParseFacebookTokenFromUrl(String urlString) {
        String[] paramArray = urlString.split("&");
        return paramArray.length>4 ? paramArray[3].startsWith("access")? paramArray[3].substring(13) : "" : "";
    }

    /**
     * Trims the URL, deletes the literal redirect prefix wherever it occurs, splits on "&" and
     * returns the first piece. split always yields at least one element, so the length test always
     * passes. Without the prefix, the text before the first "&" is returned. A null argument
     * throws NullPointerException, which onActivityResult catches.
     */
    private static String ParseTokenFromUrl(String urlString) {
        String[] params = urlString.trim().replace("msauth.com.calveno.calveno://auth/#id_token=","").split("&");
        return params.length>0 ? params[0] : "";
    }

    /**
     * Each GoogleApiClient callback only writes its argument to the log.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected:" + bundle);
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.w(TAG, "onConnectionSuspended:" + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }


    @Override
    protected void onStart() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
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
     * Walks only the button's direct children, sets size, style, capitalisation and text on the
     * first TextView found, then stops. If there is no TextView child, the button is left
     * unchanged.
     */
    protected void setGooglePlusButtonText(SignInButton loginButton, String label) {
        for (int i = 0; i < loginButton.getChildCount(); i++) {
            View v = loginButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tv.setTypeface(null, Typeface.NORMAL);
                tv.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                tv.setText(label);
                return;
            }
        }
    }

}
