/*
 * Counts the devices recorded under one referral node of the Realtime Database and completes the
 * referral at five. loadInvitesCount runs it as a transaction. doTransaction stores the size of
 * userInstalledUID in the caller's one-slot array and, at five or more with no activation time
 * yet, writes the server timestamp. onComplete then copies that timestamp into the local
 * preference that isReferralActivated reads, and emits the count.
 */
package it.ixnenex;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;

import com.orhanobut.logger.Logger;

import io.reactivex.SingleEmitter;

import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.util.HashMap;

class InvitesCountHandler implements Transaction.Handler {

    final SingleEmitter emitter;
    final ReferralManager referralManager;
    /**
     * Owned by the caller. The database may run doTransaction more than once, so each run
     * overwrites this slot and onComplete emits the value from the last run. A missing node leaves
     * it unchanged, which is 0 as loadInvitesCount creates it.
     */
    final int[] invitesCount;

    InvitesCountHandler(ReferralManager r, int[] invitesCount, SingleEmitter emitter) {
        this.referralManager = r;
        this.invitesCount = invitesCount;
        this.emitter = emitter;
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot snapshot) {
        Logger.d("REFERRAL CALL DB");
        if (databaseError != null) {
            emitter.tryOnError(databaseError.toException());
        } else {
            ReferralData referralUser = snapshot.getValue(ReferralData.class);
            // five installs complete the referral
            if (invitesCount[0] >= 5 && referralUser != null) {
                // Example: six recorded ids give a count of 6. The snapshot then holds the
                // activation time, either just written by the server or set earlier. Storing it
                // here starts the six-month window that isReferralActivated checks.
                final long activationReferralTimeStamp = referralUser.getActivationReferralTimeStamp();
                // completed referral
                PreferenceStore.getInstance(referralManager.context, "tdownloader_preference").put("referral_complete_timestamp", activationReferralTimeStamp);
            }
            emitter.onSuccess(invitesCount[0]);
        }
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        ReferralData referralUser = mutableData.getValue(ReferralData.class);
        if (referralUser == null) return Transaction.success(mutableData);
        HashMap<String, Boolean> listUserIdInstalled = referralUser.getUserInstalledUID();
        if (listUserIdInstalled == null) {
            invitesCount[0] = 0;
        } else {
            invitesCount[0] = listUserIdInstalled.size();
        }
        //completedt the referral
        if (invitesCount[0] >= 5) {
            // Only the first completion sets the time, so later counts above five never move the
            // start of that window.
            if (referralUser.getActivationReferralTimeStamp() == 0) {
                mutableData.child("activationReferralTimeStamp").setValue(ServerValue.TIMESTAMP);
                AnalyticsTracker.getInstance(referralManager.context).logUserCompletedReferralFiveUsers();
            }
        }
        return Transaction.success(mutableData);
    }
}
