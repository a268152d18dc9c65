/*
 * A preference whose confirmation dialog downloads chart-of-accounts entries and accounts from the
 * sync server and replaces the local tables with them. It also persists a boolean recording the
 * import outcome. onDialogClosed checks connectivity, builds the URL from the stored host and
 * port, and starts DownloadAccountsTask. The task shows a progress dialog, GETs ImportData as
 * JSON, clears five tables and inserts the received rows. onPostExecute then persists
 * preferenceSetting and hides the dialog. mProgressDialog is shared by showProgressDialog and
 * hideProgressDialog, so a hide must follow its show.
 */
package de.pelbebex.android;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.gson.GsonBuilder;

import de.pelbebex.android.db.Account;
import de.pelbebex.android.db.ChartOfAccountsEntry;
import de.pelbebex.android.db.EarProvider;
import de.pelbebex.android.db.ImportData;
import de.pelbebex.android.json.DateTypeAdapter;
import de.pelbebex.android.util.TimeoutUtil;

import java.net.SocketTimeoutException;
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
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.StringUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class ImportDataDialogPreference extends DialogPreference {

    /**
     * Assigned in showProgressDialog from onPreExecute and dismissed in onPostExecute.
     */
    protected Dialog mProgressDialog;

    public ImportDataDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImportDataDialogPreference(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * False when no network is active, because getActiveNetworkInfo returns null, and false when
     * the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    private void showProgressDialog() {
        mProgressDialog = ProgressDialog
                .show(getContext(), getContext()
                        .getString(R.string.dialog_importing_data_title), getContext()
                        .getString(R.string.dialog_importing_data_msg), true);
    }

    private void hideProgressDialog() {
        mProgressDialog.dismiss();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {

        // Only the positive button starts an import; cancelling does nothing.
        if (positiveResult) {

            if (!isNetworkAvailable()) {
                Toast.makeText(getContext(), getContext().getString(R.string.no_network_msg), Toast.LENGTH_LONG).show();
            } else {

                String host = getSharedPreferences().getString(getContext().getString(R.string.pref_key_sync_ip), null);
                String port = getSharedPreferences().getString(getContext().getString(R.string.pref_key_sync_port), null);

                String schema = getContext().getString(R.string.pref_url_schema);
                String path = getContext().getString(R.string.pref_import_url_path);


                // Same construction as ExportActivity.getUrl, but with the import path. An empty
                // or unset port leaves out the colon and port.
                String url = schema + "://" + host + ":" + port + path;
                if (TextUtils.isEmpty(port)) {
                    url = schema + "://" + host + path;
                }

                new DownloadAccountsTask()
                    .execute(url);
            }

        }

    }

    /**
     * preferenceSetting is the value that onPostExecute persists for this preference; success only
     * decides whether an error toast appears.
     */
    private static class DownloadResult {
        public boolean success;
        public boolean preferenceSetting;
        public String errorMsg;
    }

    private class DownloadAccountsTask extends AsyncTask<String, Void, DownloadResult> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected DownloadResult doInBackground(String... params) {

            DownloadResult result = new DownloadResult();

            String url = params[0];

            try {
                HttpHeaders requestHeaders = new HttpHeaders();
                requestHeaders.setAccept(Arrays.asList(
                        new MediaType("application", "json"),
                        new MediaType("text", "plain")));
                requestHeaders.setAcceptEncoding(ContentCodingType.GZIP);

                // The GET request carries headers only and no body.
                HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);

                GsonHttpMessageConverter messageConverter = new GsonHttpMessageConverter();
                messageConverter.setSupportedMediaTypes(Arrays.asList(
                        new MediaType("application", "json"),
                        new MediaType("text", "plain"),
                        new MediaType("text", "html")
                ));
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new DateTypeAdapter());
                messageConverter.setGson(builder.create());

                // setMessageConverters below replaces the template's default converters entirely,
                // so only these two can read the reply.
                List<HttpMessageConverter<?>> messageConverters = new ArrayList<HttpMessageConverter<?>>();
                messageConverters.add(new StringHttpMessageConverter());
                messageConverters.add(messageConverter);

                RestTemplate restTemplate = new RestTemplate();
                TimeoutUtil.setTimeout(restTemplate.getRequestFactory(), TimeoutUtil.TIMEOUT);
                restTemplate.setMessageConverters(messageConverters);

                // With the default error handler, a 4xx or 5xx reply throws an exception, which
                // the generic catch below handles.
                ResponseEntity<ImportData> responseEntity = restTemplate.exchange(url, HttpMethod.GET, requestEntity, ImportData.class, new HashMap<String, String>());

                // Any other non-OK status stores false and shows the network error, leaving the
                // local tables untouched.
                if (HttpStatus.OK.equals(responseEntity.getStatusCode())) {

                    ImportData data = responseEntity.getBody();

                    // The three link and keyword tables are cleared before Account and
                    // ChartOfAccountsEntry, and only after a successful reply has been received.
                    getContext().getContentResolver().delete(EarProvider.Account2COAEntry.CONTENT_URI, null, null);
                    getContext().getContentResolver().delete(EarProvider.AccountKeyword.CONTENT_URI, null, null);
                    getContext().getContentResolver().delete(EarProvider.Keyword.CONTENT_URI, null, null);
                    getContext().getContentResolver().delete(Account.CONTENT_URI, null, null);
                    getContext().getContentResolver().delete(ChartOfAccountsEntry.CONTENT_URI, null, null);

                    for (ChartOfAccountsEntry coaEntry : data.getChartOfAccountsEntries()) {
                        ContentValues values = coaEntry.getContentValues();
                        // Clears the id so the provider assigns a new local one instead of keeping
                        // the server's id.
                        values.put(BaseColumns._ID, (Long)null);
                        getContext().getContentResolver().insert(ChartOfAccountsEntry.CONTENT_URI, values);
                    }

                    for (Account account : data.getAccounts()) {
                        // Accounts whose account number is null, empty or whitespace are not
                        // inserted.
                        if (StringUtils.hasText(account.getAccountNumber())) {
                            ContentValues values = account.getContentValues();
                            values.put(BaseColumns._ID, (Long)null);
                            getContext().getContentResolver().insert(Account.CONTENT_URI, values);
                        }
                    }

                    result.preferenceSetting = true;
                    result.success = true;
                } else {
                    result.success = false;
                    result.preferenceSetting = false;
                    result.errorMsg = getContext().getString(R.string.network_error_msg);
                }

            } catch (ResourceAccessException e) {
                // A socket timeout keeps a previously stored true. Any other access failure, or a
                // timeout when false was stored, persists false. getPersistedBoolean returns false
                // when nothing is stored yet.
                if (getPersistedBoolean(false) && (e.getCause() instanceof SocketTimeoutException)) {
                    result.preferenceSetting = true;
                } else {
                    result.preferenceSetting = false;
                }
                result.success = false;
                result.errorMsg = getContext().getString(R.string.network_error_msg);

                Log.e("webservice", e.getLocalizedMessage(), e);
            } catch (Exception e) {
                // Covers HTTP error statuses, conversion failures and provider errors; all of them
                // persist false.
                BugSenseHandler.sendException(e);
                result.success = false;
                result.preferenceSetting = false;
                result.errorMsg = getContext().getString(R.string.network_error_msg);

                Log.e("webservice", e.getLocalizedMessage(), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            if (result != null) {
                // persistBoolean writes the value under this preference's key.
                persistBoolean(result.preferenceSetting);
                if (!result.success) {
                    Toast.makeText(getContext(), result.errorMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                persistBoolean(false);
            }

            // The dialog is hidden in both branches.
            hideProgressDialog();

        }

    }

}
