/*
 * Holds the app's color theme, read once from theme.json through a DataProvider, and turns the
 * stored color strings into Android color ints and drawables. getInstance builds the shared Theme
 * on first use, and loadTheme fills the colors map and the useCustomExpandCollapse flag. A read or
 * parse error leaves a theme with no colors rather than throwing. Every color accessor goes
 * through getColor, so a missing or unparsable entry falls back to the caller's default.
 */
package se.norrotec.mobil.config;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.util.StateSet;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import se.lanteno.dynapp.DataProvider;

public class Theme {
  public static final String THEME_FILE = "theme.json";

  private static final String TAG = Theme.class.getSimpleName();

  private static Theme instance = null;

  /**
   * Synchronized so that concurrent first calls build the theme only once; later calls return the
   * cached instance whatever context they pass.
   */
  public static synchronized Theme getInstance( Context context ) {
    if ( instance == null )
      instance = buildTheme( context );
    return instance;
  }

  /**
   * Always returns a Theme. If the file can't be read or parsed, the theme keeps no colors and
   * useCustomExpandCollapse stays false.
   */
  private static Theme buildTheme(Context context) {
    Theme theme = new Theme();
    DataProvider appDataProvider = new DataProvider( context );
    String themeJSON;
    try {
      themeJSON = appDataProvider.getString( THEME_FILE );
      JSONObject appConfig = new JSONObject( themeJSON );
      loadTheme( appConfig, theme );
    }
    catch ( Exception e ) {
      Log.e( TAG, "Unable to create theme.", e );
    }
    return theme;
  }

  private static void loadTheme(JSONObject appTheme, Theme theme) {
    try {
      JSONObject colors = appTheme.optJSONObject( COLORS );
      theme.useCustomExpandCollapse = appTheme.optBoolean( USE_CUSTOM_EXPAND_COLLAPSE, false );
      if ( colors != null ) {
        for ( Iterator<String> colorKeys = colors.keys(); colorKeys.hasNext(); ) {
          final String colorKey = colorKeys.next();
          // Only string values are kept, so a number or nested object under colors is skipped and
          // getColor treats that key as missing.
          if ( colors.get( colorKey ) instanceof String ) {
            theme.getColors().put( colorKey, colors.getString( colorKey ) );
          }
        }
      }
    }
    catch ( Exception e ) {
      Log.e( TAG, "Unable to create theme.", e );
    }
  }

  private boolean useCustomExpandCollapse;

  private final Map<String, String> colors = new HashMap<String, String>();

  public static final String COLORS = "colors";
  public static final String USE_CUSTOM_EXPAND_COLLAPSE = "useCustomExpandCollapse";
  public static final String TABLE_BACKGROUND = "tableBackground";
  public static final String TABLE_BACKGROUND_ALTERNATE = "tableBackgroundAlternate";
  public static final String TABLE_SEPARATOR = "tableSeparator";
  public static final String TABLE_TEXT = "tableText";
  public static final String TABLE_DETAIL = "tableDetail";
  public static final String BACKGROUND_GRADIENT_START = "backgroundGradientStart";
  public static final String BACKGROUND_GRADIENT_END = "backgroundGradientEnd";
  public static final String BAR_GRADIENT_START = "barGradientStart";
  public static final String BAR_GRADIENT_END = "barGradientEnd";
  public static final String TINT = "tint";
  public static final String TITLE = "title";

  public boolean hasColor(String key) {
    return colors.containsKey( key );
  }

  /**
   * Accepts values with or without a leading '#': "ff0000" becomes "#ff0000" and parses to
   * 0xFFFF0000. An empty, missing or unparsable value returns default_.
   */
  public int getColor(String colorKey, int default_) {
    String color = colors.get( colorKey );
    if ( color == null || color.length() == 0 ) {
      Log.d( TAG, "No color for key: " + colorKey );
    }
    else {
      if ( !color.startsWith( "#" ) ) {
        color = "#" + color;
      }
      try {
        return Color.parseColor( color );
      }
      catch ( final IllegalArgumentException ignored ) {
      }
    }
    return default_;
  }

  public int getColor(String colorKey) {
    // The default of 0 is fully transparent black.
    return getColor( colorKey, 0 );
  }

  public Map<String, String> getColors() {
    return colors;
  }

  /**
   * Replaces the color's alpha rather than scaling it, so #80FF0000 with alpha 153 becomes
   * 0x99FF0000.
   */
  public int getColorWithAlpha(String key, int default_, int alpha) {
    int color = getColor( key, default_ );
    int red = Color.red( color );
    int green = Color.green( color );
    int blue = Color.blue( color );
    return Color.argb( alpha, red, green, blue );
  }

  public ColorDrawable getColorDrawable(String key, int default_) {
    return new ColorDrawable( getColor( key, default_ ) );
  }

  public GradientDrawable getBackgroundGradient(GradientDrawable.Orientation orientation) {
    return getGradient( orientation, BACKGROUND_GRADIENT_START, BACKGROUND_GRADIENT_END );
  }

  public GradientDrawable getBarGradient(GradientDrawable.Orientation orientation) {
    return getGradient( orientation, BAR_GRADIENT_START, BAR_GRADIENT_END );
  }

  public GradientDrawable getGradient(GradientDrawable.Orientation orientation,
      String startKey,
      String endKey) {
    // Missing ends default to white, so a theme without either key gives a flat white gradient.
    int start = getColor( startKey, Color.WHITE );
    int end = getColor( endKey, Color.WHITE );
    return getGradient( orientation, start, end );
  }

  public GradientDrawable getGradient(GradientDrawable.Orientation orientation,
      int start,
      int end) {
    int[] colors = { start, end };
    return new GradientDrawable( orientation, colors );
  }

  public boolean useCustomExpandCollapse() {
    return useCustomExpandCollapse;
  }

  /**
   * The pressed-and-enabled state uses the tint at alpha 153 (about 60% opaque), or gray when no
   * tint is set.
   */
  public Drawable getSelectableColor( String key, int default_ ) {
    final ColorDrawable normal = new ColorDrawable( getColor( key, default_ ) );
    final Drawable pressed = new ColorDrawable( getColorWithAlpha( TINT, Color.GRAY, 153 ) );
    final StateListDrawable result = new StateListDrawable();
    result.addState( new int[]{
        android.R.attr.state_pressed, android.R.attr.state_enabled
    }, pressed );
    // StateListDrawable picks the first state set that matches, so the wildcard must come after
    // the pressed state or it would hide it.
    result.addState( StateSet.WILD_CARD, normal );
    return result;
  }

}
