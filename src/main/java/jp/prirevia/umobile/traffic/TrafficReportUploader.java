/*
 * Uploads every .json file in app-specific external storage to one URL, one at a time: each
 * upload's callback deletes the sent file, advances currentIndex and starts the next. The first
 * failure stops the chain and is passed to the listener; finishing all files, or having none,
 * reports null.
 */
package jp.prirevia.umobile.traffic;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

import jp.prirevia.umobile.net.UmobileClient;

public class TrafficReportUploader {
    Context context;
    OnUploadFinishListener listener;

    File[] files;
    int currentIndex;
    String url;

    public interface OnUploadFinishListener {
        public void onUploadFinish(Exception e);
    }

    public TrafficReportUploader(Context context) {
        this.context = context;
    }

    public void startUpload(String url, OnUploadFinishListener listener) {
        this.listener = listener;

        this.url = url;
        this.files = uploadFiles(this.context);
        this.currentIndex = 0;
        this.uploadCurrentFile();
    }

    void uploadCurrentFile() {
        if (this.currentIndex >= this.files.length) {
            // すべてアップロードし終わったのでコールバックする
            this.callOnFinish(null);
            return;
        }

        final UmobileClient client = UmobileClient.defaultClient(this.context);

        client.uploadFile(this.url, this.files[this.currentIndex],
            new UmobileClient.OnUploadFinishListener() {

                @Override
                public void onUploadFinish(String response, Exception e) {
                    if (e != null) {
                        callOnFinish(e);
                        return;
                    }

                    // delete uploaded file
                    files[currentIndex].delete();

                    currentIndex++;
                    uploadCurrentFile();
                }
            }
        );
    }

    void callOnFinish(Exception e) {
        if (this.listener != null) {
            this.listener.onUploadFinish(e);
        }
    }

    public static File[] uploadFiles(Context context) {
        File dir = context.getExternalFilesDir(null);
        // With external storage unavailable there is nothing to upload.
        if (dir == null) {
            return new File[0];
        }
        return dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                return file.isFile() && file.getName().endsWith(".json");
            }
        });
    }
}
