/*
 * Builds intents for in-app screens, text sharing, mail, web pages, the store page and file
 * viewing. All of them go through start, which adds FLAG_ACTIVITY_NEW_TASK before starting. Errors
 * from startActivity, such as ActivityNotFoundException, reach the caller, except for the store
 * app, which falls back to the web page. openFile works out the MIME type and wraps the file in a
 * content URI that the viewer is allowed to read.
 */
package it.ixnenex.tdownloader.download2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Starts the app's own activities and the outside ones it hands work to (share, mail, browser,
 * store, file viewers). Every intent is started as a new task, so any Context will do.
 */
public class ActivityLauncher {

    /**
     * The package name is appended to this prefix to form the app's web store page.
     */
    private static final String STORE_WEB_PAGE = "https://play.google.com/store/apps/details?id=";

    public static void launch(Context context, Class<?> activity) {
        start(context, new Intent(context, activity));
    }

    /**
     * Shares message and link as one text; title names the chooser and is the subject.
     */
    public static void shareText(Context context, String link, String message, String title) {
        // The chooser gets the flag from start, not the inner share intent; the chooser starts its
        // target for it.
        start(context, Intent.createChooser(shareIntent(link, message, title), title));
    }

    /**
     * As shareText; sender is told which app the user chose.
     */
    public static void shareTextWithChooser(Context context, String link, String message, String title, IntentSender sender) {
        // The IntentSender overload of createChooser needs API level 22 or newer.
        start(context, Intent.createChooser(shareIntent(link, message, title), title, sender));
    }

    public static void sendFeedbackMail(Context context, String subject) {
        sendMail(context, subject);
    }

    /**
     * Same intent as sendFeedbackMail; only the name differs.
     */
    public static void sendSupportEmail(Context context, String subject) {
        sendMail(context, subject);
    }

    public static void openUrl(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The app's page in the store app, or on the store's web site when no store app is there.
     */
    public static void openRatingPage(Context context) {
        try {
            // If no app handles the market scheme, startActivity throws ActivityNotFoundException.
            // If no browser takes the web page either, that exception reaches the caller.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException e) {
            openAlternativeRatingPage(context);
        }
    }

    /**
     * The app's page on the store's web site.
     */
    public static void openAlternativeRatingPage(Context context) {
        openUrl(context, STORE_WEB_PAGE + context.getPackageName());
    }

    /**
     * Opens file in an app that shows type (a MIME type; anything else is taken from the file's
     * extension), through the provider of the archive's files (LocalFileContentProvider).
     */
    public static void openFile(Context context, File file, String type) {
        String mimeType = type;
        // A value without a slash, such as mp4 or null, is replaced by the type for the file's
        // extension. Example: clip.MP4 gives MP4, lowered to mp4, then video/mp4.
        if (mimeType == null || !mimeType.contains("/")) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    FileExtensionUtils.getExtension(file.getName()).toLowerCase());
        }
        // The authority must match the provider declared for the app; getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".localfileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Without this grant the receiving app could not read the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    private static Intent shareIntent(String link, String message, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Message, a space, then the link: message Try this with link x gives Try this x; a null
        // part shows as null.
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        return intent;
    }

    private static void sendMail(Context context, String subject) {
        // A bare mailto URI limits ACTION_SENDTO to mail apps and leaves the recipient for the
        // user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        start(context, intent);
    }

    private static void start(Context context, Intent intent) {
        // Needed when context is not an Activity, where startActivity throws without it. This
        // changes the passed intent itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
