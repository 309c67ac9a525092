/*
 * Reads one referral node through a transaction that writes nothing back. It emits the node as
 * ReferralData to the Single from loadReferralData, or emits the database error.
 */
package it.ixnenex;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import com.orhanobut.logger.Logger;

import io.reactivex.SingleEmitter;

import it.ixnenex.tdownloader.model.ReferralData;

class ReferralLoadHandler implements Transaction.Handler {
    final SingleEmitter emitter;

    ReferralLoadHandler(ReferralManager referralManager, SingleEmitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public Transaction.Result doTransaction(MutableData mutableData) {
        return Transaction.success(mutableData);
    }

    @Override
    public void onComplete(DatabaseError databaseError, boolean commited, DataSnapshot snapshot) {
        Logger.d("REFERRAL CALL DB");
        if (databaseError != null) {
            emitter.tryOnError(databaseError.toException());
        } else {
            ReferralData referralUser = snapshot.getValue(ReferralData.class);
            // A missing node is reported as an empty ReferralData rather than null, so subscribers
            // never receive null.
            if (referralUser == null) {
                referralUser = new ReferralData();
            }
            emitter.onSuccess(referralUser);
        }
    }
}
