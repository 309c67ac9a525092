package it.ixnenex;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.j_2;
import com.google.firebase.database.o;

import e.f.a.f_2;

import i.a.a0;

import it.ixnenex.tdownloader.model.ReferralData;
import it.ixnenex.tdownloader.download2.PreferenceStore;

class ReferralResetHandler implements o.b {
    final a0 emitter;
    final ReferralManager referralManager;

    ReferralResetHandler(ReferralManager referralManager, a0 emitter) {
        this.referralManager = referralManager;
        this.emitter = emitter;
    }

    @Override
    public void a(b databaseError, boolean commited, a snapshot) {
        f_2.b("REFERRAL CALL DB");
        if (databaseError != null) {
            emitter.b(databaseError.g());
        } else {
            // invalidate the activatino state
            PreferenceStore.open(referralManager.context, "tdownloader_preference").put("referral_complete_timestamp", 0L);
            // and the referbal number acquired by user
            PreferenceStore.open(referralManager.context, "tdownloader_preference").put("user_referral_acquired_number", 0);
            emitter.onSuccess(true);
        }
    }

    @Override
    public o.c_2 b(j_2 mutableData) {

        ReferralData referralUser = mutableData.d(ReferralData.class);
        if (referralUser == null) return o.b(mutableData);
        mutableData.e(null);
        return o.b(mutableData);
    }
}
