package com.garratix.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * The native camera screen behind capturePhoto: one photo from the system camera into the file
 * named by the extra "output", or up to four gallery images instead. It answers with the extra
 * "source" and the content Uri(s); nothing taken answers RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {
    private File output;
    private Uri outputUri;
    private boolean picking;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        try {
            output = new File(getIntent().getStringExtra("output"));
            outputUri = FileProvider.getUriForFile(this, getPackageName() + ".files", output);
        } catch (RuntimeException invalid) {
            finish();
            return;
        }
        // After a restart the camera or gallery may still answer, so the choice is not shown again.
        picking = state != null && state.getBoolean("picking");
        if (picking) return;
        new AlertDialog.Builder(this)
                .setTitle("添加照片")
                .setItems(new CharSequence[]{"拍照", "从相册选择"}, (d, which) -> {
                    if (which == 0) openCamera(); else openGallery();
                })
                .setOnCancelListener(d -> finish())
                .show();
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("picking", picking);
        super.onSaveInstanceState(state);
    }

    private void openCamera() {
        picking = true;
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, outputUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 1);
        } catch (RuntimeException unavailable) {
            finish();
        }
    }

    private void openGallery() {
        picking = true;
        try {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), 2);
        } catch (RuntimeException unavailable) {
            finish();
        }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Some camera apps report success without writing anything.
        if (request == 1 && result == RESULT_OK && output.length() > 0) {
            setResult(RESULT_OK, new Intent().putExtra("source", "camera").setData(outputUri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } else if (request == 2 && result == RESULT_OK && data != null
                && (data.getData() != null || data.getClipData() != null)) {
            Intent picked = new Intent().putExtra("source", "gallery")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            picked.setData(data.getData());
            picked.setClipData(data.getClipData());
            setResult(RESULT_OK, picked);
        }
        finish();
    }
}
