package com.calrolin.bdarenaconnector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrolin.bdarenaconnector.core.BDArenaAchievements;
import com.calrolin.bdarenaconnector.core.BDArenaChatConnector;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorCore;
import com.calrolin.bdarenaconnector.core.BDArenaConnectorListener;
import com.calrolin.bdarenaconnector.core.BDArenaLeaderboards;
import com.calrolin.bdarenaconnector.core.BDArenaPlayConnector;
import com.calrolin.bdarenaconnector.core.BDArenaPush;
import com.calrolin.bdarenaconnector.data.BDArenaAdClipConfigData;
import com.calrolin.bdarenaconnector.data.BDArenaPlayerData;
import com.calrolin.bdarenaconnector.modules.adv.BDArenaAdvActivity;
import com.calrolin.bdarenaconnector.utils.BDUtils;

/**
 * Facade over BDArenaConnectorCore. Nearly every method forwards to
 * BDArenaConnectorCore.getInstance(), so none of them may be called before initializeWithAppKey
 * has run. The class also receives core callbacks to show auth and achievement badges and to open
 * the ad activity.
 */
public class BDArenaConnector implements BDArenaConnectorCore.BDArenaConnectorCoreListener
{
    private static final String TAG = "BDArenaConnector";
    
    /** Thread locking object **/
    private static final Object mLock = new Object();
    /** BDArenaConnector singleton class instance */
    private static BDArenaConnector mInstance = null;
    /** Android context given on initialization */
    private Context _context;
    
    private BDArenaNotificationsManager notificationsManager;
    
    /**   Returns BDArenaConnector singleton class instance pointer
     *   @return BDArenaConnector
     */
    public static BDArenaConnector getInstance()
    {
        // Before initialization this returns null rather than creating an instance, so callers
        // must check the result or call hasInstance first.
        synchronized (mLock)
        {
            if(mInstance == null)
            {
                Log.d(TAG,
                    "'BDArenaConnector' not initialized yet. To initialize BDArenaConnector, please call 'initializeWithApiKey' class method"
                );
            }
            return mInstance;
        }
    }
    
        //To check instance for null
    /** Checks if BDArenaConnector has been initialized yet
     *   @return True or false
     */
    public static boolean hasInstance()
    {
        synchronized (mLock)
        {
            if(mInstance == null)
                return false;
            return true;
        }
    }
    
        //BDArenaConnector initializer
    /** Initializes BDArenaConnector
     *   @param context Android context
     *   @param appKey application API key
     */
    public static BDArenaConnector initializeWithAppKey(Context context, String appKey, boolean enableSandbox)
    {
        // Only the first call builds the connector. Later calls return the existing instance and
        // ignore their context, appKey and enableSandbox arguments.
        if (mInstance == null)
        {
            // mInstance is assigned before the core exists so the lines below can register it as
            // the core's listener.
            mInstance = new BDArenaConnector(context);
            // The core must be initialized here, before BDArenaConnectorCore.getInstance() is used
            // on the following lines.
            BDArenaConnectorCore.initializeWithAppKey(context, appKey, enableSandbox);
            BDArenaConnectorCore.getInstance().setCoreListener(mInstance);
            // The app must define a string resource named "language". If it is missing,
            // getIdentifier returns 0 and getString throws Resources.NotFoundException.
            int id = context.getResources().getIdentifier("language", "string", context.getPackageName());
            String res_identifier = context.getString(id);
            BDArenaConnectorCore.getInstance().setCurrentLanguage(res_identifier);
            
            BDArenaUISettings.init(context);
        }
        return mInstance;
    }
    
    //Private constructor - singleton rules
    private BDArenaConnector(Context context)
    {
        // The given context is kept for the singleton's whole lifetime. Callbacks later use it for
        // resource lookups and startActivity.
        _context = context;
        // Typefaces the app has already set are kept and only missing ones are loaded. Bold and
        // normal both fall back to the same "copperplate" raw resource.
        if(BDArenaUISettings.getBoldTypeface() == null)
            BDArenaUISettings.setBoldTypeface(
                BDUtils.getFontFromRes(
                    context,
                    _context.getResources().getIdentifier("copperplate", "raw", _context.getPackageName())
                )
            );
        if(BDArenaUISettings.getNormalTypeface() == null)
            BDArenaUISettings.setNormalTypeface(
                BDUtils.getFontFromRes(
                    context,
                    _context.getResources().getIdentifier("copperplate", "raw", _context.getPackageName())
                )
            );
        
        notificationsManager = new BDArenaNotificationsManager();
        
    }
    
    /**
     * Observers are stored by the core; this is a pure forward, so registering here or on the core
     * directly has the same effect.
     */
    public void registerEventsObserver(BDArenaConnectorListener listener)
        { BDArenaConnectorCore.getInstance().registerEventsObserver(listener); }
        
    public void unregisterEventsObserver(BDArenaConnectorListener listener)
        { BDArenaConnectorCore.getInstance().unregisterEventsObserver(listener); }

    /** Returns application API key */
    public String getAppKey()
        { return BDArenaConnectorCore.getInstance().getAppKey(); }
    /** Returns access token for authenticated connection with BDArena Services server */
    public String getAccessToken()
        { return BDArenaConnectorCore.getInstance().getAccessToken(); }
    /** Disables receiving/sending alive messages */
    public void disableAliveThread()
        { BDArenaConnectorCore.getInstance().disableAliveThread(); }
    /** Enables receiving/sending alive messages */
    public void enableAliveThread()
        { BDArenaConnectorCore.getInstance().enableAliveThread(); }
    /** Checks whether connectior is set to run in sandbox mode or not */
    public boolean isRunningInSandbox()
        { return BDArenaConnectorCore.getInstance().isRunningInSandbox(); }
    
    public boolean isOffline()
        { return BDArenaConnectorCore.getInstance().isOffline(); }
    
        //Authorization
    /** Returns whether local player is authenticated (logged in) or not */
    public boolean isLocalPlayerAuthenticated()
        { return BDArenaConnectorCore.getInstance().isLocalPlayerAuthenticated(); }
    /** Forces automatic retry of authorization request if currently requested authorization should fail */
    public void setForceAutoretryIfAuthFails(boolean retry)
        { BDArenaConnectorCore.getInstance().setForceAutoretryIfAuthFails(retry); }
    /** Returns whether automatic retry of failed authorization is forced */
    public boolean isForceAutoretryIfAuthFails()
        { return BDArenaConnectorCore.getInstance().isForceAutoretryIfAuthFails(); }
    
        // If returns something different than zero - the task that we are waiting on to finish
    /** Returns whether value different than zero indicates there is some task waiting for authorization process to be finished */
    public int getTaskInProgress()
        { return BDArenaConnectorCore.getInstance().getTaskInProgress(); }
    
        //Manages player account data
    /** Checks whether local player is registered (has no anonymous account)*/
    public boolean isLocalPlayerRegistered()
        { return BDArenaConnectorCore.getInstance().isLocalPlayerRegistered(); }
    /** Returns locally stored local player profile data */
    public BDArenaPlayerData getLocalPlayerData()
        { return BDArenaConnectorCore.getInstance().getLocalPlayerData(); }
    /** Requests BDArena local player authorization */
    public void requestAuth()
        { BDArenaConnectorCore.getInstance().requestAuth(); }
    /** Sends request to register anonymous player profile with given login, password, nickname, avatar and gender */
    public void registerLocalPlayerProfileWithEmail(
        String email,
        String password,
        String nickname,
        int accountType,
        boolean male,
        byte[] avatar_bytes
    )
        { BDArenaConnectorCore.getInstance().registerLocalPlayerProfileWithEmail(email, password, nickname, accountType, male, avatar_bytes); }
    /** Sends request to update registered player profile with given login, password, nickname, avatar and gender */
    public void updateLocalPlayerProfileWithNickname(
        String nickname,
        String email,
        String password,
        int accountType,
        boolean male,
        byte[] avatar_bytes
    )
        { BDArenaConnectorCore.getInstance().updateLocalPlayerProfileWithNickname(nickname, email, password, accountType, male, avatar_bytes); }
    /** Sends request to delete local player's account */
    public void deleteAccount()
        { BDArenaConnectorCore.getInstance().deleteAccount(); }
    /** Sends local player's logout request */
    public void logout()
        { BDArenaConnectorCore.getInstance().logout(); }
    /** Sends password reset request for this email address */
    public void resetPassword(String email)
        { BDArenaConnectorCore.getInstance().resetPassword(email); }
    /** Requests profile data for array of unique player identifier's AUIDs */
    public void getDataForPlayersWithAuid(java.util.List<Integer> auid_array)
        { BDArenaConnectorCore.getInstance().getDataForPlayersWithAuid(auid_array); }
    /** Requests profile data for unique player identifier AUID */
    public void getDataForPlayerWithAuid(int auid)
        { BDArenaConnectorCore.getInstance().getDataForPlayerWithAuid(auid); }
    
        //Manages other modules
    /** Returns reference to the BDArenaPush module */
    public BDArenaPush getPushConnector()
        { return BDArenaConnectorCore.getInstance().getPushConnector(); }
    /** Returns reference to the BDArenaAchievements module */
    public BDArenaAchievements getAchievementsConnector()
        { return BDArenaConnectorCore.getInstance().getAchievementsConnector(); }
    /** Returns reference to the BDArenaLeaderboards module */
    public BDArenaLeaderboards getLeaderboardsConnector()
        { return BDArenaConnectorCore.getInstance().getLeaderboardsConnector(); }
    /** Returns reference to the BDArenaPlayConnector module */
    public BDArenaPlayConnector getPlayConnector()
        { return BDArenaConnectorCore.getInstance().getPlayConnector(); }
    /** Returns reference to the BDArenaChatConnector module */
    public BDArenaChatConnector getChatConnector()
        { return BDArenaConnectorCore.getInstance().getChatConnector(); }
    
        //Events
    /** Notifies about about incoming auth response */
    @Override
    public void authReceivedForLocalPlayerWithData(BDArenaPlayerData player_data, boolean has_been_changed, boolean changed_accounts)
    {
        //Handle response
        int id;
        // A changed player gets a "welcome back" greeting, with a separate string for registered
        // players who are not male. Otherwise the plain "welcome" string is used.
        if(has_been_changed)
        {
            if(player_data.isRegistered() && !player_data.isMale())
                id = _context.getResources().getIdentifier("welcome_back_f", "string", _context.getPackageName());
            else
                id = _context.getResources().getIdentifier("welcome_back", "string", _context.getPackageName());
        } else
            id = _context.getResources().getIdentifier("welcome", "string", _context.getPackageName());
        
        // player_data must not be null here. For example, a greeting string "Welcome" and nickname
        // "Rex" give "Welcome, Rex".
        String message = _context.getResources().getString(id) + ", " + player_data.getNickname();
        
        // The message is built in every case but is only shown when the response did not switch
        // accounts.
        if(!changed_accounts)
        {
            notificationsManager.showAuthBadgeWithText(_context, message);
        }
    }
    
    @Override
    public void onShowNotificationForEarnedAchievement(String name)
    {
        // The text is the "achievements_earned" string, " : ", then the name. For example, a name
        // "First Win" gives "<string> : First Win". Both this string and the drawable below must
        // exist in the app package.
        int id = _context.getResources().getIdentifier("achievements_earned", "string", _context.getPackageName());
        String message = _context.getString(id) + " : " + name;
        
        
        int res_id = _context.getResources().getIdentifier("bdarenaconnector_notification_achievement_earned", "drawable", _context.getPackageName());
        Drawable drawable = _context.getResources().getDrawable(res_id);
        // Uses the overload that also sets an icon in the badge layout.
        notificationsManager.showAuthBadgeWithText(_context, message, drawable);
    }
    
    
    /** Returns whether the Ad clip skip button stays hidden after the skip delay */
    public boolean advKeepSkipButtonHiddenAfterDelay()
        { return BDArenaConnectorCore.getInstance().advKeepSkipButtonHiddenAfterDelay(); }
        
    /** Returns skip delay for any Ad clip */
    public int getAdClipSkipDelayValue()
        { return BDArenaConnectorCore.getInstance().getAdClipSkipDelayValue(); }
        
    /** Returns skip delay for Ad clip under given testing params */
    public int getAdClipSkipDelayValue(String client_params)
        { return BDArenaConnectorCore.getInstance().getAdClipSkipDelayValue(client_params); }
    
    /** Starts rotation of banner ad */
    public void advBannerStartRotation()
        { BDArenaConnectorCore.getInstance().advBannerStartRotation(); }
    /** Stops rotation of banner ad */
    public void advBannerStopRotation()
        { BDArenaConnectorCore.getInstance().advBannerStopRotation(); }
    /** Disables rotation of given banner ad format */
    public void advDisableRotationForBannerFormat(int banner_type)
        { BDArenaConnectorCore.getInstance().advDisableRotationForBannerFormat(banner_type); }
    /** Enables rotation of given banner ad format */
    public void advEnableRotationForBannerFormat(int banner_type)
        { BDArenaConnectorCore.getInstance().advEnableRotationForBannerFormat(banner_type); }
    /** Returns LinearLayout used for displaying given banner ad format */
    public LinearLayout advGetBannerViewForAdFormat(int banner_type)
        { return BDArenaConnectorCore.getInstance().advGetBannerViewForAdFormat(banner_type); }
    /** Returns LinearLayout used for displaying fullscreen smartphone banner ad */
    public LinearLayout advGetFullscreenSmartphoneBannerView()
        { return BDArenaConnectorCore.getInstance().advGetFullscreenSmartphoneBannerView(); }
    /** Returns LinearLayout used for displaying fullscreen tablet banner ad */
    public LinearLayout advGetFullscreenTabletBannerView()
        { return BDArenaConnectorCore.getInstance().advGetFullscreenTabletBannerView(); }
    /** Checks if rotation of banner ad is running */
    public boolean advIsBannerRotationActive()
        { return BDArenaConnectorCore.getInstance().advIsBannerRotationActive(); }
    /** Plays the ad clip in given parent layout */
    public void advPlayAdClipInView(RelativeLayout parent_layout)
        { BDArenaConnectorCore.getInstance().advPlayAdClipInView(parent_layout); }
    /** Force ghost texture display playback over ad */
    public void advPlayGhostOverAd()
        { BDArenaConnectorCore.getInstance().advPlayGhostOverAd(); }
    /** Requests fetching new video ad clip for given parent layout */
    public void advRequestAdClipInView(final Context context, final RelativeLayout parent_layout)
        { BDArenaConnectorCore.getInstance().advRequestAdClipInView(context, parent_layout, null); }
    /** Requests fetching new video ad clip for given parent layout */
    public void advRequestAdClipInView(final Context context, final RelativeLayout parent_layout, final BDArenaAdClipConfigData adclip_config_data)
        { BDArenaConnectorCore.getInstance().advRequestAdClipInView(context, parent_layout, adclip_config_data); }
    /** Requests fetching new ad for given banner format */
    public void advRequestBannerInViewWithFormat(LinearLayout parent_banner_view, int banner_type)
        { BDArenaConnectorCore.getInstance().advRequestBannerInViewWithFormat(parent_banner_view, banner_type); }
    /** Requests fetching new ad for given banner format */
    public void advRequestBannerWithFormat(int banner_type)
        { BDArenaConnectorCore.getInstance().advRequestBannerWithFormat(banner_type); }
    /** Fetches new ghost texture to be displayed over current ad (banner or fullscreen)*/
    public void advRequestGhostOverAd(Activity activity)
        { BDArenaConnectorCore.getInstance().advRequestGhostOverAd(activity); }
    /** Fetches new interstitial ad  */
    public void advRequestInterstitialAd(Context context)
        { BDArenaConnectorCore.getInstance().advRequestInterstitialAd(context); }
    /** Fetches new ad for fullscreen smartphone view top banner */
    public void advRequestSmartphoneFullscreenBanner()
        { BDArenaConnectorCore.getInstance().advRequestSmartphoneFullscreenBanner(); }
    /** Fetches new ad for fullscreen tablet view top banner */
    public void advRequestTabletFullscreenBanner()
        { BDArenaConnectorCore.getInstance().advRequestTabletFullscreenBanner(); }
    /** Resize ad clip video view in given parent layout to given dimensions */
    public void advResizeAdClipInView(RelativeLayout parent_layout, int new_width, int new_height)
        { BDArenaConnectorCore.getInstance().advResizeAdClipInView(parent_layout, new_width, new_height); }
    /** Displays loaded interstitial ad */
    public void advShowInterstitialAd()
        { BDArenaConnectorCore.getInstance().advShowInterstitialAd(); }
    /** Skips the currently runnnig adclip playback */
    public void advSkipAdClipInView(RelativeLayout parent_layout)
        { BDArenaConnectorCore.getInstance().advSkipAdClipInView(parent_layout); }

    /**
     * Lifecycle calls are only forwarded to the core; this class holds no state of its own to
     * pause or resume.
     */
    public void onPause()
    {
        BDArenaConnectorCore.getInstance().onPause();
    }
    
    public void onResume()
    {
        BDArenaConnectorCore.getInstance().onResume();
    }

    public void loginWithEmail(String login, String password)
    {
        BDArenaConnectorCore.getInstance().loginWithEmail(login, password);
    }
    
    @Override
    public void onShowAdvActivity(String url)
    {
        // At most one ad activity is launched at a time; a request that arrives while one is
        // running is dropped.
        if(!BDArenaAdvActivity.isRunning())
        {
            Intent i = new Intent(_context, BDArenaAdvActivity.class);
            Bundle b = new Bundle();
            // The ad URL travels as the "url" extra.
            b.putString("url", url);
            i.putExtras(b);
            // Starting an activity from a non-Activity context, such as the Application context,
            // requires FLAG_ACTIVITY_NEW_TASK, or Android rejects the start.
            if(!(_context instanceof Activity))
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(i);
        }
    }

    /**
     * This is the single manager created in the constructor and used for both auth and achievement
     * badges.
     */
    public BDArenaNotificationsManager getNotificationsManager() { return notificationsManager; }
    
}
