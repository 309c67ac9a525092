/*
 * Answers SurveyManager's survey-premium question from a Firebase snapshot and stores the answer
 * in local preferences under the same key on every successful read. The result is true only when
 * the record is marked completed and its completion time plus 30 days is later than the now fixed
 * at construction. A missing record yields false, and a database error is passed to the emitter as
 * an exception.
 */
package it.ixnenex;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.orhanobut.logger.Logger;

import io.reactivex.SingleEmitter;

import it.ixnenex.tdownloader.model.SurveyStatusCompleted;
import it.ixnenex.tdownloader.download2.PreferenceStore;

import java.util.Date;
import java.util.concurrent.TimeUnit;

class SurveyStatusCallback implements ValueEventListener {
    final SurveyManager owner;
    final SingleEmitter callback;
    final Date now;

    SurveyStatusCallback(SurveyManager owner, SingleEmitter callback, Date now) {
        this.owner = owner;
        this.callback = callback;
        this.now = now;
    }

    // a completed survey grants premium for 30 days (2592000000 ms)
    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        SurveyStatusCompleted dataObject = dataSnapshot.getValue(SurveyStatusCompleted.class);
        if (dataObject ==  null){
            PreferenceStore.getInstance(owner.context, "tdownloader_preference").put("tdownloader_survey_done_status_local", false);
            callback.onSuccess(false);
        }else{
            boolean completed = false;
            // Example: completed at 1000000000 ms gives an end of 3592000000. With now at
            // 3000000000 the result is true; with now at 3600000000 it is false.
            if (dataObject.isCompleted() && (dataObject.getTimeStampCompleted() + 2592000000L) > now.getTime()){
                completed = true;
            }
            // Logs the remaining whole days whenever the window is still open, whether or not the
            // record is marked completed.
            if (dataObject.getTimeStampCompleted() + 2592000000L - now.getTime()> 0){

                Logger.d("premium valido ancora per: "+ TimeUnit.MILLISECONDS.toDays(dataObject.getTimeStampCompleted() + 2592000000L - now.getTime()));
            }
            PreferenceStore.getInstance(owner.context, "tdownloader_preference").put("tdownloader_survey_done_status_local", completed);
            Logger.d("premium pollfish: " + completed + " , timestamp: " + dataObject.getTimeStampCompleted() + ", end date:" + (dataObject.getTimeStampCompleted() + 2592000000L));
            callback.onSuccess(completed);
        }


    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        if (databaseError!=null)
            callback.onError(databaseError.toException());
    }
}
