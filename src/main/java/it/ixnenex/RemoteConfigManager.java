package it.ixnenex;

import com.google.firebase.remoteconfig.a;
import com.google.firebase.remoteconfig.c_2;

import i.a.z;

import it.ixnenex.amerigo.R;
import it.ixnenex.tdownloader.TDownloadedApplication;

public class RemoteConfigManager {

    private static RemoteConfigManager instance;
    private a remoteConfig;

    private RemoteConfigManager() {
        TDownloadedApplication.getInstance();
        remoteConfig = a.a();
        c_2.a configSettingsBuilder = new c_2.a();
        configSettingsBuilder.b(false);
        configSettingsBuilder.d(86400L);
        c_2 configSettings = configSettingsBuilder.a();
        remoteConfig.d(R.xml.remote_config_defaults);
        remoteConfig.c(configSettings);
    }

    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public z<Boolean> isRemoteFlagEnabled() {
            return z.s(false);
    }


}
