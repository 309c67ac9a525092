/*
 * Immutable suggestion whose kind, display text and URL are fixed by the constructor; the getters
 * return them unchanged, with no null checks.
 */
package it.ixnenex.tdownloader.model;

public class OmniboxSuggestion
{
  public static enum Type
  {
    HISTORY,  NAVSUGGEST,  SEARCH_SUGGEST_GOOGLE;
    
    private Type() {}
  }
  
  private final String mDisplayText;
  

  private final Type mType;
  
  private final String mUrl;
  
  public OmniboxSuggestion(Type type, String displayText, String url)
  {
    mType = type;
    mDisplayText = displayText;
    mUrl = url;
  }
  

  public String getDisplayText() { return mDisplayText; }
  
  public Type getType() { return mType; }
  
  public String getUrl() { return mUrl; }
}
