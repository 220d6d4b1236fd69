package com.calveno.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.calveno.app.function.CommonFunctions;
import com.calveno.app.function.CalvenoFunction;
import com.calveno.app.qlogin.AppOverviewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings opened from the home menu and the navigation drawer. It writes the preferences that
 * CalvenoFunction reads: FILE_UPLOAD and DATA_SYNC (1 = Wi-Fi only, 2 = any network, see
 * fileUploadAllowed and dataSyncAllowed) and DOWNLOAD_PATH (the storage root used by
 * get_download_path below Android 11). It also offers Sign out (qf.Logout) and Delete all
 * (qf.DeleteAll).
 */
public class SettingsActivity extends AppCompatActivity {

    CommonFunctions cf;
    CalvenoFunction qf;
    Context context;
    private Toolbar mToolbar;
    TextView download_path_value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = SettingsActivity.this;
        cf = new CommonFunctions(context);
        qf = new CalvenoFunction(context);

        setContentView(R.layout.activity_settings);

        mToolbar = findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        ab.setTitle("Settings");

        // Checked means Wi-Fi only (1); unchecked means any network (2), the default when unset.
        SwitchCompat file_upload = findViewById(R.id.settings_file_upload);
        file_upload.setChecked(cf.getFromSharedPreferencesInt("FILE_UPLOAD", 2) == 1);
        file_upload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                cf.setSharedPreferencesInt("FILE_UPLOAD", checked ? 1 : 2);
            }
        });

        SwitchCompat data_sync = findViewById(R.id.settings_data_sync);
        data_sync.setChecked(cf.getFromSharedPreferencesInt("DATA_SYNC", 2) == 1);
        data_sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                cf.setSharedPreferencesInt("DATA_SYNC", checked ? 1 : 2);
            }
        });

        // DOWNLOAD_PATH is only read below Android 11; from Android 11 the app's own external
        // files directory is always used.
        LinearLayout download_path = findViewById(R.id.settings_download_path);
        download_path_value = findViewById(R.id.settings_download_path_value);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            download_path_value.setText(cf.getFromSharedPreferences("DOWNLOAD_PATH", Environment.getExternalStorageDirectory().getAbsolutePath()));
            download_path.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DownloadPathDialog();
                }
            });
        } else {
            download_path.setVisibility(View.GONE);
        }

        TextView logout = findViewById(R.id.settings_logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogoutDialog();
            }
        });

        TextView delete_all = findViewById(R.id.settings_delete_all);
        delete_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteAllDialog();
            }
        });
    }

    /**
     * Lists the storage roots (internal storage and any SD card) and stores the chosen one as
     * DOWNLOAD_PATH. get_download_path appends "/Android/data/<package>/<user_id>/" to it.
     */
    private void DownloadPathDialog() {
        final List<String> roots = new ArrayList<>();
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (File dir : dirs) {
            if (dir != null && dir.getAbsolutePath().contains("/Android/data/")) {
                roots.add(dir.getAbsolutePath().substring(0, dir.getAbsolutePath().indexOf("/Android/data/")));
            }
        }
        String current = cf.getFromSharedPreferences("DOWNLOAD_PATH", Environment.getExternalStorageDirectory().getAbsolutePath());

        new AlertDialog.Builder(context)
                .setTitle("Storage location")
                .setSingleChoiceItems(roots.toArray(new String[0]), roots.indexOf(current), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cf.setSharedPreferences("DOWNLOAD_PATH", roots.get(which));
                        download_path_value.setText(roots.get(which));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Logout only works online (qf.Logout shows a warning otherwise). Online, the app returns to
     * the logged-out start screen with a fresh task.
     */
    private void LogoutDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Sign out")
                .setMessage("Do you want to sign out of Calveno?")
                .setPositiveButton("Sign out", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean online = cf.is_network_availble();
                        qf.Logout();
                        if (online) {
                            Intent intent = new Intent(context, AppOverviewActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * DeleteAll marks every document (with its files, addons and tags) and every modifiable
     * subject as deleted, then runs a full sync, on its own thread.
     */
    private void DeleteAllDialog() {
        new AlertDialog.Builder(context)
                .setTitle("Delete all")
                .setMessage("All your documents, notes and " + qf.org_type_rename("Subject").toLowerCase() + "s will be deleted from this device and from your account. This cannot be undone.")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        qf.DeleteAll();
                        cf.showMessage("Deleting all content", 2);
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
