/*
 * Hosts an SdCardPermissionDialog fragment on first creation, passing it ACTION_CODE 0 as an
 * argument. When an activity result comes back with RESULT_OK and a URI, it takes persistable read
 * and write permission on that URI, so access lasts across restarts.
 */
package com.weldelix.freenewplaylistmanager;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.weldelix.freenewplaylistmanager.dialogs.SdCardPermissionDialog;

public class FilePickerActivity extends AppCompatActivity {

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==Activity.RESULT_OK){
            Uri uri = data.getData();
            if (uri==null) {
                return;
            }
            ContentResolver contentResolver = this.getContentResolver();
            // Both flags are requested together; takePersistableUriPermission throws
            // SecurityException if the grant did not include them.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            contentResolver.takePersistableUriPermission(uri, takeFlags);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        setTitle(getString(R.string.sdcard_permissions));
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // On recreation the fragment manager restores the dialog itself, so adding it again would
        // stack a second copy.
        if (savedInstanceState != null) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putInt("ACTION_CODE", 0);
        SdCardPermissionDialog sdCardPermissionDialog = new SdCardPermissionDialog();
        sdCardPermissionDialog.setArguments(arguments);
        getSupportFragmentManager().beginTransaction().add(R.id.detailcontainer, sdCardPermissionDialog).commit();
    }
}
