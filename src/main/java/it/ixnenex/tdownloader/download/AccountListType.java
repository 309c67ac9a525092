/*
 * Gson type token for ArrayList<CloudServiceSession>; AccountStore.clearAccounts serializes the
 * empty account list with it.
 */
package it.ixnenex.tdownloader.download;

import com.google.gson.reflect.TypeToken;

import it.ixnenex.auth.session.CloudServiceSession;

import java.util.ArrayList;

class AccountListType extends TypeToken<ArrayList<CloudServiceSession>> {
    AccountListType(AccountStore store) {
    }
}
