/*
 * Uploads the native crash dumps found in a directory to a crash service, one POST per file. The
 * uploads run on a background thread so the caller does not wait on the network. A dump answered
 * with a 2xx status is deleted; any other status or an IOException leaves the file for the next
 * call to init.
 */
package com.qualedex.naga;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the native crash dumps that NativeCrashWriter leaves in its directory to the HockeyApp crash
 * service of the app. A dump is deleted once the service has accepted it, and kept for the next
 * launch otherwise.
 */
class CrashReporter {

    /**
     * Sends the dumps on a background thread. The directory may not exist yet on a first launch,
     * in which case there is nothing to send.
     */
    static void init(Context context, final DefaultHttpClient httpClient, final String appId,
            final String nativeCrashesDir) {
        // listFiles gives null when the directory is missing, so both null and an empty array
        // return without starting a thread.
        final File[] dumps = new File(nativeCrashesDir).listFiles();
        if (dumps == null || dumps.length == 0) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File dump : dumps) {
                    HttpPost post = new HttpPost("https://rink.hockeyapp.net/api/2/apps/" + appId
                            + "/crashes/upload");
                    post.setEntity(new FileEntity(dump, "application/octet-stream"));
                    try {
                        HttpResponse response = httpClient.execute(post);
                        int status = response.getStatusLine().getStatusCode();
                        // Frees the connection for the next dump.
                        EntityUtils.consume(response.getEntity());
                        // A dump is deleted only after a 2xx status; if the delete fails, this is
                        // only logged and the file is sent again next time.
                        if (status >= 200 && status < 300 && !dump.delete()) {
                            Log.i("CrashReporter", "Unable to delete " + dump.getName());
                        }
                    } catch (IOException e) {
                        // One failed upload does not stop the loop; the remaining dumps are still
                        // tried.
                        Log.i("CrashReporter", "Unable to send " + dump.getName());
                    }
                }
            }
        }).start();
    }
}
