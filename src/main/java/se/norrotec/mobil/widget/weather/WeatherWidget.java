/*
 * Shows the most recently stored weather in a full widget view and a separately inflated minimized
 * view, and opens a details dialog with a four-day forecast table on tap. Data comes from
 * Weather.lastWeather through updateViews, which fills both views from the shared weather field.
 * updateWidget only starts WeatherService, and a broadcast whose action is the package name plus
 * ".weather" makes the receiver call updateViews again. The receiver is registered in resume and
 * unregistered in pause, so those calls come in pairs. The widget stays GONE until a load
 * succeeds, and the click listener reads the weather field that updateViews or setWeather sets.
 */
package se.norrotec.mobil.widget.weather;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import se.norrotec.mobil.DataStorage;
import se.norrotec.mobil.R;
import se.norrotec.mobil.widget.Widget;
import se.lanteno.dynapp.statistics.StatsRegister;

public class WeatherWidget extends Widget {
    private static final String TAG = WeatherWidget.class.getSimpleName();
    /**
     * Set by updateViews or setWeather; the view helpers and the click listener dereference it
     * without checking it for null.
     */
    public Weather weather;
    /**
     * Created once in createDialog and reused on every tap, so each tap must reset any label that
     * an earlier tap hid or changed.
     */
    private Dialog dialog;
    /**
     * Listens only between resume and pause, and reloads the stored weather into the views on each
     * broadcast.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews();
        }
    };

    /**
     * miniContainer is only the layout parent for inflating the minimized view, which is not
     * attached to it; the caller must place getMinimizedView() itself.
     */
    public WeatherWidget(Context context, ViewGroup miniContainer) {
        super(context);
        initialize(miniContainer);
    }

    @Override
    public String getWidgetTag() {
        return TAG;
    }

    /**
     * Labels in the full view take the theme's "tableText" color for condition and temperature and
     * "title" for the source, and the minimized credits label takes "title"; a missing key falls
     * back to black.
     */
    private void themeWidget() {
        int mainColor = theme.getColor("tableText", Color.BLACK);
        TextView mainLabel = (TextView) findViewById(R.id.conditionLabel);
        TextView optionalLabel = ((TextView) findViewById(R.id.optionalWeatherLabel));
        TextView tempLabel = ((TextView) findViewById(R.id.tempLabel));
        mainLabel.setTextColor(mainColor);
        optionalLabel.setTextColor(theme.getColor("title", Color.BLACK));
        tempLabel.setTextColor(mainColor);
        TextView creditsTextView = (TextView) minimizedView.findViewById(R.id.credentials);
        creditsTextView.setTextColor(theme.getColor("title", Color.BLACK));
    }

    /**
     * Order matters: minimizedView must exist before themeWidget and the click listener setup use
     * it, and the dialog must exist before any tap can reach the listener.
     */
    private void initialize(ViewGroup miniContainer) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.weatherwidget, this, true);
        minimizedView = inflater.inflate(R.layout.weatherwidgetminimized, miniContainer, false);

        setClickable(true);
        setFocusable(true);
        // Kept hidden until updateViews loads stored weather successfully.
        setVisibility(View.GONE);

        createDialog();
        themeWidget();
        setOnClickListener(weatherClickListener);
        minimizedView.setOnClickListener(weatherClickListener);
        updateViews();
    }

    @Override
    public void resume() {
        try {
            // An IllegalArgumentException from registering or from starting the service is logged,
            // and the service is then not started.
            getContext().registerReceiver(receiver, new IntentFilter(getContext().getPackageName() + ".weather"));
            // Registering first means a broadcast that follows this request can already reach the
            // receiver.
            updateWidget();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not unregister receiver", e);
        }
    }

    @Override
    public void pause() {
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, so a
            // pause without a matching resume is logged instead of crashing.
            getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not unregister receiver", e);
        }
    }

    @Override
    public void updateWidget() {
        // Does not touch the views itself; they change only when updateViews runs, for example
        // when the receiver gets a broadcast.
        Intent intent = new Intent(getContext(), WeatherService.class);
        getContext().startService(intent);
    }


    /**
     * On any exception while loading, the widget is hidden and the weather field and all views
     * keep their previous values.
     */
    private void updateViews() {
        try {
            weather = Weather.lastWeather(getContext());
        } catch (Exception e) {
            Log.d(TAG, "Failed to parse weather ", e);
            setVisibility(View.GONE);
            return;
        }
        // Both views get the same four fields: image, temperature, condition and short source.
        setImageInWeatherConditionImageView((ImageView) findViewById(R.id.weatherImage));
        setTempInTextView((TextView) findViewById(R.id.tempLabel));
        setConditionInTextView((TextView) findViewById(R.id.conditionLabel));
        setWeatherSourceInTextView((TextView) findViewById(R.id.optionalWeatherLabel));
        setTempInTextView((TextView) minimizedView.findViewById(R.id.tempLabel));
        setConditionInTextView((TextView) minimizedView.findViewById(R.id.conditionLabel));
        setWeatherSourceInTextView((TextView) minimizedView.findViewById(R.id.credentials));
        setImageInWeatherConditionImageView((ImageView) minimizedView.findViewById(R.id.weatherImage));

        // Reached only after a successful load.
        setVisibility(View.VISIBLE);
    }

    
    /**
     * Shared by the full and minimized views, and fills the reused dialog from the current weather
     * on every tap before showing it.
     */
    private OnClickListener weatherClickListener = new OnClickListener() {

		public void onClick(View v) {
            // The tap is recorded before the dialog is filled.
            StatsRegister.getInstance(getContext()).registerActionNow("widget-Weather", "");
            int rightTextColor = theme.getColor("tableText", Color.BLACK);
            int leftTextColor = theme.getColor("title", Color.BLACK);
            TextView expandedConditionLabel = (TextView) dialog.findViewById(R.id.expandedConditionLabel);
            expandedConditionLabel.setTextColor(rightTextColor);
            setConditionInTextView(expandedConditionLabel);
            setImageInWeatherConditionImageView((ImageView) dialog.findViewById(R.id.currentWeatherImage));
            TextView expandedTempLabel = (TextView) dialog.findViewById(R.id.expandedTempLabel);
            expandedTempLabel.setTextColor(leftTextColor);
            setTempInTextView(expandedTempLabel);
            // Without an observation date the time label is hidden. With one, the time is shown as
            // hours and minutes, for example 14:05.
            if (weather.observationDate != null) {
                TextView observationTime = (TextView) dialog.findViewById(R.id.observationTimeTextView);
                observationTime.setVisibility(View.VISIBLE);
                observationTime.setTextColor(rightTextColor);
                // The pattern uses the device's default time zone.
                DateFormat dateFormatter = new SimpleDateFormat("HH:mm");
                observationTime.setText(dateFormatter.format(weather.observationDate));
            } else {
                dialog.findViewById(R.id.observationTimeTextView).setVisibility(View.GONE);
            }
            TextView expandedWindLabel = (TextView) dialog.findViewById(R.id.expandedWindLabel);
            expandedWindLabel.setTextColor(rightTextColor);
            TextView weatherCreditText = ((TextView) dialog.findViewById(R.id.weatherCreditText));
            weatherCreditText.setTextColor(leftTextColor);
            TextView weatherLastUpdateText = ((TextView) dialog.findViewById(R.id.weatherLastUpdatedText));
            weatherLastUpdateText.setTextColor(rightTextColor);
            setWindInTextView(expandedWindLabel);
            // Only forecast indices 0 to 3 get a cell, so a fifth forecast in the list is not
            // shown here.
            setForecastCell(0, (TextView) dialog.findViewById(R.id.dayOfWeekLabel1), (ImageView) dialog.findViewById(R.id.weatherImage1), (TextView) dialog.findViewById(R.id.weatherLow1), (TextView) dialog.findViewById(R.id.weatherHigh1), (TextView) dialog.findViewById(R.id.weatherTemp1));
            setForecastCell(1, (TextView) dialog.findViewById(R.id.dayOfWeekLabel2), (ImageView) dialog.findViewById(R.id.weatherImage2), (TextView) dialog.findViewById(R.id.weatherLow2), (TextView) dialog.findViewById(R.id.weatherHigh2), (TextView) dialog.findViewById(R.id.weatherTemp2));
            setForecastCell(2, (TextView) dialog.findViewById(R.id.dayOfWeekLabel3), (ImageView) dialog.findViewById(R.id.weatherImage3), (TextView) dialog.findViewById(R.id.weatherLow3), (TextView) dialog.findViewById(R.id.weatherHigh3), (TextView) dialog.findViewById(R.id.weatherTemp3));
            setForecastCell(3, (TextView) dialog.findViewById(R.id.dayOfWeekLabel4), (ImageView) dialog.findViewById(R.id.weatherImage4), (TextView) dialog.findViewById(R.id.weatherLow4), (TextView) dialog.findViewById(R.id.weatherHigh4), (TextView) dialog.findViewById(R.id.weatherTemp4));
            // Rows 1, 3 and 5 use the primary table background and rows 2 and 4 use the alternate
            // one.
            View weatherRow1 = dialog.findViewById(R.id.expandedWeatherRow1);
            weatherRow1.setBackgroundDrawable(getBackgroundDrawable());

            View weatherRow2 = dialog.findViewById(R.id.expandedWeatherRow2);
            weatherRow2.setBackgroundDrawable(getAltBackgroundDrawable());

            View weatherRow3 = dialog.findViewById(R.id.expandedWeatherRow3);
            weatherRow3.setBackgroundDrawable(getBackgroundDrawable());

            View weatherRow4 = dialog.findViewById(R.id.expandedWeatherRow4);
            weatherRow4.setBackgroundDrawable(getAltBackgroundDrawable());

            View weatherRow5 = dialog.findViewById(R.id.expandedWeatherRow5);
            weatherRow5.setBackgroundDrawable(getBackgroundDrawable());

            TextView lastUpdatedText = (TextView) dialog.findViewById(R.id.weatherLastUpdatedText);
            View lastUpdateRow = dialog.findViewById(R.id.expandedWeatherLastUpdatedRow);
            // weather.date is already a formatted string and is passed as the argument of the
            // format resource. Only the text's visibility changes; the row itself stays visible.
            if (weather.date != null) {
                lastUpdatedText.setVisibility(View.VISIBLE);
                lastUpdatedText.setText(String.format(context.getString(R.string.weather_label_last_update_format), weather.date));
                lastUpdateRow.setBackgroundDrawable(getAltBackgroundDrawable());
            } else {
                lastUpdatedText.setVisibility(View.GONE);
            }
            View expandedWeatherCreditRow = dialog.findViewById(R.id.expandedWeatherCreditRow);
            // The credit row is always shown, and tapping it opens the weather source link.
            expandedWeatherCreditRow.setVisibility(View.VISIBLE);
            TextView creditText = (TextView) dialog.findViewById(R.id.weatherCreditText);
            creditText.setText(weather.source);
            // Opens the weather source's web page
            OnClickListener handler = new OnClickListener() {

                public void onClick(View v) {

                    String url = weather.sourceLink;
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        url = "http://" + url;
                    }
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(webIntent);
                }
            };
            expandedWeatherCreditRow.setOnClickListener(handler);
            expandedWeatherCreditRow.setBackgroundDrawable(getAltBackgroundDrawable());
            // This sets the last-update row to the primary background, replacing the alternate
            // background set above when a date was present.
            lastUpdateRow.setBackgroundDrawable(getBackgroundDrawable());
            // Together with setCanceledOnTouchOutside in createDialog, the back key or a touch
            // outside closes the dialog.
            dialog.setCancelable(true);
            dialog.show();
        }
    };

    private void createDialog() {
        dialog = new Dialog(getContext());
        dialog.setCanceledOnTouchOutside(true);
        // Android requires window features to be requested before setContentView, so these two
        // lines must stay in this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.expandedweather);
    }

    /**
     * A null argument only clears the field. A non-null one stores the current time in
     * milliseconds under TAG and then calls updateViews, which reloads weather from
     * Weather.lastWeather, so the views show the stored weather.
     */
    void setWeather(Weather w) {
        weather = w;
        if (weather != null) {
            // The application context must be a DataStorage; otherwise the cast throws
            // ClassCastException.
            DataStorage dataStorage = (DataStorage)context.getApplicationContext();
            dataStorage.getInstance().setWidgetTimeStampForKey(TAG, Calendar.getInstance().getTimeInMillis());
            updateViews();
        }
    }

    /**
     * When there is no forecast, this and setTempInTextView leave the view as it was, while the
     * condition and wind setters clear their text to empty.
     */
    private void setImageInWeatherConditionImageView(ImageView view) {
        Forecast forecast = weather.getFirstAvailableForecast();
        if (forecast != null) {
            view.setImageResource(weather.imageIdForWeatherCondition(forecast.condition));
        } else {
            Log.d(TAG, "Weather image = null");
        }
    }

    /**
     * The temperature text, units included, comes entirely from Weather.tempAsString.
     */
    private void setTempInTextView(TextView view) {
        Forecast forecast = weather.getFirstAvailableForecast();
        if (forecast != null) {
            view.setText(weather.tempAsString(forecast));
        }
    }

    private void setConditionInTextView(TextView view) {
        Forecast forecast = weather.getFirstAvailableForecast();
        view.setText(forecast != null ? forecast.conditionString : "");
    }

    private void setWindInTextView(TextView view) {
        Forecast forecast = weather.getFirstAvailableForecast();
        view.setText(forecast != null ? forecast.wind : "");
    }

    private void setWeatherSourceInTextView(TextView view) {
        // Filled by the parser with the credit text up to its first comma.
        view.setText(weather.sourceShort);
    }

    // Set one cell in the forecast table
    private void setForecastCell(int index, TextView dayOfWeek, ImageView image, TextView low, TextView high, TextView temp) {
         // Indices past the end of the list get "?" placeholders and the Unknown image. A NaN temp
         // means there is no single reading, so low and high are shown instead. The dialog is
         // reused, so labels hidden on an earlier tap are shown again first.
         low.setVisibility(View.VISIBLE);
         high.setVisibility(View.VISIBLE);
         temp.setVisibility(View.VISIBLE);
         // A unit_system of "US" gives °F, and any other value, including the parser's "Celsius",
         // gives °C. For example, a NaN temp with low 2 and high 8 shows "L: 2°C" and "H: 8°C",
         // assuming lowAsString and highAsString return "2" and "8".
         if (weather.forecasts.size() > index) {
             int tableTempTextColor = theme.getColor("tableText", Color.BLACK);
            low.setTextColor(tableTempTextColor);

            high.setTextColor(tableTempTextColor);
            temp.setTextColor(tableTempTextColor);
            int tableTitleTextColor = theme.getColor("title", Color.BLACK);
            dayOfWeek.setTextColor(tableTitleTextColor);
            // toUpperCase uses the default locale, so the result depends on the device language.
            dayOfWeek.setText(weather.forecasts.get(index).dayOfWeek.toUpperCase());
            image.setImageResource(weather.imageIdForWeatherCondition(weather.forecasts.get(index).condition));
            if ("US".equals(weather.unit_system)) {
                if (Float.isNaN(weather.forecasts.get(index).temp)) {
                    low.setText("L: " + weather.forecasts.get(index).lowAsString() + "°F");
                    high.setText("H: " + weather.forecasts.get(index).highAsString() + "°F");
                    temp.setVisibility(View.GONE);
                } else {
                    low.setVisibility(View.GONE);
                    high.setVisibility(View.GONE);
                    temp.setText(weather.forecasts.get(index).tempAsString() + "°F");
                }
            } else {
                if (Float.isNaN(weather.forecasts.get(index).temp)) {
                    low.setText("L: " + weather.forecasts.get(index).lowAsString() + "°C");
                    high.setText("H: " + weather.forecasts.get(index).highAsString() + "°C");
                    temp.setVisibility(View.GONE);
                } else {
                    low.setVisibility(View.GONE);
                    high.setVisibility(View.GONE);
                    temp.setText(weather.forecasts.get(index).tempAsString() + "°C");
                }
            }
        } else {
            dayOfWeek.setText("?");
            image.setImageResource(weather.imageIdForWeatherCondition(Forecast.Condition.Unknown));
            low.setText("L: ?");
            high.setText("H: ?");
        }
    }

    @Override
    public View getMinimizedView() {
        return minimizedView;
    }

    private Drawable getBackgroundDrawable() {
        // Used when the theme has no "tableBackground" entry; getSelectableColor turns the color
        // into a Drawable.
        return theme.getSelectableColor("tableBackground", Color.parseColor("#e8e5da"));
    }

    private Drawable getAltBackgroundDrawable() {
        // The alternate row background falls back to white.
        return theme.getSelectableColor("tableBackgroundAlternate", Color.WHITE);
    }
}
