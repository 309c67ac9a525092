/*
 * Hands out one shared ResolutionPathsHandler, created on the first request inside a lock on the
 * class.
 */
package it.ixnenex.transfer;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/** @brief Lazily created singleton bound to the application context. */
@SuppressWarnings("unused")
public class ResolutionPathsHandler {

    private static ResolutionPathsHandler instance = null;
    private ResolutionPathsHandler(Context appContext){

        new HashMap<>();
    }

    public static ResolutionPathsHandler getInstance(Context context){

        // A null context always throws, even after the instance exists.
        if(context == null ) {throw new IllegalArgumentException("missing params");}

        if(instance == null) {
            synchronized (ResolutionPathsHandler.class) {
                if(instance == null) {
                    // Only the application context is passed in. Later calls get this same
                    // instance, whatever context they supply.
                    instance = new ResolutionPathsHandler(context.getApplicationContext());
                    Log.d("ResolutionPathsHandler", "new singleton instance ready");
                }else {return instance;}
            }
        }
        return instance;
    }
}
