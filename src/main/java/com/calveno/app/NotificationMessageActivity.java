/*
 * Displays one notification whose subject, send time, sender name, email, photo URL and HTML body
 * arrive as intent extras. The extras are read once in onCreate and kept in fields, so the reply
 * action can quote the message and address the sender through an email app.
 */
package com.calveno.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.squareup.picasso.Picasso;

public class NotificationMessageActivity extends AppCompatActivity {


    CommonFunctions cf;
    Context context;

    String subject;
    String sent_on;
    String from_name;
    String from_email;
    String from_profile_photo;
    String message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_view);

        new CalvenoFunction(NotificationMessageActivity.this);
        context = this;
        cf = new CommonFunctions(context);

        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The starting intent must carry these extras; from_profile_photo must be non-null because
        // equals is called on it below.
        Bundle bundle = getIntent().getExtras();
        subject  = bundle.getString("subject");
        sent_on  = bundle.getString("sent_on");
        from_name  = bundle.getString("from_name");
        from_email  = bundle.getString("from_email");
        from_profile_photo  = bundle.getString("from_profile_photo");
        message  = bundle.getString("message");

        TextView subjectView = findViewById(R.id.subject);
        TextView time = findViewById(R.id.time);
        ImageView profile_photo = findViewById(R.id.profile_photo);
        WebView messageView = findViewById(R.id.message);
        TextView fromNameView  = findViewById(R.id.from_name);

        subjectView.setText(subject);
        time.setText(this.sent_on);

        fromNameView.setText(from_name);
        // An empty photo URL shows the bundled avatar. Otherwise the remote image loads with the
        // avatar as both placeholder and error image.
        if (!this.from_profile_photo.equals("")) {
            Picasso.with(context).load(this.from_profile_photo).placeholder(R.drawable.avatar).error(R.drawable.avatar).into(profile_photo);
        } else {
            Picasso.with(context).load(R.drawable.avatar).into(profile_photo);
        }

        // The message is shown as static HTML with JavaScript off and an empty base URL.
        messageView.getSettings().setJavaScriptEnabled(false);
        messageView.loadDataWithBaseURL("", message, "text/html", "UTF-8", "");

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_message_view, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_reply:

                // Html.fromHtml turns the markup into styled text. The six leading breaks leave
                // blank lines for the reply above the dashed, quoted copy of the message.
                Spanned spanned = Html.fromHtml("<br><br><br><br><br><br>--------------------<br>" + this.message + "<br>--------------------<br>");

                // Copying the characters out of the Spanned drops all styling, leaving plain text
                // for the mail body.
                char[] stringInChars = new char[spanned.length()];

                TextUtils.getChars(spanned, 0, spanned.length(), stringInChars, 0);

                String body = new String(stringInChars);

                // Each part is percent-encoded with Uri.encode, so spaces, '&' or '?' in the
                // subject or body cannot break the mailto query.
                String uriText = "mailto:" + Uri.encode(this.from_email) + "?subject=Re: "+Uri.encode(this.subject) +"&body=" + Uri.encode(body);

                Log.d("Mailto",uriText);

                Uri uri = Uri.parse(uriText);

                // ACTION_SENDTO with a mailto URI is offered only to apps that handle email
                // addresses.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);

                // If no such app is installed, the exception is caught and nothing is shown.
                try{
                    startActivity(intent);
                }catch (ActivityNotFoundException e){

                }

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
