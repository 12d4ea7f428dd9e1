/*
 * Splash screen that initializes the SDK before the activity's own setup, opens Main_Activity,
 * closes itself, and then records the launch, which still runs after finish().
 */
package com.miveno.mcredstone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.AppTracker;

import startup.SdkInitializer;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle){

        SdkInitializer.init(this);

        super.onCreate(bundle);
        startActivity(new Intent(this, Main_Activity.class));
        finish();
        AppTracker.trackLaunch(this);
    }
}
