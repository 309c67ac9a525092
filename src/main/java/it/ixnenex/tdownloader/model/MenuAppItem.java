/*
 * Describes one menu entry: a string tag naming its section, plus three int values for the
 * background colour, section name and image source. The seven constants list the expected tag
 * values, but setTag stores any string.
 */
package it.ixnenex.tdownloader.model;

public class MenuAppItem {
  public static final String ADVANCED_TAG  = "advanced_search";
  public static final String ARCHIVE_TAG   = "archive";
  public static final String BROWSER_TAG   = "browser";
  public static final String PLAYLISTS_TAG = "playlist";
  public static final String REMOVE_ADV_TAG = "remove_adv";
  public static final String SETTINGS_TAG  = "settings";
  public static final String TRANSFER_TAG = "transfer";
  private int color_back;
  private int name_section_resource;
  private int src_resource;
  
  /**
   * Null until setTag is called, since no constructor sets it.
   */
  private String tag;

  public int getColor_back() {
    return color_back;
  }

  public int getName_section_resource() {
    return name_section_resource;
  }

  public int getSrc_resource() {
    return src_resource;
  }
  
  public String getTag() {
    return tag;
  }
  
  public void setColor_back(int color_back) {
    this.color_back = color_back;
  }

  public void setName_section_resource(int name_section_resource) {
    this.name_section_resource = name_section_resource;
  }

  public void setSrc_resource(int src_resource) {
    this.src_resource = src_resource;
  }
  
  public void setTag(String tag) {
    this.tag = tag;
  }
}
