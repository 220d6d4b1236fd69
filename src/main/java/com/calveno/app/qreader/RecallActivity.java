/*
 * Shows every addon linked to one document as a swipeable revision screen. The document id comes
 * from the launching intent, its addons are loaded once and sorted into category lists, and a
 * seven-page ViewPager shows one list per page as a horizontal strip of cards that snaps from card
 * to card. A row of seven chips mirrors the pager: a chip tap moves the pager to its page, and the
 * chip of the selected page is recolored. Cards open linked documents, jump to bookmarks, share or
 * delete addons, and read note and highlight text aloud through TextToSpeech. The tts field and
 * the tts_mode flag are shared by the card handlers, the options menu and the speech callbacks, so
 * the stop item appears in the toolbar only while speech is running.
 */
package com.calveno.app.qreader;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nex3z.notificationbadge.NotificationBadge;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class RecallActivity extends AppCompatActivity {
    /**
     * Document whose addons are reviewed; it stays null only on the path where onCreate finishes
     * early.
     */
    Document Doc;

    Context context;
    CommonFunctions cf;
    CalvenoFunction qf;
    /**
     * Local id read from the launching intent's DOCUMENT_LOCAL_ID extra; the pin badge on a card
     * sends the same extra to open a nested screen for a linked document.
     */
    long DOCUMENT_LOCAL_ID;
    /**
     * Every addon of Doc, in the order ListAllLinkedDocumentAddonsByDocument returns them; page 0
     * shows this list, and LoadData fills the category lists below from it.
     */
    List<DocumentAddon> all_addons;
    private SectionsPagerAdapterSimple mSectionsPagerAdapter;
    private ViewPager mViewPager;
    int loc = 0;
    /**
     * LoadData rebuilds the category lists below together, and each backs one pager page. A linked
     * document lands in exactly one of them, and notes are also appended to highlight_items.
     */
    List<DocumentAddon> notes_items;
    List<DocumentAddon> document_items;
    List<DocumentAddon> images_items;
    List<DocumentAddon> media_items;
    List<DocumentAddon> bookmark_items;
    List<DocumentAddon> highlight_items;
    List<DocumentAddon> weblink_items;
    /**
     * Last page index reported by the pager's page-change callback.
     */
    int positions;
    /**
     * Current speech engine. Each read-aloud request replaces it with a new instance, and
     * ReadAloudTextStop shuts it down and clears it.
     */
    TextToSpeech tts;
    /**
     * Set when a card starts reading and cleared when the engine reports an utterance done or the
     * user stops speech; it controls both the stop menu item and whether a new read request is
     * accepted.
     */
    boolean tts_mode = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recall);
        qf = new CalvenoFunction(this);
        cf = new CommonFunctions(this);

        // getExtras() must return a bundle, so every caller has to put the DOCUMENT_LOCAL_ID long
        // extra, as the pin badge click further down does.
        DOCUMENT_LOCAL_ID = getIntent().getExtras().getLong("DOCUMENT_LOCAL_ID");
        Doc = qf.getDocumentByLocalId(DOCUMENT_LOCAL_ID);
        // Without a document there is nothing to list, so the screen reports it and closes before
        // any view is wired; the return keeps the rest of onCreate from using a null Doc.
        if (Doc == null) {
            cf.showMessage("Unable to find the document", 2);
            finish();
            return;
        }



        // context is assigned only after the null check; the adapters, the speech engine and
        // setTabColor all read this field.
        context = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        final ChipGroup chipGroup = findViewById(R.id.chip_group);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Revise: " + Doc.getTitle());

        // The adapter reads the list fields only when a page is built, so creating it before
        // LoadData has filled them is fine.
        mSectionsPagerAdapter = new SectionsPagerAdapterSimple();
        mViewPager = findViewById(R.id.course_container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Page 0 is shown first, so its chip is highlighted before any page-change event arrives.
        setTabColor(0, chipGroup);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            // Runs when a page becomes current, whether by swipe or by chip tap. It stores the
            // index under the SelectedTab preference, keeps it in positions, recolors the chips
            // and calls CheckOnlineLock each time.
            public void onPageSelected(int position) {
                // save selected tab pos
                cf.setSharedPreferencesInt("SelectedTab", position);
                Log.d("SelectedTab", position + "");

                positions = position;
                // On change of tab set color to chip
                setTabColor(position, chipGroup);
                qf.CheckOnlineLock();
            }

            public void onPageScrollStateChanged(int state) {
            }
        });

        chipGroup.setOnCheckedChangeListener(new ChipGroup.OnCheckedChangeListener() {

            // Each time the group's checked chip changes, click listeners are attached to all
            // seven chips. Chip n then moves the pager to page n with a smooth scroll, in the same
            // order as getPageTitle: 0 All through 6 Bookmark.
            public void onCheckedChanged(ChipGroup chipGroup, int i) {
                Chip chip1_all = chipGroup.findViewById(R.id.chip_view_all);
                Chip chip2_notes = chipGroup.findViewById(R.id.chip_view_notes);
                Chip chip3_document = chipGroup.findViewById(R.id.chip_view_document);
                Chip chip4_image = chipGroup.findViewById(R.id.chip_view_image);
                Chip chip5_video = chipGroup.findViewById(R.id.chip_view_video);
                Chip chip6_weblink = chipGroup.findViewById(R.id.chip_view_weblink);
                Chip chip7_bookmark = chipGroup.findViewById(R.id.chip_view_bookmark);
                // findViewById returns null for a chip id missing from the layout; the empty catch
                // keeps the resulting exception inside this callback.
                try {
                    chip1_all.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(0, true);

                        }
                    });
                    chip2_notes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(1, true);
                        }
                    });
                    chip3_document.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(2, true);
                        }
                    });
                    chip4_image.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(3, true);
                        }
                    });
                    chip5_video.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(4, true);
                        }
                    });
                    chip6_weblink.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(5, true);
                        }
                    });
                    chip7_bookmark.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            mViewPager.setCurrentItem(6, true);
                        }
                    });
                } catch (Exception e) {
                }
            }
        });


        FloatingActionButton fab = findViewById(R.id.fab);
        // The layout's floating action button is hidden on this screen.
        fab.hide();


        // instantiateItem reads the lists filled here, so this call must come before the pager
        // lays out its pages.
        LoadData();

        // With no addons every page would be empty, so the user is told and the screen closes. By
        // this point the rest of onCreate has already run.
        if(all_addons.size()==0){
            cf.showMessage("No Revisions available in this document",2);
            finish();
        }
    }

    /**
     * Sorts addons by getAddonType: 1 is a note, 2 a link to another document, 3 a highlight and 4
     * a bookmark. Any other type appears only on page 0 through all_addons. The lists are
     * reallocated on each call, so a second call replaces them instead of adding duplicates.
     */
    private void LoadData() {
        all_addons = qf.ListAllLinkedDocumentAddonsByDocument(Doc);
        bookmark_items = new ArrayList<DocumentAddon>();
        highlight_items = new ArrayList<DocumentAddon>();
        notes_items = new ArrayList<DocumentAddon>();
        document_items = new ArrayList<DocumentAddon>();
        images_items = new ArrayList<DocumentAddon>();
        media_items = new ArrayList<DocumentAddon>();
        weblink_items = new ArrayList<DocumentAddon>();
        for(int k=0; k<all_addons.size();k++){
            DocumentAddon da = all_addons.get(k);
            if (da.getAddonType() == 1) {
                notes_items.add(da);

                // sort to document , video,audio,image,html
            } else if (da.getAddonType() == 2) {
                // A linked document is classified by its destination's local location, with tests
                // in this order: video or is_youtube_video gives media, audio gives media, image
                // gives images, and a user directory gives documents. The first test that matches
                // wins.
                try {
                    String loc = da.getDestinationDocument().getLocationLocal();
                    if (cf.is_video(loc) || cf.is_youtube_video(loc)) {
                        media_items.add(da);

                    } else if (cf.is_audio(loc)) {
                        media_items.add(da);

                    } else if (cf.is_image(loc)) {
                        images_items.add(da);
                    } else if (qf.is_user_directory(da.getDestinationDocument())) {
                        document_items.add(da);
                    } else {
                        // Remaining locations whose get_file_ext reads http or https go to
                        // weblinks; anything else, such as a local file, counts as a document.
                        if ((cf.get_file_ext(loc).equals("http") || cf.get_file_ext(loc).equals("https")) && (!cf.is_youtube_video(loc))) {
                            weblink_items.add(da);
                        } else {
                            document_items.add(da);
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the destination, for example when the
                    // destination document is null, files the addon under documents so it is still
                    // shown.
                    document_items.add(da);
                }
            } else if (da.getAddonType() == 3) {
                highlight_items.add(da);
            } else if (da.getAddonType() == 4) {
                bookmark_items.add(da);
            }
        }

        // Notes are added after the highlights, so page 1 lists every highlight first and then
        // every note; notes_items has no page of its own.
        highlight_items.addAll(notes_items);
    }

    /**
     * Inflates menu_recall only while tts_mode is true. Callers change the mode and then call
     * invalidateOptionsMenu, which runs this method again, so the read_aloud item acts as a stop
     * button that exists only during speech.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (tts_mode) {
            getMenuInflater().inflate(R.menu.menu_recall, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The toolbar's up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // read_aloud clears the mode and stops the engine, then rebuilds the menu, which drops the
        // item because tts_mode is now false.
        if (id == R.id.read_aloud) {
            tts_mode = false;
            ReadAloudTextStop();
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Speech is stopped before leaving, so the engine is shut down instead of left talking after
     * the screen closes.
     */
    @Override
    public void onBackPressed() {
        ReadAloudTextStop();
        tts_mode = false;
        finish();
        super.onBackPressed();
    }

    /**
     * Entry point used by the card handlers. It logs the text and passes it to
     * speakWithUtteranceId, which builds a fresh engine for this request.
     */
    public void ReadAloudText(String data) {
        Log.d("ReadAloud", data);
        speakWithUtteranceId(data);
    }

    /**
     * Same chunked read-aloud as speakWithUtteranceId, but through the older speak overload that
     * takes a HashMap of parameters with a fixed utterance id. It sets English without checking
     * the init status or the language result.
     */
    @SuppressWarnings("deprecation")
    private void speakLegacy(String txtData) {
        final String text = txtData;
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                tts.setLanguage(Locale.ENGLISH);
                HashMap<String, String> myHashRender = new HashMap();
                myHashRender.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        "UniqueID");
                // Texts at or above this length are split at spaces into chunks and queued one
                // after another; shorter texts flush the queue and are spoken in one call.
                int maxActualTtsSpeechLength = 3900;
                if (text.length() >= maxActualTtsSpeechLength) {
                    int chunkLength = maxActualTtsSpeechLength;
                    int textLen = text.length();
                    int countOfSubstrings = textLen / chunkLength + (textLen % chunkLength == 0 ? 0 : 1);

                    List<String> chunks = new ArrayList<String>();

                    int position = 0;
                    int endposition = text.indexOf(" ", maxActualTtsSpeechLength); // Take the exact no of characters the engine
                    // can say in one utterance;
                    for (int index = 1; index <= countOfSubstrings; index++) {
                        chunks.add(text.substring(position, endposition));
                        int nextStart = endposition + maxActualTtsSpeechLength;
                        int nextEnd = nextStart < textLen ? text.indexOf(" ", nextStart) : textLen;
                        position = endposition;
                        endposition = nextEnd;
                    }
                    for (int k = 0; k < chunks.size(); k++) {           // queue them
                        tts.speak(chunks.get(k), TextToSpeech.QUEUE_ADD,
                                myHashRender);
                    }
                } else {
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashRender);
                }
            }
        });
        // The listener is registered right after the constructor, before onInit runs, so it is in
        // place when the first utterance starts. Any finished utterance clears tts_mode and
        // rebuilds the menu to hide the stop item.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                tts_mode = false;
                ActivityCompat.invalidateOptionsMenu((Activity) context);
            }

            @Override
            public void onError(String utteranceId) {

            }
        });

    }

    /**
     * Creates a new TextToSpeech engine for each request and speaks once initialization succeeds.
     * The constructor's result is stored in tts before the asynchronous onInit runs, which is why
     * onInit can call tts directly.
     */
    private void speakWithUtteranceId(String tts_text) {

        final String text = tts_text;
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // On a failed initialization, or when English data is missing or unsupported,
                // nothing is spoken and only an error is logged.
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.ENGLISH);
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "This Language is not supported");
                    } else {
                        tts.setLanguage(Locale.ENGLISH);
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "UniqueID");
                        int maxActualTtsSpeechLength = 3900;
                        // Texts of 3900 characters or more are split. countOfSubstrings is the
                        // ceiling of textLen / 3900; for 8000 characters, 8000 / 3900 is 2 with
                        // remainder 200, so there are 3 chunks.
                        if (text.length() >= maxActualTtsSpeechLength) {
                            int chunkLength = maxActualTtsSpeechLength;
                            int textLen = text.length();
                            int countOfSubstrings = textLen / chunkLength + (textLen % chunkLength == 0 ? 0 : 1);

                            List<String> chunks = new ArrayList<String>();

                            int position = 0;
                            // Each chunk ends at the first space at or after its start plus 3900.
                            // For 8000 characters with spaces at 3905 and 7810, chunk 1 is 0 to
                            // 3905. The next end is the space found from 3905 + 3900 = 7805,
                            // giving 3905 to 7810. Since 7810 + 3900 is past the end, the last
                            // chunk runs to 8000. Every chunk after the first begins with the
                            // space that ended the one before.
                            int endposition = text.indexOf(" ", maxActualTtsSpeechLength); // Take the exact no of characters the engine can say in one utterance;
                            for (int index = 1; index <= countOfSubstrings; index++) {
                                chunks.add(text.substring(position, endposition));
                                int nextStart = endposition + maxActualTtsSpeechLength;
                                int nextEnd = nextStart < textLen ? text.indexOf(" ", nextStart) : textLen;
                                position = endposition;
                                endposition = nextEnd;
                            }

                            // Speaking an empty string with QUEUE_FLUSH clears anything still
                            // queued, so the chunks added after it with QUEUE_ADD play in order on
                            // their own.
                            tts.speak("", TextToSpeech.QUEUE_FLUSH, null, hashCode() + "");
                            for (int k = 0; k < chunks.size(); k++) {           // queue them
                                // hashCode here belongs to the enclosing OnInitListener instance,
                                // so the empty utterance and every chunk share one utterance id
                                // string.
                                String string = hashCode() + "";
                                tts.speak(chunks.get(k), TextToSpeech.QUEUE_ADD, null, string);
                            }
                        } else {
                            // Shorter text flushes the queue and is spoken in a single utterance
                            // under the same kind of id.
                            String string = hashCode() + "";
                            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, string);
                        }
                    }

                } else {
                    Log.e("TTS", "Initilization Failed!");
                }

            }
        });

        // onDone is reported per finished utterance under the shared id; it clears tts_mode and
        // asks for a menu rebuild, which hides the stop item.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                tts_mode = false;
                ActivityCompat.invalidateOptionsMenu((Activity) context);
            }

            @Override
            public void onError(String utteranceId) {

            }
        });


    }


    /**
     * Does nothing when no engine exists. Otherwise it stops speech, releases the engine and
     * clears the field, so the next read builds a new engine.
     */
    public void ReadAloudTextStop() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    /**
     * Colors the chip whose index equals tab with myPrimaryColorDark and the other six with
     * myAccentColor. Indices follow the pager's page order, and a tab outside 0 to 6 changes
     * nothing. A missing chip throws inside the try, and the rest of that branch is skipped
     * silently.
     */
    private void setTabColor(int tab, ChipGroup chipGroup) {
        Chip chip1_all = chipGroup.findViewById(R.id.chip_view_all);
        Chip chip2_notes = chipGroup.findViewById(R.id.chip_view_notes);
        Chip chip3_document = chipGroup.findViewById(R.id.chip_view_document);
        Chip chip4_image = chipGroup.findViewById(R.id.chip_view_image);
        Chip chip5_video = chipGroup.findViewById(R.id.chip_view_video);
        Chip chip6_weblink = chipGroup.findViewById(R.id.chip_view_weblink);
        Chip chip7_bookmark = chipGroup.findViewById(R.id.chip_view_bookmark);

        try {
            if (tab == 0) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 1) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 2) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 3) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 4) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 5) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));

            } else if (tab == 6) {
                chip1_all.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip2_notes.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip3_document.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip4_image.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip5_video.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip6_weblink.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myAccentColor)));
                chip7_bookmark.setChipBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.myPrimaryColorDark)));

            }
        } catch (Exception e) {
        }
    }


    /**
     * Pager adapter that builds its seven pages as plain views rather than fragments; each page
     * wraps one of the lists filled by LoadData.
     */
    public class SectionsPagerAdapterSimple extends PagerAdapter {

        public SectionsPagerAdapterSimple() {

        }

        /**
         * Titles follow the same page order as the chips; positions outside 0 to 6 give null.
         */
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "All";
                case 1:
                    return "Notes / Highlight";
                case 2:
                    return "Documents";
                case 3:
                    return "Images";
                case 4:
                    return "Audio / Video";
                case 5:
                    return "Weblink";
                case 6:
                    return "Bookmark";
            }
            return null;
        }

        /**
         * Inflates a page, wraps the list for this position in a card adapter, and shows it as a
         * one-row horizontal RecyclerView. The page view itself is returned as the pager's key
         * object, which isViewFromObject and destroyItem rely on.
         */
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(context);
            DocumentReaderNavRightAdpaterI mDocumentReaderAdapter;
            View layout = inflater.inflate(R.layout.fragment_recall, container, false);

            RecyclerView mRecyclerView = (RecyclerView) layout.findViewById(R.id.recycler_view);
            TextView swipe_button = (TextView) layout.findViewById(R.id.swipe_button);
            // The swipe hint keeps its layout default for zero or one card and is made visible
            // only when there are at least two cards to swipe through.
            if (position == 0) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, all_addons);
                if (all_addons.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 1) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, highlight_items);
                if (highlight_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 2) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, document_items);
                if (document_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 3) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, images_items);
                if (images_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 4) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, media_items);
                if (media_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 5) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, weblink_items);
                if (weblink_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else if (position == 6) {
                mDocumentReaderAdapter = new DocumentReaderNavRightAdpaterI(context, bookmark_items);
                if (bookmark_items.size() > 1) {
                    swipe_button.setVisibility(View.VISIBLE);
                }
            } else {
                // getCount is 7, so the pager never asks for this position; a null adapter would
                // leave the list empty.
                mDocumentReaderAdapter = null;
            }


            // A GridLayoutManager with span count 1 and horizontal orientation lays the cards out
            // in a single row.
            mRecyclerView.setLayoutManager(new GridLayoutManager(RecallActivity.this, 1, RecyclerView.HORIZONTAL, false));

            mRecyclerView.setAdapter(mDocumentReaderAdapter);
            // PagerSnapHelper makes each fling stop with one card in place, so the strip pages
            // card by card.
            PagerSnapHelper snapHelper = new PagerSnapHelper();
            snapHelper.attachToRecyclerView(mRecyclerView);

            // The pager expects instantiateItem to add the view itself; destroyItem removes the
            // same view when the page leaves the pager's cached range.
            container.addView(layout);
            return layout;
        }

        /**
         * Fixed page count; it must stay in step with getPageTitle, the chip indices and the
         * branches of setTabColor.
         */
        public int getCount() {
            return 7;
        }

        /**
         * True only for the view that instantiateItem returned, since that view is also the key
         * object.
         */
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void destroyItem(ViewGroup container, int position,
                                Object object) {

            // Removes the view added in instantiateItem; the object is that same view.
            container.removeView((View) object);
        }

    }

    /**
     * RecyclerView adapter that shows one card per addon in the given list. It reads the
     * activity's cf, qf and tts_mode and calls ReadAloudText, so it is tied to this activity as an
     * inner class.
     */
    public class DocumentReaderNavRightAdpaterI extends RecyclerView.Adapter<DocumentReaderNavRightAdpaterI.DocAddonHolder> {
        /**
         * Held by reference, so it is the same list object as the activity field it was built
         * from.
         */
        List<DocumentAddon> document_addon;
        Context context;


        /**
         * mContext is cast to Activity in the bind and click code and to RecallActivity on delete.
         * Every adapter in this class is built with the activity itself.
         */
        public DocumentReaderNavRightAdpaterI(Context mContext, List<DocumentAddon> document_addon) {
            this.context = mContext;
            this.document_addon = document_addon;
        }

        // View type 1 for video and image addons, 3 for everything else
        public int getItemViewType(int position) {
            // A null destination document gives type 3, since each media test first checks that it
            // is non-null.
            int vType;
            DocumentAddon da = document_addon.get(position);
            if ((da.getDestinationDocument() != null && (cf.is_video(da.getDestinationDocument().getLocationLocal()) || cf.is_youtube_video(da.getDestinationDocument().getLocationLocal()))) || (da.getDestinationDocument() != null && cf.is_image(da.getDestinationDocument().getLocationLocal()))) {
                vType = 1;
            } else {
                vType = 3;
            }
            return vType;
        }

        /**
         * View type 1 inflates the special media card and any other type the plain card. Both are
         * inflated without a parent, and the text line limit is raised to 999 so long descriptions
         * are not cut off.
         */
        @Override
        public RecallActivity.DocumentReaderNavRightAdpaterI.DocAddonHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon_nav_special, null);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_addon_nav, null);
            }

            final TextView tx = (TextView) view.findViewById(R.id.text);
            tx.setMaxLines(999);


            RecallActivity.DocumentReaderNavRightAdpaterI.DocAddonHolder AdHolder = new RecallActivity.DocumentReaderNavRightAdpaterI.DocAddonHolder(view);
            return AdHolder;
        }


        //On controler click start any activity as per the type of addon
        public void onBindViewHolder(final RecallActivity.DocumentReaderNavRightAdpaterI.DocAddonHolder holder, int position) {
            // Binds one addon card. The text, pin badge, icon, tap action and popup menu are all
            // chosen by getAddonType.
            final DocumentAddon da = document_addon.get(position);

            try {
                // Holders are never recycled, so visibility changes such as hiding the pin badge
                // cannot carry over to another addon's card.
                holder.setIsRecyclable(false);
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int width = displayMetrics.widthPixels;
                ViewGroup.LayoutParams MarginParam = holder.text.getLayoutParams();
                // The card text width is the screen width minus 20 pixels, so one card nearly
                // fills the screen in the horizontal strip; a 1080-pixel-wide screen gives 1060.
                // Any failure, such as a context that is not an Activity, leaves the layout's
                // width in place.
                MarginParam.width = width - 20;

            } catch (Exception e) {
            }
            holder.text.setMovementMethod(new ScrollingMovementMethod());
            // The description is shown first; for a linked document with a destination, the
            // destination title replaces it.
            holder.text.setText(da.getDescription());

            if (da.getAddonType() == 2 && da.getDestinationDocument() != null) {
                holder.text.setText(da.getDestinationDocument().getTitle());
            }
            long time = (System.currentTimeMillis() - da.getCreatedTimeDevice()) / 1000;


            // Only linked documents can show a pin badge. Its number is the size of the list
            // qf.ListDocumentAddonsByDocumentNot returns for the destination document and 5.
            // Tapping the pin image opens another RecallActivity for that document, so revisions
            // can be followed through linked documents.
            if (da.getAddonType() == 2 && da.getDestinationDocument() != null) {
                List<DocumentAddon> dal = qf.ListDocumentAddonsByDocumentNot(da.getDestinationDocument(),5);
                int da_size = dal.size();
                if(da_size>0) {
                    holder.pin_number.setNumber(da_size);
                    holder.pin_image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, RecallActivity.class);
                            intent.putExtra("DOCUMENT_LOCAL_ID", da.getDestinationDocument().getId());
                            context.startActivity(intent);
                        }
                    });
                }else{
                    // An empty list hides both pin views, as does every addon that is not a linked
                    // document with a destination.
                    holder.pin_image.setVisibility(View.GONE);
                    holder.pin_number.setVisibility(View.GONE);
                }

            }else{
                holder.pin_image.setVisibility(View.GONE);
                holder.pin_number.setVisibility(View.GONE);
            }


            // Note icon; the type 99 test below is a separate if, but the two types cannot both
            // match.
            if (da.getAddonType() == 1) {
                holder.image.setImageResource(R.drawable.ic_pin_note);
            }

            if (da.getAddonType() == 99) {
                holder.image.setImageResource(R.drawable.ic_pin_add);
            } else if (da.getAddonType() == 2) {
                // Icon tests run in order and the first match wins: audio, user directory, qdoc
                // extension, html extension, http or https locations on the two named hosts, then
                // any other web link that is not matched by is_youtube_video. Everything else gets
                // a file thumbnail from setFileImage, with the padding cleared so the image fills
                // its frame.
                try {
                    String destinationLocation = da.getDestinationDocument().getLocationLocal();
                    String extension = da.getDestinationDocument().getExtension();
                    String image = da.getDestinationDocument().getLocationImageLocal();

                    if (cf.is_audio(destinationLocation)) { //audio_file
                        holder.image.setImageResource(R.drawable.ic_pin_audio);
                    } else if (qf.is_user_directory(da.getDestinationDocument())) {
                        holder.image.setImageResource(R.drawable.ic_pin_qcollate);
                    } else if (cf.get_file_ext(destinationLocation).equals("qdoc")) {
                        holder.image.setImageResource(R.drawable.ic_pin_qdoc);

                    } else if (cf.get_file_ext(destinationLocation).equals("html")) {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else if ((cf.get_file_ext(destinationLocation).equals("http") || cf.get_file_ext(destinationLocation).equals("https")) && (destinationLocation.contains("wikipedia.org"))) {
                        holder.image.setImageResource(R.drawable.ic_pin_wiki);
                    } else if ((cf.get_file_ext(destinationLocation).equals("http") || cf.get_file_ext(destinationLocation).equals("https")) && (destinationLocation.contains("slideshare.net"))) {
                        holder.image.setImageResource(R.drawable.ic_pin_slideshare);
                    } else if ((cf.get_file_ext(destinationLocation).equals("http") || cf.get_file_ext(destinationLocation).equals("https")) && !(cf.is_youtube_video(destinationLocation))) {
                        holder.image.setImageResource(R.drawable.ic_pin_weblink);
                    } else {
                        holder.image.setPadding(cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0),cf.ConvertIntoPixel(0));
                        qf.setFileImage(holder.image,extension,destinationLocation,image,1);
                    }


                } catch (Exception e) {
                    // Any exception, for example from a null destination document, falls back to
                    // the ic_helpers_show icon.
                    holder.image.setImageResource(R.drawable.ic_helpers_show);
                }
            } else if (da.getAddonType() == 3) {
                holder.image.setImageResource(R.drawable.ic_pin_highlight);
            } else if (da.getAddonType() == 4) {
                holder.image.setImageResource(R.drawable.ic_pin_bookmark);
            }


            // Holder click
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tap action by type: 2 opens the destination document, 1 and 3 read the
                    // description aloud, and 4 opens the source document at this bookmark. Other
                    // types do nothing.
                    if (da.getAddonType() == 2) {
                        qf.OpenDocumentInReader(da.getDestinationDocument());
                    } else if (da.getAddonType() == 1 || da.getAddonType() == 3) {
                        // The tts_mode check ignores taps while something is already being read,
                        // so only one reading starts at a time; the menu is then rebuilt to show
                        // the stop item.
                        if (!tts_mode) {
                            tts_mode = true;
                            ReadAloudText(da.getDescription());
                            ActivityCompat.invalidateOptionsMenu((Activity) context);
                        }
                    } else if (da.getAddonType() == 4) {
                        qf.OpenDocumentInReader(da.getSourceDocument(), da);
                    }
                }
            });

            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the card's menu icon; items that do not apply to
                    // the addon's type are hidden before it is shown.
                    PopupMenu popup = new PopupMenu(context, holder.menu);

                    popup.getMenuInflater().inflate(R.menu.popup_menu_recall, popup.getMenu());

                    // Linked documents hide read, notes and highlights hide open, and bookmarks
                    // hide open, read and share.
                    if (da.getAddonType() == 2) {
                        popup.getMenu().findItem(R.id.popup_read).setVisible(false);
                    } else if (da.getAddonType() == 1 || da.getAddonType() == 3) {
                        popup.getMenu().findItem(R.id.popup_open).setVisible(false);

                    } else if (da.getAddonType() == 4) {
                        popup.getMenu().findItem(R.id.popup_open).setVisible(false);
                        popup.getMenu().findItem(R.id.popup_read).setVisible(false);
                        popup.getMenu().findItem(R.id.popup_share).setVisible(false);
                    }

                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Open and read repeat the card's tap actions, and each checks the
                            // type again before acting.
                            if (item.getItemId() == R.id.popup_open) {
                                if (da.getAddonType() == 2) {
                                    qf.OpenDocumentInReader(da.getDestinationDocument());
                                }
                            } else if (item.getItemId() == R.id.popup_read) {
                                if (da.getAddonType() == 1 || da.getAddonType() == 3) {
                                    if (!tts_mode) {
                                        tts_mode = true;
                                        ReadAloudText(da.getDescription());
                                        ActivityCompat.invalidateOptionsMenu((Activity) context);
                                    }
                                }
                            }


                            // Goto opens the source document positioned at this addon, for every
                            // type that reaches it, including linked documents.
                            if (item.getItemId() == R.id.popup_goto) {
                                qf.OpenDocumentInReader(da.getSourceDocument(), da);
                            } else if (item.getItemId() == R.id.popup_share) {
                                // Share is offered only for types other than 4, so it handles
                                // linked documents, notes and highlights.
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                Document doc = da.getDestinationDocument();
                                // A destination whose extension is dir is refused with a message
                                // instead of being shared.
                                if (doc != null && doc.getExtension().equals("dir")) {
                                    cf.showMessage("Full book can't be shared", 2);
                                } else {


                                    if (da.getAddonType() == 2) {
                                        File destination_file_obj = new File(doc.getLocationLocal());
                                        // A linked document is shared only when its local file
                                        // exists or its extension is http or https; otherwise
                                        // nothing is sent.
                                        if (destination_file_obj.exists() || doc.getExtension().equals("http") || doc.getExtension().equals("https")) {
                                            // Store ids that are both "" or both "0" share the
                                            // link or file itself. Any other store id shares a
                                            // calveno:Product link instead.
                                            if ((doc != null && doc.getStoreId().equals("") && doc.getStoreFileId().equals("")) || doc == null ||
                                                    (doc != null && doc.getStoreId().equals("0") && doc.getStoreFileId().equals("0")) || doc == null) {
                                                // Web links are sent as plain text, with the title
                                                // as subject and the URL followed by a fixed line as
                                                // the body.
                                                if (doc.getExtension().equals("http") || doc.getExtension().equals("https")) {
                                                    intent.setType("text/plain");
                                                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, doc.getTitle());
                                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, doc.getLocationLocal() + "\n\nThis url is shared using Calveno");
                                                } else {

                                                    // Local files get a subject and body built from the
                                                    // title, or generic wording when the title is empty,
                                                    // and the file itself as EXTRA_STREAM.
                                                    if (!doc.getTitle().equals("")) {
                                                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, doc.getTitle());
                                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, doc.getTitle() + " is shared using Calveno");
                                                    } else {
                                                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Calveno File");
                                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "This file is shared using Calveno");
                                                    }

                                                    if (doc.getExtension().equals("dir")) {
                                                        Uri u = Uri.parse(doc.getLocationLocal());
                                                        String mime_type = CommonFunctions.getMimeType(doc.getLocationLocal());
                                                        if (mime_type == null) {
                                                            intent.setType("*/*");
                                                        } else {
                                                            intent.setType(mime_type);
                                                        }
                                                        intent.putExtra(Intent.EXTRA_STREAM, u);
                                                    } else {
                                                        try {

                                                            if (CommonFunctions.getMimeType(doc.getLocationLocal()) == null) {
                                                                intent.setType("*/*");
                                                            } else {
                                                                intent.setType("*/*");
                                                            }
                                                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(RecallActivity.this, "com.calveno.app.fileprovider", new File(doc.getLocationLocal())));
                                                        } catch (Exception e) {
                                                        }
                                                    }
                                                }

                                            } else {
                                                // Documents with any other store ids are shared as
                                                // an HTML anchor on the app's product scheme. It
                                                // uses getStoreId when that is neither "" nor "0",
                                                // and otherwise getStoreFileId when that is not
                                                // empty.
                                                intent.setType("text/html");
                                                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, doc.getTitle());
                                                if (doc != null && !doc.getStoreId().equals("") && !doc.getStoreId().equals("0")) {
                                                    intent.putExtra(Intent.EXTRA_TEXT, " <a href=\"calveno:Product\\" + doc.getStoreId() + "\">" + doc.getTitle() + "</a> \n\nThis url is shared using Calveno");
                                                } else if (doc != null && !doc.getStoreFileId().equals("")) {
                                                    intent.putExtra(Intent.EXTRA_TEXT, " <a href=\"calveno:Product\\" + doc.getStoreFileId() + "\">" + doc.getTitle() + "</a> \n\nThis url is shared using Calveno");
                                                }
                                            }


                                            // The system chooser opens for every branch that
                                            // passed the existence check.
                                            context.startActivity(Intent.createChooser(intent, "Share File"));
                                        }
                                    } else if (da.getAddonType() == 1 || da.getAddonType() == 3) {
                                        // Notes and highlights share their description text with
                                        // the fixed subject Notes.
                                        intent.setType("text/html");
                                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Notes");
                                        intent.putExtra(android.content.Intent.EXTRA_TEXT, da.getDescription());

                                        context.startActivity(Intent.createChooser(intent, "Share File"));
                                    }
                                }

                            } else if (item.getItemId() == R.id.popup_del) {
                                // Delete asks for confirmation first. OK deletes the addon and
                                // recreates the activity, so onCreate reloads every list; if that
                                // was the last addon, the new screen closes with its no-revisions
                                // message.
                                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                alertDialog.setTitle("Are you sure your want to delete this pin?");
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                da.Delete();
                                                ((RecallActivity) context).recreate();
                                            }
                                        });
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }
                            // Every item returns false, so the click is reported as not consumed.
                            return false;
                        }
                    });
                }
            });
        }


        /**
         * Size of the backing list. The lists do not change after LoadData in this class, because
         * deletions go through recreate.
         */
        @Override
        public int getItemCount() {
            return document_addon.size();
        }


        /**
         * Looks up the card's views once per holder. Both card layouts must contain every id used
         * here, since the text color, menu icon and background are set right away without checks.
         */
        public class DocAddonHolder extends RecyclerView.ViewHolder {

            public TextView text;
            public ImageView image;
            public ImageView menu;
            LinearLayout linearLayout;
            RelativeLayout main_details_layout;
            public NotificationBadge pin_number;
            public ImageView pin_image;

            public DocAddonHolder(final View view) {
                super(view);

                linearLayout = (LinearLayout) view.findViewById(R.id.ll_doc);
                text = (TextView) view.findViewById(R.id.text);
                image = (ImageView) view.findViewById(R.id.image);
                menu =  (ImageView) view.findViewById(R.id.menu);
                pin_number =  (NotificationBadge) view.findViewById(R.id.pin_number);
                pin_image =  (ImageView) view.findViewById(R.id.pin_image);

                main_details_layout = (RelativeLayout)view.findViewById(R.id.main_details_layout);

                // Accent text color, the dark more icon and a white card background are applied
                // when the holder is created, so both layouts start with the same styling.
                text.setTextColor(ContextCompat.getColor(context,R.color.myAccentColor));

                menu.setImageResource(R.drawable.ic_more_dark);
                main_details_layout.setBackground(ContextCompat.getDrawable(context,R.drawable.card_white));

            }
        }

    }


}
