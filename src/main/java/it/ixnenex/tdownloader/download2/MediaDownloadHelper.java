/*
 * Builds playlist tracks from cloud objects or archive entries, extracts the audio tracks of a
 * local media file into an MPEG-4 file that is recorded in the archive, and starts cloud downloads
 * into folders under the storage directory. The track, playlist and extraction methods return
 * RxJava Singles, so nothing runs until the caller subscribes. The two download methods instead
 * subscribe themselves on the computation scheduler and observe on the main thread. Both download
 * methods name the destination file the same way. They add an extension from the item source when
 * one is missing and pass the name through nameWithinFolder. If a file with that name already
 * exists, they insert a millisecond timestamp.
 */
package it.ixnenex.tdownloader.download2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.util.Pair;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import it.ixnenex.cloudmanagercore.model.cloudservice.CloudServiceObject;
import it.ixnenex.tdownloader.TDownloadedApplication;
import it.ixnenex.tdownloader.StorageLocator;
import it.ixnenex.tdownloader.archive.CloudArchiveItem;
import it.ixnenex.tdownloader.archive.FileMetadataArchiveDao;
import it.ixnenex.tdownloader.model.FileMetadataArchive;
import it.ixnenex.tdownloader.model.PlayListGroupEntry;
import it.ixnenex.tdownloader.model.PlayListTrackEntry;
import it.ixnenex.tdownloader.model.PlaylistTrackMetadataCloudObject;
import it.ixnenex.tdownloader.playlists.PlayListRepository;
import it.ixnenex.tdownloader.download.ConsumerHelper;
import it.ixnenex.transfer.CloudAccountManager;
import it.ixnenex.auth.session.CloudServiceSession;
import it.ixnenex.download.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.UUID;

import okio.BufferedSink;

public class MediaDownloadHelper {



    /**
     * Copies the cloud object's identifiers, paths, URLs and MIME type, plus the session's account
     * and status, into a metadata object. That metadata goes into a new track with a fresh UUID id
     * and source type 1, and the Single emits what the repository's addTrack returns. An exception
     * thrown inside create reaches the subscriber as onError.
     */
    public static io.reactivex.Single<Boolean> createTrackFromCloudObject(final CloudServiceObject object, final CloudServiceSession session, final PlayListGroupEntry playListGroupEntry){

        return  io.reactivex.Single.create(emitter -> {

            PlaylistTrackMetadataCloudObject cloudObject = new PlaylistTrackMetadataCloudObject();

            cloudObject.setCloudMimeType(object.getMimeType());
            cloudObject.setIdCloudFile(object.getId());
            cloudObject.setPathCloudObject(object.getPath());
            cloudObject.setUrlStreamFileCloud(object.getUrlShowOrStream());
            cloudObject.setAccountCloudName(session.getAccountId());
            cloudObject.setCloudType(session.getStatus());
            cloudObject.setUrlThumbFileCloud(object.getUrlThumbFile());

            PlayListTrackEntry trackEntry = new PlayListTrackEntry();
            trackEntry.setId(UUID.randomUUID().toString());
            trackEntry.setSourceType(1);
            trackEntry.setFileCloudMetadata(cloudObject);
            trackEntry.setTitleTrack(object.getName());

            boolean isCreated = PlayListRepository.getInstance().addTrack(playListGroupEntry.getId(), trackEntry);

            emitter.onSuccess(isCreated);

        });


    }

    /**
     * Same as createTrackFromCloudObject but with source type 2, the archive entry attached
     * instead of cloud metadata, and the archive file name as the title.
     */
    public static io.reactivex.Single<Boolean> createTrackFromArchive( final FileMetadataArchive archive,final  PlayListGroupEntry playListGroupEntry){
        return  io.reactivex.Single.create(emitter -> {



            PlayListTrackEntry trackEntry = new PlayListTrackEntry();
            trackEntry.setId(UUID.randomUUID().toString());
            trackEntry.setSourceType(2);
            trackEntry.setFileMetadataArchive(archive);
            trackEntry.setTitleTrack(archive.getNameFile());


            boolean isCreated = PlayListRepository.getInstance().addTrack(playListGroupEntry.getId(), trackEntry);

            emitter.onSuccess(isCreated);

        });




    }

    /**
     * Muxes into a temporary file under the storage directory's .Downloads folder, moves it into
     * toPath, and records it in the archive as an m4a entry. On success the Single emits true with
     * the final file. Any failure deletes both the temporary and the target file and rethrows, so
     * the subscriber gets onError.
     */
    public static io.reactivex.Single<Pair<Boolean, File>> extractAudioToM4a( final String fromFilePAth, final String toPath, final String fileNameConverted, final String folderStorageExtraction){

        return io.reactivex.Single.create(emitter -> {

            final File src = new File(fromFilePAth);


            //folder di destinazione
            final File trgtFolder = new File(toPath);
            if (!trgtFolder.exists()) {
                trgtFolder.mkdirs();

            }

            // folder locale temporaneo
            File temporaryDownload = new File(StorageLocator.getInstance().getStorageDirectory(), ".Downloads");
            if (!temporaryDownload.exists()) {
                temporaryDownload.mkdirs();
            }


            // The same random name is used for the temporary file and the final file, so the move
            // keeps the name unchanged.
            final String randomName = UUID.randomUUID().toString() + ".bin";

            final File trgtTemp = new File(temporaryDownload, randomName );
            trgtTemp.createNewFile();

            final File trgt = new File( trgtFolder, randomName );


            try {
                final MediaMuxer muxer = new MediaMuxer(trgtTemp.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                final MediaExtractor extractor = new MediaExtractor();
                extractor.setDataSource(src.getPath());
                final int trackCount = extractor.getTrackCount();
                // Maps each extractor track index to its muxer track index. Only audio tracks are
                // selected, so getSampleTrackIndex only returns indexes that were filled in here.
                final int[] muxerTrackIndex = new int[trackCount];
                for (int i = 0; i < trackCount; i++) {
                    final MediaFormat format = extractor.getTrackFormat(i);
                    final String mime = format.getString(MediaFormat.KEY_MIME);
                    Log.d("mime",mime);
                    // seleziona tutte le tracce audio
                    if (mime.contains("audio/")) {

                        extractor.selectTrack(i);
                        muxerTrackIndex[i] = muxer.addTrack(extractor.getTrackFormat(i));
                    }
                }
                // Each sample is read into this buffer at the offset set in the loop, so the
                // buffer needs room for the largest sample plus that offset.
                final ByteBuffer buf = ByteBuffer.allocate(512000);
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                muxer.start();
                boolean end = false;
                // Each pass copies one sample from the selected tracks. readSampleData returns a
                // negative size at the end of the stream, and then nothing is written and the loop
                // stops.
                for (; !end; ) {
                    // The same bufferInfo.offset of 100 is used both to read the sample into the
                    // buffer and to tell writeSampleData where the sample starts.
                    bufferInfo.offset = 100;
                    bufferInfo.size = extractor.readSampleData(buf, bufferInfo.offset);
                    if (bufferInfo.size < 0) {
                        bufferInfo.size = 0;
                        end = true;
                    } else {
                        bufferInfo.presentationTimeUs = extractor.getSampleTime();
                        bufferInfo.flags = extractor.getSampleFlags();
                        muxer.writeSampleData(muxerTrackIndex[extractor.getSampleTrackIndex()], buf, bufferInfo);
                        extractor.advance();
                    }
                }
                // Stopping and releasing the muxer finalises the MPEG-4 file, which has to happen
                // before the file is moved.
                muxer.stop();
                muxer.release();

                // Sposto il file
                boolean movedSuccess = trgtTemp.renameTo(trgt);

                if (!movedSuccess) {
                    final File fromFile = new File(trgtTemp.getAbsolutePath());
                    final File toFile = new File(trgt.getAbsolutePath());
                    try (okio.Source source = okio.Okio.source(fromFile);
                         BufferedSink sink = okio.Okio.buffer(okio.Okio.sink(toFile))) {

                        sink.writeAll(source);
                        fromFile.delete();
                    } catch (final Exception e) {

                        throw new Exception("error move file local");
                    }
                }

                // addiamo il file in archive
                String nameFileArchive = fileNameConverted.concat("_" + DateFormatter.formatTimestamp(new Date().getTime())).concat(".").concat("m4a");
                FileMetadataArchiveDao.getInstance().createArchive(
                        nameFileArchive,
                        trgt.getAbsolutePath(),
                        "audio/m4a",
                        trgt.getName(),
                        trgt.length(),
                        folderStorageExtraction,
                        new Date().getTime(),
                        "m4a",
                        false,
                        "");


                emitter.onSuccess( new Pair<>(true, trgt));




            } catch (Exception e) {
                e.printStackTrace();
                trgtTemp.delete();
                trgt.delete();

                throw e;
            }

        });



    }


    /**
     * The destination root is a fixed folder under the storage directory. When dirPathAmerigo is
     * non-null, the root is replaced by the path from TransferUtils, and the parameter's value
     * itself is not used. The method creates a download task, feeds its progress to the shared
     * ConsumerHelper consumer, and calls manager.removeItem on it. After completion, the scheduler
     * action runs on the main thread.
     */
    public static void startDownloadToAmerigo(String openPath,
                                              CloudArchiveItem archiveItem,
                                              CloudServiceSession session,
                                              CloudAccountManager manager,
                                              Action scheduler,
                                              String dirPathAmerigo) {

        io.reactivex.Completable.create(o -> {


            File rootDir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
            File tempDir = new File(rootDir.getAbsolutePath() + File.separator + ".Downloads");


            // If the external path cannot be resolved, the exception is swallowed and the default
            // folders set above remain in use.
            if (dirPathAmerigo!=null) {
                try {

                    rootDir = new File(TransferUtils.getExternalAmerigoPath(TDownloadedApplication.getInstance().getApplicationContext()));
                    tempDir  = new File(rootDir.getAbsolutePath() + File.separator + ".Downloads");
                } catch (Exception e) {
                    // in caso di errore restano le cartelle predefinite
                 }
            }


            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }


            // openPath is appended directly to the root, so it must start with a separator. For
            // example, a root of /s/Root and an openPath of /Music give /s/Root/Music.
            String openPathTmp = rootDir.getAbsolutePath().concat(openPath);


            File openPathFile = new File(openPathTmp);

            String nameFileDestinazione = archiveItem.getModel().getName();

            // se il nome del file non ha l'estensione la aggiungo
            if(!FileExtensionUtils.hasExtension(archiveItem.getModel().getName())) {
                if (archiveItem.getSource() != null && archiveItem.getSource().length() > 0) {
                    nameFileDestinazione = nameFileDestinazione.concat(".").concat(archiveItem.getSource());
                }
            }

            // An IOException from an unusable name ends the Completable with an error, which is
            // printed. In that case the scheduler action does not run.
            nameFileDestinazione = nameWithinFolder(openPathFile, nameFileDestinazione);

            // The first dot is used. If a.b.mp4 already exists it becomes "a" plus the millis plus
            // ".b.mp4", and a name without a dot just gets the millis appended. The new name is
            // not checked again.
            int extensionIncrementoPointStart =  nameFileDestinazione.indexOf(".");

            //Calcolo se esiste FILE con lo stesso nome di questo che sto cercando di downlodare
            File nameTry =new File(openPathTmp, nameFileDestinazione);
            if(nameTry.exists()) {
                if(extensionIncrementoPointStart!= -1){
                    String toIns = System.currentTimeMillis()+"";
                    nameFileDestinazione =  nameFileDestinazione.substring(0, extensionIncrementoPointStart).concat(toIns).concat(nameFileDestinazione.substring(extensionIncrementoPointStart));

                }else{
                    nameFileDestinazione = nameFileDestinazione.concat(System.currentTimeMillis()+"");
                }
            }



            DownloadTask task = manager.getDriveManager().createCloudItem( nameFileDestinazione,  openPathFile, session.getAccountId(), archiveItem.getModel(), tempDir , 1, true, true);


            task.observeProgress().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(SchedulerProvider.getInstance().computationScheduler()).subscribe(ConsumerHelper.getInstanceFor(TDownloadedApplication.getInstance().getApplicationContext()).consumer());
            // Errors from removeItem are turned into FALSE, and the result is not used.
            manager.removeItem(task).subscribeOn(SchedulerProvider.getInstance().ioScheduler()).onErrorReturnItem(Boolean.FALSE).subscribe();
            o.onComplete();
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).doOnComplete(scheduler).subscribe(() -> {}, Throwable::printStackTrace);


    }


    /**
     * Replaces path separators with '_' and then requires the canonical parent of the target to
     * equal the canonical folder. For example, "a/b.mp3" becomes "a_b.mp3", while ".." or "."
     * resolve outside the folder and cause an IOException.
     */
    private static String nameWithinFolder(File folder, String name) throws IOException {
        String fileName = name.replace(File.separatorChar, '_');
        File target = new File(folder, fileName);
        if (!folder.getCanonicalFile().equals(target.getCanonicalFile().getParentFile())) {
            throw new IOException("invalid file name: " + name);
        }
        return fileName;
    }


    /**
     * Asks the repository's createPlayList for a group with this name and emits it. A null result
     * becomes an error with an empty Exception.
     */
    public static io.reactivex.Single<PlayListGroupEntry> findPlayListGroup(final String playListName){

        return io.reactivex.Single.create( emitter -> {


            final PlayListGroupEntry playListGroupEntry = PlayListRepository.getInstance().createPlayList( playListName);

            if( playListGroupEntry !=null) {
                emitter.onSuccess(playListGroupEntry);
            }else{
                emitter.onError(new Exception());
            }


        });



    }

    /**
     * Works like startDownloadToAmerigo, but the destination is always the Downloads folder under
     * the fixed root and the manager is the application-wide instance. Progress goes to the
     * caller's observer, and start2 is called on the task after that subscription is in place.
     */
    public static void startDownloadToPublicFolder( CloudArchiveItem archiveItem,
                                                    CloudServiceSession session,
                                                    Consumer observer) {

        io.reactivex.Completable.create(o -> {


            File rootDir = new File(StorageLocator.getInstance().getStorageDirectory(), "Amerigo");
            File tempDir = new File(rootDir.getAbsolutePath() + File.separator + ".Downloads");


            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }


            // Partial data goes into the hidden .Downloads folder, while the finished file lands
            // in Downloads.
            String openPathTmp = rootDir.getAbsolutePath() + File.separator + "Downloads" ;


            File openPathFile = new File(openPathTmp);

            String nameFileDestinazione = archiveItem.getModel().getName();

            // se il file che sto comprendendo non ha l'estensione la creo
            if(!FileExtensionUtils.hasExtension(archiveItem.getModel().getName())) {
                if (archiveItem.getSource() != null && archiveItem.getSource().length() > 0) {
                    nameFileDestinazione = nameFileDestinazione.concat(".").concat(archiveItem.getSource());
                }
            }

            nameFileDestinazione = nameWithinFolder(openPathFile, nameFileDestinazione);

            int extensionIncrementoPointStart =  nameFileDestinazione.indexOf(".");

            //Calcolo se esiste FILE con lo stesso nome di questo che sto cercando di downlodare
            File nameTry =new File( openPathTmp , nameFileDestinazione);
            if(nameTry.exists()) {
                if(extensionIncrementoPointStart!= -1){
                    String toIns = System.currentTimeMillis()+"";
                    nameFileDestinazione =  nameFileDestinazione.substring(0, extensionIncrementoPointStart).concat(toIns).concat(nameFileDestinazione.substring(extensionIncrementoPointStart));

                }else{
                    nameFileDestinazione = nameFileDestinazione.concat(System.currentTimeMillis()+"");
                }
            }

            CloudAccountManager manager = CloudAccountManager.getInstance(TDownloadedApplication.getInstance().getApplicationContext());

            DownloadTask task = manager.getDriveManager().createCloudItem( nameFileDestinazione,  openPathFile, session.getAccountId(), archiveItem.getModel(), tempDir , 1, true, true);


            task.observeProgress()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(SchedulerProvider.getInstance().computationScheduler())
                    .subscribe(observer);
            task.start2();
        }).subscribeOn(SchedulerProvider.getInstance().computationScheduler())
                .observeOn(SchedulerProvider.getInstance().mainThreadScheduler()).subscribe();


    }




}
