package it.ixnenex;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.c_2;
import com.google.firebase.database.j_2;
import com.google.firebase.database.o;

import e.f.a.f_2;

import i.a.z;

import it.ixnenex.tdownloader.ConfigManager;
import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.tdownloader.download2.SchedulerProvider;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ReferralManager {

    private static ReferralManager instance;
    Context context;

    private ReferralManager(Context context) {
        this.context = context;
    }

    private void addInstalledUser(final String uid, c_2 firebaseDatabaseRef) {
        f_2.b("REFERRAL CALL ADD CONNECTION");
        final boolean[] addUser = {true};
        firebaseDatabaseRef.k(new o.b() {
            @Override
            public o.c_2 b(j_2 mutableData) {
                ReferralData referralUser = mutableData.d(ReferralData.class);
                if (referralUser == null) return o.b(mutableData);
                addUser[0] = false;
                HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
                if (listUserIdInstalled == null) {
                    listUserIdInstalled = new HashMap<>();
                }
                listUserIdInstalled.put(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), true);
                mutableData.e(referralUser);
                return o.b(mutableData);
            }

            @Override
            public void a(b databaseError, boolean commited, a snapshot) {
                f_2.b("REFERRAL CALL DB");
                if (databaseError != null) {
                    CrashReporter.logException(databaseError.g());
                } else {
                    if (addUser[0]) {
                        ReferralData referralUser = new ReferralData();
                        HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
                        if (listUserIdInstalled == null) {
                            listUserIdInstalled = new HashMap<>();
                        }
                        listUserIdInstalled.put(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), true);
                        referralUser.setUserInstalledUID(listUserIdInstalled);
                        com.google.firebase.database.f_2.b().d().g("user_referrals").g(uid).l(referralUser, (databaseError1, databaseReference) -> {
                            if (databaseError1 != null) {
                                CrashReporter.logException(databaseError1.g());
                            }
                        });
                    }
                }
            }
        }, false);

    }

    private void createReferralConnection(final String uid) {
        try {
            f_2.b("REFERRAL CALL CREATECONNECTION");
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (uid.equalsIgnoreCase(android_id)) return;

            c_2 firebaseDatabaseRef = com.google.firebase.database.f_2.b().d().g("user_referrals").g(uid);
            c_2 firebaseUserCheckDatabaseRef = com.google.firebase.database.f_2.b().d().g("user_referrals").g(android_id);
            final boolean[] alreadyRegistered = {false};
            firebaseUserCheckDatabaseRef.j(new o.b() {

                @Override
                public o.c_2 b(j_2 mutableData) {
                    ReferralData referralUser = mutableData.d(ReferralData.class);
                    if (referralUser != null) {
                        alreadyRegistered[0] = true;
                    }
                    return o.b(mutableData);
                }

                @Override
                public void a(b databaseError, boolean commited, a snapshot) {
                    f_2.b("REFERRAL CALL DB");

                    if (!alreadyRegistered[0]) {
                        addInstalledUser(uid, firebaseDatabaseRef);
                    }
                    AnalyticsTracker.getInstance(context).logNewReferralCreated();
                }
            });
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

    }

    public static ReferralManager getInstance(Context context) {
        if (instance == null) {
            instance = new ReferralManager(context);
        }
        return instance;
    }


    public static String buildReferralLink(String userUuid) {
        try {
            String link = ConfigManager.getInstance().getReferralLink();
            if (link != null) {
                link = link.replaceAll("###APPID###", "app.downloader.example");
                link = link.replace("###STARTURL###", "links.example");
                link = link.replace("###USERUUID###", userUuid);
                String deviceLanguage = Locale.getDefault().getLanguage();

                final String title = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getTitle(deviceLanguage);
                final String description = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getDescription(deviceLanguage);
                final String urlBanner = ConfigManager.getInstance().getConfig().getReferralFacebookShare().getUrlStringBanner(deviceLanguage);
                link = link.concat("&st=").concat(title).concat("&sd=").concat(description).concat("&si=").concat(urlBanner);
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
        f_2.b("REFERRAL CALL CHECK INVITATION");
        boolean firstLaunchAfterApkUpdate = (boolean) PreferenceStore.open(context, "tdownloader_preference").get("first_launch_app_for_referral", Boolean.class, false);
        if (!firstLaunchAfterApkUpdate) {

            com.google.firebase.j.b.c().b(intent).addOnSuccessListener(dynamicLinkData -> {
                Uri deepLink = null;
                if (dynamicLinkData != null) {
                    deepLink = dynamicLinkData.a();
                }
                if (deepLink != null && deepLink.getQueryParameter("invitedby") != null) {
                    createReferralConnection(deepLink.getQueryParameter("invitedby"));
                }
            });
            PreferenceStore.open(context, "tdownloader_preference").put("first_launch_app_for_referral", true);
        }
    }

    public z<Boolean> isReferralActivated() {
        return z.e(emitter -> {

            f_2.b("REFERRAL CALL IS REFERRAL ACTIVATED");
            final long referralTimeStamp = (long) PreferenceStore.open(context, "tdownloader_preference").get("referral_complete_timestamp", Long.class, 0L);
            if (referralTimeStamp == 0) {
                emitter.onSuccess(false);
            } else {
                long now = new Date().getTime();
                long diffInMilliseconds = (now - referralTimeStamp);
                //diff in millis one year: 31556952000
                //diff in millis six mothn: 15778476000
                f_2.b("REFERRAL MANAGERvalues times: " + now + "  - " + referralTimeStamp + " diff in millys: " + diffInMilliseconds);
                //every six month reset the referral system
                if (diffInMilliseconds > 15778476000L) {
                    f_2.b("REFERRAL CALL IS REFERRAL ACTIVATED CALL FIREBASE");
                    resetReferral().D(SchedulerProvider.getInstance().ioScheduler()).r().o();
                    emitter.onSuccess(false);
                } else {
                    emitter.onSuccess(true);
                }
            }
        });
    }

    public z<ReferralData> loadReferralData(String firebaseReferralId) {
        return z.e(emitter -> {
            f_2.b("REFERRAL CALL LOAD INVITES AND REFERRAL STATE");

            c_2 firebaseDatabaseRef = com.google.firebase.database.f_2.b().d().g("user_referrals").g(firebaseReferralId);
            firebaseDatabaseRef.k(new ReferralLoadHandler(this, emitter), false);
        });
    }

    public z<Integer> loadInvitesCount(String firebaseReferralId) {
        return z.e(emitter -> {
            f_2.b("REFERRAL CALL LOAD NUMBERS INVITES");

            c_2 firebaseDatabaseRef = com.google.firebase.database.f_2.b().d().g("user_referrals").g(firebaseReferralId);
            int[] invitesCount = {0};
            firebaseDatabaseRef.k(new InvitesCountHandler(this, invitesCount, emitter), false);
        });
    }

    public z<Boolean> resetReferral() {
        return z.e(emitter -> {
            f_2.b("REFERRAL CALL RESET REFERRAL");

            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            c_2 firebaseDatabaseRef = com.google.firebase.database.f_2.b().d().g("user_referrals").g(android_id);
            firebaseDatabaseRef.k(new ReferralResetHandler(this, emitter), false);
        });
    }
}
