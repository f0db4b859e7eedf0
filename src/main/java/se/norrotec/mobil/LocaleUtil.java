package se.norrotec.mobil;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

/**
 * Utility functions that deal with locale changing.
 */
public class LocaleUtil{
  /**
   * Changes the resources' locale from "no" to "nb" when "nb" is available.
   */
  public static void changeNorweiganToBokmal(Context context) {
    String norwegian = "no";
    String defaultLanguage = Locale.getDefault().getLanguage();
    // Act only when the default language is "no".
    if (norwegian.equals(defaultLanguage)) {
        Log.d("LocaleUtil", "Matched searched for language");
        Locale[] locales = Locale.getAvailableLocales();
        for(Locale l: locales) {
            if ("nb".equals(l.getLanguage())) {
                Log.d("LocaleUtil", "Replacement exists! Switching...");
                Resources resources = context.getResources();
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                Configuration config = resources.getConfiguration();
                // Only this context's resource configuration changes. Locale.getDefault() keeps
                // returning "no".
                config.locale = new Locale("nb");
                resources.updateConfiguration(config, displayMetrics);
                // Stop at the first "nb" locale found.
                break;
            }
        }
    }
  }
  
  /**
   * Returns the default locale, or an available "nb" locale if the default
   * language is "no".
   */
  public static Locale getLocale() {
	Locale l = Locale.getDefault();
	String norwegian = "no";
    String defaultLanguage = Locale.getDefault().getLanguage();
    if (norwegian.equals(defaultLanguage)) {
	    Locale[] locales = Locale.getAvailableLocales();
	    // There is no break, so the last "nb" locale in the available list wins, e.g. "nb_NO" if
	    // it is listed after "nb".
	    for(Locale a: locales) {
	        if ("nb".equals(a.getLanguage())) {
	            // Use bokmål instead
	            l = a;
	        }
	    }
    }
    return l;
  }
}
