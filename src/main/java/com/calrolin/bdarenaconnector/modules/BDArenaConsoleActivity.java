package com.calrolin.bdarenaconnector.modules;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaConnector;
import com.calrolin.bdarenaconnector.BDArenaUISettings;
import com.calrolin.bdarenaconnector.modules.achievements.BDAchievementsFragment;
import com.calrolin.bdarenaconnector.modules.leaderboards.BDLeaderboardsFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeEditProfileFragment;
import com.calrolin.bdarenaconnector.modules.me.BDMeFragment;
import com.calrolin.bdarenaconnector.modules.me.BDProfileRegistrationFragment;
import com.calrolin.bdarenaconnector.ui.BDCircleImageView;
import com.calrolin.bdarenaconnector.ui.images.ImageCache;
import com.calrolin.bdarenaconnector.ui.images.ImageFetcher;
import com.calrolin.bdarenaconnector.ui.images.ImageManager;
import com.calrolin.bdarenaconnector.utils.BDImageFactory;
import com.calrolin.bdarenaconnector.utils.BDUriHelper;
import com.calrolin.bdarenaconnector.utils.BDUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

@SuppressWarnings("deprecation")
public class BDArenaConsoleActivity extends FragmentActivity implements View.OnClickListener {

    // / Public constants.
    public static final int SDK = android.os.Build.VERSION.SDK_INT;
    public static final String TAG = "BDArenaConsoleActivity";
    public static final String IMAGE_CACHE_DIR = "images";
    /**
     * Request codes for startActivityForResult.
     */
    public static final int PICK_FROM_CAMERA = 1;
    public static final int PICK_FROM_FILE = 2;
    /**
     * These values must match the titles initTabBar assigns and the literals that switchTab and
     * updateBackground compare against.
     */
    public static final String SECTION_ME = "ME";
    public static final String SECTION_LEADERBOARDS = "LEADERBOARDS";
    public static final String SECTION_ACHIEVEMENTS = "ACHIEVEMENTS";

    /**
     * Static state outlives a single activity instance. isRunning is true only between onResume
     * and onPause or onStop. selectedSection, which holds LEFT, CENTER or RIGHT, chooses which tab
     * item onCreate highlights.
     */
    public static boolean isRunning = false;
    public static ProgressDialog progressDialog = null;
    public static int orientation = -1;
    public static String selectedSection = "LEFT";

    // / Class to handle the downloading of images
    public ImageFetcher mImageFetcher;
    // / Current fragment
    private Fragment currentFragment;
    // / UI components.
    private RelativeLayout contentFragment;
    private RelativeLayout navBar;
    private LinearLayout tabBar;
    private TextView leftBTN;
    private TextView centerTV;
    private TextView rightBTN;
    private LinearLayout tabItemLeft;
    private LinearLayout tabItemCenter;
    private LinearLayout tabItemRight;
    private LinearLayout selectedTabItem;
    // / Utilities
    private int selectionOverlay;
    private String leftSectionTitle = "";
    private String centerSectionTitle = "";
    private String rightSectionTitle = "";

    // +----------------------------------------------------------------------------
    // | Public Methods
    // +----------------------------------------------------------------------------

    /**
     * Method triggered when an implement intent returns a picture from the
     * user.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check for errors
        if (resultCode != RESULT_OK) {
            return;
        }

        // Get a reference to the photo
        BDCircleImageView image = null;
        // Only the edit-profile and registration fragments own a photo view. With any other
        // fragment the result is dropped before the picture is read.
        if (this.currentFragment instanceof BDMeEditProfileFragment) {
            image = ((BDMeEditProfileFragment) this.currentFragment).getPhotoImage();
        } else if (this.currentFragment instanceof BDProfileRegistrationFragment) {
            image = ((BDProfileRegistrationFragment) this.currentFragment).getPhotoImage();
        } else {
            return;
        }

        // Get bitmap from the intent
        Bitmap bitmap = null;
        // The below-19 branch pairs with the ACTION_GET_CONTENT intent built in chooseImage, and
        // the 19-and-up branch with ACTION_OPEN_DOCUMENT. Both use the same SDK threshold and must
        // change together. Any request code other than PICK_FROM_FILE is handled as a camera
        // result.
        if (requestCode == BDArenaConsoleActivity.PICK_FROM_FILE) {

            // Obtain the URI
            Uri uri = data.getData();

            // Older versions load the image through its file path
            if (SDK < 19) {
                // A failed thumbnail load swallows the IOException and leaves bitmap null, which
                // the check below turns into a silent return.
                String tmpPath = BDUriHelper.getPath(this, uri);
                try {
                    bitmap = BDImageFactory.getInstance().loadThumb(tmpPath, 2);
                } catch (IOException e) {
                }
            } else {
                bitmap = BDImageFactory.getInstance().getCorrectlyOrientedImage(this, uri);
            }

            // Check for errors
            if (bitmap == null) {
                return;
            }

        } else {

            // Load the picture taken by the camera
            File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "tmp_avatar_arena.jpg");
            // The camera writes its picture to this fixed path, which chooseImage passes as
            // EXTRA_OUTPUT. The two file names must stay identical or the result reads a missing
            // or stale file.
            Uri uri = Uri.fromFile(imageFile);
            bitmap = BDImageFactory.getInstance().getCorrectlyOrientedImage(this, uri);

            // Check for errors
            if (bitmap == null) {
                return;
            }
        }

        // Set the image
        this.loadPhoto(bitmap, image);
    }

    /**
     * Method triggered when the user press the back button.
     */
    @Override
    public void onBackPressed() {
        // From the profile edit or registration screens, back returns to a fresh Me fragment
        // instead of leaving the console.
        if (this.currentFragment instanceof BDProfileRegistrationFragment || this.currentFragment instanceof BDMeEditProfileFragment) {
            this.currentFragment = new BDMeFragment();
            this.switchTab(this.currentFragment);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Method triggered when a navigation bar's item is clicked.
     */
    @Override
    public void onClick(View view) {

        // Get the identifier of the clicked tab item
        String identifier = "";
        if (view == this.tabItemLeft) {
            // Stored statically so a recreated activity highlights the same tab item.
            BDArenaConsoleActivity.selectedSection = "LEFT";
            identifier = this.leftSectionTitle;
        } else if (view == this.tabItemCenter) {
            BDArenaConsoleActivity.selectedSection = "CENTER";
            identifier = this.centerSectionTitle;
        } else if (view == this.tabItemRight) {
            BDArenaConsoleActivity.selectedSection = "RIGHT";
            identifier = this.rightSectionTitle;
        } else {
            return;
        }

        // Switch to the selected tab
        this.onTabItemClicked(view, identifier);
    }

    /**
     * Method triggered when the activity is started.
     */
    @SuppressLint({ "NewApi" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Call to super function
        super.onCreate(savedInstanceState);

        // Setting the layout, view and background image
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags must be set before setContentView below; requesting a feature
        // after content is added throws.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int resourceId = this.getResources().getIdentifier("bdarenaconnector_console_activity_layout", "layout", this.getPackageName());
        this.setContentView(resourceId);

        // Get a reference to some outlets in the layout
        resourceId = this.getResources().getIdentifier("content_fragment", "id", this.getPackageName());
        this.contentFragment = (RelativeLayout) this.findViewById(resourceId);
        resourceId = this.getResources().getIdentifier("nav_bar", "id", this.getPackageName());
        this.navBar = (RelativeLayout) this.findViewById(resourceId);
        // This background is replaced by the base color block further down, as is the tab bar's.
        this.navBar.setBackgroundResource(BDArenaUISettings.getBackgroundResource());

        // Left button
        resourceId = this.getResources().getIdentifier("left_btn", "id", this.getPackageName());
        this.leftBTN = (TextView) this.findViewById(resourceId);
        this.leftBTN.setTypeface(BDArenaUISettings.getNormalTypeface());

        // Right button
        resourceId = this.getResources().getIdentifier("right_btn", "id", this.getPackageName());
        this.rightBTN = (TextView) this.findViewById(resourceId);
        this.rightBTN.setTypeface(BDArenaUISettings.getNormalTypeface());

        // Center button
        resourceId = this.getResources().getIdentifier("center_tv", "id", this.getPackageName());
        this.centerTV = (TextView) this.findViewById(resourceId);
        this.centerTV.setTypeface(BDArenaUISettings.getBoldTypeface());

        // TabBar
        resourceId = this.getResources().getIdentifier("tab_bar", "id", this.getPackageName());
        this.tabBar = (LinearLayout) this.findViewById(resourceId);
        this.tabBar.setBackgroundResource(BDArenaUISettings.getBackgroundResource());

        // TabBar Left
        resourceId = this.getResources().getIdentifier("tab_item_left", "id", this.getPackageName());
        this.tabItemLeft = (LinearLayout) this.findViewById(resourceId);
        this.tabItemLeft.setOnClickListener(this);

        // TabBar Center
        resourceId = this.getResources().getIdentifier("tab_item_center", "id", this.getPackageName());
        this.tabItemCenter = (LinearLayout) this.findViewById(resourceId);
        this.tabItemCenter.setOnClickListener(this);

        // TabBar Right
        resourceId = this.getResources().getIdentifier("tab_item_right", "id", this.getPackageName());
        this.tabItemRight = (LinearLayout) this.findViewById(resourceId);
        this.tabItemRight.setOnClickListener(this);

        // Initialize the selection overlay
        this.selectionOverlay = Color.parseColor("#33ffffff");

        // Selected item
        if (BDArenaConsoleActivity.selectedSection.equals("LEFT")) {
            // Matches the value last stored by onClick; the default LEFT selects the left item on
            // a first launch.
            this.selectedTabItem = this.tabItemLeft;
        } else if (BDArenaConsoleActivity.selectedSection.equals("CENTER")) {
            this.selectedTabItem = this.tabItemCenter;
        } else if (BDArenaConsoleActivity.selectedSection.equals("RIGHT")) {
            this.selectedTabItem = this.tabItemRight;
        }
        // #33ffffff is white at alpha 0x33, 51 of 255 (about 20%), laid over the item's background
        // to mark it selected.
        this.selectedTabItem.setBackgroundColor(this.selectionOverlay);

        // Creating the memory cache
        ImageManager.createImageManager(this);
        // Two separate cache budgets: 0.15 for the shared ImageManager here and 0.25 for this
        // activity's ImageFetcher below.
        ImageManager.createMemoryCache(this, this.getSupportFragmentManager(), 0.15f);
        // -1 means no avatar placeholder was configured, so the bundled default drawable is used;
        // the fetcher below follows the same rule.
        if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
            ImageManager.getInstance().setLoadingImage(BDArenaUISettings.getDefaultAvatarImageResource());
        } else {
            resourceId = this.getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", this.getPackageName());
            ImageManager.getInstance().setLoadingImage(resourceId);
        }

        // Configure the image cache
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        // Image fetcher
        this.mImageFetcher = new ImageFetcher(this, (int) BDUtils.convertDpToPixel(40, this));
        if (BDArenaUISettings.getDefaultAvatarImageResource() != -1) {
            this.mImageFetcher.setLoadingImage(BDArenaUISettings.getDefaultAvatarImageResource());
        } else {
            resourceId = this.getResources().getIdentifier("bdarenaconnector_profile_image_default", "drawable", this.getPackageName());
            this.mImageFetcher.setLoadingImage(resourceId);
        }
        this.mImageFetcher.addImageCache(this.getSupportFragmentManager(), cacheParams);

        // Base color
        if (BDArenaUISettings.getBaseColor() != -1) {
            this.navBar.setBackgroundColor(BDArenaUISettings.getBaseColor());
            this.tabBar.setBackgroundColor(BDArenaUISettings.getBaseColor());
        } else {
            this.navBar.setBackgroundColor(this.getResources().getColor(BDArenaUISettings.getBaseColorResource()));
            this.tabBar.setBackgroundColor(this.getResources().getColor(BDArenaUISettings.getBaseColorResource()));
        }

        // Add the TabBar items
        this.initTabBar(savedInstanceState);

        // If a saved instance is shown then show it as the main fragment
        if (savedInstanceState != null) {
            // The key "currentFragment" must match the one written in onSaveInstanceState. A
            // restored fragment that is neither leaderboards nor achievements is treated as the Me
            // section and moves the selection to the left item.
            this.currentFragment = (Fragment) this.getSupportFragmentManager().getFragment(savedInstanceState, "currentFragment");
            String identifier = "ME";
            if (this.currentFragment instanceof BDLeaderboardsFragment) {
                identifier = SECTION_LEADERBOARDS;
            } else if (this.currentFragment instanceof BDAchievementsFragment) {
                identifier = SECTION_ACHIEVEMENTS;
            } else {
                this.selectedTabItem = this.tabItemLeft;
            }
            this.updateBackground(identifier);
        }

        // Prepare the progress dialog
        BDArenaConsoleActivity.progressDialog = new ProgressDialog(BDArenaConsoleActivity.this);
        BDArenaConsoleActivity.progressDialog.setCancelable(false);
        BDArenaConsoleActivity.progressDialog.setCanceledOnTouchOutside(false);
        resourceId = this.getResources().getIdentifier("wait", "string", this.getPackageName());
        BDArenaConsoleActivity.progressDialog.setMessage(this.getResources().getString(resourceId));

        // Check if a default tab bar item was selected
        if (BDArenaUISettings.getTabBarDefaultSelectedIndex() != -1) {
            if (BDArenaUISettings.getTabBarDefaultSelectedIndex() == 1) {
                this.tabItemCenter.performClick();
            } else if (BDArenaUISettings.getTabBarDefaultSelectedIndex() == 2) {
                this.tabItemRight.performClick();
            }
        }
    }

    /**
     * Method triggered when the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause as well as stop, so BDArenaConsoleController treats the console as not
        // visible once it leaves the foreground.
        BDArenaConsoleActivity.isRunning = false;
    }

    /**
     * Method triggered when the activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        BDArenaConsoleActivity.isRunning = true;
    }

    /**
     * Method triggered when the activity's state is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The key is read back in onCreate; keep both in sync.
        this.getSupportFragmentManager().putFragment(savedInstanceState, "currentFragment", this.currentFragment);
    }

    /**
     * Method triggered when the activity is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        BDArenaConsoleActivity.isRunning = false;
    }

    /**
     * Method to set the current fragment.
     * 
     * @param newFragment
     *            New fragment to set.
     */
    public void setCurrentFragment(Fragment newFragment) {
        this.currentFragment = newFragment;
    }

    /**
     * Method to show a new alert dialog.
     * 
     * @param title
     *            The title of the alert.
     * @param message
     *            The message displayed in the alert.
     */
    public void showAlertDialog(String title, String message) {
        // A single close button that only dismisses; its label comes from the host's "close"
        // string.
        int resourceId = this.getResources().getIdentifier("close", "string", this.getPackageName());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton(this.getString(resourceId), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Method to pick an image from camera or gallery.
     */
    @SuppressLint("InlinedApi")
    public void chooseImage() {

        // Get string resources
        int deleteId = this.getResources().getIdentifier("change_pic_action_sheet_item_delete_picture", "string", this.getPackageName());
        int chooseId = this.getResources().getIdentifier("change_pic_action_sheet_item_choose_picture", "string", this.getPackageName());
        int takeId = this.getResources().getIdentifier("change_pic_action_sheet_item_take_picture", "string", this.getPackageName());

        // Pass it to the Alert Dialog
        String[] mOptions = new String[] { this.getString(takeId), this.getString(chooseId), this.getString(deleteId) };
        // The option order take, choose, delete gives the item indexes 0, 1 and 2 handled in the
        // click listener below.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, mOptions);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Take a picture Using the detected OS features
                if (item == 0) {
                    Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "tmp_avatar_arena.jpg")));
                    // The capture intent is started only if some activity can handle it; otherwise
                    // the dialog just closes.
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        BDArenaConnector.getInstance().disableAliveThread();
                        startActivityForResult(intent, BDArenaConsoleActivity.PICK_FROM_CAMERA);
                    }
                    dialog.cancel();
                } else if (item == 1) { // Choose from an existing picture
                    Intent intent;
                    // This threshold pairs with the SDK check in onActivityResult, which reads a
                    // file path below 19 and the document URI from 19 on.
                    if (android.os.Build.VERSION.SDK_INT < 19) {
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                    }
                    BDArenaConnector.getInstance().disableAliveThread();
                    startActivityForResult(intent, BDArenaConsoleActivity.PICK_FROM_FILE);
                } else if (item == 2) { // Delete the picture
                    // Deleting stores a zero-length array rather than null; null is what
                    // getImageBytes returns when there is no bitmap.
                    byte[] byteData = new byte[0];
                    if (BDArenaConsoleActivity.this.currentFragment instanceof BDMeEditProfileFragment) {
                        ((BDMeEditProfileFragment) BDArenaConsoleActivity.this.currentFragment).setLastBytesSaved(byteData);
                    } else if (BDArenaConsoleActivity.this.currentFragment instanceof BDProfileRegistrationFragment) {
                        ((BDProfileRegistrationFragment) BDArenaConsoleActivity.this.currentFragment).setLastBytesSaved(byteData);
                    }
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Method to get an reference of the center text view.
     * 
     * @return Reference of the center text view.
     */
    public TextView getCenterTV() {
        return this.centerTV;
    }

    /**
     * Method to get a reference of the current fragment displayed.
     * 
     * @return The current fragment displayed.
     */
    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Method to get a byte array based on a given bitmap.
     * 
     * @param bitmap
     *            The image to convert.
     * @return The image converted as a byte array.
     */
    public byte[] getImageBytes(Bitmap bitmap) {
        // PNG is lossless, so the quality argument 100 has no effect on the output. A null bitmap
        // yields null, not an empty array.
        byte[] result = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            result = baos.toByteArray();
        }
        return result;
    }

    /**
     * Method to get an reference of the left navigation bar button.
     * 
     * @return Reference of the left navigation bar button.
     */
    public TextView getLeftBTN() {
        return this.leftBTN;
    }

    /**
     * Method to get an reference of the right navigation bar button.
     * 
     * @return Reference of the right navigation bar button.
     */
    public TextView getRightBTN() {
        return this.rightBTN;
    }

    /**
     * Stores the bitmap as PNG bytes in the edit-profile or registration fragment, then shows it
     * in imageView. With any other fragment the bytes are not kept but the image is still set.
     */
    public void loadPhoto(Bitmap bitmap, BDCircleImageView imageView) {

        // Calculate the size at which the image is going to be displayed
        int resourceId = this.getResources().getIdentifier("photo_width", "dimen", this.getPackageName());
        int width = (int) BDUtils.convertDpToPixel(this.getResources().getDimension(resourceId), this);
        resourceId = this.getResources().getIdentifier("photo_height", "dimen", this.getPackageName());
        int height = (int) BDUtils.convertDpToPixel(this.getResources().getDimension(resourceId), this);

        // Save the image in the fragment's attribute
        byte[] byteData = this.getImageBytes(bitmap);
        if (this.currentFragment instanceof BDMeEditProfileFragment) {
            ((BDMeEditProfileFragment) this.currentFragment).setLastBytesSaved(byteData);
        } else if (this.currentFragment instanceof BDProfileRegistrationFragment) {
            ((BDProfileRegistrationFragment) this.currentFragment).setLastBytesSaved(byteData);
        }

        // Set the image
        imageView.setImageFromPath(bitmap, width, height);
    }

    // +----------------------------------------------------------------------------
    // | Private methods
    // +----------------------------------------------------------------------------

    /**
     * Method to initialize the tab bar items.
     * 
     * @param savedInstanceState
     *            The instance of the activity received.
     */
    private void initTabBar(Bundle savedInstanceState) {

        // Check the visibility of tab items
        int count = 0;
        // Counts the enabled sections; the count decides the tab bar layout and which slot each
        // section takes.
        if (BDArenaUISettings.showsMeSection()) {
            count++;
        }
        if (BDArenaUISettings.showsLeaderboardsSection()) {
            count++;
        }
        if (BDArenaUISettings.showsAchievementsSection()) {
            count++;
        }

        // Update the views based on the count
        switch (count) {
        // None of the tab items is visible
        case 0:
            // No section enabled: the console closes right after creation.
            Log.e(TAG, "At least one tab must be enabled");
            this.finish();
            return;

        // Only one item is visible, so the tab bar is hidden
        case 1:
            // One section: the tab bar is hidden, the padding reserved for it is removed, and that
            // section's fragment is shown without an icon.
            this.contentFragment.setPadding(0, 0, 0, 0);
            this.tabBar.setVisibility(View.GONE);
            break;

        // Two bar items are visible
        case 2:
            // Two sections: the center slot is hidden, and left and right get zero width with
            // equal weight 3, so each takes half the bar.
            this.tabBar.setVisibility(View.VISIBLE);
            this.tabItemCenter.setVisibility(View.GONE);
            this.tabItemLeft.setVisibility(View.VISIBLE);
            this.tabItemLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
            this.tabItemRight.setVisibility(View.VISIBLE);
            this.tabItemRight.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 3));
            break;

        // Three sections keep the layout defined in the XML.
        default:
            break;
        }

        // Add the details of the tab items
        if (BDArenaUISettings.showsMeSection()) {
            // Me always takes the left slot and, on a fresh start, is the first fragment shown
            // whenever it is enabled.
            int resourceId = this.getResources().getIdentifier("bdarenaconnector_bar_icon_me", "drawable", this.getPackageName());
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView tabItemImage = new ImageView(this);
            tabItemImage.setLayoutParams(imageViewParams);
            tabItemImage.setImageResource(resourceId);
            if (count > 1) {
                this.tabItemLeft.addView(tabItemImage);
                this.leftSectionTitle = "ME";
            }

            // Check if this is the first fragment to display
            if (savedInstanceState == null) {
                this.switchTab(new BDMeFragment());
            }
        }
        if (BDArenaUISettings.showsLeaderboardsSection()) {
            int resourceId = this.getResources().getIdentifier("bdarenaconnector_bar_icon_leaderboards", "drawable", this.getPackageName());
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView tabItemImage = new ImageView(this);
            tabItemImage.setLayoutParams(imageViewParams);
            tabItemImage.setImageResource(resourceId);
            Fragment fragment = null;
            // Leaderboards take the center slot with three sections. With two they take the right
            // slot next to Me, or the left slot next to Achievements, where they are also the
            // first fragment shown. Example: Leaderboards plus Achievements gives left
            // Leaderboards, right Achievements.
            switch (count) {
            case 1:
                // Check if this is the first fragment to display
                if (savedInstanceState == null) {
                    this.switchTab(new BDLeaderboardsFragment());
                }
                break;
            case 2:
                if (BDArenaUISettings.showsMeSection()) {
                    this.tabItemRight.addView(tabItemImage);
                    this.rightSectionTitle = "LEADERBOARDS";
                } else {
                    this.tabItemLeft.addView(tabItemImage);
                    this.leftSectionTitle = "LEADERBOARDS";

                    // Check if this is the first fragment to display
                    if (savedInstanceState == null) {
                        fragment = new BDLeaderboardsFragment();
                        this.switchTab(fragment);
                    }
                }
                break;
            case 3:
                this.tabItemCenter.addView(tabItemImage);
                this.centerSectionTitle = "LEADERBOARDS";
                break;
            default:
                break;
            }
        }
        if (BDArenaUISettings.showsAchievementsSection()) {
            int resourceId = this.getResources().getIdentifier("bdarenaconnector_bar_icon_achievements", "drawable", this.getPackageName());
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            ImageView tabItemImage = new ImageView(this);
            tabItemImage.setLayoutParams(imageViewParams);
            tabItemImage.setImageResource(resourceId);
            // Achievements always take the right slot when the bar is shown, and are the first
            // fragment only when they are the sole section.
            if (count == 1) {
                // Check if this is the first fragment to display
                if (savedInstanceState == null) {
                    this.switchTab(new BDAchievementsFragment());
                }
            } else if (count > 1) {
                this.tabItemRight.addView(tabItemImage);
                this.rightSectionTitle = "ACHIEVEMENTS";
            }
        }
    }

    /**
     * Method triggered when a tab bar item is selected.
     * 
     * @param view
     *            Selected item inside the view hierarchy.
     * @param identifier
     *            Identifier of the item selected.
     */
    private void onTabItemClicked(View view, String identifier) {
        // Update the selection overlay
        this.selectedTabItem.setBackgroundResource(android.R.color.transparent);
        view.setBackgroundColor(this.selectionOverlay);
        this.selectedTabItem = (LinearLayout) view;

        // Switch the tab
        Fragment fragment = null;
        // identifier must be one of the SECTION constants. Clicking the already selected item
        // still builds a new fragment.
        if (identifier.equals(SECTION_ME)) {
            fragment = new BDMeFragment();
        } else if (identifier.equals(SECTION_LEADERBOARDS)) {
            fragment = new BDLeaderboardsFragment();
        } else if (identifier.equals(SECTION_ACHIEVEMENTS)) {
            fragment = new BDAchievementsFragment();
        }
        this.switchTab(fragment);
    }

    /**
     * Method to switch from different fragments.
     * 
     * @param newFragment
     *            Fragment to switch from.
     */
    private void switchTab(Fragment newFragment) {

        // Update the background
        String identifier = "";
        // The content background changes with the section; fragments of other types leave it as it
        // was.
        if (newFragment instanceof BDMeFragment) {
            identifier = "ME";
            this.updateBackground(identifier);
        } else if (newFragment instanceof BDLeaderboardsFragment) {
            identifier = "LEADERBOARDS";
            this.updateBackground(identifier);
        } else if (newFragment instanceof BDAchievementsFragment) {
            identifier = "ACHIEVEMENTS";
            this.updateBackground(identifier);
        }

        // Set the new fragment
        int resourceId = this.getResources().getIdentifier("content_fragment", "id", this.getPackageName());
        this.getSupportFragmentManager().beginTransaction().replace(resourceId, newFragment).commit();

        // Update the current fragment
        this.currentFragment = newFragment;
    }

    /**
     * Method to update the background of the content fragment for each tab bar
     * item.
     */
    private void updateBackground(String identifier) {
        // Priority per section: a configured drawable wins, then the section's own resource, then
        // the generic background resource. -1 marks an unset resource. Unknown identifiers leave
        // the background untouched.
        int resourceId;
        View contentFragmentReference = this.findViewById(this.getResources().getIdentifier("content_fragment", "id", this.getPackageName()));
        if (identifier.equals("ME")) {
            if (BDArenaUISettings.getMeBackgroundDrawable() != null) {
                contentFragmentReference.setBackgroundDrawable(BDArenaUISettings.getMeBackgroundDrawable());
                return;
            }
            if (BDArenaUISettings.getMeBackgroundResource() != -1) {
                resourceId = BDArenaUISettings.getMeBackgroundResource();
            } else {
                resourceId = BDArenaUISettings.getBackgroundResource();
            }
        } else if (identifier.equals("LEADERBOARDS")) {
            if (BDArenaUISettings.getLeaderboardBackgroundDrawable() != null) {
                contentFragmentReference.setBackgroundDrawable(BDArenaUISettings.getLeaderboardBackgroundDrawable());
                return;
            }
            if (BDArenaUISettings.getLeaderboardsBackgroundResource() != -1) {
                resourceId = BDArenaUISettings.getLeaderboardsBackgroundResource();
            } else {
                resourceId = BDArenaUISettings.getBackgroundResource();
            }
        } else if (identifier.equals("ACHIEVEMENTS")) {
            if (BDArenaUISettings.getAchievementBackgroundDrawable() != null) {
                contentFragmentReference.setBackgroundDrawable(BDArenaUISettings.getAchievementBackgroundDrawable());
                return;
            }
            if (BDArenaUISettings.getAchievementsBackgroundResource() != -1) {
                resourceId = BDArenaUISettings.getAchievementsBackgroundResource();
            } else {
                resourceId = BDArenaUISettings.getBackgroundResource();
            }
        } else {
            return;
        }
        contentFragmentReference.setBackgroundResource(resourceId);
    }
}
