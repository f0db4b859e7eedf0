/*
 * Shows the first product of the configured update category. updateWidget starts a background
 * task. The task first reads the stored products and publishes the first one, then queries the
 * server and delivers its first product. Each delivery sets the labels and reveals the widget, so
 * stored data appears at once and is replaced when the server returns something. The downloader
 * field also acts as a guard, and a tap opens ProductActivity for the product set last.
 */
package se.norrotec.mobil.widget.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.widget.Widget;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.statistics.StatsRegister;

/**
 * Shows, under the configured update title, the newest product of the update category; a tap
 * opens that product.
 */
public class UpdateWidget extends Widget {

	private static final String TAG = UpdateWidget.class.getSimpleName();

	private Product product;
	/**
	 * Null means no download is running, so at most one runs at a time.
	 */
	private DownloadUpdateTask downloader = null;

	private OnClickListener onClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps made before any product has arrived do nothing.
			if (product != null) {
				StatsRegister.getInstance(getContext()).registerActionNow("widget-Update", "" + product.productID);
				Intent intent = new Intent().setClass(getContext(), ProductActivity.class);
				intent.putExtra("productID", product.productID);
				getContext().startActivity(intent);
			}
		}
	};

	public UpdateWidget(Context context, ViewGroup miniContainer) {
		super(context);
		initialize(miniContainer);
	}

	@Override
	public String getWidgetTag() {
		return TAG;
	}

	private void initialize(ViewGroup miniContainer) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.updatewidget, this, true);
		minimizedView = inflater.inflate(R.layout.updatewidgetminimized, miniContainer, false);

		this.setFocusable(true);
		this.setClickable(true);
		// The widget stays hidden until a product has been set.
		this.setVisibility(View.GONE);

		((TextView) findViewById(R.id.updateTitleLabel)).setTextColor(theme.getColor("title", Color.BLACK));
		((TextView) findViewById(R.id.updateLabel)).setTextColor(theme.getColor("tableText", Color.BLACK));
		((TextView) minimizedView.findViewById(R.id.updateLabel)).setTextColor(theme.getColor("tableText", Color.BLACK));
		setOnClickListener(onClickListener);
		minimizedView.setOnClickListener(onClickListener);
	}

	@Override
	public void updateWidget() {
		// A call made while a download is running is dropped, not queued.
		if (downloader == null) {
			downloader = new DownloadUpdateTask();
			downloader.execute(Configuration.getInstance(getContext()).getUpdateCategoryId());
		}
	}

	/**
	 * A null product leaves the widget as it is.
	 */
	private void setProduct(Product p) {
		// Ignoring null keeps the stored product on screen when the server returns nothing or the
		// request fails.
		if (p == null) {
			return;
		}
		product = p;
		Configuration config = Configuration.getInstance(getContext());
		String title = config.getUpdateTitle(DBContentProvider.getDatabasLocale());
		// When there is no title for the database locale, the default language's title is used.
		if (title == null) {
			title = config.getUpdateTitle(config.getDefaultLanguage());
		}
		((TextView) findViewById(R.id.updateTitleLabel)).setText(title);
		((TextView) findViewById(R.id.updateLabel)).setText(product.name);
		((TextView) minimizedView.findViewById(R.id.updateLabel)).setText(product.name);
		this.setVisibility(View.VISIBLE);
	}

	/**
	 * The first product of the category counts as the newest. The stored products are shown
	 * first, then the ones from the server.
	 */
	private class DownloadUpdateTask extends AsyncTask<Long, Product, Product> {

		@Override
		protected Product doInBackground(Long... catIds) {
			Restful_query query = new Restful_query(getContext());
			query.setFetchState(Restful_query.State.OFFLINE);
			// Offline first: publishProgress makes onProgressUpdate show the stored product on the
			// UI thread while the network request runs.
			publishProgress(first(query.queryProducts(catIds[0])));

			query.setFetchState(Restful_query.State.ONLINE);
			// A null online result, from an error or an empty list, reaches setProduct and is
			// ignored there.
			return first(query.queryProducts(catIds[0]));
		}

		private Product first(ArrayList<Product> products) {
			return (products == null || products.isEmpty()) ? null : products.get(0);
		}

		@Override
		protected void onProgressUpdate(Product... products) {
			setProduct(products[0]);
		}

		@Override
		protected void onCancelled() {
			// Clearing the guard on cancel lets a later updateWidget start a new task.
			downloader = null;
		}

		@Override
		protected void onPostExecute(Product result) {
			setProduct(result);
			// Cleared after setProduct, so the next updateWidget can start a fresh download.
			downloader = null;
		}
	}
}
