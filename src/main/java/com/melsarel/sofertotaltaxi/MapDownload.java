/*
 * Shows a progress dialog while a background task streams the zip from R.string.map_url and writes
 * each file entry into the map folder. onPostExecute then closes the dialog and either returns
 * RESULT_OK at once or shows an error alert. Closing that alert returns RESULT_CANCELED. The
 * result is the only thing the caller receives.
 */
package com.melsarel.sofertotaltaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads R.string.map_url, a zip of the offline map file and the GraphHopper graph, and unpacks
 * it into the map_directory folder on external storage. RESULT_OK makes Map reload the map.
 */
public class MapDownload extends Activity {
    ProgressDialog dialogGlobal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog stays up until onPostExecute dismisses it, whether the download worked or
        // not.
        dialogGlobal = ProgressDialog.show(this, "", getString(R.string.Loading), true);
        new DownloadTask().execute(getString(R.string.map_url));
    }

    private class DownloadTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... url) {
            // The folder is the external storage root plus map_directory.
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.map_directory));
            HttpURLConnection conn = null;
            try {
                // The return value of mkdirs is ignored. If the folder cannot be made,
                // FileOutputStream throws later, and that exception ends in the failure branch.
                dir.mkdirs();
                conn = (HttpURLConnection) new URL(url[0]).openConnection();
                // The connection waits 15 s to connect and 30 s for each read. A timeout throws
                // and becomes a false result.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                ZipInputStream zip = new ZipInputStream(conn.getInputStream());
                byte[] buffer = new byte[65536];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Only the last part of an entry's path is kept, so every file lands directly
                    // in the folder. For example, "graph/nodes" becomes dir/nodes, and a later
                    // entry with the same file name overwrites an earlier one.
                    OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()));
                    int read;
                    // read returns -1 at the end of the current entry. The inner loop therefore
                    // copies exactly one entry before getNextEntry moves on.
                    while ((read = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                }
                zip.close();
                return true;
            } catch (Exception e) {
                Log.e("melsarel", "MapDownload Error: " + e.getMessage());
                return false;
            } finally {
                // The connection is disconnected on success and on failure alike.
                if (conn != null) conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            dialogGlobal.dismiss();
            // doInBackground returns only true or false, so unboxing cannot meet null.
            if (ok) {
                setResult(RESULT_OK);
                finish();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(MapDownload.this);
                alert.setTitle(getString(R.string.Error));
                alert.setMessage("Harta nu a putut fi descarcata.");
                alert.setCancelable(false);
                alert.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                alert.show();
            }
        }
    }
}
