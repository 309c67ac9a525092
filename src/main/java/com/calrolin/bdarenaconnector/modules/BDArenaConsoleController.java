package com.calrolin.bdarenaconnector.modules;

import android.content.Context;
import android.content.Intent;

/**
 * Entry point that starts BDArenaConsoleActivity, gated on its static isRunning flag.
 */
public class BDArenaConsoleController {

    private static BDArenaConsoleController instance;

    // +----------------------------------------------------------------------------
    // | Public methods
    // +----------------------------------------------------------------------------

    /**
     * Method to get the shared instance of the Arena
     * 
     * @return A reference to the shared instance.
     */
    public static BDArenaConsoleController getInstance() {
        // Created on first call and reused afterwards; the private constructor leaves this as the
        // only way to get an instance.
        if (instance == null) {
            instance = new BDArenaConsoleController();
        }
        return instance;
    }

    /**
     * Method to start the Arena Console.
     * 
     * @param currentActivityContext
     *            Current context of the activity.
     */
    public void initArenaConsole(Context currentActivityContext) {
        // No launch while the console is resumed. The intent carries no flags, so the context
        // should be an Activity.
        if (!BDArenaConsoleActivity.isRunning) {
            Intent intent = new Intent(currentActivityContext, BDArenaConsoleActivity.class);
            currentActivityContext.startActivity(intent);
        }
    }

    /**
     * Method to determine if the arena console is currently visible.
     * 
     * @return If the arena console is visible.
     */
    public boolean isVisible() {
        // True only between the activity's onResume and its next onPause or onStop.
        return BDArenaConsoleActivity.isRunning;
    }

    // +----------------------------------------------------------------------------
    // | Private methods
    // +----------------------------------------------------------------------------

    /**
     * Constructor of the class.
     */
    private BDArenaConsoleController() {
        super();
    }
}
