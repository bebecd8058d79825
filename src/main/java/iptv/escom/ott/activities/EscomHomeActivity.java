/*
 * Home screen with two entries that both start MainExoPlayerActivity: the TV entry starts it with
 * no extras and holds the first focus, while the radio entry adds the boolean extra "RADIO", which
 * makes that activity show only its radio screen.
 */
package iptv.escom.ott.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import iptv.escom.ott.R;

/**
 * Home screen after a load: live TV, or radio (MainExoPlayerActivity with the "RADIO" extra).
 */
public class EscomHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_escom_home);
        View aTv = findViewById(R.id.home_tv);
        // Focus is set here so that the remote starts on the TV entry as soon as the screen opens.
        aTv.requestFocus();
        aTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(EscomHomeActivity.this, MainExoPlayerActivity.class));
            }
        });
        findViewById(R.id.home_radio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent anIntent = new Intent(EscomHomeActivity.this, MainExoPlayerActivity.class);
                anIntent.putExtra("RADIO", true);
                startActivity(anIntent);
            }
        });
    }
}
