/*
 * Gson type token for ArrayList<CloudFileInfo>; insertTask parses the stored upload list with it.
 */
package it.ixnenex.tdownloader.download;

import com.google.gson.reflect.TypeToken;

import it.ixnenex.auth.session.CloudFileInfo;

import java.util.ArrayList;

class CreateUploadLoadType extends TypeToken<ArrayList<CloudFileInfo>> {
    CreateUploadLoadType(PreferenceUploadRepository repository) {
    }
}
