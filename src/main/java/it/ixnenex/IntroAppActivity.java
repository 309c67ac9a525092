package it.ixnenex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.ixnenex.tdownloader.download2.PreferenceStore;

/**
 * First-run screen started by MainRouterActivity while "tdownloader_preference_shown_tutorial" is
 * unset. It marks the tutorial as shown, so the next start goes on to the storage migration check,
 * and returns to the caller.
 */
public class IntroAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore.getInstance(this, "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        finish();
    }
}
