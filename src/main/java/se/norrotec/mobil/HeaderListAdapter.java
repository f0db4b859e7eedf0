/*
 * Styles the header rows of a string list: each row comes from ArrayAdapter's default view, and
 * its title text gets the theme's bar gradient behind white text.
 */
package se.norrotec.mobil;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import se.norrotec.mobil.config.Theme;

public class HeaderListAdapter extends ArrayAdapter<String> {

	Context context;
	private GradientDrawable sectionHeaderBarGradient;

	public HeaderListAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		this.context = context;
		Theme theme = Theme.getInstance(context);
		sectionHeaderBarGradient = theme
				.getBarGradient(GradientDrawable.Orientation.TOP_BOTTOM);

	}
	
	@Override
	public View getView(int currentSection, View view, ViewGroup parent) {
		// The layout passed to the constructor must contain list_header_title, or text is null.
		// All rows share the one gradient instance.
		View styledView = super.getView(currentSection, view, parent);
		TextView text = (TextView) styledView
				.findViewById(R.id.list_header_title);
		text.setBackgroundDrawable(sectionHeaderBarGradient);
		text.setTextColor(Color.WHITE);
		return styledView;
	}
}
