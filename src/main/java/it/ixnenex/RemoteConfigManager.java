/*
 * Configures Firebase Remote Config once, in the singleton's constructor. It uses defaults from
 * the remote_config_defaults resource and a minimum fetch interval of 86,400 seconds, which is one
 * day.
 */
package it.ixnenex;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import io.reactivex.Single;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        TDownloadedApplication.getInstance();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder configSettingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        configSettingsBuilder.setDeveloperModeEnabled(false);
        configSettingsBuilder.setMinimumFetchIntervalInSeconds(86400L);
        FirebaseRemoteConfigSettings configSettings = configSettingsBuilder.build();
        // Both setters are asynchronous and their tasks are not awaited, so a read right after
        // construction may run before they take effect.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public Single<Boolean> isRemoteFlagEnabled() {
            // Emits false regardless of any fetched value; remoteConfig is not read here.
            return Single.just(false);
    }


}
