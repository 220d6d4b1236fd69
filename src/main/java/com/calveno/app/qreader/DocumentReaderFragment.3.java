package com.calveno.app.qreader;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.OnSingleFlingListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lsjwzh.widget.materialloadingprogressbar.CircleProgressBar;
import com.calveno.app.R;
import com.calveno.app.customviews.OnSwipeTouchListener;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import in.nashapp.apicontroller.PersistentCookieStore;
import in.nashapp.epublibdroid.EpubReaderView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment {
    private String DOCUMENT_LOCATION = "";
    private String TITLE = "";
    private String FILE_LOCATION = "";
    private String FILE_EXT = "";
    private String DOCUMENT_EXT = "";
    private Context context;
    private boolean GotoLastPage;
    private Boolean actionhide;
    Document Doc;
    DocumentFile DocFile;
    DocumentAddon LastOpened;
    FloatingActionButton actionButton;
    private LinearLayout document_container;
    PDFLayoutView PV;
    EpubReaderView epubReaderView;
    PhotoView IV;
    WebView WV;
    Summernote summernote;
    CommonFunctions cf;
    CalvenoFunction qf;
    boolean fullscreen;
    private String password;
    int redirect_count;
    private float progress;

    // Builds the viewer matching the type of the given file location
    private void SetView(String LOCATION, String title, DocumentAddon da) {
        if (LOCATION == null) {
            cf.showMessage("Invalid Content Loaded. Please Delete and Download again.", 2);
            NoSectionIsLoaded();
        } else {
            if (document_container != null) {
                document_container.removeAllViews();
            }
            PV = null;
            WV = null;
            cf.clear_memory();
            try {
                LOCATION = URLDecoder.decode(LOCATION, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.TITLE = title;
            this.FILE_LOCATION = LOCATION;
            FILE_EXT = cf.get_file_ext(LOCATION);
            actionhide = false;
            if (FILE_LOCATION == null) {
                this.FILE_LOCATION = "";
                FILE_EXT = "";
            }
            Log.d("OpenedFile", "" + FILE_LOCATION + "\t" + FILE_EXT);
            if (Doc != null) {
                setupDocumentPassword(Doc, FILE_LOCATION);
            }
            if ((FILE_EXT.equals("http")
                    || FILE_EXT.equals("https")
                    || new File(FILE_LOCATION).exists())
                    == false) {
                Toast.makeText(context, "The specified file is not found", Toast.LENGTH_LONG).show();
                NoSectionIsLoaded();
            }
            if (Doc == null && DocFile != null) {
                Doc = DocFile.getDocument();
            }
            LastOpened = null;
            if (DocFile != null) {
                try {
                    List<DocumentAddon> templastopened = DocumentAddon.find(DocumentAddon.class, "source_document_file = ? and addon_type = ? and is_deleted = ?", new String[]{String.valueOf(DocFile.getId()), String.valueOf(5), String.valueOf(0)}, null, "modified_time_device DESC", null);
                    if (templastopened.size() > 0) {
                        LastOpened = templastopened.get(0);
                        if (templastopened.size() > 1) {
                            for (int i = 1; i < templastopened.size(); i++) {
                                qf.deleteDocumentAddon(templastopened.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (LastOpened == null && DocFile == null && Doc != null) {
                try {
                    List<DocumentAddon> templastopened = DocumentAddon.find(DocumentAddon.class, "source_document = ? and addon_type = ? and is_deleted = ?", new String[]{String.valueOf(Doc.getId()), String.valueOf(5), String.valueOf(0)}, null, "modified_time_device DESC", null);
                    LastOpened = templastopened.get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (Doc != null && LastOpened == null) {
                LastOpened = qf.addDocumentAddonQuite(5, "", Doc, DocFile, 0, 0, 0f, 0f, 0f, 0L, 0L, null, null, 0, 0, 0f);
            }
            if (da != null) {
                try {
                    LastOpened.setSourceDocumentFile(da.getSourceDocumentFile());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourceProgress(da.getSourceProgress());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourcePageNumber(da.getSourcePageNumber());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
                try {
                    LastOpened.setSourceTocNumber(da.getSourceTocNumber());
                } catch (Exception e) {
                    cf.LogOutput("Goto", e);
                }
            }
            if (FILE_LOCATION.startsWith("calveno://Product/")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(FILE_LOCATION));
                startActivity(i);

            } else if (cf.is_image(FILE_LOCATION)) {
                IV = null;
                IV = new PhotoView(context);
                LinearLayout.LayoutParams iv_lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                IV.setLayoutParams(iv_lp);
                IV.setBackgroundColor(Color.parseColor("#CCCCCC"));
                IV.setOnSingleFlingListener(new OnSingleFlingListener() {
                    @Override
                    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                        float deltaY = motionEvent1.getY() - motionEvent.getY();
                        float deltaX = motionEvent1.getX() - motionEvent.getX();
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            if (Math.abs(deltaX) > 100 && Math.abs(v) > 100) {
                                if (deltaX > 0) {
                                    PreviousFile();
                                } else {
                                    NextFile();
                                }
                            }
                        }
                        return false;
                    }
                });
                IV.setOnPhotoTapListener(new OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(ImageView imageView, float v, float v1) {
                        ToggleFullscreen();
                    }
                });
                document_container.addView(IV);
                Math.max(cf.get_screen_width(), cf.get_screen_height());
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                File temp = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (FILE_EXT.toLowerCase().equals("gif")) {
                                            Glide.with(context).asGif().load(temp).into(IV);
                                        } else {
                                            Glide.with(context).load(temp).into(IV);
                                        }
                                        loading.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else {
                    Glide.with(context).load(new File(FILE_LOCATION)).into(IV);
                    if (FILE_EXT.toLowerCase().equals("gif")) {
                        Glide.with(context).asGif().load(new File(FILE_LOCATION)).into(IV);
                    } else {
                        Glide.with(context).load(new File(FILE_LOCATION)).into(IV);
                    }

                }


            } else if (cf.is_video(FILE_LOCATION) || cf.is_audio(FILE_LOCATION)) {
                actionhide = true;
                View videoplaylayout = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.videoviewlayout, document_container, false);
                VideoView VV = videoplaylayout.findViewById(R.id.videoview);
                MediaController mediaController;

                final SeekBar seekBar;
                mediaController = new MediaController(context);
                mediaController.setAnchorView(VV);
                mediaController.findViewById(getResources().getIdentifier("rew", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("ffwd", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("next", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.findViewById(getResources().getIdentifier("prev", "id", "android")).setVisibility(View.INVISIBLE);
                mediaController.hide();
                seekBar = mediaController.findViewById(getResources().getIdentifier("mediacontroller_progress", "id", "android"));
                mediaController.setPadding(0, 0, 0, cf.ConvertIntoPixel(50));
                VV.setMediaController(mediaController);

                document_container.addView(videoplaylayout);
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                document_container.setGravity(Gravity.CENTER);
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final CircleProgressBar loading = videoplaylayout.findViewById(R.id.loading);
                    loading.setColorSchemeResources(R.color.myAccentColor, R.color.myAccent3Color, R.color.myAccent4Color, R.color.myAccent5Color, R.color.myAccent2Color);
                    loading.setCircleBackgroundEnabled(true);
                    loading.setVisibility(View.VISIBLE);
                    File temp_file_tmp = null;
                    try {
                        temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final String temp_location = temp_file_tmp.getAbsolutePath();
                    new Thread(new Runnable() {
                        public void run() {
                            cf.decrypt_file(FILE_LOCATION, temp_location, DocumentReaderFragment.this.password);
                        }
                    }).start();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            loading.setVisibility(View.INVISIBLE);
                            VV.setVideoPath(temp_location);
                            VV.start();

                            seekBar.setSecondaryProgress(900);
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);
                                }

                                public void onStartTrackingTouch(SeekBar seekBar) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);

                                }

                                public void onStopTrackingTouch(SeekBar seekBar) {
                                    Log.d("MediaController", "" + progress);
                                    seekBar.setSecondaryProgress(500);

                                }
                            });
                        }
                    }, 3000);
                    VV.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                            loading.setVisibility(View.VISIBLE);
                            VV.pause();
                            final int time = mediaPlayer.getCurrentPosition();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(3000);
                                    } catch (Exception c) {
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            loading.setVisibility(View.INVISIBLE);

                                            seekBar.setSecondaryProgress(900);
                                            VV.setVideoPath(temp_location);
                                            VV.seekTo(time);
                                            VV.start();
                                        }
                                    });
                                }
                            }).start();

                            return true;
                        }
                    });
                } else {
                    VV.setVideoPath(FILE_LOCATION);
                    VV.start();
                }
                VV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                        boolean mediacontrolview = fullscreen;
                        try {
                            if (mediacontrolview) mediaController.hide();
                            else mediaController.show(0);
                        } catch (Exception e) {
                        }
                    }
                });


            } else if (FILE_EXT.equals("pdf")) {
                if (PV == null) {
                    PV = new PDFLayoutView(context);

                }
                try {
                    com.radaee.pdf.Document PDFdoc = new com.radaee.pdf.Document();

                    int error_code = 0;
                    String password = this.password;
                    error_code = PDFdoc.Open(FILE_LOCATION, password);
                    if (error_code == 0) {
                        PDFopen(PDFdoc);
                    } else if (error_code == -1) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Enter Password");

                        final EditText input = new EditText(context);
                        input.setInputType(InputType.TYPE_CLASS_TEXT);
                        builder.setView(input);

                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String password = input.getText().toString();
                                int a = PDFdoc.Open(FILE_LOCATION, password);
                                if (a == 0) {
                                    PDFopen(PDFdoc);
                                } else {
                                    Toast.makeText(context, "Open Failed: Invalid Password", Toast.LENGTH_SHORT).show();
                                    SetView(FILE_LOCATION, TITLE, null);
                                }

                            }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                if (DOCUMENT_EXT.equals("dir")) {
                                    NoSectionIsLoaded();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else if (error_code == -2) {
                        Toast.makeText(context, "PDF Opening Failed: Unknown Encryption", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    } else if (error_code == -3) {
                        Toast.makeText(context, "PDF Opening Failed: Damaged or Invalid PDF file", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    } else if (error_code == -10) {
                        Toast.makeText(context, "PDF Opening Failed: Access denied or Invalid path", Toast.LENGTH_SHORT).show();
                        if (DOCUMENT_EXT.equals("dir")) {
                            NoSectionIsLoaded();
                        } else {
                            getActivity().finish();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "File is unreadable", Toast.LENGTH_SHORT).show();
                    if (DOCUMENT_EXT.equals("dir")) {
                        NoSectionIsLoaded();
                    } else {
                        getActivity().finish();
                    }
                }

                PDFhighlight();
            } else if (FILE_EXT.equals("epub")) {
                EPUBopen(FILE_LOCATION);

                if (GotoLastPage) {
                    epubReaderView.GotoPosition(epubReaderView.ChapterList.size() - 1, 1);
                    GotoLastPage = false;
                } else {
                    try {
                        if (LastOpened != null) {
                            epubReaderView.GotoPosition(LastOpened.getSourceTocNumber(), LastOpened.getSourceProgress());
                        } else {
                            epubReaderView.GotoPosition(0, 0);
                        }
                    } catch (Exception e) {
                        Log.d("epub", "Catch Error");

                        epubReaderView.GotoPosition(0, 0);

                    }

                }


                epubReaderView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(epubReaderView);

                EPUBhighlight();
            } else if (cf.is_youtube_video(FILE_LOCATION) && qf.hasVideoKen()) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);

                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setAllowFileAccess(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setLoadWithOverviewMode(true);
                ws1.setUseWideViewPort(true);
                ws1.setDatabaseEnabled(true);
                ws1.setMediaPlaybackRequiresUserGesture(false);
                WV.setWebChromeClient(new WebChromeClient());
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    @Override
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    @Override
                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onDoubleTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
                WV.loadUrl("https://m.videoken.com/embed/" + cf.getYoutubeID(FILE_LOCATION) + "?source=reader-app.example&share=0");

                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(WV);
            } else if (cf.is_youtube_video(FILE_LOCATION)) {
                RelativeLayout container = new RelativeLayout(context);
                final ImageView controler = new ImageView(context);
                controler.setImageResource(android.R.drawable.ic_media_play);
                final ImageView iiv = new ImageView(context);

                qf.setFileImage(iiv, "http", FILE_LOCATION, null, 1);
                container.setGravity(Gravity.CENTER);
                iiv.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                        cf.ConvertIntoPixel(64),
                        cf.ConvertIntoPixel(64));
                rp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
                controler.setLayoutParams(rp);
                container.addView(iiv);
                container.addView(controler);
                container.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                document_container.addView(container);
                iiv.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetector.onTouchEvent(event);
                    }
                });
                controler.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        qf.PlayYouTubeVideo(getActivity(), FILE_LOCATION);
                    }
                });
            } else if (FILE_LOCATION != null
                    && (FILE_LOCATION.startsWith(qf.getWebsiteUrl(true))
                    || FILE_LOCATION.startsWith(qf.getWebsiteUrl(false)))
            ) {

                LinearLayout ll1 = new LinearLayout(context);
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

                TextView tv = new TextView(context);
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setText(title);
                new ImageView(context);

                Button BtTest = new Button(context);
                BtTest.setText("Open");
                BtTest.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                BtTest.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                BtTest.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                BtTest.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                String file_location_f = FILE_LOCATION;
                BtTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cf.WebViewActivity("Calveno", file_location_f + ((file_location_f.contains("?")) ? "&" : "?") + "rememberme=" + qf.getRemembermeCode());
                    }

                });
                BtTest.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) BtTest.getLayoutParams();
                params.setMargins(0, cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16));
                BtTest.setLayoutParams(params);
                Button FABRemove = new Button(context);
                FABRemove.setText("Open Sections/Module");
                FABRemove.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                FABRemove.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                FABRemove.setPadding(cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16), 0);
                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) FABRemove.getLayoutParams();
                params2.setMargins(0, cf.ConvertIntoPixel(16), 0, cf.ConvertIntoPixel(16));
                FABRemove.setLayoutParams(params2);

                FABRemove.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));
                FABRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        show_dir_toc();
                    }
                });
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                ll1.addView(tv);
                ll1.addView(BtTest);
                ll1.addView(FABRemove);
                document_container.addView(ll1);
                FILE_LOCATION = "";
                FILE_EXT = "";
                UpdateLeftNavigationTOC();
                UpdateBottomBar();
                ReloadActionButton();
                actionButton.hide();
                ll1.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            } else if (FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);
                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setAllowFileAccess(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setLoadWithOverviewMode(true);
                ws1.setUseWideViewPort(true);
                ws1.setDomStorageEnabled(true);
                ws1.setDatabaseEnabled(true);
                ws1.setMediaPlaybackRequiresUserGesture(false);
                ws1.setDatabasePath(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
                WV.setWebChromeClient(new WebChromeClient());
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
                WV.loadUrl(FILE_LOCATION);
                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(WV);
                WV.addJavascriptInterface(new GetChangedUrl(), "android");
                WV.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        Log.d("WebLog", "PageFinished " + view.getUrl() + " " + redirect_count);
                        redirect_count++;

                        view.loadUrl("javascript:window.android.onUrlChange(window.location.href);");
                        TITLE = view.getTitle();
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                                            Canvas canvas = new Canvas(bitmap);
                                            view.draw(canvas);
                                            String filename;
                                            try {
                                                filename = view.getUrl().replaceAll("[^a-zA-Z]", "");
                                            } catch (Exception e) {
                                                filename = CommonFunctions.getRandomString(16);
                                            }
                                            cf.saveScaledBitmap(bitmap, 512, qf.get_download_path() + "images/webview_" + filename + ".jpg", null);
                                            if (Doc != null && Doc.getLocationImageLocal().equals("") && !Doc.getExtension().equals("dir")) {
                                                Doc.setLocationImageLocal(qf.get_download_path() + "images/webview_" + filename + ".jpg");
                                                if (Doc.getDocumentId() > 0) {
                                                    qf.UpdateDocument(Doc);
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onLoadResource(WebView view, String url) {
                        qf.ExitLogout(url, getActivity());
                        if (FILE_LOCATION != null && !FILE_LOCATION.equals(url)) {
                            redirect_count++;
                        }
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.d("ReaderhttpMove", "" + request.getUrl().toString());

                        changeWVUrl(1, view, request.getUrl().toString());
                        return true;
                    }
                });
                WV.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent,
                                                String contentDisposition, String mimetype,
                                                long contentLength) {
                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            cf.showMessage("Unable to the download the linked document", 2);
                        }

                    }
                });

            } else if (FILE_EXT.equals("qdoc") == true) {
                summernote = new Summernote(getActivity());

                summernote.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                document_container.addView(summernote);
                summernote.setRequestCodeforFilepicker(5);
                final StringBuilder sb = new StringBuilder();


                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            BufferedReader br = new BufferedReader(new FileReader(temp_file));
                                            String line = br.readLine();
                                            while (line != null) {
                                                sb.append(line);
                                                line = br.readLine();
                                            }
                                            br.close();
                                        } catch (Exception e) {
                                            Log.d("ReaderHTMLerr", "" + e.getStackTrace());
                                        }
                                        loading.dismiss();

                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(FILE_LOCATION));
                        String line = br.readLine();
                        while (line != null) {
                            sb.append(line);
                            line = br.readLine();
                        }
                        br.close();
                    } catch (Exception e) {
                        Log.d("ReaderHTMLerr", "" + e.getStackTrace());

                    }
                }
                String filetext = sb.toString();
                Log.d("ReaderHTML", filetext);
                summernote.setText(filetext.replaceAll("'", "&#39;"));
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap b = Bitmap.createBitmap(summernote.getWidth(), summernote.getHeight(),
                                            Bitmap.Config.ARGB_8888);
                                    Canvas c = new Canvas(b);

                                    summernote.draw(c);
                                    if (Doc != null) {
                                        cf.saveScaledBitmap(b, 512, FILE_LOCATION + "_thumb.jpg", null);
                                        if (!Doc.getExtension().equals("dir")) {
                                            Doc.setLocationImageLocal(FILE_LOCATION + "_thumb.jpg");
                                            if (Doc.getDocumentId() > 0) {
                                                qf.UpdateDocument(Doc);
                                            }
                                        }

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                }).start();
                summernote.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    public void onDoubleTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }

                    @Override
                    public void onTap() {

                    }
                });
            } else if (FILE_EXT.equals("html") == true || FILE_EXT.equals("htm") == true || FILE_EXT.equals("xhtml") == true || FILE_EXT.equals("txt") == true) {
                if (WV == null) {
                    WV = new WebView(getActivity());
                }
                WebSettings ws1 = WV.getSettings();
                ws1.setJavaScriptEnabled(true);
                ws1.setCacheMode(WebSettings.LOAD_NO_CACHE);
                ws1.setBuiltInZoomControls(true);
                ws1.setDisplayZoomControls(false);
                ws1.setPluginState(WebSettings.PluginState.ON);
                ws1.setDomStorageEnabled(true);
                ws1.setDefaultTextEncodingName("utf-8");
                ws1.setAllowContentAccess(true);
                ws1.setAllowFileAccess(true);
                ws1.setAllowFileAccessFromFileURLs(false);
                ws1.setAllowUniversalAccessFromFileURLs(false);

                final StringBuilder sb = new StringBuilder();

                cf.ConvertCookieManager(new CookieManager(new PersistentCookieStore(context), CookiePolicy.ACCEPT_ALL)).setAcceptCookie(true);

                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();

                    new Thread(new Runnable() {
                        public void run() {
                            try {

                                File temp_file_tmp = File.createTempFile("tmp", "." + FILE_EXT);

                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                cf.remove_eot(temp_file_tmp.getAbsolutePath());
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sb.toString();
                                        WV.loadUrl("file:///" + temp_file.getAbsolutePath());
                                        loading.dismiss();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    try {
                        WV.loadUrl("file:///" + FILE_LOCATION);
                    } catch (Exception e) {
                        Log.d("ReaderHTMLerr", "" + e.getStackTrace());
                    }
                }
                document_container.addView(WV);

                WV.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                WV.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {
                        TITLE = view.getTitle();

                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Bitmap b = Bitmap.createBitmap(WV.getWidth(), WV.getHeight(),
                                                    Bitmap.Config.ARGB_8888);
                                            Canvas c = new Canvas(b);

                                            WV.draw(c);
                                            if (Doc != null) {
                                                cf.saveScaledBitmap(b, 512, FILE_LOCATION + "_thumb.jpg", null);
                                                if (!Doc.getExtension().equals("dir") && (Doc.getLocationImageLocal() == null || Doc.getLocationImageLocal().equals(""))) {
                                                    Doc.setLocationImageLocal(FILE_LOCATION + "_thumb.jpg");
                                                    if (Doc.getDocumentId() > 0) {
                                                        qf.UpdateDocument(Doc);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }).start();
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d("ReaderhttpMove", "" + url);

                        qf.ExitLogout(url, getActivity());
                        PinUrl(url, "");
                        return true;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        Log.d("ReaderhttpMove", "" + request.getUrl().toString());

                        qf.ExitLogout(request.getUrl().toString(), getActivity());
                        PinUrl(request.getUrl().toString(), "");
                        return true;
                    }
                });
                WV.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        gestureDetector.onTouchEvent(event);
                        return false;
                    }
                });
            } else if (FILE_EXT.equals("stl") || FILE_EXT.equals("obj") || FILE_EXT.equals("ply")) {
                String password = this.password;

                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();
                                        Load3dModel(temp_file.getAbsolutePath());

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    Load3dModel(FILE_LOCATION);
                }

            } else if (FILE_EXT.equals("qquiz") == true) {
                String password = this.password;
                if (password != null && !password.equals("") && FILE_LOCATION.contains(".encrypt.")) {
                    final Dialog loading = cf.getRotatingProgressDialog();
                    loading.show();
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                File temp_file_tmp = File.createTempFile("tmp", FILE_EXT);
                                cf.decrypt_file(FILE_LOCATION, temp_file_tmp.getAbsolutePath(), DocumentReaderFragment.this.password);
                                final File temp_file = temp_file_tmp;
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        loading.dismiss();

                                        cf.remove_eot(temp_file.getAbsolutePath());
                                        LoadQuiz(temp_file.getAbsolutePath());

                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } else {
                    LoadQuiz(FILE_LOCATION);

                }
            } else if (FILE_LOCATION.equals("")) {
                document_container.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                TextView tv = new TextView(context);
                tv.setText("Hey,\n  The Specified file is not found. Try adding it again.");
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                document_container.addView(tv);
            } else {
                LinearLayout ll1 = new LinearLayout(context);
                ll1.setOrientation(LinearLayout.VERTICAL);
                ll1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                TextView tv = new TextView(context);
                if (FILE_EXT.equals("dir")) {
                    tv.setText("Open this Document in a new instance");

                } else {
                    tv.setText("Hey,\n  We currently don't support this type of file.\n  So you can view this file from any other App");
                }
                tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                tv.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                ImageView iiv = new ImageView(context);
                iiv.setLayoutParams(new LinearLayout.LayoutParams(cf.ConvertIntoPixel(150), cf.ConvertIntoPixel(150)));


                TextView tv2 = new TextView(context);
                if (Doc != null) {
                    qf.setFileImage(iiv, Doc.getExtension(), Doc.getLocationLocal(), Doc.getLocationImageLocal(), 2);
                    tv2.setText(TITLE);
                    tv2.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                    tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                    tv.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));


                } else {
                    iiv.setImageResource(R.drawable.ic_format_book_placeholder);

                }

                AppCompatButton FABRemove = new AppCompatButton(context);
                FABRemove.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                        LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                if (FILE_EXT.equals("dir")) {
                    FABRemove.setText("Open Document");

                } else {
                    FABRemove.setText("Open using External App");
                }
                FABRemove.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                FABRemove.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccentColor));


                FABRemove.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                String file_location_final = FILE_LOCATION;
                FABRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (FILE_EXT.equals("dir")) {
                            qf.OpenDocumentInReader(qf.getDocumentbyLocation(FILE_LOCATION, null));
                        } else {
                            qf.OpenInExternalApp(new File(file_location_final));
                        }
                    }
                });
                ll1.addView(tv);
                ll1.addView(iiv);
                ll1.addView(tv2);
                ll1.addView(FABRemove);
                ll1.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
                ll1.setOnTouchListener(new OnSwipeTouchListener(context) {
                    public void onSwipeRight() {
                        PreviousFile();
                    }

                    public void onSwipeLeft() {
                        NextFile();
                    }

                    @Override
                    public void onTap() {
                        ToggleFullscreen();
                    }
                });

                if (FILE_EXT.equals("doc") || FILE_EXT.equals("docx") || FILE_EXT.equals("ppt") || FILE_EXT.equals("pptx") || FILE_EXT.equals("xls") || FILE_EXT.equals("xlsx")) {
                    AppCompatButton BtTest_convert = new AppCompatButton(context);
                    BtTest_convert.setLayoutParams(new LinearLayoutCompat.LayoutParams(
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                            LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                    BtTest_convert.setText("Convert online and save");
                    BtTest_convert.setTextColor(ContextCompat.getColor(context, R.color.myTextTitleColor));
                    BtTest_convert.setBackgroundColor(ContextCompat.getColor(context, R.color.myAccent2Color));
                    BtTest_convert.setPadding(cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12), cf.ConvertIntoPixel(12));
                    BtTest_convert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cf.is_network_availble()) {
                                final Dialog progressDialog = cf.getRotatingProgressDialog();
                                progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.show();
                                new Thread(new Runnable() {
                                    public void run() {
                                        ArrayList<String> file_location_list = new ArrayList<>();
                                        file_location_list.add(FILE_LOCATION);
                                        ArrayList<String> file_location_list_tmp = qf.ConvertFilesOnline(file_location_list);
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    progressDialog.dismiss();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                if (file_location_list_tmp.size() <= 0) {
                                                    cf.showMessage("Unable to convert file", 2);
                                                } else if (file_location_list_tmp.size() == 1) {
                                                    if (Doc != null) {
                                                        if (DocFile != null) {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            DocFile.setFileLocationLocal(FILE_LOCATION);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocumentFile(DocFile);
                                                                    qf.CloudFileDocumentFileSync(DocFile);
                                                                }
                                                            }).start();
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            SetView(FILE_LOCATION, "", null);
                                                        } else {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());

                                                            DOCUMENT_LOCATION = FILE_LOCATION;
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            Doc.setLocationLocal(FILE_LOCATION);
                                                            Doc.setExtension(FILE_EXT);
                                                            qf.UpdateDocument(Doc);

                                                            SetView(FILE_LOCATION, "", null);
                                                        }
                                                    } else {
                                                        FILE_LOCATION = file_location_list_tmp.get(0);
                                                        FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                        SetView(FILE_LOCATION, "", null);
                                                    }
                                                } else {

                                                    if (Doc != null) {
                                                        if (DocFile != null) {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            DocFile.setFileLocationLocal(FILE_LOCATION);
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            List<DocumentFile> added_files = new ArrayList<>();
                                                            for (int i = 1; i < file_location_list_tmp.size(); i++) {
                                                                String file_loc = qf.CopyFileToUserFolder(file_location_list_tmp.get(i), Doc.getId());
                                                                DocumentFile df = qf.addDocumentFileQuite(Doc, 1, file_loc, "", cf.getFileTitle(file_loc));
                                                                added_files.add(df);
                                                            }
                                                            SetView(FILE_LOCATION, "", null);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocumentFile(DocFile);
                                                                    qf.CloudFileDocumentFileSync(DocFile);
                                                                    for (int i = 0; i < added_files.size(); i++) {
                                                                        qf.UpdateDocumentFile(added_files.get(i));
                                                                        qf.CloudFileDocumentFileSync(added_files.get(i));
                                                                    }
                                                                }
                                                            }).start();
                                                        } else {
                                                            FILE_LOCATION = qf.CopyFileToUserFolder(file_location_list_tmp.get(0), Doc.getId());
                                                            FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                            List<DocumentFile> added_files = new ArrayList<>();
                                                            for (int i = 0; i < file_location_list_tmp.size(); i++) {
                                                                String file_loc = qf.CopyFileToUserFolder(file_location_list_tmp.get(i), Doc.getId());
                                                                DocumentFile df = qf.addDocumentFileQuite(Doc, 1, file_loc, "", cf.getFileTitle(file_loc));
                                                                added_files.add(df);
                                                            }
                                                            Doc.setLocationLocal(qf.get_download_path() + "userfiles/" + Doc.getId() + "/");
                                                            Doc.setExtension("dir");
                                                            SetView(FILE_LOCATION, "", null);
                                                            new Thread(new Runnable() {
                                                                public void run() {
                                                                    qf.UpdateDocument(Doc);
                                                                    for (int i = 0; i < added_files.size(); i++) {
                                                                        qf.UpdateDocumentFile(added_files.get(i));
                                                                        qf.CloudFileDocumentFileSync(added_files.get(i));
                                                                    }
                                                                }
                                                            }).start();
                                                        }
                                                    } else {
                                                        FILE_LOCATION = file_location_list_tmp.get(0);
                                                        FILE_EXT = cf.get_file_ext(FILE_LOCATION);
                                                        SetView(FILE_LOCATION, "", null);
                                                    }
                                                }
                                            }
                                        });

                                    }
                                }).start();

                            } else {
                                cf.showMessage("You need to be online to convert this file", 2);
                            }
                        }
                    });
                    try {
                        if (Doc != null && Doc.getStoreId() != null && (Doc.getStoreId().equals("") || Doc.getStoreId().equals("0")) && Doc.getStoreFileId() != null && (Doc.getStoreFileId().equals("0") || Doc.getStoreFileId().equals(""))) {
                            ll1.addView(BtTest_convert);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                document_container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                document_container.addView(ll1);

            }

            if (!FILE_EXT.equals("pdf")) {
                UpdateFragment(false);
            }

            UpdateLeftNavigationTOC();
            ReloadActionButton();
            getActivity().invalidateOptionsMenu();
            GotoLastPage = false;
        }
    }

    // Receives the current page URL reported by page JavaScript
    class GetChangedUrl {
        @JavascriptInterface
        public void onUrlChange(String url) {
            Log.d("WVUrlChangeMain", url);
            changeWVUrl(2, WV, url);
        }
    }

}
