/*
 * Holds named int constants and has no methods. Fields are declared in case-sensitive name order,
 * so digits and uppercase letters sort before the underscore, which sorts before lowercase
 * letters. For example, parentPanel comes before parent_matrix and scrollView before scrollable.
 * Values rise in that same order. Every field except rl_activity_auth is a compile-time constant
 * that javac inlines into the classes that read it; rl_activity_auth is a blank final set by the
 * static block at the end.
 */
package it.ixnenex.transfer;

/**
 * All members are static, so they are read as ViewIds.name.
 */
public final class ViewIds {
  /**
   * This is the lowest value in the class, 0x7f0b0019; the custom actions follow directly from
   * 0x7f0b001a.
   */
  public static final int accessibility_action_clickable_span = 0x7f0b0019;

  /**
   * The 32 accessibility_custom_action_N fields, N from 0 to 31, are ordered by name as text, not
   * by N. After _1 come _10 to _19, then _2 and _20 to _29, then _3, _30, _31 and finally _4 to
   * _9. Their values rise in that text order, so a value is not accessibility_custom_action_0 plus
   * N. For N = 10 that sum is 0x7f0b0024, which is accessibility_custom_action_18, while _10 is
   * 0x7f0b001c. Code that needs the field for index N has to name it or map it explicitly.
   */
  public static final int accessibility_custom_action_0 = 0x7f0b001a;

  public static final int accessibility_custom_action_1 = 0x7f0b001b;

  public static final int accessibility_custom_action_10 = 0x7f0b001c;

  public static final int accessibility_custom_action_11 = 0x7f0b001d;

  public static final int accessibility_custom_action_12 = 0x7f0b001e;

  public static final int accessibility_custom_action_13 = 0x7f0b001f;

  public static final int accessibility_custom_action_14 = 0x7f0b0020;

  public static final int accessibility_custom_action_15 = 0x7f0b0021;

  public static final int accessibility_custom_action_16 = 0x7f0b0022;

  public static final int accessibility_custom_action_17 = 0x7f0b0023;

  public static final int accessibility_custom_action_18 = 0x7f0b0024;

  public static final int accessibility_custom_action_19 = 0x7f0b0025;

  /**
   * The order returns to a single digit here: _2 is 0x7f0b0026, one above _19 at 0x7f0b0025.
   */
  public static final int accessibility_custom_action_2 = 0x7f0b0026;

  public static final int accessibility_custom_action_20 = 0x7f0b0027;

  public static final int accessibility_custom_action_21 = 0x7f0b0028;

  public static final int accessibility_custom_action_22 = 0x7f0b0029;

  public static final int accessibility_custom_action_23 = 0x7f0b002a;

  public static final int accessibility_custom_action_24 = 0x7f0b002b;

  public static final int accessibility_custom_action_25 = 0x7f0b002c;

  public static final int accessibility_custom_action_26 = 0x7f0b002d;

  public static final int accessibility_custom_action_27 = 0x7f0b002e;

  public static final int accessibility_custom_action_28 = 0x7f0b002f;

  public static final int accessibility_custom_action_29 = 0x7f0b0030;

  public static final int accessibility_custom_action_3 = 0x7f0b0031;

  public static final int accessibility_custom_action_30 = 0x7f0b0032;

  public static final int accessibility_custom_action_31 = 0x7f0b0033;

  public static final int accessibility_custom_action_4 = 0x7f0b0034;

  public static final int accessibility_custom_action_5 = 0x7f0b0035;

  public static final int accessibility_custom_action_6 = 0x7f0b0036;

  public static final int accessibility_custom_action_7 = 0x7f0b0037;

  public static final int accessibility_custom_action_8 = 0x7f0b0038;

  /**
   * _9 closes the run at 0x7f0b0039, and action0 continues at 0x7f0b003a.
   */
  public static final int accessibility_custom_action_9 = 0x7f0b0039;

  /**
   * The digit 0 sorts before the underscore, so action0 precedes every action_ name.
   */
  public static final int action0 = 0x7f0b003a;

  public static final int action_bar = 0x7f0b003b;

  public static final int action_bar_activity_content = 0x7f0b003c;

  public static final int action_bar_container = 0x7f0b003d;

  public static final int action_bar_root = 0x7f0b003e;

  public static final int action_bar_spinner = 0x7f0b003f;

  public static final int action_bar_subtitle = 0x7f0b0040;

  public static final int action_bar_title = 0x7f0b0041;

  public static final int action_container = 0x7f0b0042;

  public static final int action_context_bar = 0x7f0b0043;

  public static final int action_divider = 0x7f0b0044;

  /**
   * Values skip 0x7f0b0045 here, so adjacent fields can differ by more than one.
   */
  public static final int action_image = 0x7f0b0046;

  public static final int action_menu_divider = 0x7f0b0047;

  public static final int action_menu_presenter = 0x7f0b0048;

  public static final int action_mode_bar = 0x7f0b0049;

  public static final int action_mode_bar_stub = 0x7f0b004a;

  public static final int action_mode_close_button = 0x7f0b004b;

  public static final int action_text = 0x7f0b004e;

  /**
   * actions comes after action_text because the underscore sorts before s.
   */
  public static final int actions = 0x7f0b004f;

  public static final int activity_chooser_view_content = 0x7f0b0050;

  public static final int add = 0x7f0b005e;

  public static final int alertTitle = 0x7f0b0063;

  public static final int always = 0x7f0b0066;

  public static final int async = 0x7f0b006b;

  public static final int auto = 0x7f0b006d;

  public static final int beginning = 0x7f0b0077;

  public static final int blocking = 0x7f0b0079;

  public static final int bottom = 0x7f0b007d;

  public static final int browser_actions_header_text = 0x7f0b0082;

  public static final int browser_actions_menu_item_icon = 0x7f0b0083;

  public static final int browser_actions_menu_item_text = 0x7f0b0084;

  public static final int browser_actions_menu_items = 0x7f0b0085;

  public static final int browser_actions_menu_view = 0x7f0b0086;

  public static final int buttonPanel = 0x7f0b00b8;

  public static final int cancel_action = 0x7f0b00c1;

  public static final int center = 0x7f0b00d4;

  public static final int checkbox = 0x7f0b00d8;

  public static final int checked = 0x7f0b00d9;

  public static final int chronometer = 0x7f0b00da;

  public static final int circular = 0x7f0b00dd;

  public static final int collapseActionView = 0x7f0b00e3;

  public static final int container = 0x7f0b00ea;

  public static final int content = 0x7f0b00ed;

  public static final int contentPanel = 0x7f0b00ee;

  public static final int coordinator = 0x7f0b00f3;

  public static final int custom = 0x7f0b00f5;

  public static final int customPanel = 0x7f0b00f6;

  public static final int decor_content_parent = 0x7f0b00f8;

  public static final int default_activity_button = 0x7f0b00f9;

  public static final int design_bottom_sheet = 0x7f0b00fd;

  /**
   * LayoutIds declares a field with this same name and the value 0x7f0e005a. With on-demand static
   * imports of both classes, using the bare name is a compile-time ambiguity, so each reference
   * must be qualified.
   */
  public static final int design_menu_item_action_area = 0x7f0b00fe;

  public static final int design_menu_item_action_area_stub = 0x7f0b00ff;

  public static final int design_menu_item_text = 0x7f0b0100;

  public static final int design_navigation_view = 0x7f0b0101;

  public static final int dialog_button = 0x7f0b0104;

  public static final int disableHome = 0x7f0b010b;

  public static final int dynamic = 0x7f0b0111;

  public static final int edit_query = 0x7f0b0112;

  public static final int end = 0x7f0b0114;

  public static final int end_padder = 0x7f0b0115;

  public static final int expand_activities_button = 0x7f0b0152;

  public static final int expanded_menu = 0x7f0b0154;

  public static final int fill = 0x7f0b0161;

  public static final int filled = 0x7f0b0164;

  public static final int fixed = 0x7f0b0166;

  public static final int forever = 0x7f0b0172;

  public static final int fragment_container_view_tag = 0x7f0b0174;

  public static final int ghost_view = 0x7f0b0175;

  public static final int group_divider = 0x7f0b0177;

  public static final int home = 0x7f0b017a;

  public static final int homeAsUp = 0x7f0b017b;

  public static final int horizontal = 0x7f0b017d;

  public static final int icon = 0x7f0b0194;

  public static final int icon_group = 0x7f0b0195;

  public static final int ifRoom = 0x7f0b019a;

  public static final int image = 0x7f0b019b;

  public static final int info = 0x7f0b01a0;

  public static final int italic = 0x7f0b01b0;

  public static final int item_touch_helper_previous_elevation = 0x7f0b01b1;

  public static final int labeled = 0x7f0b01df;

  public static final int largeLabel = 0x7f0b01e1;

  public static final int left = 0x7f0b01e4;

  public static final int line1 = 0x7f0b01e6;

  public static final int line3 = 0x7f0b01e7;

  public static final int listMode = 0x7f0b01e8;

  public static final int list_item = 0x7f0b01ea;

  public static final int masked = 0x7f0b0204;

  /**
   * The md_ fields run consecutively from 0x7f0b0206 to 0x7f0b0215, sixteen values in name order.
   * md_titleFrame follows md_title because it is longer and shares the whole shorter name as its
   * prefix.
   */
  public static final int md_buttonDefaultNegative = 0x7f0b0206;

  public static final int md_buttonDefaultNeutral = 0x7f0b0207;

  public static final int md_buttonDefaultPositive = 0x7f0b0208;

  public static final int md_content = 0x7f0b0209;

  public static final int md_contentListViewFrame = 0x7f0b020a;

  public static final int md_contentRecyclerView = 0x7f0b020b;

  public static final int md_contentScrollView = 0x7f0b020c;

  public static final int md_control = 0x7f0b020d;

  public static final int md_customViewFrame = 0x7f0b020e;

  public static final int md_icon = 0x7f0b020f;

  public static final int md_label = 0x7f0b0210;

  public static final int md_minMax = 0x7f0b0211;

  public static final int md_promptCheckbox = 0x7f0b0212;

  public static final int md_root = 0x7f0b0213;

  public static final int md_title = 0x7f0b0214;

  public static final int md_titleFrame = 0x7f0b0215;

  /**
   * media_actions sorts after every md_ name because d precedes e, and its value 0x7f0b0216 comes
   * right after md_titleFrame.
   */
  public static final int media_actions = 0x7f0b0216;

  public static final int message = 0x7f0b021e;

  public static final int middle = 0x7f0b021f;

  public static final int mini = 0x7f0b0220;

  public static final int mtrl_child_content_container = 0x7f0b0263;

  public static final int mtrl_internal_children_alpha_tag = 0x7f0b0264;

  public static final int multiply = 0x7f0b0265;

  public static final int navigation_header_container = 0x7f0b0284;

  public static final int never = 0x7f0b0285;

  public static final int none = 0x7f0b0288;

  public static final int normal = 0x7f0b0289;

  public static final int notification_background = 0x7f0b028a;

  public static final int notification_main_column = 0x7f0b028b;

  public static final int notification_main_column_container = 0x7f0b028c;

  public static final int off = 0x7f0b028d;

  public static final int on = 0x7f0b028f;

  public static final int outline = 0x7f0b0294;

  public static final int parallax = 0x7f0b0298;

  public static final int parentPanel = 0x7f0b029a;

  public static final int parent_matrix = 0x7f0b029b;

  public static final int pin = 0x7f0b029d;

  public static final int progress_circular = 0x7f0b02a1;

  public static final int progress_horizontal = 0x7f0b02a2;

  public static final int radio = 0x7f0b02ab;

  public static final int right = 0x7f0b02b7;

  public static final int right_icon = 0x7f0b02b8;

  public static final int right_side = 0x7f0b02b9;

  /**
   * Blank final with no initializer; the static block assigns it 0x7f0b02ba, one above right_side,
   * which keeps the rising order. Unlike its neighbours it is not a constant expression, so it
   * cannot be a switch case label or an annotation element value, and each read goes to this
   * class's field at run time.
   */
  public static final int rl_activity_auth;

  public static final int save_image_matrix = 0x7f0b02fd;

  public static final int save_non_transition_alpha = 0x7f0b02fe;

  public static final int save_scale_type = 0x7f0b02ff;

  public static final int screen = 0x7f0b0300;

  public static final int scrollIndicatorDown = 0x7f0b0302;

  public static final int scrollIndicatorUp = 0x7f0b0303;

  public static final int scrollView = 0x7f0b0304;

  public static final int scrollable = 0x7f0b0305;

  public static final int search_badge = 0x7f0b0306;

  public static final int search_bar = 0x7f0b0307;

  public static final int search_button = 0x7f0b0308;

  public static final int search_close_btn = 0x7f0b0309;

  public static final int search_edit_frame = 0x7f0b030a;

  public static final int search_go_btn = 0x7f0b030b;

  public static final int search_mag_icon = 0x7f0b030c;

  public static final int search_plate = 0x7f0b030d;

  public static final int search_src_text = 0x7f0b030e;

  public static final int search_voice_btn = 0x7f0b030f;

  public static final int select_dialog_listview = 0x7f0b0314;

  public static final int selected = 0x7f0b0315;

  public static final int shortcut = 0x7f0b0316;

  public static final int showCustom = 0x7f0b0317;

  public static final int showHome = 0x7f0b0318;

  public static final int showTitle = 0x7f0b0319;

  public static final int smallLabel = 0x7f0b031e;

  public static final int snackbar_action = 0x7f0b031f;

  public static final int snackbar_text = 0x7f0b0320;

  public static final int spacer = 0x7f0b0323;

  public static final int special_effects_controller_view_tag = 0x7f0b0324;

  public static final int split_action_bar = 0x7f0b0326;

  public static final int src_atop = 0x7f0b032a;

  public static final int src_in = 0x7f0b032b;

  public static final int src_over = 0x7f0b032c;

  public static final int start = 0x7f0b032e;

  public static final int status_bar_latest_event_content = 0x7f0b0331;

  public static final int stretch = 0x7f0b0336;

  public static final int submenuarrow = 0x7f0b0337;

  public static final int submit_area = 0x7f0b0338;

  public static final int tabMode = 0x7f0b033f;

  /**
   * The tag_ fields run consecutively from 0x7f0b0347 to 0x7f0b0353, thirteen fields.
   */
  public static final int tag_accessibility_actions = 0x7f0b0347;

  public static final int tag_accessibility_clickable_spans = 0x7f0b0348;

  public static final int tag_accessibility_heading = 0x7f0b0349;

  public static final int tag_accessibility_pane_title = 0x7f0b034a;

  public static final int tag_on_apply_window_listener = 0x7f0b034b;

  public static final int tag_on_receive_content_listener = 0x7f0b034c;

  public static final int tag_on_receive_content_mime_types = 0x7f0b034d;

  public static final int tag_screen_reader_focusable = 0x7f0b034e;

  public static final int tag_state_description = 0x7f0b034f;

  public static final int tag_transition_group = 0x7f0b0350;

  public static final int tag_unhandled_key_event_manager = 0x7f0b0351;

  public static final int tag_unhandled_key_listeners = 0x7f0b0352;

  public static final int tag_window_insets_animation_callback = 0x7f0b0353;

  /**
   * text, text2, textSpacerNoButtons, textSpacerNoTitle, text_input_password_toggle and then the
   * textinput_ fields show how continuations of one prefix sort: digit first, then uppercase, then
   * underscore, then lowercase.
   */
  public static final int text = 0x7f0b0355;

  public static final int text2 = 0x7f0b0356;

  public static final int textSpacerNoButtons = 0x7f0b0357;

  public static final int textSpacerNoTitle = 0x7f0b0358;

  public static final int text_input_password_toggle = 0x7f0b035c;

  public static final int textinput_counter = 0x7f0b035e;

  public static final int textinput_error = 0x7f0b035f;

  public static final int textinput_helper_text = 0x7f0b0360;

  public static final int time = 0x7f0b0364;

  public static final int title = 0x7f0b0365;

  public static final int titleDividerNoCustom = 0x7f0b0366;

  public static final int title_template = 0x7f0b0367;

  public static final int top = 0x7f0b0372;

  public static final int topPanel = 0x7f0b0373;

  public static final int touch_outside = 0x7f0b0375;

  /**
   * The transition_ fields take five consecutive values from 0x7f0b0376 to 0x7f0b037a.
   */
  public static final int transition_current_scene = 0x7f0b0376;

  public static final int transition_layout_save = 0x7f0b0377;

  public static final int transition_position = 0x7f0b0378;

  public static final int transition_scene_layoutid_cache = 0x7f0b0379;

  public static final int transition_transform = 0x7f0b037a;

  /**
   * Values jump from 0x7f0b037a to 0x7f0b03d2 between transition_transform and unchecked.
   */
  public static final int unchecked = 0x7f0b03d2;

  public static final int uniform = 0x7f0b03d3;

  public static final int unlabeled = 0x7f0b03d5;

  public static final int up = 0x7f0b03d7;

  public static final int useLogo = 0x7f0b03da;

  public static final int view_offset_helper = 0x7f0b03e7;

  public static final int view_tree_lifecycle_owner = 0x7f0b03ea;

  public static final int view_tree_saved_state_registry_owner = 0x7f0b03eb;

  public static final int view_tree_view_model_store_owner = 0x7f0b03ec;

  public static final int visible = 0x7f0b03ed;

  public static final int visible_removing_fragment_view_tag = 0x7f0b03ee;

  public static final int withText = 0x7f0b03f3;

  /**
   * The highest value in the class, 0x7f0b03f5.
   */
  public static final int wrap_content = 0x7f0b03f5;

  static {
    // Runs once, when ViewIds is first initialized. Reading an inlined constant never triggers
    // that, while the first read of rl_activity_auth does, so callers reading that field see this
    // value.
    rl_activity_auth = 0x7f0b02ba;
  }
}
