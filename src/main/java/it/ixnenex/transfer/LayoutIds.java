/*
 * Holds named int constants and nothing else: no methods and no lookup logic. Fields are declared
 * in name order, and their values rise in that same order. All but two fields are compile-time
 * constants, which javac copies into every class that reads them, so a changed value reaches
 * callers only after they are recompiled. activity_auth and activity_login are blank finals set in
 * the static block at the end, so readers load them from this class at run time instead of
 * inlining them.
 */
package it.ixnenex.transfer;

/**
 * Every field is static, so members are read as LayoutIds.name and no instance is needed.
 */
public final class LayoutIds {
  /**
   * The abc_ entries take consecutive values from 0x7f0e0000 to 0x7f0e001b, one step per field in
   * declaration order.
   */
  public static final int abc_action_bar_title_item = 0x7f0e0000;

  public static final int abc_action_bar_up_container = 0x7f0e0001;

  public static final int abc_action_menu_item_layout = 0x7f0e0002;

  public static final int abc_action_menu_layout = 0x7f0e0003;

  public static final int abc_action_mode_bar = 0x7f0e0004;

  public static final int abc_action_mode_close_item_material = 0x7f0e0005;

  public static final int abc_activity_chooser_view = 0x7f0e0006;

  public static final int abc_activity_chooser_view_list_item = 0x7f0e0007;

  public static final int abc_alert_dialog_button_bar_material = 0x7f0e0008;

  public static final int abc_alert_dialog_material = 0x7f0e0009;

  public static final int abc_alert_dialog_title_material = 0x7f0e000a;

  public static final int abc_cascading_menu_item_layout = 0x7f0e000b;

  public static final int abc_dialog_title_material = 0x7f0e000c;

  public static final int abc_expanded_menu_layout = 0x7f0e000d;

  public static final int abc_list_menu_item_checkbox = 0x7f0e000e;

  public static final int abc_list_menu_item_icon = 0x7f0e000f;

  public static final int abc_list_menu_item_layout = 0x7f0e0010;

  public static final int abc_list_menu_item_radio = 0x7f0e0011;

  public static final int abc_popup_menu_header_item_layout = 0x7f0e0012;

  public static final int abc_popup_menu_item_layout = 0x7f0e0013;

  public static final int abc_screen_content_include = 0x7f0e0014;

  public static final int abc_screen_simple = 0x7f0e0015;

  public static final int abc_screen_simple_overlay_action_mode = 0x7f0e0016;

  public static final int abc_screen_toolbar = 0x7f0e0017;

  public static final int abc_search_dropdown_item_icons_2line = 0x7f0e0018;

  public static final int abc_search_view = 0x7f0e0019;

  public static final int abc_select_dialog_material = 0x7f0e001a;

  public static final int abc_tooltip = 0x7f0e001b;

  /**
   * Declared without an initializer, this blank final must be assigned exactly once before the
   * class finishes initializing, and the static block does that. Because it is not a constant
   * expression, it cannot be a switch case label: case LayoutIds.abc_tooltip compiles, but case
   * LayoutIds.activity_auth does not.
   */
  public static final int activity_auth;

  /**
   * Same blank-final form as activity_auth. Its value, set in the static block, falls between
   * activity_auth and browser_actions_context_menu_page, which keeps the ascending order.
   */
  public static final int activity_login;

  /**
   * Values jump here from 0x7f0e0021 to 0x7f0e003e, so neighbouring fields need not differ by one,
   * and no field's value can be derived from another by adding an offset.
   */
  public static final int browser_actions_context_menu_page = 0x7f0e003e;

  public static final int browser_actions_context_menu_row = 0x7f0e003f;

  public static final int custom_dialog = 0x7f0e0051;

  public static final int design_bottom_navigation_item = 0x7f0e0054;

  public static final int design_bottom_sheet_dialog = 0x7f0e0055;

  public static final int design_layout_snackbar = 0x7f0e0056;

  public static final int design_layout_snackbar_include = 0x7f0e0057;

  public static final int design_layout_tab_icon = 0x7f0e0058;

  public static final int design_layout_tab_text = 0x7f0e0059;

  public static final int design_menu_item_action_area = 0x7f0e005a;

  public static final int design_navigation_item = 0x7f0e005b;

  public static final int design_navigation_item_header = 0x7f0e005c;

  public static final int design_navigation_item_separator = 0x7f0e005d;

  public static final int design_navigation_item_subheader = 0x7f0e005e;

  public static final int design_navigation_menu = 0x7f0e005f;

  public static final int design_navigation_menu_item = 0x7f0e0060;

  public static final int design_text_input_password_icon = 0x7f0e0061;

  /**
   * The md_ entries run consecutively from 0x7f0e0090 to 0x7f0e00a2, nineteen fields in name
   * order.
   */
  public static final int md_dialog_basic = 0x7f0e0090;

  public static final int md_dialog_basic_check = 0x7f0e0091;

  public static final int md_dialog_custom = 0x7f0e0092;

  public static final int md_dialog_input = 0x7f0e0093;

  public static final int md_dialog_input_check = 0x7f0e0094;

  public static final int md_dialog_list = 0x7f0e0095;

  public static final int md_dialog_list_check = 0x7f0e0096;

  public static final int md_dialog_progress = 0x7f0e0097;

  public static final int md_dialog_progress_indeterminate = 0x7f0e0098;

  public static final int md_dialog_progress_indeterminate_horizontal = 0x7f0e0099;

  public static final int md_listitem = 0x7f0e009a;

  public static final int md_listitem_multichoice = 0x7f0e009b;

  public static final int md_listitem_singlechoice = 0x7f0e009c;

  public static final int md_stub_actionbuttons = 0x7f0e009d;

  public static final int md_stub_progress = 0x7f0e009e;

  public static final int md_stub_progress_indeterminate = 0x7f0e009f;

  public static final int md_stub_progress_indeterminate_horizontal = 0x7f0e00a0;

  public static final int md_stub_titleframe = 0x7f0e00a1;

  public static final int md_stub_titleframe_lesspadding = 0x7f0e00a2;

  public static final int mtrl_layout_snackbar = 0x7f0e00b5;

  public static final int mtrl_layout_snackbar_include = 0x7f0e00b6;

  /**
   * The notification_ entries run consecutively from 0x7f0e00bc to 0x7f0e00ca, fifteen fields.
   */
  public static final int notification_action = 0x7f0e00bc;

  public static final int notification_action_tombstone = 0x7f0e00bd;

  public static final int notification_media_action = 0x7f0e00be;

  public static final int notification_media_cancel_action = 0x7f0e00bf;

  public static final int notification_template_big_media = 0x7f0e00c0;

  public static final int notification_template_big_media_custom = 0x7f0e00c1;

  public static final int notification_template_big_media_narrow = 0x7f0e00c2;

  public static final int notification_template_big_media_narrow_custom = 0x7f0e00c3;

  public static final int notification_template_custom_big = 0x7f0e00c4;

  public static final int notification_template_icon_group = 0x7f0e00c5;

  public static final int notification_template_lines_media = 0x7f0e00c6;

  public static final int notification_template_media = 0x7f0e00c7;

  public static final int notification_template_media_custom = 0x7f0e00c8;

  public static final int notification_template_part_chronometer = 0x7f0e00c9;

  public static final int notification_template_part_time = 0x7f0e00ca;

  public static final int select_dialog_item_material = 0x7f0e00e3;

  public static final int select_dialog_multichoice_material = 0x7f0e00e4;

  public static final int select_dialog_singlechoice_material = 0x7f0e00e5;

  public static final int support_simple_spinner_dropdown_item = 0x7f0e00e9;

  static {
    // Static initializers run once, in textual order, when the class is first initialized. Reading
    // one of the inlined constants does not initialize LayoutIds, but the first read of
    // activity_auth or activity_login does, and that read sees the value assigned here.
    activity_auth = 0x7f0e001e;
    activity_login = 0x7f0e0021;
  }
}
