/*
 * Shows how many entries are stored and uploads all of them as JSON to a sync server whose host
 * and port come from the preferences. Each uploaded entry is deleted only when the server answers
 * with status 200. onStart, and the end of every upload, call updateText, which counts the rows
 * through the content resolver and enables the export button only when at least one exists.
 * onClickExport checks connectivity and starts ExportDataTask with true. The task does the network
 * work off the UI thread, and after a failed first run it starts itself again with false, so a
 * second failure shows the error instead of retrying.
 */
package de.pelbebex.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.google.gson.GsonBuilder;

import de.pelbebex.android.db.Entry;
import de.pelbebex.android.db.ExportData;
import de.pelbebex.android.json.DateTypeAdapter;
import de.pelbebex.android.util.TimeoutUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

public class ExportActivity extends SherlockActivity {

    private TextView mProgressText;
    private Button mExportButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(ExportActivity.this,
                getString(R.string.BUGSENSE_KEY));

        setContentView(R.layout.activity_export);

        // Both views are kept in fields because updateText, called from onStart and from the task,
        // changes them, so they must be set before onStart runs.
        mProgressText = (TextView) findViewById(R.id.export_text);
        mExportButton = (Button) findViewById(R.id.btn_export);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recounts on every return to the screen, so the text and button state match entries added
        // or removed while another activity was in front.
        updateText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.export, menu);
        return true;
    }

    /**
     * Has the View signature of a click handler; the view argument is not used.
     */
    public void onClickExport(View view) {

        if (isNetworkAvailable()) {
            // The true argument permits exactly one automatic retry, handled in onPostExecute.
            new ExportDataTask().execute(true);
        } else {
            Toast.makeText(this, getString(R.string.no_network_msg), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;

        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            returnValue = true;
            break;
        case R.id.menu_settings:

            // Devices above API 10 get SettingsActivity; API 10 and lower get SettingsActivityV10.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                startActivity(new Intent(ExportActivity.this, SettingsActivity.class));
            } else {
                startActivity(new Intent(ExportActivity.this, SettingsActivityV10.class));
            }

            returnValue = true;
            break;
        case R.id.menu_help:

            startActivity(new Intent(ExportActivity.this, HelpActivity.class));

            returnValue = true;
            break;

        default:
            // Any item not handled above goes to the superclass, and its return value is passed on
            // unchanged.
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }


    private String getUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String host = prefs.getString(getString(R.string.pref_key_sync_ip), null);
        String port = prefs.getString(getString(R.string.pref_key_sync_port), null);

        String schema = getString(R.string.pref_url_schema);
        String path = getString(R.string.pref_export_url_path);

        String url = schema + "://" + host + ":" + port + path;
        if (TextUtils.isEmpty(port)) {
            url = schema + "://" + host + path;
        }

        return url;
    }

    private void updateText() {
        Cursor cursor = null;
        try {

            // The projection makes SQL count the rows, so a single row with one integer comes back
            // instead of every entry.
            cursor = getContentResolver().query(Entry.CONTENT_URI, new String[] { "count(*) as _count" }, null, null, null);
            // With no result row, the text and button keep their previous state.
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                mProgressText.setText(getResources().getQuantityString(R.plurals.number_of_entries, count, count));
                mExportButton.setEnabled(count > 0);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

    }

    /**
     * Returns false both when there is no active network, where getActiveNetworkInfo returns null,
     * and when the active one is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Carries the outcome from the background thread to onPostExecute; rerunOnError holds the flag
     * passed to execute.
     */
    private static class ExportResult {
        public boolean success;
        public String errorMsg;
        public boolean rerunOnError = false;
    }

    /**
     * The Boolean parameter is the retry flag. Entry is declared as the progress type, but no
     * progress is published in this class.
     */
    private class ExportDataTask extends AsyncTask<Boolean, Entry, ExportResult> {

        private Dialog dialog;

        @Override
        protected void onPreExecute() {

            // Shows an indeterminate dialog on the UI thread before the work begins; onPostExecute
            // dismisses it as its last step.
            dialog = ProgressDialog
                    .show(
                            ExportActivity.this,
                            ExportActivity.this.getString(R.string.dialog_exporting_data_title),
                            ExportActivity.this.getString(R.string.dialog_exporting_data_msg),
                            true);
        }

        @Override
        protected ExportResult doInBackground(Boolean... params) {
            ExportResult result = new ExportResult();
            // Every execute call in this class passes exactly one value, so params[0] always
            // exists.
            result.rerunOnError = params[0];

            Cursor cursor = null;
            try {

                // A null projection reads all columns of every stored entry, which the loop below
                // turns into Entry objects.
                cursor = getContentResolver().query(Entry.CONTENT_URI, null, null, null, null);

                // The list is presized to the row count, so it does not grow while filling.
                List<Entry> entries = new ArrayList<Entry>(cursor.getCount());
                while (cursor.moveToNext()) {

                    Entry entry = Entry.fromCursor(cursor);

                    entries.add(entry);
                }

                ExportData data = new ExportData();
                data.setEntries(entries);

                // The request sends JSON, accepts a JSON or plain-text reply and asks for gzip
                // compression.
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setAccept(Arrays.asList(
                        new MediaType("application", "json"),
                        new MediaType("text", "plain")
                ));
                requestHeaders.setContentType(new MediaType("application", "json"));
                requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);

                HttpEntity<ExportData> requestEntity = new HttpEntity<ExportData>(data, requestHeaders);

                // Gson is also registered for text/plain and text/html, so it can convert bodies
                // labelled with those types too.
                GsonHttpMessageConverter messageConverter = new GsonHttpMessageConverter();
                messageConverter.setSupportedMediaTypes(Arrays.asList(
                        new MediaType("application", "json"),
                        new MediaType("text", "plain"),
                        new MediaType("text", "html")
                ));

                GsonBuilder builder = new GsonBuilder();
                // Date fields go through DateTypeAdapter instead of Gson's default date format.
                builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
                messageConverter.setGson(builder.create());

                RestTemplate restTemplate = new RestTemplate();
                // Applies the shared timeout, so an unresponsive server ends in an exception
                // caught below instead of blocking the task.
                TimeoutUtil.setTimeout(restTemplate.getRequestFactory(), TimeoutUtil.TIMEOUT);
                // Both converters are appended to the template's defaults; the String converter
                // reads the reply body for the String.class response type.
                restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
                restTemplate.getMessageConverters().add(messageConverter);
                // Any status other than 200 counts as an error, but handleError does nothing, so
                // exchange returns the response instead of throwing and the check below decides.
                restTemplate.setErrorHandler(new ResponseErrorHandler() {
                    @Override
                    public boolean hasError(
                            final ClientHttpResponse response)
                            throws IOException {
                        return response.getRawStatusCode() != 200;
                    }

                    @Override
                    public void handleError(
                            final ClientHttpResponse response) {
                    }
                });

                String url = getUrl();
                // The empty map supplies no URI template variables.
                ResponseEntity<String> responseEntity = restTemplate.exchange(url, HttpMethod.POST, requestEntity, String.class,
                        new HashMap<String, String>());

                if (responseEntity != null && HttpStatus.OK.equals(responseEntity.getStatusCode())) {

                    // Deletes only the exported entries; one stored after the cursor above was
                    // read stays for the next export.
                    for (Entry entry : entries) {
                        // Deletes each row by its item URI, the base URI with the id appended, for
                        // example base/42 for id 42.
                        getContentResolver().delete(Uri.withAppendedPath(Entry.CONTENT_ID_URI_BASE,
                                Long.toString(entry.getId())), null, null);
                    }
                    result.success = true;
                } else {
                    // A non-200 reply leaves every entry stored and reports a web-service error
                    // rather than a network error.
                    result.success = false;
                    result.errorMsg = ExportActivity.this.getString(R.string.error_webservice);
                }
            } catch (Exception e) {
                // Connection failures, timeouts and conversion errors all land here. They are
                // reported and logged, and no entry is deleted.
                BugSenseHandler.sendException(e);

                result.success = false;
                result.errorMsg = ExportActivity.this.getString(R.string.network_error_msg);

                Log.e("webservice", e.getLocalizedMessage(), e);
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            if (result != null && result.success) {
                Toast.makeText(ExportActivity.this, ExportActivity.this.getString(R.string.export_success_msg),
                        Toast.LENGTH_LONG).show();
            } else {

                // On a first failure the flag is true, and a new task runs with false. The
                // sequence therefore makes at most two attempts and shows errorMsg only after the
                // second one fails.
                if (result.rerunOnError) {
                    System.out.println("Rerun on error");
                    // The new task opens its own dialog in onPreExecute before this task's dialog
                    // is dismissed below.
                    new ExportDataTask().execute(false);
                } else {
                    Toast.makeText(ExportActivity.this, result.errorMsg,
                        Toast.LENGTH_LONG).show();
                }
            }

            // Recounts after success or failure, so a successful export normally shows zero
            // entries and disables the button.
            updateText();

            dialog.dismiss();
        }

    }
}
