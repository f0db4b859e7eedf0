/*
 * Process-wide configuration built once from two JSON sources. The static file in the app assets
 * is parsed once and must contain guideId, supportedLanguages, defaultLanguage and
 * fallbackLanguage. The dynamic file is read through DataProvider under a per-instance group id.
 * It is parsed at construction and again whenever onGroupChanged fires. Language-dependent getters
 * try the database locale first and fall back to defaultLanguage. URL templates have "%@"
 * rewritten to "%s" so that String.format can fill them.
 */
package se.norrotec.mobil.config;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.database.DBContentProvider;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

public class Configuration implements OnGroupChanged {

    private static final String TAG = Configuration.class.getSimpleName();

    private static Configuration instance = null;

    /**
     * Lazily creates the single instance on first call. Later calls ignore their context argument
     * and return the same object.
     */
    public static Configuration getInstance(Context context) {
        if (instance == null) {
            instance = new Configuration(context);
        }
        return instance;
    }

    public static final String TITLE = "title";

    // Static config parameters
    public static final String STATIC_CONFIGURATION_FILE = "static-configuration.json";
    public static final String FALLBACK_LANGUAGE = "fallbackLanguage";
    public static final String DEFAULT_LANGUAGE = "defaultLanguage";
    public static final String SUPPORTED_LANGUAGES = "supportedLanguages";
    public static final String GUIDE_ID = "guideId";
    public static final String FACEBOOK_APP_ID = "facebookAppId";
    public static final String PROMOTION_TITLE_KEY = "promotionTitleKey";

    // Dynamic config parameters
    public static final String DYNAMIC_CONFIGURATION_FILE = "dynamic-configuration.json";
    public static final String DEFAULT_COUNTRY_CODE = "defaultCountryCode";
    public static final String DEFAULT_SHARE_URL = "defaultShareURL";
    public static final String EVENT_CATEGORY_ID = "eventsCategoryId";
    public static final String UPDATE_CATEGORY_ID = "updateCategoryId";
    public static final String INITIAL_SEARCH_RADIUS = "initialSearchRadius";
    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";
    public static final String NAME = "name";
    public static final String SHARE_APP_LINK = "shareAppLink";
    public static final String SHARE_APP_TEXT = "shareAppText";
    public static final String SHARE_DETAILS_IN_EMAIL = "shareDetailsInEmail";
    public static final String SHARE_PRODUCT_LINK_FORMAT = "shareProductLinkFormat";
    public static final String SKI_INFO_URL_FORMAT = "skiinfoURL";
    public static final String WEATHER_URL = "weatherURL";
    public static final String TWITTER_NAME = "twitterName";
    public static final String UPDATE_TITLE = "updateTitle";

    private final Context context;
    /**
     * A random id per instance ties the DataProvider registration and the reads in
     * parseDynamicConfiguration to the same group.
     */
    private final String groupId = UUID.randomUUID().toString();

    // Static config parameters
    private String defaultLanguage;
    private Set<String> supportedLanguages;
    private String fallbackLanguage;
    private String guideId;
    private String facebookAppId;
    private String promotionTitleKey;

    // Dynamic config parameters. Those that getters dereference start with the values a parse
    // gives for an absent key, in case the first parse fails.
    private String defaultCountryCode;
    private String defaultShareUrl = "";
    private Long eventCategoryId = -1L;
    private Map<String, String> shareProductLinkFormat = new HashMap<String, String>();
    private String skiInfoUrlFormat;
    private Map<String, String> weatherUrl;
    private double initialSearchRadius;
    private double latitude;
    private double longitude;
    private String shareAppText;
    private String shareAppLink;
    private boolean shareDetailsInEmail;
    private Long updateCategoryId = -1L;
    private String name;
    private String twitterName;
    private final Map<String, String> updateTitle = new HashMap<String, String>();

    /**
     * The application context is kept so that the singleton holds no activity. The static parse
     * comes first; a broken or missing static file throws here, before any registration takes
     * place.
     */
    private Configuration(Context context) {
        this.context = context.getApplicationContext();
        parseStaticConfiguration();
        DataProvider.register(context, this, groupId);
        parseDynamicConfiguration();
    }

    /**
     * Any exception is logged and swallowed. Fields assigned before the failing step keep their
     * new values, while later fields keep their previous ones, so a partial parse can mix old and
     * new settings.
     */
    private void parseDynamicConfiguration() {
        DataProvider dataProvider = new DataProvider(context, groupId);
        try {
            String jsonString = dataProvider.getString(DYNAMIC_CONFIGURATION_FILE);
            JSONObject config = new JSONObject(jsonString);
            // optString without a fallback returns "" for a missing key, so these string fields
            // become empty rather than null once a parse reaches them.
            defaultCountryCode = config.optString(DEFAULT_COUNTRY_CODE);
            defaultShareUrl = replaceStringFormatter(config.optString(DEFAULT_SHARE_URL));
            eventCategoryId = config.optLong(EVENT_CATEGORY_ID, -1L);
            updateCategoryId = config.optLong(UPDATE_CATEGORY_ID, -1L);
            // A missing radius becomes 500. Missing latitude or longitude becomes NaN, because
            // optDouble without a fallback returns NaN.
            initialSearchRadius = config.optDouble(INITIAL_SEARCH_RADIUS, 500);
            latitude = config.optDouble(LATITUDE);
            longitude = config.optDouble(LONGITUDE);
            name = config.optString(NAME);
            shareAppLink = replaceStringFormatter(config.optString(SHARE_APP_LINK));
            shareAppText = config.optString(SHARE_APP_TEXT);
            shareDetailsInEmail = config.optBoolean(SHARE_DETAILS_IN_EMAIL, true);
            // This map and weatherUrl are replaced with fresh ones on each parse, so a language
            // dropped from the new file disappears.
            shareProductLinkFormat = new HashMap<String, String>();
            JSONObject urlFormats = config.optJSONObject(SHARE_PRODUCT_LINK_FORMAT);
            if (urlFormats != null) {
                Iterator<String> it = urlFormats.keys();
                while (it.hasNext()) {
                    String language = it.next();
                    String url = urlFormats.getString(language);
                    if (language != null && url != null) {
                        shareProductLinkFormat.put(language, replaceStringFormatter(url));
                    }
                }
            }
            skiInfoUrlFormat = replaceStringFormatter(config.optString(SKI_INFO_URL_FORMAT));
            weatherUrl = new HashMap<String, String>();
            JSONObject weatherUrls = config.optJSONObject(WEATHER_URL);
            if (weatherUrls != null) {
                Iterator<String> it = weatherUrls.keys();
                while (it.hasNext()) {
                    String language = it.next();
                    String url = weatherUrls.optString(language);
                    if (language != null && url != null) {
                        weatherUrl.put(language, url);
                    }
                }
            }
            twitterName = config.optString(TWITTER_NAME);
            // Unlike the maps above, updateTitle is cleared only when the new file has this key.
            // If the key is absent, the previous titles stay in place.
            JSONObject jsonUpdateTitle = config.optJSONObject(UPDATE_TITLE);
            if(jsonUpdateTitle!=null) {
                updateTitle.clear();
                Iterator<String> it = jsonUpdateTitle.keys();
                while (it.hasNext()) {
                    String language = it.next();
                    String title = jsonUpdateTitle.optString(language);
                    if (language != null && title != null) {
                        updateTitle.put(language, title);
                    }
                }
            } else {
                Log.d(TAG, "No update titles");
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse " + DYNAMIC_CONFIGURATION_FILE, e);
        }
    }

    /**
     * Returns null for a locale with no title; there is no fallback to defaultLanguage here.
     */
    public String getUpdateTitle(String locale) {
        return updateTitle.get(locale);
    }

    /**
     * getString throws JSONException for a missing required key, which is rethrown unchecked and
     * aborts construction. The two optString fields become "" instead.
     */
    private void parseStaticConfiguration() {
        try {
            String jsonString = AssetsUtil.readAssetString(context, STATIC_CONFIGURATION_FILE);
            JSONObject config = new JSONObject(jsonString);
            guideId = config.getString(GUIDE_ID);
            JSONArray languageArray = config.getJSONArray(SUPPORTED_LANGUAGES);
            supportedLanguages = new HashSet<String>();
            for (int i = 0; i < languageArray.length(); i++) {
                supportedLanguages.add(languageArray.getString(i));
            }
            defaultLanguage = config.getString(DEFAULT_LANGUAGE);
            fallbackLanguage = config.getString(FALLBACK_LANGUAGE);
            facebookAppId = config.optString(FACEBOOK_APP_ID);
            promotionTitleKey = config.optString(PROMOTION_TITLE_KEY);
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse static configuration");
            throw new RuntimeException(e);
        }
    }

    public String getGuideId() {
        return guideId;
    }

    public Set<String> getSupportedLanguages() {
        return supportedLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public String getFallbackLanguage() {
        return fallbackLanguage;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public String getPromotionTitleKey() {
        return promotionTitleKey;
    }

    public String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    /**
     * Fills the locale into the template only when it contains %s and a locale is given. For
     * example, "site/%s/share" with "sv" gives "site/sv/share"; otherwise the stored string is
     * returned unchanged.
     */
    public String getDefaultShareUrl(String locale) {
        if (defaultShareUrl.contains("%s") && locale != null) {
            return String.format(defaultShareUrl, locale);
        } else {
            return defaultShareUrl;
        }
    }

    /**
     * Returns -1 when the key is absent or no parse has reached this field.
     */
    public long getEventCategoryId() {
        return eventCategoryId;
    }

    public long getUpdateCategoryId() {
        return updateCategoryId;
    }

    public double getInitialSearchRadius() {
        return initialSearchRadius;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public LatLng getPosition() {
        return new LatLng(latitude, longitude);
    }

    public String getName() {
        return name;
    }

    public String getShareAppLink() {
        return shareAppLink;
    }

    public String getShareAppText() {
        return shareAppText;
    }

    public boolean shareDetailsInEmail() {
        return shareDetailsInEmail;
    }

    /**
     * Returns the format for the database locale, then the one for defaultLanguage, and null when
     * neither has an entry.
     */
    public String getShareProductLinkFormat() {
        String url = shareProductLinkFormat.get(DBContentProvider.getDatabasLocale());
        if (url == null) {
            url = shareProductLinkFormat.get(defaultLanguage);
        }
        return url;
    }

    public String getSkiInfoUrlFormat() {
        return skiInfoUrlFormat;
    }

    /**
     * weatherUrl is null until a dynamic parse reaches its assignment.
     */
    public String getWeatherUrl() {
        String url;
        if (weatherUrl == null) {
            url = null;
        } else {
            url = weatherUrl.get(DBContentProvider.getDatabasLocale());
            if (url == null) {
                url = weatherUrl.get(defaultLanguage);
            }
        }
        return url;
    }

    /**
     * Names the cached file after the database locale when that locale has a URL, and after
     * defaultLanguage otherwise. For example, locale "de" with no entry and defaultLanguage "sv"
     * gives "weather-sv.xml", even if "sv" has no URL either.
     */
    public String getWeatherFile() {
        String file;
        if (weatherUrl == null) {
            file = null;
        } else {
            String locale = DBContentProvider.getDatabasLocale();
            String url = weatherUrl.get(locale);
            if (url == null) {
                file = "weather-" + defaultLanguage + ".xml";
            } else {
                file = "weather-" + locale + ".xml";
            }
        }
        return file;
    }

    public String getTwitterName() {
        return twitterName;
    }

    /**
     * Turns each "%@" placeholder into "%s", so "x/%@" becomes "x/%s"; null is passed through.
     */
    private String replaceStringFormatter(String text) {
        if (text != null) {
            return text.replace("%@", "%s");
        } else {
            return text;
        }
    }

    @Override
    public void onGroupChanged(String group) {
        Log.d(TAG, "Updating configuration");
        parseDynamicConfiguration();
    }
}
