/*
 * View identifiers kept as int constants. The consent activity reads is_consent_component to find
 * its ISGdprConsentLayout. Every other field is a plain constant whose value is fixed when this
 * class is compiled, and nothing here looks an id up by name, so a value that stops matching the
 * app's resources fails only where it is used.
 */
package it.ixnenex.isgdpr;

/**
 * Definizioni degli ID
 */
public final class ResourceIds {
	
	/**
	 * As compile-time constants, these values are copied into any class that reads them, so
	 * changing one has no effect on a reader until that reader is recompiled.
	 */
	public static final int action_bar_activity_content = 2131427388;
	public static final int action_bar_root = 2131427390;
	public static final int action_menu_divider = 2131427399;
	public static final int action_menu_presenter = 2131427400;
	public static final int alertTitle = 2131427427;
	public static final int async = 2131427435;
	public static final int blocking = 2131427449;
	public static final int checkbox = 2131427544;
	public static final int default_activity_button = 2131427577;
	public static final int decor_content_parent = 2131427576;
	public static final int edit_query = 2131427602;
	public static final int group_divider = 2131427703;
	public static final int icon = 2131427732;
	public static final int left = 2131427812;
	public static final int screen = 2131428096;
	public static final int scrollIndicatorDown = 2131428098;
	public static final int scrollIndicatorUp = 2131428099;
	public static final int scrollView = 2131428100;
	public static final int search_badge = 2131428102;
	public static final int search_bar = 2131428103;
	public static final int search_button = 2131428104;
	public static final int search_close_btn = 2131428105;
	public static final int search_edit_frame = 2131428106;
	public static final int search_go_btn = 2131428107;
	public static final int search_mag_icon = 2131428108;
	public static final int search_plate = 2131428109;
	public static final int search_src_text = 2131428110;
	public static final int search_voice_btn = 2131428111;
	public static final int select_dialog_listview = 2131428116;
	public static final int shortcut = 2131428118;
	public static final int submenuarrow = 2131428151;
	public static final int submit_area = 2131428152;
	public static final int title = 2131428197;
	public static final int titleDividerNoCustom = 2131428198;
	public static final int topPanel = 2131428211;
	public static final int action_bar = 2131427387;
	/**
	 * A blank final assigned in the static block below, so it is not a constant expression: the
	 * activity fetches it from this class at run time, the first read runs the class initializer,
	 * and a new value takes effect without recompiling the activity.
	 */
	public static final int is_consent_component;
	public static final int top = 2131428210;
	public static final int wrap_content = 2131428341;
	/**
	 * ISGdprConsentLayout keeps a direct reference to the ProgressWheel it inflates and does not
	 * look it up by id, so this value does not affect that layout.
	 */
	public static final int progress_wheel = 2131428004;
	public static final int buttonPanel = 2131427512;
	public static final int action_bar_container = 2131427389;
	public static final int action_bar_spinner = 2131427391;
	public static final int action_bar_subtitle = 2131427392;
	public static final int action_bar_title = 2131427393;
	public static final int action_container = 2131427394;
	public static final int action_context_bar = 2131427395;
	public static final int action_divider = 2131427396;
	public static final int action_image = 2131427398;
	public static final int action_mode_bar = 2131427401;
	public static final int action_mode_bar_stub = 2131427402;
	public static final int action_mode_close_button = 2131427403;
	public static final int action_text = 2131427406;
	public static final int actions = 2131427407;
	public static final int activity_chooser_view_content = 2131427408;
	public static final int add = 2131427422;
	public static final int bottom = 2131427453;
	public static final int chronometer = 2131427546;
	public static final int content = 2131427565;
	public static final int contentPanel = 2131427566;
	public static final int custom = 2131427573;
	public static final int customPanel = 2131427574;
	public static final int end = 2131427604;
	public static final int expand_activities_button = 2131427666;
	public static final int expanded_menu = 2131427668;
	public static final int forever = 2131427698;
	public static final int home = 2131427706;
	public static final int icon_group = 2131427733;
	public static final int image = 2131427739;
	public static final int info = 2131427744;
	public static final int italic = 2131427760;
	public static final int line1 = 2131427814;
	public static final int line3 = 2131427815;
	public static final int listMode = 2131427816;
	public static final int list_item = 2131427818;
	public static final int message = 2131427870;
	public static final int multiply = 2131427941;
	public static final int none = 2131427976;
	public static final int normal = 2131427977;
	public static final int notification_background = 2131427978;
	public static final int notification_main_column = 2131427979;
	public static final int notification_main_column_container = 2131427980;
	public static final int parentPanel = 2131427994;
	public static final int progress_circular = 2131428001;
	public static final int progress_horizontal = 2131428002;
	public static final int radio = 2131428011;
	public static final int right = 2131428023;
	public static final int right_icon = 2131428024;
	public static final int right_side = 2131428025;
	public static final int spacer = 2131428131;
	public static final int split_action_bar = 2131428134;
	public static final int src_atop = 2131428138;
	public static final int src_in = 2131428139;
	public static final int src_over = 2131428140;
	public static final int start = 2131428142;
	public static final int tabMode = 2131428159;
	public static final int tag_transition_group = 2131428176;
	public static final int tag_unhandled_key_event_manager = 2131428177;
	public static final int tag_unhandled_key_listeners = 2131428178;
	public static final int text = 2131428181;
	public static final int text2 = 2131428182;
	public static final int textSpacerNoButtons = 2131428183;
	public static final int textSpacerNoTitle = 2131428184;
	public static final int time = 2131428196;
	public static final int title_template = 2131428199;
	public static final int uniform = 2131428307;
	public static final int up = 2131428311;

	static {
		// Must equal the id of the ISGdprConsentLayout inside default_activity_consent_layout:
		// with no match findViewById returns null and the following setUrlToLoad call throws a
		// NullPointerException, while a match on a view of another type throws ClassCastException;
		// onCreate catches both and closes with RESULT_CANCELED.
		is_consent_component = 2131427759;
	}

}
