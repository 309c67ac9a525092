package it.ixnenex;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.j_2;
import com.google.firebase.database.m_2;
import com.google.firebase.database.o;

import e.f.a.f_2;

import i.a.a0;

import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.util.HashMap;

class InvitesCountHandler implements o.b {

    final a0 emitter;
    final ReferralManager referralManager;
    final int[] invitesCount;

    InvitesCountHandler(ReferralManager r, int[] invitesCount, a0 emitter) {
        this.referralManager = r;
        this.invitesCount = invitesCount;
        this.emitter = emitter;
    }

    @Override
    public void a(b databaseError, boolean commited, a snapshot) {
        f_2.b("REFERRAL CALL DB");
        if (databaseError != null) {
            emitter.b(databaseError.g());
        } else {
            ReferralData referralUser = snapshot.c(ReferralData.class);
            // five installs complete the referral
            if (invitesCount[0] >= 5 && referralUser != null) {
                final long activationReferralTimeStamp = referralUser.getActivationReferralTimeStamp();
                // completed referral
                PreferenceStore.open(referralManager.context, "tdownloader_preference").put("referral_complete_timestamp", activationReferralTimeStamp);
            }
            emitter.onSuccess(invitesCount[0]);
        }
    }

    @Override
    public o.c_2 b(j_2 mutableData) {
        ReferralData referralUser = mutableData.d(ReferralData.class);
        if (referralUser == null) return o.b(mutableData);
        HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
        if (listUserIdInstalled == null) {
            invitesCount[0] = 0;
        } else {
            invitesCount[0] = listUserIdInstalled.size();
        }
        //completedt the referral
        if (invitesCount[0] >= 5) {
            if (referralUser.getActivationReferralTimeStamp() == 0) {
                mutableData.a("activationReferralTimeStamp").e(m_2.a);
                AnalyticsTracker.getInstance(referralManager.context).logUserCompletedReferralFiveUsers();
            }
        }
        return o.b(mutableData);
    }
}
