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
    String searchedStr = "no";
    String searchedStr2 = Locale.getDefault().getLanguage();
    // Act only when the default language is "no".
    if (searchedStr.equals(searchedStr2)) {
        Log.d("LocaleUtil", "Matched searched for language");
        Locale[] loc = Locale.getAvailableLocales();
        for(Locale l: loc) {
            if ("nb".equals(l.getLanguage())) {
                Log.d("LocaleUtil", "Replacement exists! Switching...");
                Resources mResources = context.getResources();
                DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();
                Configuration config = mResources.getConfiguration();
                // Only this context's resource configuration changes. Locale.getDefault() keeps
                // returning "no".
                config.locale = new Locale("nb");
                mResources.updateConfiguration(config, mDisplayMetrics);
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
	String searchedStr = "no";
    String searchedStr2 = Locale.getDefault().getLanguage();
    if (searchedStr.equals(searchedStr2)) {
	    Locale[] loc = Locale.getAvailableLocales();
	    // There is no break, so the last "nb" locale in the available list wins, e.g. "nb_NO" if
	    // it is listed after "nb".
	    for(Locale a: loc) {
	        if ("nb".equals(a.getLanguage())) {
	            // Use bokmål instead
	            l = a;
	        }
	    }
    }
    return l;
  }
}
