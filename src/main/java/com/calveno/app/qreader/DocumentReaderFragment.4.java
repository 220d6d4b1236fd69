package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.dmitrybrant.modelviewer.Model;
import com.dmitrybrant.modelviewer.ModelSurfaceView;
import com.dmitrybrant.modelviewer.obj.ObjModel;
import com.dmitrybrant.modelviewer.ply.PlyModel;
import com.dmitrybrant.modelviewer.stl.StlModel;
import com.calveno.app.R;
import com.calveno.app.customviews.OnSwipeTouchListener;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentQuiz;
import com.calveno.app.model.OrderItem;
import com.calveno.app.service.InternetIntentService;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import org.json.JSONObject;

/**
 * Shows one file from the reader: a quiz card or a 3D model, with swipes moving between files and
 * a tap toggling fullscreen.
 */
public class DocumentReaderFragment extends Fragment {

    private Context context;

    private String FILE_LOCATION = "";
    private String FILE_EXT = "";
    private String password;
    CalvenoFunction qf;
    CommonFunctions cf;
    Dialog dialog;

    private LinearLayout document_container;

    /**
     * Builds the quiz card from the quiz JSON at file_location and replaces everything in
     * document_container with it.
     */
    private void LoadQuiz(final String file_location) {
        View view = getLayoutInflater().inflate(R.layout.fragment_document_quiz, null);
        LinearLayoutCompat quiz_layout = (LinearLayoutCompat) view.findViewById(R.id.quiz_layout);
        Button quiz_start = (Button) view.findViewById(R.id.quiz_start);
        Button report_list_btn = (Button) view.findViewById(R.id.report_list_btn);
        TextView quiz_name = (TextView) view.findViewById(R.id.quiz_name);
        TextView quiz_description = (TextView) view.findViewById(R.id.quiz_description);
        RecyclerView report_list = (RecyclerView) view.findViewById(R.id.report_list);
        quiz_description.setText("");
        long res_id = 0, res_enable_start_time = 0,
                res_enable_end_time = 0, res_start_time = 0, res_end_time = 0, res_number_of_attempt = 0;
        String res_quiz_name = "", res_domain = "";
        long cur_millis = System.currentTimeMillis();
        String quiz_file = cf.ReadFile(file_location);
        try {
            // Each field is read from a fresh parse of the same text, so one bad field keeps its
            // own and all later fields at their defaults.
            res_id = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getLong("quiz_id");
            res_quiz_name = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("quiz_name");
            res_enable_start_time = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("enable_start_time");
            res_enable_end_time = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("enable_end_time");
            res_start_time = cf.DateStringToMillis(((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"));
            res_end_time = cf.DateStringToMillis(((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("end_time"));
            res_number_of_attempt = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getInt("number_of_attempt");
            res_domain = ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("domain");
        } catch (Exception e) {
            // fields after the one that failed keep their defaults
        }
        // A quiz is only usable with a non-empty file, a non-zero quiz_id and a non-empty
        // quiz_name; anything else shows the invalid-file card.
        if(!quiz_file.equals("") && res_id != 0 && !res_quiz_name.equals("")){
            List<DocumentQuiz> resumelist = qf.ListDocumentQuizByQuizId(res_id, 0);
            List<DocumentQuiz> reportlist = qf.ListDocumentQuizByQuizId(res_id, 1);
            final long quiz_id_f = res_id;
            final long number_of_attempt = res_number_of_attempt;
            // Used attempts are counted from the list fetched with flag 1, the same list shown as
            // the report.
            final long attempt_count = reportlist.size();
            quiz_name.setText(res_quiz_name);
            report_list.setAdapter(new QuizAttemptAdapter(context, reportlist));
            report_list.setLayoutManager(new LinearLayoutManager(context));
            // Any entry in the flag 0 list turns the button into a resume.
            if(resumelist.size() > 0){
                quiz_start.setText("Resume Attempt");
            }else{
                quiz_start.setText("Start Attempt");
            }
            // The exact string must match, so a trailing slash or another scheme in WEBSITE_URL
            // makes every quiz fail this check.
            if(!context.getResources().getString(R.string.WEBSITE_URL).equals("https://"+res_domain)){
                quiz_start.setText("Invalid");
                quiz_description.setText("The Quiz file Belongs to a different Domain. This will not work");
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.showMessage("Invalid Domain", 2);
                    }
                });
            }else if((res_enable_start_time > 0 || res_enable_end_time > 0) && cur_millis >= res_start_time && res_enable_end_time > 0 && cur_millis >= res_end_time){
                quiz_start.setText("Invalid");
                quiz_description.setText("This Quiz has Expired. Please contact your administrator");
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.showMessage("Quiz is Expired", 2);
                    }
                });
            }else if((res_enable_start_time <= 0 && res_enable_end_time <= 0) || (res_start_time - cur_millis < 0)){
                // A number_of_attempt of zero or less means no limit; with a limit of 3, the
                // fourth start is refused once three reports exist.
                if(number_of_attempt > 0 && attempt_count >= number_of_attempt){
                    quiz_start.setText("Invalid");
                    quiz_description.setText("Maximum attempt limit has reached");
                    quiz_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cf.showMessage("Maximum attempt limit has reached", 2);
                        }
                    });
                }else{
                    quiz_start.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, QuizActivity.class);
                            intent.putExtra("FILE_LOCATION", file_location);
                            startActivity(intent);
                        }
                    });
                }
            }else{
                try{
                    quiz_description.setText("Quiz will start at " + ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"));
                }catch (Exception e){
                    quiz_description.setText("Quiz is not yet started");
                }
                quiz_start.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            cf.showMessage("Quiz will start at " + ((JSONObject) new JSONObject(quiz_file).get("quiz")).getString("start_time"), 2);
                        }catch (Exception e){
                            cf.showMessage("Quiz is not yet started", 1);
                        }
                    }
                });
            }
            report_list_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The report page gets the user's rememberme code in its query string.
                    cf.WebViewActivity("Report", qf.getWebsiteUrl(true) + "/user/attempt.php?method=list_attempts&quiz_id=" + quiz_id_f + "&rememberme=" + qf.getRemembermeCode());
                }
            });
        }else{
            quiz_start.setText("Invalid Quiz");
            quiz_description.setText("The Quiz File is invalid. Please delete and download again");
            quiz_start.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cf.showMessage("Invalid Quiz", 2);
                }
            });
        }
        // Swipes move to the neighbouring file and a tap toggles fullscreen, the same gestures as
        // on the model view.
        quiz_layout.setOnTouchListener(new OnSwipeTouchListener(context){
            @Override
            public void onSwipeRight() {
                PreviousFile();
            }

            @Override
            public void onSwipeLeft() {
                NextFile();
            }
            @Override
            public void onTap() {
                ToggleFullscreen();
            }
        });
        document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.myWindowBackground));
        document_container.removeAllViews();
        document_container.addView(view);
    }

    /**
     * Opens m_fn as a 3D model chosen by FILE_EXT and adds its view to document_container. Any
     * failure only prints the stack trace and leaves the container as it was.
     */
    private void Load3dModel(String m_fn){

        try {
            FileInputStream m_fis = new FileInputStream(new File(m_fn));
            Model m_model;
            if (FILE_EXT.equals("stl")) {
                m_model = new StlModel(m_fis);
            } else if (FILE_EXT.equals("obj")) {
                m_model = new ObjModel(m_fis);
            } else if (FILE_EXT.equals("ply")) {
                m_model = new PlyModel(m_fis);
            } else {
                // Extensions other than stl, obj or ply are parsed as STL.
                m_model = new StlModel(m_fis);
            }
            m_model.setTitle(cf.getFileTitle(m_fn));
            ModelSurfaceView m_glSurfaceView = new ModelSurfaceView(context, m_model);
            m_glSurfaceView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
            m_glSurfaceView.setOnTouchListener(new OnSwipeTouchListener(context){
                @Override
                public void onSwipeRight() {
                    PreviousFile();
                }

                @Override
                public void onSwipeLeft() {
                    NextFile();
                }
                @Override
                public void onTap() {
                    ToggleFullscreen();
                }
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // let the model view handle the touch as well
                    gestureDetector.onTouchEvent(event);
                    // Returning false keeps the touch from being consumed, so the surface view
                    // still rotates and zooms while swipes are detected.
                    return false;
                }

            });
            document_container.addView(m_glSurfaceView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets password for files whose location contains ".encrypt."; other files get null. Any
     * exception, such as a non-numeric id failing Long.parseLong, also leaves it null.
     */
    private void setupDocumentPassword(Document document, String file_location){
        try{
            if(file_location.contains(".encrypt.")){
                OrderItem order_item;
                String store_id_f = "0", store_type_f = "0";
                // The store file id (type 3) wins over the store id (type 2) for the Buy/Rent
                // link. With neither set, the link carries "0,0".
                if(!document.getStoreFileId().equals("") && !document.getStoreFileId().equals("0")){
                    store_type_f = "3";
                    store_id_f = document.getStoreFileId();
                }else if(!document.getStoreId().equals("") && !document.getStoreId().equals("0")){
                    store_type_f = "2";
                    store_id_f = document.getStoreId();
                }
                // The order lookup runs the other way: store id (type 2) first, then store file id
                // (type 3). Directories then retry with the ids of the document found by location.
                if(!document.getStoreId().equals("") && !document.getStoreId().equals("0")){
                    order_item = qf.getOrderItemByStoreId(2, Long.parseLong(document.getStoreId()));
                }else{
                    order_item = null;
                }
                if(order_item == null && !document.getStoreFileId().equals("") && !document.getStoreFileId().equals("0")){
                    order_item = qf.getOrderItemByStoreId(3, Long.parseLong(document.getStoreFileId()));
                }
                if(order_item == null && document.getExtension().equals("dir")){
                    Document d = qf.getDocumentbyLocation(file_location, null);
                    if(d != null){
                        if(!d.getStoreId().equals("") && !d.getStoreId().equals("0")){
                            order_item = qf.getOrderItemByStoreId(2, Long.parseLong(d.getStoreId()));
                        }
                    }
                }
                if(order_item == null && document.getExtension().equals("dir")){
                    Document d = qf.getDocumentbyLocation(file_location, null);
                    if(d != null){
                        if(!d.getStoreFileId().equals("") && !d.getStoreFileId().equals("0")){
                            order_item = qf.getOrderItemByStoreId(3, Long.parseLong(d.getStoreFileId()));
                        }
                    }
                }

                // Only an order in state 3 unlocks the file; a missing order or any other state
                // shows the dialog instead.
                if(order_item == null || order_item.getOrderState() != 3){
                    final String store_id_final = store_id_f;
                    final String store_type_final = store_type_f;
                    AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                    alertDialog.setTitle("Order Invalid");
                    alertDialog.setMessage("The order has not synced with your device or the Rental period has expired\nPlease Sync your order or Re-Order the book or ");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Buy/Rent", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse("calveno://Product/"+store_type_final+","+store_id_final));
                            startActivity(viewIntent);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Sync My Orders", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new InternetIntentService();
                            // The sync runs in the background, so the activity is closed and the
                            // user reopens the book later.
                            InternetIntentService.startOrderSync(context, true);
                            cf.showMessage("The Order Sync has started try to access the book after 30 to 40 secs later", 2);
                            getActivity().finish();
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }else{
                    if(document != null){
                        // This checks the FILE_LOCATION field, not file_location. The password is
                        // set only when both contain ".encrypt.".
                        if(FILE_LOCATION.contains(".encrypt.")){
                            // The key is the order's purchase key followed directly by SECRET_KEY,
                            // with no separator.
                            password = order_item.getPurchaseEncryptionKey() + context.getResources().getText(R.string.SECRET_KEY);
                        }
                    }
                }
            }else{
                password = null;
            }

        }catch(Exception e){
            password = null;
            cf.LogOutput("OpenEndedBook", e);
        }
    }

}
