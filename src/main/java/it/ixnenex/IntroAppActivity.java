/*
 * Shows the intro layout and records, on leaving, that it has been seen.
 */
package it.ixnenex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.download2.PreferenceStore;

/**
 * First-run screen started by MainRouterActivity while "tdownloader_preference_shown_tutorial" is
 * unset. It shows the app's name and what it does; when the user leaves it by its button or by
 * Back, it marks the tutorial as shown, so the next start goes on to the storage migration check,
 * and returns to the caller.
 */
public class IntroAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_activity);
        // the button leaves the screen as Back does
        findViewById(R.id.btn_intro_start).setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onBackPressed() {
        // The flag is written only on leaving, so a user whose app is killed while on this screen
        // sees it again on the next start.
        PreferenceStore.getInstance(this, "tdownloader_preference").put("tdownloader_preference_shown_tutorial", true);
        finish();
    }
}
