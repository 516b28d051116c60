package com.renrilor.anime9;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;

/**
 * Shows the splash layout for SPLASH_DELAY_MILLIS, then opens UserActivity.
 * If Back finishes the splash during the delay, nothing is opened.
 */
public class SplashScreenActivity extends Activity {
    // Set the duration of the splash screen
    private static int SPLASH_DELAY_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Initialized here, before any activity that loads ads is started.
        MobileAds.initialize(this, getResources().getString(R.string.ADMOB_APP_ID));

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                /* Create an Intent that will start the main activity. */
                Intent mainIntent = new Intent(SplashScreenActivity.this, UserActivity.class);
                SplashScreenActivity.this.startActivity(mainIntent);
                // Finishing removes the splash from the back stack, so Back from UserActivity does
                // not return here.
                SplashScreenActivity.this.finish();
            }
        }, SPLASH_DELAY_MILLIS);
    }
}
