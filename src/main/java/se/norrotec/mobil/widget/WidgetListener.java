/*
 * Callback for learning that a widget's data has been updated.
 */
package se.norrotec.mobil.widget;

public interface WidgetListener {

	public void widgetDataUpdated(Widget widget);
}
