/*
 * Persists the cloud account sessions as one JSON array in the "tdownloader_preference" store
 * under "user.preference.accounts", implementing CloudAccountManager.AccountRepository. Each
 * operation reads the JSON, parses it with Gson into an ArrayList (empty when the key is unset),
 * changes the list and writes the whole array back. Accounts are matched by account id, ignoring
 * case, through indexOfAccount or an equivalent loop. The work is wrapped in a Single or
 * Completable, so storage is read or written only when the result is subscribed.
 */
package it.ixnenex.tdownloader.download;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Completable;
import io.reactivex.Single;

import it.ixnenex.tdownloader.download2.PreferenceStore;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AccountStore implements CloudAccountManager.AccountRepository {


    /**
     * Holds the application context taken from the given one, so this store does not keep a
     * shorter-lived context such as an activity alive.
     */
    private final Context appContext;

    public AccountStore(Context appContext) {
        this.appContext = appContext.getApplicationContext();
    }


    @Override
    public Single<List<CloudServiceSession>> loadAccounts() {

        // The callable runs again on each subscription, so every subscriber sees the stored list
        // as it is at that moment.
        return Single.fromCallable(new Callable<List<CloudServiceSession>>() {


            @Override
            public List<CloudServiceSession> call() throws Exception {

                ArrayList<CloudServiceSession> accounts = new ArrayList<CloudServiceSession>();

                String jsonAccounts =
                        (String) PreferenceStore.getInstance(appContext, "tdownloader_preference")
                                .get("user.preference.accounts", String.class);

                // An unset key yields an empty list rather than null.
                if (jsonAccounts != null) {
                    accounts = new Gson().fromJson(jsonAccounts,
                            new TypeToken<ArrayList<CloudServiceSession>>() {
                            }.getType());
                }

                return accounts;
            }
        });


    }

    @Override
    public Completable updateAccount(final CloudServiceSession account) {

        return Completable.fromRunnable(new Runnable() {

            @Override
            public void run() {
                ArrayList<CloudServiceSession> accounts = new ArrayList<CloudServiceSession>();
                String jsonAccounts =
                        (String) PreferenceStore.getInstance(appContext, "tdownloader_preference")
                                .get("user.preference.accounts", String.class);


                if (jsonAccounts != null) {
                    accounts = new Gson().fromJson(jsonAccounts,
                            new TypeToken<ArrayList<CloudServiceSession>>() {
                            }.getType());
                }


                boolean updated = false;

                // Stops at the first case-insensitive id match; any later entry with the same id
                // is left alone.
                for (int i = 0; i < accounts.size() && !updated; i++) {
                    if (accounts.get(i).getAccountId().equalsIgnoreCase(account.getAccountId())) {
                        // Only the service access token is copied, and every other field of the
                        // stored session is kept. If no entry matches, nothing is added.
                        accounts.get(i).getAccessToken().setService_access_token(account.getAccessToken().getService_access_token());
                        updated = true;
                    }
                }

                // The list is written back even when nothing matched, so an unset key becomes an
                // empty JSON array.
                String json = new Gson().toJson(accounts, new TypeToken<ArrayList<CloudServiceSession>>() {
                }.getType());
                PreferenceStore.getInstance(appContext, "tdownloader_preference")
                        .put("user.preference.accounts", json);

            }
        });

    }

    @Override
    public Completable clearAccounts() {

        // Writes an empty JSON array instead of removing the key, so later reads parse it and
        // return an empty list.
        return Completable.fromRunnable(() -> {

            ArrayList<CloudServiceSession> accounts = new ArrayList<CloudServiceSession>();
            String json = new Gson().toJson(accounts, new AccountListType(this).getType());
            PreferenceStore.getInstance(appContext, "tdownloader_preference")
                    .put("user.preference.accounts", json);
        });


    }

    @Override
    public Completable insertAccount(final CloudServiceSession account) {

        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                ArrayList<CloudServiceSession> accounts = new ArrayList<CloudServiceSession>();

                String jsonAccounts =
                        (String) PreferenceStore.getInstance(appContext, "tdownloader_preference")
                                .get("user.preference.accounts", String.class);


                if (jsonAccounts != null) {
                    accounts = new Gson().fromJson(jsonAccounts,
                            new TypeToken<ArrayList<CloudServiceSession>>() {
                            }.getType());
                }

                // Replaces the whole stored session when the id exists, else appends. For example,
                // with "Abc" and "xyz" stored, inserting "ABC" overwrites index 0 and the list
                // keeps two entries.
                int indexOfAccount = indexOfAccount(accounts, account);
                if (indexOfAccount >= 0) {
                    accounts.set(indexOfAccount, account);

                } else {
                    accounts.add(account);
                }
                String json = new Gson().toJson(accounts, new TypeToken<ArrayList<CloudServiceSession>>() {
                }.getType());
                PreferenceStore.getInstance(appContext, "tdownloader_preference")
                        .put("user.preference.accounts", json);

            }
        });
    }

    @Override
    public Completable deleteAccountEntry(final CloudServiceSession account) {

        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {

                ArrayList<CloudServiceSession> accounts = new ArrayList<CloudServiceSession>();

                String jsonAccounts =
                        (String) PreferenceStore.getInstance(appContext, "tdownloader_preference")
                                .get("user.preference.accounts", String.class);


                if (jsonAccounts != null) {
                    accounts = new Gson().fromJson(jsonAccounts,
                            new TypeToken<ArrayList<CloudServiceSession>>() {
                            }.getType());
                }

                // An unknown id leaves the list unchanged, but it is still rewritten.
                int indexOfAccount = indexOfAccount(accounts, account);
                if (indexOfAccount >= 0) {
                    accounts.remove(indexOfAccount);

                }
                String json = new Gson().toJson(accounts, new TypeToken<ArrayList<CloudServiceSession>>() {
                }.getType());
                PreferenceStore.getInstance(appContext, "tdownloader_preference")
                        .put("user.preference.accounts", json);

            }
        });
    }

    /**
     * Linear scan that returns the first index whose account id equals the given one ignoring
     * case, or -1 if none. For example, ["Abc","xyz"] searched for "XYZ" gives 1.
     */
    private int indexOfAccount(ArrayList<CloudServiceSession> accounts, CloudServiceSession account) {

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getAccountId().equalsIgnoreCase(account.getAccountId())) {
                return i;
            }
        }
        return -1;
    }
}
