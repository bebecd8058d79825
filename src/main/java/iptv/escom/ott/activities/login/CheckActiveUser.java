/*
 * Asks the portal whether this device's subscription is active, and shows a blocking dialog when
 * it is not. doInBackground fetches the URL passed as the first parameter and reads "result",
 * "active" and "token" from the reply. It copies the token into the static TOKEN fields and the
 * "PREF_TOKEN" preference file, then returns whether the account is active. onPostExecute then
 * runs on the UI thread and, for a "success" reply with inactive status, shows a dialog with
 * Reload and Exit buttons. Any failure cancels the task, so the dialog is skipped and a caller of
 * get() receives an exception.
 */
package iptv.escom.ott.activities.login;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import iptv.escom.ott.DemoUtil;
import iptv.escom.ott.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class CheckActiveUser extends AsyncTask<String, Void, Boolean> {
    String JSON;
    String result;
    boolean noConnection;
    /**
     * Stays false unless the reply says "success" and "active" is 1. It is both returned to
     * callers and read again in onPostExecute.
     */
    boolean active = false;
    AppCompatActivity context;
    private SharedPreferences prefs;
    /**
     * Token from this reply, kept so the Reload button can hand it back to LoginActivity.
     */
    String token;

    public CheckActiveUser(AppCompatActivity context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        OkHttpClient.Builder aBuilder = new OkHttpClient.Builder();
        // Connect, write and read each time out after 40 seconds; a timeout throws and ends in the
        // catch below.
        aBuilder.connectTimeout(40, TimeUnit.SECONDS).writeTimeout(40, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS);
        OkHttpClient aOkHttpClient = aBuilder.build();
        Request aRequest = new Request.Builder().url(urls[0]).build();
        try {
            Response aResponse = aOkHttpClient.newCall(aRequest).execute();
            // string() reads the whole body at once. A missing body or text that is not JSON
            // throws and ends in the catch.
            JSON = aResponse.body().string();
            JSONObject jObj = new JSONObject(JSON);
            result = jObj.getString("result");
            if (result.equals("success")){
                // Any other result leaves active false. A missing "active" makes getInt throw, so
                // a reply such as {"result":"success","token":"t"} cancels the task.
                active = jObj.getInt("active") == 1;
            }
            // The token is read whatever the result is, so a reply without "token" throws and
            // cancels the task even when the result is "error".
            token = jObj.getString("token");
            // These static fields are shared: ExecuteUpdateCache sends DemoUtil.TOKEN and GetEPG
            // sends LoginActivity.TOKEN on their next requests.
            LoginActivity.TOKEN = token;
            DemoUtil.TOKEN = token;
            LoginActivity.TOKEN = token;
            // This uses the private preference file "PREF_TOKEN" and a key of the same
            // name. apply() writes it asynchronously.
            context.getSharedPreferences("PREF_TOKEN",Context.MODE_PRIVATE).edit().putString("PREF_TOKEN",token).apply();

            return active;
        } catch (Exception e) {
            // Cancelling from inside doInBackground makes AsyncTask call onCancelled instead of
            // onPostExecute, so no dialog appears. It also makes get() on this task throw
            // CancellationException.
            cancel(true);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // Putting the constant first handles a null result. The dialog appears only when the
        // portal answered "success" and active was not 1.
        if ("success".equals(result) && !active) {
            LoginActivity acc = new LoginActivity();
            String mac = acc.getEthernetMacAddress();
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.toast_message);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // BOTTOM (0x50) and CENTER_HORIZONTAL (0x01) share no bits, so their sum equals their
            // OR, 0x51, which places the dialog at the bottom centre.
            dialog.getWindow().setGravity(Gravity.BOTTOM + Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView message = dialog.findViewById(R.id.message);
            message.setText(context.getResources().getString(R.string.no_active_subscription));
            TextView message1 = dialog.findViewById(R.id.message1);
            message1.setText(context.getResources().getString(R.string.no_active_subscription1));
            TextView message2 = dialog.findViewById(R.id.message2);
            // The third line shows the string returned by getEthernetMacAddress.
            message2.setText(mac);


            LinearLayout buttons_toast_container = dialog.findViewById(R.id.butoons_toast_container);
            buttons_toast_container.setVisibility(View.VISIBLE);
            Button reload = dialog.findViewById(R.id.reload);
            // Focus starts on Reload, so key presses begin there.
            reload.requestFocus();
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Reload restarts the login flow with this reply's token and finishes the
                    // current activity.
                    LoginActivity.TOKEN = token;
                    context.startActivity(new Intent(context, LoginActivity.class));
                    context.finish();
                }
            });
            Button exit = dialog.findViewById(R.id.exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // From API 16 onward, finishAffinity closes this task's activities; older
                    // releases finish this activity and then kill the process.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        context.finishAffinity();
                    } else {
                        context.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
            });
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    try {
                        // Only the Back key's ACTION_DOWN acts, exiting the app just like the Exit
                        // button. Only Back is consumed; the other keys reach Reload and Exit.
                        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                context.finishAffinity();
                            } else {
                                context.finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        }
                    } catch (Exception e) {
                        //Ignored
                    }
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });

            // Showing a dialog on the window of a finishing activity fails with BadTokenException,
            // so the dialog is skipped in that case.
            if (context != null && !context.isFinishing()) {
                dialog.show();
            }
        }
    }

}
