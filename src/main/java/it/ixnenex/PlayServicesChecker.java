/*
 * A lazily created single instance that reports whether Google Play services can be used, always
 * checking against the application context. isIabSupported and isFeatureDisabled return fixed
 * values. showErrorDialog shows the platform's resolution dialog for the current availability
 * code.
 */
package it.ixnenex;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import it.ixnenex.tdownloader.TDownloadedApplication;

public class PlayServicesChecker {
    private static PlayServicesChecker instance;
    private PlayServicesChecker(){

    }
    public static PlayServicesChecker getInstance(){
        if (instance==null)
            instance = new PlayServicesChecker();

        return instance;
    }

    public boolean isPlayServicesAvailable(){
        return (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TDownloadedApplication.getAppContext()) == ConnectionResult.SUCCESS);
    }

    public boolean isIabSupported(){
        return true;
    }

    public boolean isFeatureDisabled(){
        return false;
    }

    /**
     * The context is cast to Activity, so callers must pass one; 5001 is passed as the dialog's
     * request code.
     */
    public void showErrorDialog(Context context){
        int googlePlayAvailabilityErrorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(TDownloadedApplication.getAppContext());
        GoogleApiAvailability.getInstance().getErrorDialog((Activity)context, googlePlayAvailabilityErrorCode,
                5001).show();
    }
}
