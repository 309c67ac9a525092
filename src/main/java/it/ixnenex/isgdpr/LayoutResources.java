/*
 * Layout resource identifiers as int constants; the consent activity passes
 * default_activity_consent_layout to setContentView, and ISGdprConsentLayout inflates progress for
 * its loading wheel.
 */
package it.ixnenex.isgdpr;

/**
 * Definizioni dei Layout
 */
public final class LayoutResources {
	
	/**
	 * Fields with an initializer here are compile-time constants, so classes that read them copy
	 * the value when compiled and must be recompiled after a change.
	 */
	public static final int abc_screen_toolbar = 2131623959;
	public static final int abc_screen_content_include = 2131623956;
	public static final int abc_screen_simple = 2131623957;
	public static final int abc_search_view = 2131623961;
	public static final int select_dialog_item_material = 2131624163;
	public static final int abc_alert_dialog_material = 2131623945;
	/**
	 * This field and progress are blank finals set in the static block, so they are not constant
	 * expressions: readers fetch them from this class at run time, and they cannot serve as switch
	 * case labels.
	 */
	public static final int default_activity_consent_layout;
	public static final int progress;
	public static final int abc_action_bar_title_item = 2131623936;
	public static final int abc_action_bar_up_container = 2131623937;
	public static final int abc_action_menu_item_layout = 2131623938;
	public static final int abc_action_menu_layout = 2131623939;
	public static final int abc_action_mode_bar = 2131623940;
	public static final int abc_action_mode_close_item_material = 2131623941;
	public static final int abc_activity_chooser_view = 2131623942;
	public static final int abc_activity_chooser_view_list_item = 2131623943;
	public static final int abc_alert_dialog_button_bar_material = 2131623944;
	public static final int abc_alert_dialog_title_material = 2131623946;
	public static final int abc_cascading_menu_item_layout = 2131623947;
	public static final int abc_dialog_title_material = 2131623948;
	public static final int abc_expanded_menu_layout = 2131623949;
	public static final int abc_list_menu_item_checkbox = 2131623950;
	public static final int abc_list_menu_item_icon = 2131623951;
	public static final int abc_list_menu_item_layout = 2131623952;
	public static final int abc_list_menu_item_radio = 2131623953;
	public static final int abc_popup_menu_header_item_layout = 2131623954;
	public static final int abc_popup_menu_item_layout = 2131623955;
	public static final int abc_screen_simple_overlay_action_mode = 2131623958;
	public static final int abc_search_dropdown_item_icons_2line = 2131623960;
	public static final int abc_select_dialog_material = 2131623962;
	public static final int abc_tooltip = 2131623963;
	public static final int notification_action = 2131624124;
	public static final int notification_action_tombstone = 2131624125;
	public static final int notification_template_custom_big = 2131624132;
	public static final int notification_template_icon_group = 2131624133;
	public static final int notification_template_part_chronometer = 2131624137;
	public static final int notification_template_part_time = 2131624138;
	public static final int select_dialog_multichoice_material = 2131624164;
	public static final int select_dialog_singlechoice_material = 2131624165;
	public static final int support_simple_spinner_dropdown_item = 2131624169;
	public static final int web_view_consent_layout = 2131624177;

	static {
		// If this id names no layout, setContentView throws and the activity's onCreate turns that
		// into a close.
		default_activity_consent_layout = 2131624019;
		// The root of this layout must be a ProgressWheel, since ISGdprConsentLayout casts the
		// inflated view to that type.
		progress = 2131624154;
	}

}
