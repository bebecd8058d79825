package iptv.escom.ott.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import iptv.escom.ott.R;
import iptv.escom.ott.models.Constants;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Sign-in screen: the operator's code goes to the portal's login and an active subscription loads
 * the channels and guide (checkAndLoad, which MainActivity also runs with the saved code).
 */
public class LoginActivity extends AppCompatActivity {

    public static String TOKEN;
    public static String code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        final EditText aCodeText = findViewById(R.id.code);
        Button aOk = findViewById(R.id.ok);
        aOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                code = aCodeText.getText().toString().trim();
                checkAndLoad(LoginActivity.this);
            }
        });
    }

    /**
     * The sign-in chain of LoginActivity and MainActivity: the portal's login (cmd=login) with the
     * operator's code (typed, or the saved one), which hands out TOKEN, then, only for an active
     * subscription, the full load by GetEPG from aContext. An inactive one stops at
     * CheckActiveUser's dialog; a code the portal does not know shows wrong_code, a failed
     * request no_internet, and either sends any other screen back to LoginActivity.
     */
    public static void checkAndLoad(final AppCompatActivity aContext) {
        new CheckActiveUser(aContext) {
            @Override
            protected void onPostExecute(Boolean anActive) {
                super.onPostExecute(anActive);
                if (anActive) {
                    new GetEPG(aContext).execute(Constants.TV_PORTAL + "?token=" + TOKEN + "&device_uuid="
                            + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=tv&vendor=gnt&prog_days=7");
                } else if (!"success".equals(result)) {
                    showSignInError(aContext, result);
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // A reply without "token" (or no reply) cancels the check; result tells which.
                showSignInError(aContext, result);
            }
        }.execute(Constants.TV_PORTAL + "?token=" + code + "&user=" + MainActivity.DEVICE_UUID + "@tv-portal.example"
                + "&password=YOUR_PASSWORD" + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=login");
    }

    private static void showSignInError(AppCompatActivity aContext, String aResult) {
        Toast.makeText(aContext, "error".equals(aResult) ? R.string.wrong_code : R.string.no_internet, Toast.LENGTH_LONG).show();
        if (!(aContext instanceof LoginActivity)) {
            aContext.startActivity(new Intent(aContext, LoginActivity.class));
            aContext.finish();
        }
    }

    /**
     * The MAC address of eth0 (else of the first interface that has one) as XX:XX:XX:XX:XX:XX, or
     * "" when there is none. It uses no Context, since CheckActiveUser calls it on a new instance.
     */
    public String getEthernetMacAddress() {
        try {
            NetworkInterface anInterface = NetworkInterface.getByName("eth0");
            if (anInterface == null || anInterface.getHardwareAddress() == null) {
                anInterface = null;
                for (NetworkInterface aNext : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (aNext.getHardwareAddress() != null && aNext.getHardwareAddress().length > 0) {
                        anInterface = aNext;
                        break;
                    }
                }
            }
            StringBuilder aMac = new StringBuilder();
            for (byte aByte : anInterface.getHardwareAddress()) {
                if (aMac.length() > 0) {
                    aMac.append(":");
                }
                aMac.append(String.format("%02X", aByte));
            }
            return aMac.toString();
        } catch (Exception e) {
            // No interface with an address (anInterface stays null) or no access to them.
            return "";
        }
    }
}
