/*
 * Runs two checks of the app's resources under Robolectric. The first walks LAYOUTS: it resolves
 * each layout by name and inflates it in a ContextThemeWrapper using R.style.AppTheme. Each later
 * entry in a row either runs the ButterKnife binding of a class built without a constructor, or
 * finds a view by id name, by child index or as the root, and checks its type. Failures are
 * collected, so one run reports every bad row. The second check resolves every static int field of
 * the NUMERIC classes and requires the resource name to match the field's name and the listed type
 * in package it.ixnenex.amerigo.
 */
package it.ixnenex.amerigo;

import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import static org.junit.Assert.assertEquals;

/** Every layout the code inflates, inflated in the app theme with the views the code binds; the numeric ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    // layout, then the classes whose *_ViewBinding binds it (under it.ixnenex.tdownloader.) or "id:Type"
    // looked up with findViewById ("#n" = child n, "" = the root)
    private static final String[][] LAYOUTS = {
            {"accounts_resume_controller_layout", "archive.ArchiveCloudAccountsInfoViewController"},
            {"accounts_selection_upload_file_layout", "archive.ArchiveCloudAccountsUploadFilesInfoViewController"},
            {"activity_auth", "rl_activity_auth:RelativeLayout"},
            {"add_bookmark_fragmnet_layout", "bookmarkbrowser.AddEditBookmarkViewController"},
            {"advanced_search_container_controller_layout", "advancedsearch.AdvancedSearchViewController"},
            {"app_menu_item_layout", "appmenu.AppMenuItemHolder"},
            {"archive_controller_layout", "archive.ArchiveViewController"},
            {"archive_file_element_layout", "archive.adapters.holders.ArchiveFilesGridViewHolder"},
            {"archive_file_list_element_layout", "archive.adapters.holders.ArchiveFilesListViewHolder"},
            {"archive_inner_folder_files_layout", "archive.ArchiveInnerFolderViewController"},
            {"archive_local_search_controller_view", "advancedsearch.ArchiveLocalSearchAdvancedViewController"},
            {"archive_local_select_folder_layout", "archive.ArchiveSelectFolderCloudForActionViewController", "archive.ArchiveSelectFolderForActionViewController"},
            {"archive_root_local_files_layout", "archive.ArchiveRootFilesViewController"},
            {"archive_select_folder_controller_layout", "archive.ArchiveSelectCloudSingleFolderViewController", "archive.ArchiveSelectLocalSingleFolderViewController"},
            {"bookmark_element_layout", "bookmarkbrowser.BookmarkSiteItemHolder"},
            {"bookmark_list_fragment_layout", "bookmarkbrowser.BookMarkListViewController"},
            {"bottom_sheets_menu__header_layout", "tv_header:TextView"},
            {"bottom_sheets_menu_item_layout", "view.widget.BottomSheetsMenuItem$ViewHolder"},
            {"bottom_sheets_menu_layout", "ll_root:LinearLayout"},
            {"browser_controller_layout", "browser.BrowserViewController", "fl_error_loading_page:View", "control_container:View",
                    "omnibox_results_container:ViewGroup", "tab_thumb_container:FrameLayout", "progress:ToolbarProgressBar",
                    "home_button:ImageButton", "menu_button:ImageButton", "tab_switcher_button:ImageButton", "location_bar:LocationBar",
                    "toolbar_buttons:View", "url_action_container:ViewGroup", "navigation_button:ImageView", "delete_button:TintedImageButton"},
            {"browser_urlbar", ":UrlBar"},
            {"cloud_account_resume_list_element_layout", "archive.adapters.holders.CloudAccountResumeViewHolder"},
            {"cloud_advanced_search_layout", "advancedsearch.CloudArchivesSearchAdvancedViewController"},
            {"cloud_folder_controller_layout", "archive.ArchiveCloudFolderViewController"},
            {"custom_tab", "#0:TintableImageView", "#1:TextView"},
            {"default_activity_consent_layout", "is_consent_component:it.ixnenex.isgdpr.ISGdprConsentLayout"},
            {"dialog_choose_name_and_location_custom_layout", "ll_audio_only:LinearLayout", "ll_choose_location_to_save:LinearLayout",
                    "et_name_file:EditText", "cb_only_audio_from_video:CheckBox", "rb_save_sdcard:RadioButton"},
            {"download_tasks_item_layout", "transferfiles.adapters.holders.DownloadTransferViewHolder"},
            {"feeback_user_ask_controller_layout", "askreview.AskReviewAppViewController"},
            {"footer_advanced_search_cloud_layout", "advancedsearch.adapters.holders.FooterAdvancedSearchViewHolder"},
            {"gallery_images_view_controller_layout", "archive.GalleryImagesViewController"},
            {"header_advanced_search_cloud_layout", "advancedsearch.adapters.holders.HeaderAdvancedSearchViewHolder"},
            {"history_detais_day_layout", "historybrowser.HistoryListOneDayViewController"},
            {"history_item_layout", "historybrowser.HistoryItemHolder"},
            {"history_layout", "historybrowser.HistoryGroupsListViewController"},
            {"history_site_item_layout", "historybrowser.HistorySiteItemHolder"},
            {"image_single_gallery_layout", "archive.ImageSingleInGalleryViewController"},
            {"main_router_activity", "MainRouterActivity"},
            {"menu_item", "menu_item_text:TextView", "menu_item_icon:AppMenuItemIcon"},
            {"migration_activity", "migrationdatastorage.MigrationDataStorageActivity"},
            {"native_ad_list_item", "native_title:TextView", "native_text:TextView", "native_main_image:ImageView",
                    "native_icon_image:ImageView", "native_cta:TextView", "native_privacy_information_icon_image:ImageView"},
            {"pick_archive_app_layout", "playlists.PickTracksArchiveAppController"},
            {"pick_local_controller_layout", "playlists.PickLocalTracksController"},
            {"pick_track_media_storage_controller_layout", "playlists.PickTracksMediaStorageViewController"},
            {"pick_tracks_remote_folder_controller_layout", "playlists.PickTracksRemoteFolderViewController"},
            {"pick_tracks_remote_root_cotroller_layout", "playlists.PickTracksRemoteRootViewController"},
            {"playlist_catalog_element_layout", "playlists.adapters.holders.PlayListCatalogItemHolder"},
            {"playlist_choose_element_layout", "playlists.adapters.holders.PlayListChooseItemHolder"},
            {"playlist_choose_track_remote_element_layout", "playlists.adapters.holders.PlaylistChooseRemoteTrackItemHolder"},
            {"playlist_detail_layout", "playlists.PlayListCatalogDetailsTrackController"},
            {"playlist_details_track_element_layout", "playlists.adapters.holders.PLayListDetailTrackItemHolder"},
            {"playlist_header_element_layout", "archive.adapters.holders.PLayListHeaderHolder"},
            {"playlist_in_folder_layout", "playlists.PlayListTracksViewControllerDismissable"},
            {"playlist_track_element_layout", "archive.adapters.holders.PLayListItemHolder"},
            {"playlits_controller_layout", "playlists.PlaylistsCatalogViewController"},
            {"progress", ":com.pnikosis.materialishprogress.ProgressWheel"},
            {"referral_acquired_state_indicator_layout", "referral.customview.ReferralAcquiredStateIndicator"},
            {"referral_acquired_update_controller_layout", "referral.ReferralAcquiredUpdateController"},
            {"referral_ask_controller_layout", "referral.ReferralAskController"},
            {"referral_dialog_layout", "referral.ReferralController"},
            {"remove_adv_controller_layout", "removeadv.RemoveAdvViewController"},
            {"select_account_pick_track_element_layout", "playlists.adapters.holders.SelectAccountPickTrackItemHolder"},
            {"select_account_pick_tracks_controller_layout", "playlists.SelectAccountCloudPickTracksController"},
            {"settings_controller_layout", "settings.SettingsViewController"},
            {"tasks_transfer_files_layout", "transferfiles.DownloadTransferFilesViewController", "transferfiles.UploadTransferFilesViewController"},
            {"three_button_menu_item", "button_one:TintedImageButton", "button_two:TintedImageButton", "button_three:TintedImageButton"},
            {"title_button_menu_item", "title:TextView", "button:TintedImageButton"},
            {"transferfiles_controller_layout", "transferfiles.TransferFilesViewController"},
    };

    // the classes that hold numeric resource ids, and the type of resource their fields name
    private static final String[][] NUMERIC = {
            {"it.ixnenex.isgdpr.ResourceIds", "id"}, {"it.ixnenex.isgdpr.StringResourceIds", "string"},
            {"it.ixnenex.isgdpr.LayoutResources", "layout"}, {"it.ixnenex.transfer.ViewIds", "id"},
            {"it.ixnenex.transfer.ResourceIds", "string"}, {"it.ixnenex.transfer.LayoutIds", "layout"},
    };

    /**
     * Tries the name as given, then under android.widget, android.view and the app's view.widget
     * package, in that order; the first class found wins. "TextView" fails as given and resolves
     * to android.widget.TextView. "View" misses android.widget and resolves to android.view.View.
     * A fully qualified name such as com.pnikosis.materialishprogress.ProgressWheel resolves on
     * the first try.
     */
    private static Class<?> viewClass(String name) {
        for (String prefix : new String[] {"", "android.widget.", "android.view.", "it.ixnenex.tdownloader.view.widget."}) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException next) {
                // try the next package
            }
        }
        // An Error, which the caller's catch (Exception | Error) records as a failure of that row
        // instead of aborting the loop.
        throw new AssertionError("no class " + name);
    }

    @Test
    public void everyInflatedLayoutInflatesInTheAppThemeWithTheViewsTheCodeBinds() throws Exception {
        // Inflating with AppTheme lets the theme attributes the layouts use resolve as they do in
        // the app; an attribute that cannot resolve surfaces as an exception recorded for that
        // row.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // the bindings only set fields on their target, so targets are made without running a constructor
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates an object of the given class with its fields at their defaults,
        // running no constructor or initializer.
        Method allocate = unsafe.getClass().getMethod("allocateInstance", Class.class);
        List<String> failures = new ArrayList<>();
        for (String[] row : LAYOUTS) {
            try {
                // getIdentifier returns 0 when no layout has this name; inflating 0 then throws,
                // and the outer catch records it for this row.
                int layout = context.getResources().getIdentifier(row[0], "layout", context.getPackageName());
                // The parent only lets the inflater build layout params for the root; with
                // attachToRoot false nothing is attached to it.
                FrameLayout parent = new FrameLayout(context);
                View root;
                try {
                    root = inflater.inflate(layout, parent, false);
                } catch (InflateException merge) {
                    // A layout whose root is <merge> can be inflated only into a parent with
                    // attachToRoot true. Here the returned root is then the FrameLayout parent
                    // itself, holding the merged children.
                    root = inflater.inflate(layout, parent, true);
                }
                for (int i = 1; i < row.length; i++) {
                    int colon = row[i].indexOf(':');
                    // An entry with no colon names a class under it.ixnenex.tdownloader., so
                    // "archive.ArchiveViewController" loads
                    // it.ixnenex.tdownloader.archive.ArchiveViewController.
                    if (colon < 0) {
                        // the checked-in binding throws when a bound view is missing or of another type
                        Object target = allocate.invoke(unsafe, Class.forName("it.ixnenex.tdownloader." + row[i]));
                        // Unbinder.EMPTY means ButterKnife found no generated binding for the
                        // target's class, so a row whose class has none is reported.
                        if (ButterKnife.bind(target, root) == Unbinder.EMPTY) {
                            failures.add(row[0] + ": no binding for " + row[i]);
                        }
                        // A class entry has no view type to check, so the loop moves to the next
                        // entry.
                        continue;
                    }
                    // The text before the first colon picks the view: empty means the root, "#n"
                    // means child n, and anything else is an id name.
                    String id = row[i].substring(0, colon);
                    // For "#1:TextView" this takes child 1 of the root, which must be a ViewGroup
                    // or the cast throws. For "title:TextView" the id is looked up in the app
                    // package, and findViewById returns null when no view has it. isInstance
                    // rejects null, so the failure reads "is null".
                    View view = id.isEmpty() ? root : id.startsWith("#") ? ((ViewGroup) root).getChildAt(Integer.parseInt(id.substring(1)))
                            : root.findViewById(context.getResources().getIdentifier(id, "id", context.getPackageName()));
                    // Everything after the first colon is the type, so
                    // "is_consent_component:it.ixnenex.isgdpr.ISGdprConsentLayout" is checked
                    // against that fully qualified class.
                    if (!viewClass(row[i].substring(colon + 1)).isInstance(view)) {
                        failures.add(row[0] + ": " + row[i] + " is " + view);
                    }
                }
            } catch (Exception | Error e) {
                // Catching Error as well covers the AssertionError from viewClass and linkage
                // errors during class loading, so one broken row never stops the later ones. The
                // cause is appended because Method.invoke wraps a thrown exception in
                // InvocationTargetException.
                failures.add(row[0] + ": " + e + (e.getCause() != null ? " <- " + e.getCause() : ""));
            }
        }
        // The message lists every failure line, and the test requires the count to be zero.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }

    @Test
    public void theNumericIdsInTheCodeNameTheResourcesTheirFieldsName() throws Exception {
        // Uses the application's resources with no theme, since only names are looked up.
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        List<String> failures = new ArrayList<>();
        for (String[] holder : NUMERIC) {
            for (Field field : Class.forName(holder[0]).getFields()) {
                // Only static int fields count as ids; instance fields and fields of any other
                // type are skipped.
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                    continue;
                }
                int value = field.getInt(null);
                // Resource names have the form package:type/name, so a field named x in a class
                // listed with "string" must resolve to it.ixnenex.amerigo:string/x.
                String expected = "it.ixnenex.amerigo:" + holder[1] + "/" + field.getName();
                String actual;
                try {
                    // getResourceName throws Resources.NotFoundException for a number that names
                    // no resource; that case is recorded as "nothing" rather than ending the loop.
                    actual = resources.getResourceName(value);
                } catch (Resources.NotFoundException e) {
                    actual = "nothing";
                }
                if (!expected.equals(actual)) {
                    // The value is printed in hex, the form in which resource ids are usually
                    // read.
                    failures.add(holder[0] + "." + field.getName() + " = 0x" + Integer.toHexString(value) + " is " + actual);
                }
            }
        }
        // All mismatches go into one message, as in the layout test.
        assertEquals(String.join("\n", failures), 0, failures.size());
    }
}
