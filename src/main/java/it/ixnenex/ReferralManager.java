/*
 * Links installs to the device that invited them and tracks whether that inviter has reached five
 * installs. Every record lives under user_referrals, keyed by a device's ANDROID_ID.
 * handleInvitationIntent reads the inviter id from the dynamic link once per install,
 * createReferralConnection skips devices that already have a record, and addInstalledUser adds
 * this device to the inviter's userInstalledUID map. The load and reset methods wrap the handler
 * classes in Singles, and isReferralActivated uses the locally stored completion time to decide
 * whether the referral is active or due for reset.
 */
package it.ixnenex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.orhanobut.logger.Logger;

import io.reactivex.Single;

import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ReferralManager {

    private static ReferralManager instance;
    /**
     * Read by the handler classes for preferences and analytics. It is the context given on the
     * first getInstance call.
     */
    Context context;

    private ReferralManager(Context context) {
        this.context = context;
    }

    private void addInstalledUser(final String uid, DatabaseReference firebaseDatabaseRef) {
        Logger.d("REFERRAL CALL ADD CONNECTION");
        // Stays true only if no run of doTransaction saw an existing node, which tells onComplete
        // to create the record itself.
        final boolean[] addUser = {true};
        firebaseDatabaseRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                ReferralData referralUser = mutableData.getValue(ReferralData.class);
                if (referralUser == null) return Transaction.success(mutableData);
                addUser[0] = false;
                HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
                if (listUserIdInstalled == null) {
                    listUserIdInstalled = new HashMap<>();
                }
                // Keys are device ids, so a second install from the same device overwrites its own
                // entry instead of adding one, and the invite count does not grow.
                listUserIdInstalled.put(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), true);
                referralUser.setUserInstalledUID(listUserIdInstalled);
                mutableData.setValue(referralUser);
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot snapshot) {
                Logger.d("REFERRAL CALL DB");
                if (databaseError != null) {
                    CrashReporter.logException(databaseError.toException());
                } else {
                    // The inviter has no record yet, so one is written holding a map with only
                    // this device. setValue replaces whatever is at that path.
                    if (addUser[0]) {
                        ReferralData referralUser = new ReferralData();
                        HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
                        if (listUserIdInstalled == null) {
                            listUserIdInstalled = new HashMap<>();
                        }
                        listUserIdInstalled.put(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), true);
                        referralUser.setUserInstalledUID(listUserIdInstalled);
                        com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(uid).setValue(referralUser, (databaseError1, databaseReference) -> {
                            if (databaseError1 != null) {
                                CrashReporter.logException(databaseError1.toException());
                            }
                        });
                    }
                }
            }
        }, false);

    }

    private void createReferralConnection(final String uid) {
        try {
            Logger.d("REFERRAL CALL CREATECONNECTION");
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // An inviter id equal to this device's own id, ignoring case, is a self-invite and is
            // dropped.
            if (uid.equalsIgnoreCase(android_id)) return;

            DatabaseReference firebaseDatabaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(uid);
            DatabaseReference firebaseUserCheckDatabaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(android_id);
            // Set when this device already has a record under user_referrals, either as an earlier
            // invitee or as an inviter. In that case it is not credited to the new inviter.
            final boolean[] alreadyRegistered = {false};
            firebaseUserCheckDatabaseRef.runTransaction(new Transaction.Handler() {

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    ReferralData referralUser = mutableData.getValue(ReferralData.class);
                    if (referralUser != null) {
                        alreadyRegistered[0] = true;
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot snapshot) {
                    Logger.d("REFERRAL CALL DB");

                    // databaseError is not checked here, so the inviter is credited whenever no
                    // run of doTransaction found this device's record. The analytics event is
                    // logged in every case.
                    if (!alreadyRegistered[0]) {
                        addInstalledUser(uid, firebaseDatabaseRef);
                    }
                    AnalyticsTracker.getInstance(context).logNewReferralCreated();
                }
            });
        } catch (Exception e) {
            // Only the setup is guarded. The transaction callbacks run later, outside this try.
            CrashReporter.logException(e);
        }

    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static ReferralManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReferralManager(context);
        }
        return instance;
    }


    /**
     * Fills the remote link template with the app id, start host and user id. It then appends the
     * title and description, URI-encoded, under st and sd, and the banner URL, unencoded, under
     * si, all chosen by the device language. A missing template or any exception falls back to a
     * fixed link carrying the same invitedby parameter that handleInvitationIntent reads.
     */
    public static String buildReferralLink(String userUuid) {
        try {
            String link = ConfigManager.getInstance().getReferralLink();
            if (link != null) {
                // replaceAll takes a regex, but this placeholder holds no metacharacters, so it
                // behaves like replace.
                link = link.replaceAll("###APPID###", "app.downloader.example");
                link = link.replace("###STARTURL###", "links.example");
                link = link.replace("###USERUUID###", userUuid);
                String deviceLanguage = Locale.getDefault().getLanguage();

                final String title = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getTitle(deviceLanguage);
                final String description = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getDescription(deviceLanguage);
                final String urlBanner = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getUrlStringBanner(deviceLanguage);
                link = link.concat("&st=").concat(Uri.encode(title)).concat("&sd=").concat(Uri.encode(description)).concat("&si=").concat(urlBanner);
                return link;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        return "https://links.example/?link=https://app.downloader.example/?invitedby=" + userUuid + "&apn=app.downloader.example&dfl=https://play.google.com/store/apps/details?id=app.downloader.example";
    }

    /**
     * On the first launch, reads the inviter id from the dynamic link in the intent
     * and links this device to it.
     */
    public void handleInvitationIntent(Intent intent) {
        Logger.d("REFERRAL CALL CHECK INVITATION");
        boolean firstLaunchAfterApkUpdate = (boolean) PreferenceStore.getInstance(context, "tdownloader_preference").get("first_launch_app_for_referral", Boolean.class, false);
        if (!firstLaunchAfterApkUpdate) {

            com.google.firebase.dynamiclinks.FirebaseDynamicLinks.getInstance().getDynamicLink(intent).addOnSuccessListener(dynamicLinkData -> {
                Uri deepLink = null;
                if (dynamicLinkData != null) {
                    deepLink = dynamicLinkData.getLink();
                }
                // Only a link with an invitedby parameter starts a connection. Links without it
                // are ignored.
                if (deepLink != null && deepLink.getQueryParameter("invitedby") != null) {
                    createReferralConnection(deepLink.getQueryParameter("invitedby"));
                }
            });
            // Written as soon as the asynchronous lookup starts, so the intent is examined only
            // once per install, even when the lookup fails or finds no inviter.
            PreferenceStore.getInstance(context, "tdownloader_preference").put("first_launch_app_for_referral", true);
        }
    }

    public Single<Boolean> isReferralActivated() {
        return Single.create(emitter -> {

            Logger.d("REFERRAL CALL IS REFERRAL ACTIVATED");
            // 0 means no completed referral. InvitesCountHandler stores the activation time here,
            // and ReferralResetHandler sets it back to 0.
            final long referralTimeStamp = (long) PreferenceStore.getInstance(context, "tdownloader_preference").get("referral_complete_timestamp", Long.class, 0L);
            if (referralTimeStamp == 0) {
                emitter.onSuccess(false);
            } else {
                long now = new Date().getTime();
                // Example: a time stored 200 days ago gives 17,280,000,000 ms, above the
                // 15,778,476,000 ms limit, so a reset starts and false is emitted. 100 days gives
                // 8,640,000,000 ms and true. If the device clock is behind the stored time, the
                // difference is negative and still counts as active.
                long diffInMilliseconds = (now - referralTimeStamp);
                //diff in millis one year: 31556952000
                //diff in millis six mothn: 15778476000
                Logger.d("REFERRAL MANAGERvalues times: " + now + "  - " + referralTimeStamp + " diff in millys: " + diffInMilliseconds);
                //every six month reset the referral system
                if (diffInMilliseconds > 15778476000L) {
                    Logger.d("REFERRAL CALL IS REFERRAL ACTIVATED CALL FIREBASE");
                    // The reset runs on the io scheduler and is not awaited, and false is emitted
                    // at once. A failed reset leaves the stored time in place, so the next call
                    // tries again.
                    resetReferral().subscribeOn(SchedulerProvider.getInstance().ioScheduler()).ignoreElement().subscribe(() -> {
                    }, throwable -> Logger.e(throwable, "REFERRAL RESET ERROR"));
                    emitter.onSuccess(false);
                } else {
                    emitter.onSuccess(true);
                }
            }
        });
    }

    public Single<ReferralData> loadReferralData(String firebaseReferralId) {
        return Single.create(emitter -> {
            Logger.d("REFERRAL CALL LOAD INVITES AND REFERRAL STATE");

            DatabaseReference firebaseDatabaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(firebaseReferralId);
            // Single.create runs this body on each subscription, so every subscriber starts its
            // own transaction.
            firebaseDatabaseRef.runTransaction(new ReferralLoadHandler(this, emitter), false);
        });
    }

    public Single<Integer> loadInvitesCount(String firebaseReferralId) {
        return Single.create(emitter -> {
            Logger.d("REFERRAL CALL LOAD NUMBERS INVITES");

            DatabaseReference firebaseDatabaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(firebaseReferralId);
            // A new array is made per subscription, so concurrent counts never share a slot.
            int[] invitesCount = {0};
            firebaseDatabaseRef.runTransaction(new InvitesCountHandler(this, invitesCount, emitter), false);
        });
    }

    public Single<Boolean> resetReferral() {
        return Single.create(emitter -> {
            Logger.d("REFERRAL CALL RESET REFERRAL");

            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Resets this device's own record, never an inviter's.
            DatabaseReference firebaseDatabaseRef = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().child("user_referrals").child(android_id);
            firebaseDatabaseRef.runTransaction(new ReferralResetHandler(this, emitter), false);
        });
    }
}
