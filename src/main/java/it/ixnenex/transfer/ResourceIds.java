/*
 * Holds int constants, one per named string resource, for code that refers to these strings by
 * number. Every field is public static final and the class is final, so nothing here changes at
 * runtime.
 */
package it.ixnenex.transfer;

/** @brief Helper class containing the string resource ids. */
public final class ResourceIds {

    /**
     * Each value is a literal written here and is not read from anywhere at runtime. Fields with
     * an inline literal are compile-time constants, so the compiler copies the value into every
     * class that reads them, and changing one here requires recompiling those readers too.
     */
    public static final int abc_action_bar_home_description = 2131951621;
    public static final int abc_action_bar_up_description = 2131951622;
    public static final int abc_action_menu_overflow_description = 2131951623;
    public static final int abc_action_mode_done = 2131951624;
    public static final int abc_activity_chooser_view_see_all = 2131951625;
    public static final int abc_activitychooserview_choose_application = 2131951626;
    public static final int abc_capital_off = 2131951627;
    public static final int abc_capital_on = 2131951628;
    public static final int abc_menu_alt_shortcut_label = 2131951629;
    public static final int abc_menu_ctrl_shortcut_label = 2131951630;
    public static final int abc_menu_delete_shortcut_label = 2131951631;
    public static final int abc_menu_enter_shortcut_label = 2131951632;
    public static final int abc_menu_function_shortcut_label = 2131951633;
    public static final int abc_menu_meta_shortcut_label = 2131951634;
    public static final int abc_menu_shift_shortcut_label = 2131951635;
    public static final int abc_menu_space_shortcut_label = 2131951636;
    public static final int abc_menu_sym_shortcut_label = 2131951637;
    public static final int abc_prepend_shortcut_label = 2131951638;
    public static final int abc_search_hint = 2131951639;
    public static final int abc_searchview_description_clear = 2131951640;
    public static final int abc_searchview_description_query = 2131951641;
    public static final int abc_searchview_description_search = 2131951642;
    public static final int abc_searchview_description_submit = 2131951643;
    public static final int abc_searchview_description_voice = 2131951644;
    public static final int abc_shareactionprovider_share_with = 2131951645;
    public static final int abc_shareactionprovider_share_with_application = 2131951646;
    public static final int abc_toolbar_collapse_description = 2131951647;
    public static final int app_name = 2131951674;
    public static final int appbar_scrolling_view_behavior = 2131951676;
    public static final int bottom_sheet_behavior = 2131951693;
    public static final int character_counter_content_description = 2131951753;
    public static final int character_counter_pattern = 2131951754;
    public static final int copy_toast_msg = 2131951845;
    public static final int fab_transformation_scrim_behavior = 2131951982;
    public static final int fab_transformation_sheet_behavior = 2131951983;
    public static final int fallback_menu_item_copy_link = 2131951986;
    public static final int fallback_menu_item_open_in_browser = 2131951987;
    public static final int fallback_menu_item_share_link = 2131951988;
    public static final int hide_bottom_view_on_scroll_behavior = 2131952014;
    public static final int mtrl_chip_close_icon_content_description = 2131952100;
    public static final int password_toggle_content_description = 2131952155;
    public static final int path_password_eye = 2131952157;
    public static final int path_password_eye_mask_strike_through = 2131952158;
    public static final int path_password_eye_mask_visible = 2131952159;
    public static final int path_password_strike_through = 2131952160;
    /**
     * These two have no initializer and get their values in the static block below, so they are
     * not compile-time constants. Reading them initializes this class, and they cannot serve as
     * switch case labels or annotation values.
     */
    public static final int please_wait;
    public static final int progress_dialog;
    /**
     * The remaining fields go back to inline literals; field order does not matter, since no
     * initializer reads another field.
     */
    public static final int search_menu_title = 2131952217;
    public static final int status_bar_notification_info_overflow = 2131952273;

    static {
        // A blank final must be assigned exactly once before class initialization ends, so
        // assigning either field again, or dropping one of these lines, fails to compile.
        please_wait = 2131952168;
        progress_dialog = 2131952175;
    }
}
