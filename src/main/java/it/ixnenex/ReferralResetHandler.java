/*
 * Deletes this device's referral record in a transaction. Once the database confirms, it clears
 * the local completion time and the acquired-referral number, so isReferralActivated reports false
 * without starting another reset.
 */
package it.ixnenex;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.orhanobut.logger.Logger;

import io.reactivex.SingleEmitter;

import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;

class ReferralResetHandler implements Transaction.Handler {
    final SingleEmitter emitter;
    final ReferralManager referralManager;

    ReferralResetHandler(ReferralManager referralManager, SingleEmitter emitter) {
        this.referralManager = referralManager;
        this.emitter = emitter;
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot snapshot) {
        Logger.d("REFERRAL CALL DB");
        // On error the preferences stay as they were, so the stored time still exceeds the limit
        // and the next isReferralActivated call tries the reset again.
        if (databaseError != null) {
            emitter.tryOnError(databaseError.toException());
        } else {
            // invalidate the activatino state
            PreferenceStore.getInstance(referralManager.context, "tdownloader_preference").put("referral_complete_timestamp", 0L);
            // and the referbal number acquired by user
            PreferenceStore.getInstance(referralManager.context, "tdownloader_preference").put("user_referral_acquired_number", 0);
            emitter.onSuccess(true);
        }
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {

        ReferralData referralUser = mutableData.getValue(ReferralData.class);
        // An absent record is left absent. The transaction still succeeds and the local state is
        // still cleared.
        if (referralUser == null) return Transaction.success(mutableData);
        mutableData.setValue(null);
        return Transaction.success(mutableData);
    }
}
