/*
 * Wraps each session returned by the account manager in a new CloudAccountResumeEntry that holds
 * only that session, and emits the resulting list. Quota and user info are left empty, for example
 * for CloudAccountInfoTask to fill.
 */
package it.ixnenex.tdownloader.archive.cloudaccount;

import io.reactivex.Single;

import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.tdownloader.abstractclass.RxBackgroundLoader;
import it.ixnenex.tdownloader.model.CloudAccountResumeEntry;
import it.ixnenex.transfer.CloudAccountManager;

import java.util.ArrayList;

public class CloudAccountListTask extends RxBackgroundLoader {

  private CloudAccountManager cloudService;

  public CloudAccountListTask(CloudAccountManager cloudService){
    this.cloudService = cloudService;
  }

  @Override
  protected Single createSource(Object... objects) {
    return Single.create(e -> {

      final ArrayList<CloudAccountResumeEntry> listTemp = new ArrayList<>();
      // blockingGet waits inside the Single's body; Single.create delivers any exception it throws
      // as the Single's error.
      for (CloudServiceSession account : cloudService.getAccounts().blockingGet()) {
        final CloudAccountResumeEntry d = new CloudAccountResumeEntry();
        d.setCloudAccount(account);
        listTemp.add(d);
      }
      e.onSuccess(listTemp);
    });

  }
}
