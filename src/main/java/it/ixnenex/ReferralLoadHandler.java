package it.ixnenex;

import com.google.firebase.database.a;
import com.google.firebase.database.b;
import com.google.firebase.database.j_2;
import com.google.firebase.database.o;

import e.f.a.f_2;

import i.a.a0;

import it.ixnenex.tdownloader.model.ReferralData;

class ReferralLoadHandler implements o.b {
    final a0 emitter;

    ReferralLoadHandler(ReferralManager referralManager, a0 emitter) {
        this.emitter = emitter;
    }

    @Override
    public o.c_2 b(j_2 mutableData) {
        return o.b(mutableData);
    }

    @Override
    public void a(b databaseError, boolean commited, a snapshot) {
        f_2.b("REFERRAL CALL DB");
        if (databaseError != null) {
            emitter.b(databaseError.g());
        } else {
            ReferralData referralUser = snapshot.c(ReferralData.class);
            emitter.onSuccess(referralUser);
        }
    }
}
