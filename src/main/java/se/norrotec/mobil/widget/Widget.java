/*
 * Base class for home-screen widget views. Each widget is a LinearLayout that, while attached to a
 * window, subscribes to DataProvider change notifications under its own random group ID, and each
 * notification calls the subclass's updateWidget. The static factory createWidget maps a
 * configured name to a concrete subclass and skips names whose needed configuration is missing. A
 * subclass may supply a minimized view, and that view follows the widget's visibility.
 */
package se.norrotec.mobil.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import se.norrotec.mobil.LocaleUtil;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.config.Theme;
import se.norrotec.mobil.widget.calendar.CalendarWidget;
import se.norrotec.mobil.widget.location.LocationWidget;
import se.norrotec.mobil.widget.news.NewsWidget;
import se.norrotec.mobil.widget.skiinfo.SkiInfoWidget;
import se.norrotec.mobil.widget.update.UpdateWidget;
import se.norrotec.mobil.widget.weather.WeatherWidget;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.OnGroupChanged;

public abstract class Widget extends LinearLayout implements OnGroupChanged {
	
	public static final String NEWS = "News";
	public static final String WEATHER = "Weather";
	public static final String SKI_INFO = "Skiinfo";
	public static final String CALENDAR = "Calendar";
	public static final String UPDATE = "Update";
	public static final String LOCATION = "Location";

	protected Theme theme;
	protected final String groupId;
	protected ArrayList<WidgetListener> listeners = new ArrayList<WidgetListener>();
	protected View minimizedView;
	protected Context context;
	
	public Widget(Context context) {
		super(context);
		// A fresh UUID per instance keeps each widget's DataProvider registration separate from
		// the others, and onDetachedFromWindow removes it again using the same ID.
		groupId = UUID.randomUUID().toString();
		theme = Theme.getInstance(context);
		this.context = context;
	}
	
	public Widget(Context context, AttributeSet attrs) {
		super(context, attrs);
		groupId = UUID.randomUUID().toString();
		theme = Theme.getInstance(context);
		this.context = context;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The registration lasts only while the view is attached and is paired with the removal in
		// onDetachedFromWindow.
		DataProvider.register(getContext(), this, groupId);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		DataProvider.remove(getContext(), groupId);
		super.onDetachedFromWindow();
	}

	public abstract void updateWidget();
	
	public abstract String getWidgetTag();
	
	protected void setMonthInTextView(TextView textView) {
		if(textView != null) {
			// The month is abbreviated in the app's locale and then uppercased with the device's
			// default locale.
			SimpleDateFormat sdf = new SimpleDateFormat("MMM", LocaleUtil.getLocale());
			String dateS = sdf.format(new Date());
			dateS = dateS.toUpperCase(Locale.getDefault());
			textView.setText(dateS);
		}
	}
	
	protected void setDayInTextView(TextView textView) {
		if(textView != null) {
			// The day is always two digits with zero padding, so the fifth gives "05"; no locale
			// is passed here.
			SimpleDateFormat sdf = new SimpleDateFormat("dd");
			textView.setText(sdf.format(new Date()));
		}
	}
	
	/**
	 * resume and pause do nothing here, so subclasses override them when they need lifecycle work.
	 */
	public void resume() {
		
	}
	
	public void pause() {
		
	}
	
	public View getMinimizedView() {
		return minimizedView;
	}
	
	/**
	 * Returns null for an unknown name or when the widget's configuration is missing. Weather and
	 * ski info need a non-null URL, and calendar and update need a category ID other than -1; news
	 * and location have no condition. Names are matched with case-sensitive equals.
	 */
	public static Widget createWidget(Context context, String name, LinearLayout miniContainer) {
		Configuration config = Configuration.getInstance(context);
		if(Widget.WEATHER.equals(name) && config.getWeatherUrl() != null) {
		    return new WeatherWidget(context, miniContainer);
		} else if(Widget.NEWS.equals(name)) {
			return new NewsWidget(context, miniContainer);
		} else if(Widget.SKI_INFO.equals(name) && config.getSkiInfoUrlFormat() != null) {
		    return new SkiInfoWidget(context, miniContainer);
		} else if(CALENDAR.equals(name) && config.getEventCategoryId() != -1) {
		    return new CalendarWidget(context, miniContainer);
		} else if(Widget.UPDATE.equals(name) && config.getUpdateCategoryId() != -1) {
			return new UpdateWidget(context, miniContainer);
		} else if(Widget.LOCATION.equals(name)) {
		    return new LocationWidget(context, miniContainer);
		}
		return null;
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Hiding a widget also hides its miniature, and WidgetLayout's rotation skips miniatures
		// that are not visible.
		if(minimizedView != null) {
			minimizedView.setVisibility(visibility);
		}
	}
	
	@Override
	public void onGroupChanged(String fileGroup) {
		// Every change notification triggers a full update, whichever file group is reported.
		updateWidget();
	}
	
}
