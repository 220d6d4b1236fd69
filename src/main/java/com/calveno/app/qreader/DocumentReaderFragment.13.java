package com.calveno.app.qreader;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.adapter.DialogDocumentListViewAdapter;
import com.calveno.app.adapter.SimpleImageTextAdapter;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.function.ThemeFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;
import com.calveno.app.model.DocumentTracking;
import com.calveno.app.qstudyarea.GetSharedContent;
import com.calveno.app.service.InternetIntentService;
import com.calveno.app.uimodel.NavigationItem;
import com.radaee.reader.PDFLayoutView;

import in.nashapp.androidsummernote.Summernote;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment {

    Document Doc;
    DocumentFile DocFile;
    private Context context;
    Summernote summernote;
    DocumentAddon LastOpened;
    WebView WV;
    PhotoView IV;
    PDFLayoutView PV;
    DialogDocumentListViewAdapter linkAdpater;
    FloatingActionButton actionButton;
    CommonFunctions cf;
    CalvenoFunction qf;
    ThemeFunction tf;
    private DocumentTracking DT;
    TextToSpeech tts;
    Boolean tts_mode;
    int org_type_value;
    private Boolean actionhide;
    private String DOCUMENT_LOCATION = "";
    private String DOCUMENT_EXT ="";
    private String FILE_LOCATION = "";
    private String FILE_EXT = "";
    private String TITLE = "";
    private int toc_id;
    private String password;
    private String TAG = "DocReaderFrag";
    private boolean GotoLastPage;
    int redirect_count;

    //Menu Tab clicks
    private View GetSortLayout(Dialog dialog) {
        ListView modeList = new ListView(getActivity());
        modeList.setDivider(null);
        modeList.setDividerHeight(0);
        modeList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        List<NavigationItem> NavigationList = new ArrayList<>();
        if(org_type_value == 3){
            NavigationList.add(new NavigationItem("Study Area", cf.DrawableTintedIcon(R.drawable.ic_studyarea, tf.GetIconColorActionDialog())));
            NavigationList.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, tf.GetIconColorActionDialog())));
            NavigationList.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, tf.GetIconColorActionDialog())));

            NavigationList.add(new NavigationItem("Bookmark", cf.DrawableTintedIcon(R.drawable.ic_bookmark, tf.GetIconColorActionDialog())));
            
        }
        else{
        NavigationList.add(new NavigationItem("Note", cf.DrawableTintedIcon(R.drawable.ic_qnote, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Study Area", cf.DrawableTintedIcon(R.drawable.ic_studyarea, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("File", cf.DrawableTintedIcon(R.drawable.ic_file, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Image", cf.DrawableTintedIcon(R.drawable.ic_image, tf.GetIconColorActionDialog())));

        NavigationList.add(new NavigationItem("Web link", cf.DrawableTintedIcon(R.drawable.ic_weblink, tf.GetIconColorActionDialog())));
        NavigationList.add(new NavigationItem("Bookmark", cf.DrawableTintedIcon(R.drawable.ic_bookmark, tf.GetIconColorActionDialog())));
        }
        final SimpleImageTextAdapter sita = new SimpleImageTextAdapter(context, NavigationList, R.layout.action_items);
        modeList.setAdapter(sita);
        //Create an onItemClickListener for the ListView
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> a, final View v, final int position, final long id) {
                if (sita.getItem(position).getText().equals("Note"))  {
                    CreateNote();
                }
                if (sita.getItem(position).getText().equals("Image Note"))  {

                    ImageNote();
                }
                else if (sita.getItem(position).getText().equals("Study Area")) {
                    PinDocument();
                }
                else if (sita.getItem(position).getText().equals("File")) {
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        PinFile();
                    }
                    else{
                        PinFile();
                    }

                }
                else if (sita.getItem(position).getText().equals("Image")) {
                    if(cf.getPermission(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})){
                        PinImage();
                    }
                    else{
                        PinImage();
                    }
                }
                else if (sita.getItem(position).getText().equals("Web link")) {
                    PinUrl("","");
                }

                else if (sita.getItem(position).getText().equals("Bookmark")) {
                    CreateBookmark();
                }

                dialog.cancel();
            }
        });
        return modeList;
    }

    public void changeWVUrl(final int mode, final WebView view, final String url) {
        if (url.startsWith("calveno://") || url.startsWith("intent://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {

            }
        } else {
            qf.ExitLogout(url, getActivity());
            try {
                Log.d("changeWVUrl", "" + mode + " " + FILE_LOCATION + " " + url + " " + redirect_count);
            } catch (Exception e) {
                e.printStackTrace();
            }
               if ((FILE_EXT.equals("http") || FILE_EXT.equals("https")) && !FILE_LOCATION.equals(url)) {
                   if (Doc != null && DocFile != null && redirect_count == 0) {
                       DocFile.setFileLocationLocal(url);
                       DocFile.setFileLocationRemote(url);
                       qf.UpdateDocumentFile(DocFile);
                       redirect_count++;
                   } else if (Doc != null && DocFile == null && redirect_count == 0) {
                       Doc.setLocationLocal(url);
                       if (Doc.getDocumentId() > 0) {
                           qf.UpdateDocument(Doc);
                       }

                       redirect_count++;
                   } else if (mode == 1) {
                       redirect_count++;
                       DOCUMENT_LOCATION = url;
                       DOCUMENT_EXT = cf.get_file_ext(DOCUMENT_LOCATION);
                       FILE_LOCATION = DOCUMENT_LOCATION;
                       FILE_EXT = DOCUMENT_EXT;
                       Doc = qf.getDocumentbyLocation(FILE_LOCATION, null);
                   }
                   if (mode == 1) {
                       TITLE = "";
                       try {
                           view.loadUrl(url);
                       } catch (Exception e) {
                           e.printStackTrace();
                       }
                   } else {
                       TITLE = "";
                   }

                   new Handler(Looper.getMainLooper()).post(new Runnable() {
                       @Override
                       public void run() {
                           try {
                               UpdateFragment(true);
                               UpdateBottomBar();
                               ReloadActionButton();
                           } catch (Exception e) {
                               e.printStackTrace();
                           }
                       }
                   });

               }
        }
    }

    public void TrackActivity() {
        try {
            if (DT != null) {
                if(System.currentTimeMillis() - DT.getStartTime() > 5000) {
                    DT.setEndTime(System.currentTimeMillis());
                    DT.save();
                }
                else{
                    DT.delete();
                }
                DT = null;
            }
            DT = new DocumentTracking(0, qf.getUserId(), null, this.Doc, this.DocFile, toc_id, get_page(), System.currentTimeMillis(), System.currentTimeMillis());
            if (Doc == null) {
                DT.setDocument(null);
                DT.setSelectedSubject(qf.getSelectedSubject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addOpenedFileToCalveno() {
        if (FILE_EXT.equals("http") || FILE_EXT.equals("https")) {
            Intent sharedIntenExternalUrl = new Intent(context, GetSharedContent.class);
            sharedIntenExternalUrl.setAction(Intent.ACTION_SEND);
            sharedIntenExternalUrl.setType("text/plain");
            sharedIntenExternalUrl.putExtra(Intent.EXTRA_TEXT, FILE_LOCATION);
            startActivity(sharedIntenExternalUrl);
            cf.showMessage("The Document will get added to Study Area", 2);
        } else {
            Intent sharedIntenExternalFile = new Intent(context, GetSharedContent.class);
            sharedIntenExternalFile.setAction(Intent.ACTION_SEND);
            sharedIntenExternalFile.setType("InAppShare");
            sharedIntenExternalFile.putExtra("filenames", FILE_LOCATION + "");
            sharedIntenExternalFile.putExtra("ARG_SECTION_ID", cf.getFromSharedPreferencesInt("LastSelectedSubject", 0));
            startActivity(sharedIntenExternalFile);
            cf.showMessage("The Document will get added to Study Area", 2);
        }
    }

    private void QdocSave() {
        try {
            if (FILE_EXT.equals("qdoc")) {
                String sval = "";
                if (summernote != null) {
                    sval = summernote.getText();
                }
                if (!sval.equals("") && !sval.equals("<p><br></p>")) {
                    BufferedWriter writer = null;
                    try {
                        writer = new BufferedWriter(new FileWriter(FILE_LOCATION));
                        writer.write(sval);
                        new Thread(new Runnable() {
                            public void run() {
                                if (DocFile != null && cf.get_file_ext(DocFile.getFileLocationLocal()).equals("qdoc")) {
                                    DocFile.setRevisionNumberFileLocal(DocFile.getRevisionNumberFileRemote() + 1);
                                    DocFile.setRevisionNumberDataLocal(DocFile.getRevisionNumberDataRemote() + 1);
                                    qf.UpdateDocumentFile(DocFile);
                                    qf.CloudFileDocumentFileSync(DocFile);
                                } else if (Doc != null && cf.get_file_ext(Doc.getLocationLocal()).equals("qdoc")) {
                                    Doc.setRevisionNumberFileLocal(Doc.getRevisionNumberFileRemote() + 1);
                                    Doc.setRevisionNumberDataLocal(Doc.getRevisionNumberDataRemote() + 1);
                                    if (Doc.getDocumentId() > 0) {
                                        qf.UpdateDocument(Doc);
                                    }
                                    Doc.save();
                                }
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (writer != null) writer.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Toast.makeText(context, "Document Saved", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    private String readTxt(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int i;
        try {
            i = inputStream.read();
            while (i != -1) {
                outputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outputStream.toString();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (actionhide) {
            Configuration config = getResources().getConfiguration();

            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                DocumentReaderActivity.actionBar.hide();
                int flag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= flag;
                getActivity().getWindow().setAttributes(attrs);
            } else {
                DocumentReaderActivity.actionBar.show();
                int flag = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
                attrs.flags |= flag;
                getActivity().getWindow().setAttributes(attrs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FILE_LOCATION.contains(".qquiz")) {
            String title = "";
            try {
                if (DocFile != null) {
                    title = DocFile.getTitle();
                } else if (Doc != null) {
                    title = Doc.getTitle();
                }
            } catch (Exception e) {
            }
            SetView(FILE_LOCATION, title, null);
        }
        TrackActivity();

    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d("OnPause", "called");
        QdocSave();
        if (DT != null) {

            DT.setEndTime(System.currentTimeMillis());
            DT.save();
            DT = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("OnStop", "called");

        if (DT != null) {
                DT.setEndTime(System.currentTimeMillis());
                DT.save();
            DT = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts_mode = false;
        } else {
            tts_mode = false;
        }
        if(Doc != null) {
            InternetIntentService iis = new InternetIntentService();
            iis.startDocumentAssociatedDataSync(context, Doc);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        recover_memory();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG + "Attach", "" + getArguments().getInt("" +
                "SelectedSubject"));

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG + "Detach", "" + getArguments().getInt("" +
                "SelectedSubject"));
    }

    public void recover_memory() {
        try {
            if (PV != null) {
                PV.PDFClose();
            }
            this.PV = null;
            this.summernote = null;
            this.WV = null;
            this.IV = null;
            this.linkAdpater = null;
            this.actionButton = null;
            LastOpened = null;
            this.tts = null;
            this.password = null;
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {
        }
    }

    private void RotateAnimationOpenDropDown(ImageView imageView, boolean flag) {
        if (flag) {
            imageView.setRotation(0);
        } else {
            imageView.setRotation(-90);
        }
        RotateAnimation rotate = null;
        if (flag) {
            rotate = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotate = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotate.setDuration(200);
        rotate.setFillAfter(true);

        imageView.startAnimation(rotate);
    }

    public void NextFile() {
        try {
            Log.d("NextFile", "Called");
            int index_last = 0;
            if (Doc != null) {
                if (Doc.getExtension().equals("dir")) {

                    List<DocumentFile> dir_files = qf.ListDocumentFilesByDocument(Doc);
                    for (int i = 0; i < dir_files.size(); i++) {
                        if (dir_files.get(i).getFileLocationLocal().equals(FILE_LOCATION)) {
                            index_last = i;
                            break;
                        }
                    }
                    int final_index = index_last + 1;
                    if (final_index < dir_files.size()) {
                        dir_files.get(final_index).getFileLocationLocal();
                        DocFile = dir_files.get(final_index);
                        if (DocFile != null) {
                            OpenDocumentFile(DocFile, null);
                        }
                    }

                }
            }
        } catch (Exception e) {
        }
    }

    public void PreviousFile() {
        try {
            Log.d("PreviousFile", "Called");
            int index_last = 0;
            if (Doc != null) {
                if (Doc.getExtension().equals("dir")) {

                    List<DocumentFile> dir_files = qf.ListDocumentFilesByDocument(Doc);
                    for (int i = 0; i < dir_files.size(); i++) {
                        if (dir_files.get(i).getFileLocationLocal().equals(FILE_LOCATION)) {
                            index_last = i;
                            break;
                        }
                    }
                    int final_index = index_last - 1;
                    if (final_index >= 0) {
                        dir_files.get(final_index).getFileLocationLocal();
                        GotoLastPage = true;
                        DocFile = dir_files.get(final_index);
                        if (DocFile != null) {
                            OpenDocumentFile(DocFile, null);
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
