package com.calveno.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.OrderItem;
import com.calveno.app.qlogin.AppOverviewActivity;
import com.calveno.app.qlogin.LoginActivity;
import com.calveno.app.qlogin.LoginActivityOnReg;
import com.calveno.app.qstore.StoreActivity;
import com.calveno.app.qstore.StoreBookDetailActivity;
import com.calveno.app.qstudyarea.HomeActivity;

import java.util.HashMap;

import org.json.JSONObject;

public class WebDeepLinkActivity extends Activity {
    CalvenoFunction qf;
    CommonFunctions cf;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);

        cf=new CommonFunctions(WebDeepLinkActivity.this);
        qf = new CalvenoFunction(WebDeepLinkActivity.this);

        // Every branch below matches on a prefix of this full link string.
        String data = getIntent().getData().toString();
        // only the host is logged, the link may carry credentials
        Log.d("IntentString",String.valueOf(getIntent().getData().getHost()));

        // Login state decides which set of link prefixes is recognised; the Product prefix is
        // handled in both sets, but differently.
        if (qf.isLoggedin()) {
            if(data.startsWith("calveno://Product")){
                String dataS=data.replace("calveno://Product/","");
                String[] argsData = dataS.split(",");
                int type;
                long id;
                // A missing second segment or non-numeric text throws here, and the catch opens
                // home and returns, so nothing below runs without a type and id.
                try {
                    type = Integer.parseInt(argsData[0]);
                    id = Long.parseLong(argsData[1]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    Intent i = new Intent(WebDeepLinkActivity.this, HomeActivity.class);
                    startActivity(i);
                    finish();
                    return;
                }

                // Both lookups use the same type and id, and the document is opened only when
                // neither returns null.
                Document document = qf.InDeviceDocument(type, id);
                OrderItem orderItem = qf.getOrderItemByStoreId(type, id);
                if (document != null && orderItem != null) {
                    try {
                        Intent i = new Intent(WebDeepLinkActivity.this, HomeActivity.class);
                        // HomeActivity receives the document's local id, not the store id from the
                        // link.
                        i.putExtra("document_local_id", document.getId());
                        startActivity(i);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // finish is outside the try, so this screen closes even if starting
                    // HomeActivity threw.
                    finish();

                } else {
                    // not present in device or order not present
                    if (type==1){
                        // Type 1 ignores the id and opens the store at navigation position 1 with
                        // an empty query.
                        Intent i = new Intent(WebDeepLinkActivity.this, StoreActivity.class);
                        i.putExtra("NAV_POSITION", 1);
                        i.putExtra("QUERY", "");
                        startActivity(i);
                        finish();
                    }
                    else if (type==2){
                        // For type 2 the id from the link is passed on directly as the store book
                        // id.
                        Intent i = new Intent(WebDeepLinkActivity.this, StoreBookDetailActivity.class);
                        i.putExtra("store_book_id", id);
                        startActivity(i);
                        finish();
                    }
                    else if (type==3){
                        // look up the store book of this file, then open its detail page
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                HashMap<String, String> hashMap = new HashMap<>();
                                // For type 3 the id is sent as a book file id, and the server's
                                // reply supplies the store book id.
                                hashMap.put("book_file_id",String.valueOf(id));
                                String response = cf.GetRequest(qf.getWebsiteUrl()+"/store/get_books_units.php",hashMap);

                                // The Handler on the main looper moves the response back to the
                                // main thread before any screen is started.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            // Any exception here, such as a response that is not a
                                            // JSON object or that lacks store_book_id, just
                                            // finishes without opening anything.
                                            JSONObject jsonObject = new JSONObject(response);
                                            Intent i = new Intent(WebDeepLinkActivity.this, StoreBookDetailActivity.class);
                                            i.putExtra("store_book_id", jsonObject.getLong("store_book_id"));
                                            startActivity(i);
                                            finish();

                                        } catch (Exception e){
                                            e.printStackTrace();
                                            finish();
                                        }
                                    }
                                });

                            }
                        }).start();

                    }

                }

            } else{
                // A logged-in user with any link other than Product goes to the home screen.
                Intent i = new Intent(WebDeepLinkActivity.this, HomeActivity.class);
                startActivity(i);
                finish();

            }

        }
        else {
            if(data.startsWith("calveno://Product")){
                String dataS=data.replace("calveno://Product/","");
                String[] argsData = dataS.split(",");
                String auth = "";
                if (argsData.length>2) {
                    auth = argsData[2];
                    if (auth.length() > 30) {
                        Intent i = new Intent(WebDeepLinkActivity.this, LoginActivity.class);
                        i.putExtra("auth", auth);
                        startActivity(i);
                        WebDeepLinkActivity.this.finish();
                        // The return keeps the overview screen from also being started below.
                        return;
                    }
                }
                Intent i = new Intent(WebDeepLinkActivity.this, AppOverviewActivity.class);
                startActivity(i);
                WebDeepLinkActivity.this.finish();
            }
            else if(data.startsWith("calveno://SSO/")){
                String dataS=data.replace("calveno://SSO/","");
                String[] argsData = dataS.split(",");

                // split always yields at least one element, even for an empty remainder, so index
                // 0 exists. The token is passed on without a length check.
                String auth = argsData[0];
                Intent i = new Intent(WebDeepLinkActivity.this, LoginActivity.class);
                i.putExtra("auth", auth);
                startActivity(i);
                WebDeepLinkActivity.this.finish();

            }
            else if(data.startsWith("calveno://LoginActivityOnReg/")){
                String dataS=data.replace("calveno://LoginActivityOnReg/","");
                String[] argsData = dataS.split(",");
                // With fewer than two segments there is no password at index 1, so the user is
                // sent to the overview screen instead.
                if (argsData.length < 2) {
                    startActivity(new Intent(WebDeepLinkActivity.this, AppOverviewActivity.class));
                    WebDeepLinkActivity.this.finish();
                    return;
                }
                Intent i = new Intent(WebDeepLinkActivity.this, LoginActivityOnReg.class);
                // Email and password are taken from the raw link segments, and any further
                // segments are ignored.
                i.putExtra("email", argsData[0]);
                i.putExtra("password", argsData[1]);
                startActivity(i);
                WebDeepLinkActivity.this.finish();

            }
            // auto login link
            else if(data.startsWith("calveno://LoginActivity/")){
                // The trailing slash in this prefix keeps it from matching LoginActivityOnReg
                // links, so the order of the two checks does not matter.
                String dataS=data.replace("calveno://LoginActivity/","");
                String[] argsData = dataS.split(",");
                if (argsData.length < 2) {
                    startActivity(new Intent(WebDeepLinkActivity.this, AppOverviewActivity.class));
                    WebDeepLinkActivity.this.finish();
                    return;
                }
                Intent i = new Intent(WebDeepLinkActivity.this, LoginActivity.class);
                i.putExtra("email", argsData[0]);
                i.putExtra("password", argsData[1]);
                startActivity(i);
                WebDeepLinkActivity.this.finish();

            }


            else{
                // A logged-out user with an unrecognised link lands on the overview screen.
                Intent i = new Intent(WebDeepLinkActivity.this, AppOverviewActivity.class);
                startActivity(i);
                WebDeepLinkActivity.this.finish();
            }
        }


    }
}
