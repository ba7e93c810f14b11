/*
 * Opens one file whose path arrives in the EXTRA_APPLICATION_EXCUTE intent extra, choosing a
 * handler by the kind of file. onCreate checks the path first: a missing or empty path, or a file
 * that does not exist, shows a toast and finishes. applicationExcute then sends images to a
 * viewer, after a media scan unless the path is hidden. Zip files go to ZipFileView, psf and dhf
 * files to a plain ACTION_VIEW, and anything else to ACTION_VIEW with the MIME type FileItem
 * reports. When no activity can take an intent, the shared mNoApplicationToast is shown.
 */
package com.almero.hc.filemanager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.almero.hc.filemanager.search.engine.FileItem;

import java.io.File;

public class ShortcutFileActor extends Activity {
    /**
     * Intent extra key whose string value is the path of the file to open.
     */
    public static final String EXTRA_APPLICATION_EXCUTE = "com.almero.hc.filemanager.FileManager.APPLICATION_EXCUTE";

    private Toast mNoApplicationToast;
    private FileItem mFileItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Built once, before applicationExcute runs, because each of its branches may show it,
        // including the scan callback that runs later.
        mNoApplicationToast = Toast.makeText(this, R.string.no_available_file,
                Toast.LENGTH_SHORT);

        Intent intent = getIntent();
        // A null intent falls through without showing a toast or finishing.
        if (intent != null) {
            String path = intent
                    .getStringExtra(ShortcutFileActor.EXTRA_APPLICATION_EXCUTE);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    applicationExcute(file);
                } else {
                    Toast.makeText(this, R.string.no_exist_file,
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, R.string.no_exist_file, Toast.LENGTH_SHORT)
                        .show();
                finish();
            }

        }
    }

    @Override
    protected void onDestroy() {
        if (mNoApplicationToast != null) {
            mNoApplicationToast = null;
        }
        super.onDestroy();
    }

    private void applicationExcute(final File f) {
        Intent intent = new Intent();
        Uri uri = Uri.fromFile(f);
        mFileItem = new FileItem(f);
        String type = null;
        // 이미지 파일은 갤러리를 실행시킴
        if (mFileItem.isImageFile()) {
            // 숨김 경로의 파일은 ACTION_VIEW Action과 image/* 타입으로 갤러리를 호출
            if (mFileItem.haveHiddenPath()) {
                intent.setAction(Intent.ACTION_VIEW).setDataAndType(uri,
                        "image/*");
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    mNoApplicationToast.show();
                }
                // 일반파일은 미디어 스캔 후 ACTION_VIEW Action으로 갤러리를 호출
            } else {
                // The anonymous client's instance initializer connects as soon as the object is
                // built, so creating it starts the whole chain. The connection triggers scanFile
                // in onMediaScannerConnected, and onScanCompleted then opens the Uri the scanner
                // returns, not the file Uri, before disconnecting.
                MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
                    private MediaScannerConnection msc = null;

                    {
                        msc = new MediaScannerConnection(
                                ShortcutFileActor.this.getApplicationContext(),
                                this);
                        msc.connect();
                    }

                    public void onMediaScannerConnected() {
                        msc.scanFile(mFileItem.getFile().getAbsolutePath(),
                                null);
                    }

                    public void onScanCompleted(String path, Uri uri) {
                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                .setData(uri);
                        intent.putExtra("SingleItemOnly", false);
                        intent.putExtra("mediaTypes", 1);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            mNoApplicationToast.show();
                        }
                        // Reached after both a successful start and the not-found toast, because
                        // the catch block does not return.
                        msc.disconnect();
                    }
                };
            }
        } else if (mFileItem.getExt().equalsIgnoreCase("zip")) {
            // This branch and the missing-file branches are the only ones that finish this
            // activity; the path travels in the "zip" extra.
            intent = new Intent(ShortcutFileActor.this, ZipFileView.class);
            intent.putExtra("zip", mFileItem.getFile().getAbsolutePath());
            startActivity(intent);
            finish();
        } else if (mFileItem.getExt().equalsIgnoreCase("psf")
                || mFileItem.getExt().equalsIgnoreCase("dhf")) {
            intent.setAction(Intent.ACTION_VIEW);
            // Passes an empty type string with the file Uri and normalizes them, unlike the other
            // branches, which set a concrete type.
            intent.setDataAndTypeAndNormalize(uri, "");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                mNoApplicationToast.show();
            }
            // 일반파일.
        } else {
            type = mFileItem.getMimeType(getApplicationContext());
            // A null or empty type leaves nothing to match a handler against, so the toast is
            // shown and no activity is started.
            if (type != null && type.length() > 0) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, type);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    mNoApplicationToast.show();
                }
            } else {
                mNoApplicationToast.show();
            }
        }
    }
}
