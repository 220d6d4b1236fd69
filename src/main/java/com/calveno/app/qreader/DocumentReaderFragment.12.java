package com.calveno.app.qreader;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import com.github.drjacky.imagepicker.ImagePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.calveno.app.R;
import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.model.Document;
import com.calveno.app.model.DocumentAddon;
import com.calveno.app.model.DocumentFile;

import in.nashapp.androidsummernote.Summernote;
import java.util.ArrayList;
import java.util.List;

public class DocumentReaderFragment extends Fragment {
    Document Doc;
    DocumentFile DocFile;
    List<DocumentAddon> all_document_filtered;
    private String FILE_LOCATION = "", TITLE = "";
    private int toc_id;
    Dialog dialog;
    Animation rotateOpen, rotateClose;
    Boolean clicked;
    CommonFunctions cf;
    CalvenoFunction qf;
    private Context context;
    LinearLayout linearLayout;
    FloatingActionButton actionButton;
    Summernote summernote;
    boolean fullscreen;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            int current_document_count = 0;
            if (all_document_filtered != null) {
                // Only the last digit of the pin count is used, so the offset below repeats every
                // ten pins. For example, 23 pins give 3 and 10 pins give 0.
                current_document_count = all_document_filtered.size() % 10;
            }
            if (requestCode == 2) {
                ArrayList<String> files = new ArrayList<>();
                // Before Android Q the picker hands back a file path directly. From Q on, the
                // selected URIs are first copied into a temp folder so that later steps always
                // receive plain file paths.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // This branch always yields exactly one file, while the Q and later branch may
                    // yield several.
                    files.add(ImagePicker.Companion.getFile(data).getAbsolutePath());
                } else {
                    files = qf.CopyUrisFromIntentToTempFolder(data);
                }

                if (files.size() != 0) {
                    // A single image becomes its own document whose local location is the copied
                    // file itself.
                    if (files.size() == 1) {
                        String file_path = files.get(0);
                        Document new_doc = qf.addDocumentQuite(cf.getFileTitle(file_path), cf.get_file_ext(file_path), 3, Doc.getSubject(), "", "");

                        final String path = qf.CopyFileToUserFolder(file_path, new_doc.getId());
                        new_doc.setLocationLocal(path);

                        // The value ranges from 0.1 (count 0) to 0.55 (count 9). For example, a
                        // count of 3 gives 0.1 + 3 * 0.05 = 0.25.
                        final float progress = 0.1f + (float) (current_document_count * 0.05);
                        final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                        // The document and its addon are updated off the main thread. The records
                        // were already created above, so the UI refresh at the end does not wait
                        // for this.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc);
                                qf.UpdateDocumentAddon(docAddon);
                            }
                        }).start();
                    } else if (files.size() > 1) {
                        // Several images are grouped under one new document of type "dir". Its
                        // local location is the per-document user folder that CopyFileToUserFolder
                        // fills using the same id.
                        Document new_doc = qf.addDocumentQuite(cf.getFileTitle(Doc.getTitle() + " Pinned Images"), "dir", 3, Doc.getSubject(), "", "");
                        new_doc.setLocationLocal(qf.get_download_path() + "userfiles/" + new_doc.getId() + "/");

                        ArrayList<String> files_tmp = new ArrayList<>();
                        files_tmp.addAll(files);
                        for (int i = 0; i < files_tmp.size(); i++) {
                            String path = qf.CopyFileToUserFolder(files_tmp.get(i), new_doc.getId());
                            // Pages inside the new folder document are numbered from 1 in
                            // selection order.
                            qf.addDocumentFileQuite(new_doc, i + 1, path, "", cf.getFileTitle(path));
                        }
                        final float progress = 0.1f + (float) (current_document_count * 0.05);
                        final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                qf.UpdateDocument(new_doc);
                                // Every file of the new folder document is updated before the
                                // addon, and cloud sync for each file runs last.
                                List<DocumentFile> df = qf.ListDocumentFilesByDocument(new_doc);
                                for (int i = 0; i < df.size(); i++) {
                                    qf.UpdateDocumentFile(df.get(i));
                                }
                                qf.UpdateDocumentAddon(docAddon);
                                for (int i = 0; i < df.size(); i++) {
                                    qf.CloudFileDocumentFileSync(df.get(i));
                                }
                            }
                        }).start();
                    }
                }
                // The fragment is refreshed even when the selection produced no files.
                UpdateFragment(true);
            } else if (requestCode == 1) {
                ArrayList<String> files = new ArrayList<>();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    // The picker returns its selection as a list of Uris under this extra, and
                    // each Uri's path is used as a file path.
                    ArrayList<Uri> filePath = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                    for (int i = 0; i < filePath.size(); i++) {
                        files.add(filePath.get(i).getPath());
                    }
                } else {
                    files.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                }

                if (qf.IsConvertable(files)) {
                    // setCancelable(false) forces an explicit choice between online conversion and
                    // keeping the original files.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.FloatingDialog);
                    builder.setTitle("Convert this file Online?");
                    builder.setMessage("This/These format is not natively supported by Calveno. It needs to be convert it into a Calveno supported format online. You need to be connected to internet to perform the conversion")
                            .setCancelable(false)
                            .setPositiveButton("Convert", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    final Dialog progressDialog = cf.getRotatingProgressDialog();
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Online conversion needs the network, so it runs on a
                                            // worker thread. The result is handed back to the main
                                            // thread before pins are added and the progress dialog
                                            // is closed.
                                            final ArrayList<String> files_tmp = qf.ConvertFilesOnline(files);
                                            android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                            Runnable myRunnable = new Runnable() {
                                                @Override
                                                public void run() {
                                                    AddFilesAsPins(files_tmp);
                                                    progressDialog.dismiss();
                                                }
                                            };
                                            mainHandler.post(myRunnable);
                                        }
                                    }).start();
                                    // Closing the prompt here does not stop the conversion started
                                    // above; the progress dialog stays up until the posted result
                                    // runs.
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("Keep Original", new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                    // Without conversion, extractable input is unpacked first and
                                    // its contents are pinned instead of the original files.
                                    if (qf.IsExtractable(files)) {
                                        AddFilesAsPins(qf.ExtractFiles(files));
                                    } else {
                                        AddFilesAsPins(files);
                                    }
                                }
                            });
                    builder.show();
                } else if (qf.IsExtractable(files)) {
                    AddFilesAsPins(qf.ExtractFiles(files));
                } else {
                    AddFilesAsPins(files);
                }

            } else if (requestCode == 4) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<String> files_tmp = new ArrayList<>();
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            files_tmp.add(ImagePicker.Companion.getFilePath(data));
                        } else {
                            files_tmp.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                        }

                        List<DocumentFile> df = qf.ListDocumentFilesByDocument(Doc);
                        for (int i = 0; i < files_tmp.size(); i++) {
                            String path = qf.CopyFileToUserFolder(files_tmp.get(i), Doc.getId());
                            // Numbering continues after the document's existing files. With 3
                            // files already present, two new images get positions 4 and 5.
                            qf.addDocumentFileQuite(Doc, df.size() + i + 1, path, "", cf.getFileTitle(path)).save();
                            // After the loop these fields hold the last copied file, so the view
                            // opens the most recently added image.
                            FILE_LOCATION = path;
                            TITLE = cf.getFileTitle(path);
                        }

                        // This block runs on a worker thread, so SetView and UpdateFragment are
                        // posted to the main looper, because Android views may only be touched
                        // from the main thread.
                        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                SetView(FILE_LOCATION, TITLE, null);
                                UpdateFragment(true);
                            }
                        };
                        mainHandler.post(myRunnable);

                        // The file list is read again so that the update and cloud sync also cover
                        // the records just added. These calls stay on the worker thread and may
                        // run while the posted UI refresh is still pending.
                        List<DocumentFile> df_new = qf.ListDocumentFilesByDocument(Doc);
                        for (int i = 0; i < df_new.size(); i++) {
                            qf.UpdateDocumentFile(df_new.get(i));
                        }
                        for (int i = 0; i < df_new.size(); i++) {
                            qf.CloudFileDocumentFileSync(df_new.get(i));
                        }
                    }
                }).start();

            } else if (requestCode == 3) {
                ArrayList<String> files = new ArrayList<>();
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    ArrayList<Uri> filePath = data.getParcelableArrayListExtra("SELECTED_ITEMS");
                    for (int i = 0; i < filePath.size(); i++) {
                        files.add(filePath.get(i).getPath());
                    }
                } else {
                    files.addAll(qf.CopyUrisFromIntentToTempFolder(data));
                }

                // An empty selection adds nothing and shows no prompt.
                if (files.size() > 0) {
                    if (qf.IsConvertable(files)) {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context, R.style.FloatingDialog);
                        builder.setTitle("Convert this file Online?");
                        builder.setMessage("This/These format is not natively supported by Calveno. It needs to be convert it into a Calveno supported format online. You need to be connected to internet to perform the conversion")
                                .setCancelable(false)
                                .setPositiveButton("Convert", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        final Dialog progressDialog = cf.getRotatingProgressDialog();
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.show();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final ArrayList<String> files_tmp = qf.ConvertFilesOnline(files);
                                                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                                                Runnable myRunnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AddFilesAsDocumentFiles(files_tmp);
                                                        progressDialog.dismiss();
                                                    }
                                                };
                                                mainHandler.post(myRunnable);
                                            }
                                        }).start();
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton("Keep Original", new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        dialog.cancel();
                                        if (qf.IsExtractable(files)) {
                                            AddFilesAsDocumentFiles(qf.ExtractFiles(files));
                                        } else {
                                            AddFilesAsDocumentFiles(files);
                                        }
                                    }
                                });
                        builder.show();
                    } else if (qf.IsExtractable(files)) {
                        AddFilesAsDocumentFiles(qf.ExtractFiles(files));
                    } else {
                        AddFilesAsDocumentFiles(files);
                    }
                }

            } else if (requestCode == 5) {
                // Results for request code 5 belong to the Summernote editor and are forwarded
                // unchanged.
                summernote.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    private void AddFilesAsDocumentFiles(ArrayList<String> files) {
        List<DocumentFile> df_tmp = qf.ListDocumentFilesByDocument(Doc);
        List<DocumentFile> added_files = new ArrayList<DocumentFile>();
        for (int i = 0; i < files.size(); i++) {

            String path = qf.CopyFileToUserFolder(files.get(i), Doc.getId());
            // Positions continue after the document's current files, starting at the existing
            // count plus one. The records are created on the calling thread before the view
            // switches to the last file.
            DocumentFile df = qf.addDocumentFileQuite(Doc, df_tmp.size() + i + 1, path, "", cf.getFileTitle(path));
            FILE_LOCATION = path;
            TITLE = cf.getFileTitle(path);
            added_files.add(df);
        }

        SetView(FILE_LOCATION, TITLE, null);
        UpdateFragment(false);

        // Only the files added by this call are updated and synced, off the main thread, after the
        // view already shows them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < added_files.size(); i++) {
                    qf.UpdateDocumentFile(added_files.get(i));
                }
                for (int i = 0; i < added_files.size(); i++) {
                    qf.CloudFileDocumentFileSync(added_files.get(i));
                }
            }
        }).start();

    }


    /**
     * Turns the selected files into pins attached to the open document. One file becomes a single
     * document of type 2. Several files become one folder document holding them all as numbered
     * pages. An empty list does nothing.
     */
    private void AddFilesAsPins(ArrayList<String> files) {

        int current_document_count = all_document_filtered.size() % 10;
        if (files.size() != 0) {
            if (files.size() == 1) {
                final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(files.get(0)), cf.get_file_ext(files.get(0)), 2, Doc.getSubject(), "", "");
                final String path = qf.CopyFileToUserFolder(files.get(0), new_doc.getId());
                new_doc.setLocationLocal(path);

                final float progress = 0.1f + (float) (current_document_count * 0.05);
                final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                // The fragment is refreshed before the background update, so the new pin shows
                // without waiting for that work.
                UpdateFragment(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        qf.UpdateDocument(new_doc);
                        qf.UpdateDocumentAddon(docAddon);
                    }
                }).start();
            } else if (files.size() > 1) {
                // The new document is saved before its id is used to build the folder path and to
                // copy the files into it.
                final Document new_doc = qf.addDocumentQuite(cf.getFileTitle(Doc.getTitle()) + " Pinned Files", "dir", 2, Doc.getSubject(), "", "");
                new_doc.save();
                new_doc.setLocationLocal(qf.get_download_path() + "userfiles/" + new_doc.getId() + "/");

                for (int i = 0; i < files.size(); i++) {
                    String path = qf.CopyFileToUserFolder(files.get(i), new_doc.getId());
                    qf.addDocumentFileQuite(new_doc, i + 1, path, "", cf.getFileTitle(files.get(i)));
                }

                final float progress = 0.1f + (float) (current_document_count * 0.05);
                final DocumentAddon docAddon = qf.addDocumentAddonQuite(2, new_doc.getTitle(), getSourceDocumentForOpenedFile(), DocFile, toc_id, get_page(), getProgress(progress), 0.9f, progress, 0, 0, new_doc, null, 0, 0, 0);

                UpdateFragment(true);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        qf.UpdateDocument(new_doc);

                        List<DocumentFile> df = qf.ListDocumentFilesByDocument(new_doc);
                        for (int i = 0; i < df.size(); i++) {
                            qf.UpdateDocumentFile(df.get(i));
                        }
                        for (int i = 0; i < df.size(); i++) {
                            qf.CloudFileDocumentFileSync(df.get(i));
                        }
                        qf.UpdateDocumentAddon(docAddon);
                    }
                }).start();
            }
        }
    }

    /**
     * Rebuilds the action button on the main thread, so it may be called from any thread. The
     * button is hidden while no file is open. With a document loaded it opens the add-content
     * menu; otherwise it adds the opened file to Calveno.
     */
    public void ReloadActionButton() {
        android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (FILE_LOCATION.equals("") && actionButton != null) {
                        actionButton.hide();
                    } else if (actionButton != null) {
                        actionButton.show();
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                    if (Doc != null && actionButton != null) {
                        actionButton.setImageResource(R.drawable.ic_action_add);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                addOnClick();
                            }

                            /* Add Button Clicked Function */
                            public void addOnClick() {

                                // The open animation and the add-content dialog both run only
                                // while clicked is true.
                                setVisibility(clicked);
                                setAnimation(clicked);
                            }

                            /* Opens the add-content dialog when clicked */
                            private void setAnimation(boolean clicked) {
                                if (clicked) {
                                    AddContent();
                                }
                            }


                            /* Starts the open animation when clicked */
                            private void setVisibility(boolean clicked) {
                                if (clicked) {
                                    actionButton.startAnimation(rotateOpen);
                                }
                            }
                        });
                    } else if (actionButton != null) {
                        actionButton.setImageResource(R.drawable.add_calveno);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                addOpenedFileToCalveno();
                            }
                        });
                    }

                    // Fullscreen hides the button whatever was decided above, while the layout
                    // stays visible.
                    if (fullscreen) {
                        actionButton.hide();
                        linearLayout.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    cf.LogOutput("ActionButton", e);
                }
            }
        };
        mainHandler.post(myRunnable);


    }

    /**
     * Shows the add-content menu as a small undimmed dialog anchored to the bottom-right corner,
     * above the action button.
     */
    private void AddContent() {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(GetSortLayout(dialog));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams windowAttributes = window.getAttributes();

        // The width and the offset from the bottom are given in display-independent units and
        // converted to pixels here.
        windowAttributes.width = cf.ConvertIntoPixel(200);
        windowAttributes.y = cf.ConvertIntoPixel(100);
        windowAttributes.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // The dim flag is cleared so the content behind the menu stays fully visible.
        windowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(windowAttributes);

        dialog.show();
        // Cancelling the menu plays the closing rotation so the button returns to its resting
        // look.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionButton.startAnimation(rotateClose);
            }
        });
    }

}
