/*
 * Shows the store books of one library, named by the launching intent, and lets the user add that
 * library's courses to their own list. Each button press and the first screen load send the same
 * IP check request to the server. The mode string then decides what the reply is used for:
 * "addCourse" opens a multi-choice dialog of the library's distinct course names, and "viewBooks"
 * fills the list with those courses the user already has. The inner adapter gets the matched
 * course names together with the whole reply array. It filters that array again for each row to
 * build a horizontal strip of books, and adding courses from the dialog sends a fresh "viewBooks"
 * request.
 */
package com.calveno.app.qstore;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calveno.app.R;
import com.calveno.app.adapter.CourseRecommendationListAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.uimodel.StoreBookItem;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreLibraryActivity extends AppCompatActivity {
    Context context;
    Dialog loading;
    CommonFunctions cf;
    CalvenoFunction qf;

    Toolbar mToolbar;
    /**
     * selectedLibrary is matched exactly against each book's "Library" field and also titles the
     * toolbar; ipAddress is sent unchanged as the "ipaddress" form field.
     */
    String selectedLibrary,ipAddress;
    Button addCourse,viewBooks;
    StoreBooksAdapter adapter;
    ListView listView;
    List<String> subjectsList;
    /**
     * Set when the course dialog is built and cleared only by its Dismiss button.
     */
    private AlertDialog currentDialog;
    TextView libraryAvailabilityText;

    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_library);

        cf = new CommonFunctions(this);
        qf = new CalvenoFunction(this);

        context = this;
        // One loading dialog is shared by every request and by the list rows, which also hide it.
        loading = cf.getRotatingProgressDialog();

        selectedLibrary = getIntent().getStringExtra("selected_library");
        ipAddress = getIntent().getStringExtra("ip_address");

        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mToolbar.setTitle(selectedLibrary);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addCourse = (Button)findViewById(R.id.add_course);
        viewBooks = (Button)findViewById(R.id.view_books);
        libraryAvailabilityText = (TextView)findViewById(R.id.library_availability_text);

        listView = (ListView)findViewById(R.id.view_books_listView);
        listView.setVisibility(View.GONE);
        libraryAvailabilityText.setVisibility(View.GONE);

        // Black marks the tab pressed last, and the other tab goes back to ReaderTopBarColor.
        viewBooks.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
        // Loads the book list at once, but the list stays GONE until View Books is pressed or a
        // row is drawn.
        sendPostRequestOkHttp("viewBooks");

        // The list is hidden while the course dialog is fetched; its reply opens the dialog rather
        // than changing the list.
        addCourse.setOnClickListener(view -> {
            listView.setVisibility(View.GONE);
            viewBooks.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
            addCourse.setTextColor(Color.BLACK);
            sendPostRequestOkHttp("addCourse");
        });

        // Only reveals the list already filled by the latest "viewBooks" reply; no request is sent
        // here.
        viewBooks.setOnClickListener(view -> {
            listView.setVisibility(View.VISIBLE);
            viewBooks.setTextColor(Color.BLACK);
            addCourse.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
        });
    }

    //Returns the first non-loopback address of the device's network interfaces
    public String getLocalIpAddress() {
        // Returns the first address that is not loopback, in interface order, which may be IPv4 or
        // IPv6; returns null when there is none or when listing the interfaces throws
        // SocketException.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(ContentValues.TAG, ex.toString());
        }
        return null;
    }

    /*
    * Sending request to calveno server to check whether the user has authenticated with the mentioned IP address and also
    * to get the available books for the user
    *
    * */
    public void sendPostRequestOkHttp(String mode) {
        // Any exception from showing the dialog is ignored, so the request is still sent.
        try {
            loading.show();
        }catch (Exception ignored){}
        Map<String, String> paramMap = new HashMap<>();
        // Both modes send identical fields; the mode only changes how the reply is handled.
        paramMap.put("method", "checkipaddress");
        paramMap.put("auth", qf.getRemembermeCode());
        paramMap.put("ipaddress", ipAddress);
        String url = getResources().getString(R.string.VERIFY_IP_URL)+"/verifyIP.php";

        // Create OkHttp client and build FormBody
        OkHttpClient client = new OkHttpClient();
        FormBody.Builder formBuilder = new FormBody.Builder();

        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            formBuilder.add(entry.getKey(), entry.getValue());
        }

        FormBody formBody = formBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // enqueue runs the callbacks on an OkHttp background thread, so every view change below is
        // posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    loading.hide();
                    // A network failure leaves the list and the text exactly as they were.
                    Toast.makeText(context, "Unable to connect. Please try again.", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The body can be read only once, so the string is kept for logging and
                    // parsing.
                    String responseData = response.body().string();
                    Log.d("API Response", responseData);

                    try {
                        JSONObject jsonObject = new JSONObject(responseData);
                        String status = jsonObject.getString("status");
                        // The value is discarded, but a reply without "message" throws here, and
                        // the catch below only hides the loader.
                        jsonObject.getString("message");


                        // Updating UI on the main thread
                        runOnUiThread(() -> {
                            try {
                                // Only "error" and "success" (either case) change the views; any
                                // other status just hides the loader at the end.
                                if(("error").equalsIgnoreCase(status)){
                                    listView.setVisibility(View.GONE);
                                    libraryAvailabilityText.setVisibility(View.VISIBLE);
                                    libraryAvailabilityText.setText("You are not authorised to access library");
                                }else if(("success").equalsIgnoreCase(jsonObject.getString("status"))){
                                    //To showing the Add course Dialog box
                                    libraryAvailabilityText.setVisibility(View.GONE);

                                    if(mode == "addCourse") {
                                        // Parsing below can throw on a missing "data", "books",
                                        // "course_name" or "Library" key; the catch skips the
                                        // dialog, and the loader is hidden at the end.
                                        loading.show();
                                        JSONArray dataArray = jsonObject.getJSONArray("data");
                                        HashSet<String> uniqueCourseNames = new HashSet<String>();

                                        // Keeps the course names of books in the selected library,
                                        // with no duplicates. Example: books (Maths, LibA),
                                        // (Maths, LibA), (Art, LibB) with LibA selected give just
                                        // {Maths}. HashSet order is unspecified, so the dialog
                                        // order can change between calls.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONArray booksArray = dataArray.getJSONObject(i).getJSONArray("books");
                                            for (int j = 0; j < booksArray.length(); j++) {
                                                JSONObject book = booksArray.getJSONObject(j);
                                                String courseName = book.getString("course_name");
                                                String library = book.getString("Library");
                                                if (library.equals(selectedLibrary)) {
                                                    uniqueCourseNames.add(courseName);
                                                }
                                            }
                                        }

                                        // Convert the HashSet to an array
                                        String[] uniqueCourseNamesArray = uniqueCourseNames.toArray(new String[0]);

                                        // Convert the array to a list
                                        List<String> courseNamesList = Arrays.asList(uniqueCourseNamesArray);
                                        Log.d("Course Names", courseNamesList.toString());
                                        // An empty list still opens the dialog, with no items to
                                        // tick.
                                        showSubjectDialog(courseNamesList);
                                        loading.hide();
                                    }
                                    //To show the list of books available
                                    if(mode=="viewBooks"){
                                        loading.hide();
                                        /*
                                        * Getting the Courses which are added by the user and comparing with the books courses
                                        * */
                                        ArrayList<String> courses = qf.ListSubjectArray(0);
                                        JSONArray dataArray = jsonObject.getJSONArray("data");
                                        HashSet<String> uniqueCourseNames = new HashSet<String>();

                                        // Same filter as the "addCourse" branch: distinct course
                                        // names of books in the selected library.
                                        for (int i = 0; i < dataArray.length(); i++) {
                                            JSONArray booksArray = dataArray.getJSONObject(i).getJSONArray("books");
                                            for (int j = 0; j < booksArray.length(); j++) {
                                                JSONObject book = booksArray.getJSONObject(j);
                                                String courseName = book.getString("course_name");
                                                String library = book.getString("Library");
                                                if (library.equals(selectedLibrary)) {
                                                    uniqueCourseNames.add(courseName);
                                                }
                                            }
                                        }

                                        // Convert the HashSet to an array
                                        String[] uniqueCourseNamesArray = uniqueCourseNames.toArray(new String[0]);

                                        // Convert the array to a list
                                        List<String> courseNamesList = Arrays.asList(uniqueCourseNamesArray);
                                        ArrayList<String> matchingSubjects = new ArrayList<>();

                                        // Compare each string in List1 with List2
                                        for (String courseName : courseNamesList) {
                                            for (String userCourse : courses) {
                                                if (courseName.equalsIgnoreCase(userCourse)) {
                                                    matchingSubjects.add(courseName);
                                                    break; // Break inner loop if match found
                                                }
                                            }
                                        }

                                        Log.d("Matching Subjects", matchingSubjects.toString());

                                        // The whole data array goes with the names so that each
                                        // row can pick out its own books.
                                        adapter = new StoreBooksAdapter(context, matchingSubjects, dataArray);
                                        listView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Runs after either branch and after any caught exception, so the
                            // loader never stays up after a parsed reply.
                            loading.hide();
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Malformed JSON or a missing "status" or "message" ends here, with the
                        // views unchanged.
                        runOnUiThread(() -> loading.hide());
                    }
                } else {
                    Log.e("API Error", "Response code: " + response.code());
                    // An unsuccessful reply is logged and closed, and the views are left as they
                    // were.
                    response.close();
                    runOnUiThread(() -> loading.hide());
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Method to show the Custom course selection dialog
    private void showSubjectDialog(List<String> courseNames) {
        // Convert the list to an array for use in the dialog
        String[] items = courseNames.toArray(new String[0]);
        // All boxes start unticked; index i of checkedItems belongs to items[i].
        boolean[] checkedItems = new boolean[items.length];

        // Create the AlertDialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.calveno_icon);
        builder.setTitle("Select Courses");

        // Set the multi-choice items
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                // Records each tick so that the Add button can read the final choices.
                checkedItems[which] = isChecked;
            }
        });

        // Set the negative button
        builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                currentDialog = null; // Clear the reference when dialog is dismissed
                // Puts back the colour that the Add Course press turned black.
                addCourse.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
            }
        });

        // Set the positive button
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Collect all checked items
                List<String> selectedItems = new ArrayList<>();
                // Collects ticked names in dialog order; with none ticked nothing is added, but
                // the list is still reloaded.
                for (int j = 0; j < checkedItems.length; j++) {
                    if (checkedItems[j]) {
                        selectedItems.add(items[j]);
                    }
                }
                // Add the selected courses
                for (String subject : selectedItems) {
                    // Each chosen course goes through qf.addSubject, which the "viewBooks" reply
                    // then reads back through ListSubjectArray(0).
                    qf.addSubject(subject);
                }

                // Reset the button colour and reload the book list
                addCourse.setTextColor(getResources().getColor(R.color.ReaderTopBarColor));
                // The new request rebuilds the list, so the newly added courses show rows if the
                // library has books for them.
                sendPostRequestOkHttp("viewBooks");
            }
        });

        // Create and show the dialog
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Gives one row per matched course name. Each row shows the name and a horizontal strip of
     * that course's books from the selected library.
     */
    public class StoreBooksAdapter extends ArrayAdapter<String> {
        private Context context;
        /**
         * The matched course names; the same list is passed to ArrayAdapter, and its size is the
         * row count.
         */
        private ArrayList<String> books;
        /**
         * The full "data" array from the reply, searched again every time a row is drawn.
         */
        JSONArray dataArray;

        public StoreBooksAdapter(Context context, ArrayList<String> books, JSONArray dataArray) {
            super(context, R.layout.library_booklist_layout, books);
            this.context = context;
            this.books = books;
            this.dataArray = dataArray;
        }

        @Override
        public int getCount() {
            Log.d("BookListAdapter", "Item count: " + books.size());
            return books.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            // Rows are reused when offered, so every field is set again below.
            if (listItemView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listItemView = inflater.inflate(R.layout.library_booklist_layout, parent, false);
            }

            TextView bookName = listItemView.findViewById(R.id.book_name);
            RecyclerView recyclerView = listItemView.findViewById(R.id.book_list);
            ConstraintLayout bookLayout = listItemView.findViewById(R.id.book_list_layout);

            String course = books.get(position);
            bookName.setText(course);

            try {
                // Create a list to hold the books of the current course
                ArrayList<StoreBookItem> courseBooks = new ArrayList<>();

                // Iterate through each object in the dataArray
                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    JSONArray booksArray = dataObj.getJSONArray("books");

                    // Iterate through each book in the books array
                    for (int j = 0; j < booksArray.length(); j++) {
                        JSONObject bookObj = booksArray.getJSONObject(j);
                        String courseName = bookObj.getString("course_name");

                        // If the book's course_name matches the current course, add it to the list
                        if (course.equalsIgnoreCase(courseName) && bookObj.getString("Library").equals(selectedLibrary)) {
                            StoreBookItem storeBookItem = new StoreBookItem();
                            // A missing field makes getString or getLong throw. The catch
                            // then stops filling this row and clears its book strip.
                            storeBookItem.setBook_name(bookObj.getString("book_name"));
                            storeBookItem.setStore_book_id(bookObj.getLong("store_book_id"));
                            storeBookItem.setThumbnail_url(bookObj.getString("thumbnail_url"));
                            // The reply carries no description, so it is set blank.
                            storeBookItem.setShort_description("");
                            storeBookItem.setTotal_tax_percent(bookObj.getString("total_tax_percent"));
                            storeBookItem.setPrice(bookObj.getString("sale_price"));
                            storeBookItem.setSubject(courseName);
                            storeBookItem.setCoupon_code(bookObj.getString("coupon_code"));

                            // Add the book item to the list
                            courseBooks.add(storeBookItem);
                        }
                    }

                    // Set up the RecyclerView with the filtered list of books

                    recyclerView.setHasFixedSize(true);
                    // A grid with a span count of one laid out horizontally scrolls as a single
                    // row of books.
                    recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));

                    CourseRecommendationListAdapter adapter = new CourseRecommendationListAdapter(getContext(), courseBooks, 4);
                    recyclerView.setAdapter(adapter);
                }
            } catch (Exception e) {
                e.printStackTrace();
                recyclerView.setAdapter(null);
            }


            // Drawing any row makes the list visible and hides the loader.
            listView.setVisibility(View.VISIBLE);
            loading.hide();
            return listItemView;
        }

    }

}
