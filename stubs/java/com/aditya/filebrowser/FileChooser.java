// Stand-in for com.aditya.filebrowser.FileChooser (FileBrowser library), written from the app's
// callers: an activity started for a result that lists the files of external storage to tick
// (open a folder by tapping it, Back goes up) and returns the ticked ones as file Uris in
// "SELECTED_ITEMS".
package com.aditya.filebrowser;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FileChooser extends AppCompatActivity {

    private static final int PERMISSION_REQUEST = 1;

    private File root;
    private File current;
    private boolean multiple;
    private final Set<File> selected = new LinkedHashSet<File>();
    private final List<File> entries = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int mode = getIntent().getIntExtra("SELECTION_MODE", Constants.SELECTION_MODES.SINGLE_SELECTION.ordinal());
        multiple = mode == Constants.SELECTION_MODES.MULTIPLE_SELECTION.ordinal();
        root = Environment.getExternalStorageDirectory();
        current = root;
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        header = new TextView(this);
        header.setPadding(pad, pad, pad, pad);
        layout.addView(header);

        list = new ListView(this);
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                    return;
                }
                if (!multiple) {
                    selected.clear();
                }
                if (!selected.remove(file)) {
                    selected.add(file);
                }
                markSelected();
            }
        });
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for (File file : selected) {
                    uris.add(Uri.fromFile(file));
                }
                Intent result = new Intent();
                result.putParcelableArrayListExtra("SELECTED_ITEMS", uris);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(buttons);
        setContentView(layout);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST);
        }
        showFolder(current);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST) {
            showFolder(current);
        }
    }

    @Override
    public void onBackPressed() {
        File parent = current.getParentFile();
        if (!current.equals(root) && parent != null) {
            showFolder(parent);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lists folder: sub-folders first (shown with a trailing "/"), then files, each by name;
     * hidden ones are left out.
     */
    private void showFolder(File folder) {
        current = folder;
        header.setText(folder.getAbsolutePath());
        entries.clear();
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File file : files) {
                if (!file.getName().startsWith(".")) {
                    entries.add(file);
                }
            }
        }
        adapter.clear();
        for (File file : entries) {
            adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        adapter.notifyDataSetChanged();
        markSelected();
    }

    private void markSelected() {
        list.clearChoices();
        for (int i = 0; i < entries.size(); i++) {
            list.setItemChecked(i, selected.contains(entries.get(i)));
        }
    }
}
