/*
 * Downloads the channel and programme guide JSON and loads it into MainActivity's static state.
 * With a channel id it refreshes only that channel through epgController. With -1 it replaces
 * genres, the per-day map and the EPG data, sorts channels when a saved order exists, and starts
 * LoadCatalog. onPreExecute sets the shared dates and creates epgController and epg first, because
 * doInBackground uses them. After a full load, onPostExecute records the update date, schedules
 * ExecuteUpdateCache, and then either opens a screen or refreshes the running player. Network and
 * JSON errors show a toast, reopen LoginActivity and cancel the task.
 */
package iptv.escom.ott.activities.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.EscomHomeActivity;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.adapters.EpgController;
import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.EPGData;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.epg.misc.EPGDataImpl;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEPG extends AsyncTask<String, Void, Void> {

    private String JSON;
    boolean noConnection;
    private SharedPreferences prefs;
    private boolean isUpdate,isExistToday,isNotFinishBeforeUpdate;
    private SimpleDateFormat aDateFormat;
    AppCompatActivity context;
    /**
     * -1 means a full load; any other value limits the run to that one channel.
     */
    private long channel_id;

    /**
     * Initial load: isUpdate is false, so onPostExecute chooses and opens the next screen.
     */
    public GetEPG(AppCompatActivity context) {
        this.context = context;
        isUpdate = false;
        channel_id = -1;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public GetEPG(AppCompatActivity context, boolean aIsUpdate, long channel_id) {
        this.context = context;
        isUpdate = aIsUpdate;
        this.channel_id = channel_id;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onPreExecute() {
        MainActivity.dateToday = new Date();
        MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 86400000);
        MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 86400000);
        MainActivity.todayStr = MainActivity.getDateFormat(MainActivity.dateToday, "dd.MM.yyyy");
        // 86400000 * 6 is 518,400,000 ms, which fits in an int, so lastDate is exactly six days
        // back.
        MainActivity.lastDate = new Date(new Date().getTime() - 86400000 * 6);
        if (MainActivity.epgController == null) {
            MainActivity.epgController = new EpgController(context);
        }
        if (MainActivity.epg == null) {
            MainActivity.epg = new EPG(context);
        }
    }

    @Override
    protected Void doInBackground(String... urls) {
        OkHttpClient.Builder aBuilder = new OkHttpClient.Builder();
        aBuilder.connectTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS);
        OkHttpClient aOkHttpClient = aBuilder.build();
        Request aRequest = new Request.Builder().url(urls[0]).build();
        try {
            Response aResponse = aOkHttpClient.newCall(aRequest).execute();
            JSON = aResponse.body().string();
            JSONObject jObj = new JSONObject(JSON);
            JSONArray aItemsArray = null;
            if (jObj.has("items")) {
                aItemsArray = jObj.getJSONArray("items");
            }
            // cancel(true) inside checkConnectionResult does not end this method. The parsing
            // below still runs; only onPostExecute is replaced by onCancelled.
            checkConnectionResult(jObj,aItemsArray);
            if (channel_id != -1) {
                // A single-channel refresh returns here. onPostExecute then skips the date stamp
                // and the rescheduling because channel_id is not -1.
                MainActivity.epgController.updateChannel(channel_id,aItemsArray);
                return null;
            }
            // A missing "categories" array throws JSONException and takes the toast-and-login path
            // below.
            MainActivity.genres = jObj.getJSONArray("categories");
            // Reset before saving. onPostExecute later checks its size to choose between
            // EscomHomeActivity and MainActivity.
            MainActivity.epgDataToday = new LinkedHashMap<>();
            JSONObject aObjectData = MainActivity.epgController.saveData(jObj);
            Map<EPGChannel, List<EPGEvent>> aData =  MainActivity.epgController.getEPGDataAll(aObjectData);
            // A null or empty result leaves the previous EPG data in place.
            if (aData != null && aData.size() > 0) {
                EPGData aEPGData = new EPGDataImpl(aData);
                MainActivity.epg.setEPGData(aEPGData);
            }
            String aPrefChannels = prefs.getString("PREF_CHANNELS_LIST", "");
            // The default "" means no saved channel order exists, and then no sorting is done.
            if (aPrefChannels != "" && !aPrefChannels.isEmpty() && aPrefChannels.length() > 0) {
                MainActivity.epgController.sortData();
            }
            try {
                // LoadCatalog builds its lists from the EPG data set just above. An exception
                // while starting it is swallowed, so the load still completes.
                new LoadCatalog(context).execute();
            } catch (Exception e) {
            }

        } catch (JSONException e) {
            // Each handler shows its toast and opens LoginActivity on the UI thread, then cancels
            // so that onPostExecute does not run.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Изчакайте няколко секунди докато устройството се свърже към интернет.", Toast.LENGTH_LONG).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            cancel (true);
            e.printStackTrace();
        } catch (SocketException e) {
            // Only socket errors and timeouts set noConnection, and onCancelled clears it again.
            noConnection = true;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            cancel (true);
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            noConnection = true;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            cancel (true);
        } catch (UnknownHostException e) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            e.printStackTrace();
            cancel(true);
        } catch (IOException e) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Изчакайте няколко секунди докато устройството се свърже към интернет.", Toast.LENGTH_LONG).show();
                    context.startActivity(new Intent(context, LoginActivity.class));
                }
            });
            cancel(true);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        if (channel_id == -1) {
            // Full loads only: the date key goes to MainActivity and to LAST_UPDATE_EPG. commit()
            // writes synchronously, and any failure is ignored.
            String date = MainActivity.keyFormatter.format(new Date());
            MainActivity.setIsUpdateEpg(date);
            try {
                prefs.edit().putString("LAST_UPDATE_EPG", date).commit();
            } catch (Exception e) {
            }
            // This schedules the next daily refresh and closes the loop with ExecuteUpdateCache.
            // THREAD_POOL_EXECUTOR runs it without waiting behind tasks queued on the default
            // serial executor.
            new ExecuteUpdateCache(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        }
        if (!isUpdate) {
            // Non-empty guide data sets isUpdateCatalog and opens EscomHomeActivity; otherwise
            // MainActivity opens.
            if ( MainActivity.epgDataToday != null && MainActivity.epgDataToday.size() > 0) {
                MainActivity.isUpdateCatalog = true;
                Intent intent = new Intent(context, EscomHomeActivity.class);
                context.startActivity(intent);
            }
            else {
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
            }
        }
        else {
            // Background refreshes switch no screens; they only tell a live, non-finishing player
            // to update.
            if (MainExoPlayerActivity.activity != null && !MainExoPlayerActivity.activity.isFinishing()) {
                MainExoPlayerActivity.activity.updateDate();
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (noConnection == true) {
            noConnection = false;
        }
    }

    /**
     * Applies only when started from LoginActivity. A missing "result" or "items" opens
     * MainActivity. An "error" result or empty items reopens LoginActivity. Neither saves the code
     * and token.
     */
    private void checkConnectionResult(JSONObject jObj,JSONArray aItemsArray) throws JSONException {
        // For any other activity, no check is made and nothing is saved.
        if (context instanceof LoginActivity) {
                if (!jObj.has("result") || !jObj.has("items")) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Няма ЕПГ", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                    context.startActivity(new Intent(context, MainActivity.class));
                    return;
                }
            String aResult = jObj.getString("result");
                if (aResult.equals("error") || aItemsArray == null || aItemsArray.length() == 0) {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, "Грешен код", Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                    context.startActivity(new Intent(context, LoginActivity.class));
                    return;
                }
            // Only a reply with items and a result other than "error" reaches this write.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_EMAIL", LoginActivity.code).putString("PREF_TOKEN", LoginActivity.TOKEN).apply();
        }
    }
}
