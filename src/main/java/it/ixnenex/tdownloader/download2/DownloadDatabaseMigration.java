/*
 * Upgrades the Realm schema of the download tables from the version stored on the device to the
 * current one, one version at a time. Each if block handles a single version and then raises the
 * local oldVersion, so the next block runs in the same call. A database at version 0 therefore
 * passes through every step in order. Several steps empty a table before giving it a uuid primary
 * key, so rows stored in those tables are dropped rather than converted.
 */
package it.ixnenex.tdownloader.download2;

import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;
import java.util.UUID;

public class DownloadDatabaseMigration implements RealmMigration {

    /**
     * The blocks are checked in increasing order, and the local oldVersion counter is the only
     * state that chains them together. newVersion is only logged.
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        Log.e("migration Realm", "version old : " + oldVersion + " new version: " + newVersion);


        RealmSchema schema = realm.getSchema();

        // Both download tables are created only when BrowserDownloadItem is absent. A database
        // that already has it skips creation but still moves on to version 1.
        if(oldVersion == 0){
             // Kept outside the builder chain because BrowserDownloadItemStorage links to it
             // through itemToDownload, so it must exist before that table is created.
             RealmObjectSchema browserDownloadRealmObject = null;
            // crea le tabelle dei download solo se non esistono ancora
            if(schema.get("BrowserDownloadItem") == null){
                browserDownloadRealmObject = schema.create("BrowserDownloadItem")
                        .addField("url", String.class)
                        .addField("contentDisposition", String.class)
                        .addField("mimetype", String.class)
                        .addField("contentLenght", Long.class, FieldAttribute.REQUIRED)
                        .addField("nameFile", String.class)
                        .addField("finalPath", String.class)
                        .addField("extension", String.class);


                schema.create("BrowserDownloadItemStorage")
                        .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("directoryDownloadPath", String.class)
                        .addField("nameFile", String.class)
                        .addField("state", Integer.class, FieldAttribute.REQUIRED)
                        .addField("allowRange", Boolean.class, FieldAttribute.REQUIRED)
                        .addField("useFileNameHint", Boolean.class, FieldAttribute.REQUIRED)
                        .addField("segments", Integer.class, FieldAttribute.REQUIRED)
                        .addField("allowTransferOverLimit", Boolean.class)
                        .addField("allowTransferIn3G", Boolean.class)
                        .addField("failureReason", String.class)
                        .addField("pauseReason", String.class)
                        .addRealmObjectField("itemToDownload", browserDownloadRealmObject)
                        .addField("lastByteDownload", Long.class, FieldAttribute.REQUIRED)
                        .addField("etag", String.class)
                        .addField("lastModified", Date.class)
                        .addField("contentLenght", Long.class, FieldAttribute.REQUIRED)
                        .addField("isFinalizing", Boolean.class, FieldAttribute.REQUIRED)
                        .addField("urlToDownload", String.class)
                        .addField("destinationType", Integer.class, FieldAttribute.REQUIRED)
                        .addField("startTimeOperation" , Long.class, FieldAttribute.REQUIRED);
            }

            // Raising the counter lets the version 1 block below run in this same call.
            oldVersion++;

        }
        // Both tables get a Boolean field without REQUIRED, which makes it nullable, so existing
        // rows hold null until they are written again.
        if(oldVersion ==1 ){

            //colonna conversione su BrowserDownloadItem
            schema.get("BrowserDownloadItem")
                    .addField("convertToAudioOnEndDownload", Boolean.class);

            // colonna conversione su BrowserDownloadItemStorage
            schema.get("BrowserDownloadItemStorage")
                    .addField("convertToAudioOnEndDownload", Boolean.class);



            oldVersion++;
        }
        if(oldVersion ==2){

            // svuotiamo tutti i download che erano salvati in DB ed aggiungiamo UUID come PK.
            realm.delete("BrowserDownloadItem");

            // The table was emptied just above, so the transform finds no rows to fill. Because no
            // old rows are left, none can clash when uuid becomes the primary key. The field has
            // to be added before addPrimaryKey can refer to it.
            RealmObjectSchema browserDownRealm= schema.get("BrowserDownloadItem")
                    .addField("uuid", String.class)
                    .transform(r -> r.setString("uuid", String.valueOf(UUID.randomUUID())));


            browserDownRealm.addPrimaryKey("uuid");

            oldVersion++;

        }
        if(oldVersion ==3){

            // Same pattern as version 2: empty the table, add uuid, then make uuid the primary
            // key.
            realm.delete("HlsMediaPlaylistSegmentStorageData");

            RealmObjectSchema hlsSegment= schema.get("HlsMediaPlaylistSegmentStorageData")
                    .addField("uuid", String.class)
                    .transform(r -> r.setString("uuid", String.valueOf(UUID.randomUUID())));

            hlsSegment.addPrimaryKey("uuid");

            oldVersion++;
        }
        if(oldVersion ==4){

            // Version 4 only empties RequestDownloadStatusStorage and leaves its schema unchanged.
            realm.delete("RequestDownloadStatusStorage");

            oldVersion++;
        }
        // The last step applies the version 2 pattern to two tables, each emptied before it gets
        // its uuid key.
        if(oldVersion ==5){

            realm.delete("TDownloaderCloudServiceObjectStorage");

            RealmObjectSchema itemStorageScheme=  schema.get("TDownloaderCloudServiceObjectStorage")
            .addField("uuid", String.class)
                .transform(r -> r.setString("uuid", String.valueOf(UUID.randomUUID())));
            itemStorageScheme.addPrimaryKey("uuid");


            realm.delete("HlsMediaPlaylistStorageData");

            RealmObjectSchema hlsStorageScheme=  schema.get("HlsMediaPlaylistStorageData")
                    .addField("uuid", String.class)
                    .transform(r -> r.setString("uuid", String.valueOf(UUID.randomUUID())));
            hlsStorageScheme.addPrimaryKey("uuid");
        }

    }
}
