/*
 * Shows the news item whose start-to-end date range covers today in two views: the full widget and
 * a separate minimized view. The items come from a JSON array in the group's data store.
 * updateWidget, which resume also calls, picks the item with getCurrent. The item's own title and
 * data-store image win. Otherwise, if the item names a product, an UpdateProductTask loads that
 * product and updateProduct fills in its name and first image; with no product, an image URL or
 * today's date is shown. A click opens the product screen or, when there is no product, the item's
 * link in a browser.
 */
package se.norrotec.mobil.widget.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.product.ProductActivity;
import se.norrotec.mobil.widget.Widget;
import se.norrotec.restful.Restful_query;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.statistics.StatsRegister;

public class NewsWidget extends Widget {
	private static final String	TAG	= NewsWidget.class.getSimpleName();
	private static final String	IMAGE = "image";
	private static final String	TITLE = "title";
	/**
	 * A zero-padded year-month-day string sorts in date order, so getCurrent can compare dates as
	 * plain strings.
	 */
	private static final String	ISO8601 = "yyyy-MM-dd";
    private static final String START = "start";
    private static final String END = "end";
	private static final String	PRODUCT = "product";

    public static final String IMAGE_URL = "imageurl";
    public static final String LINK = "link";


	/**
	 * Both flags are set for each item in updateWidget. They are true when the item could not
	 * supply its own image or title, so the product has to.
	 */
	private boolean			useImageFromProduct;
	private boolean			useTitleFromProduct;
	private OnClickListener	onClickListener	= new OnClickListener() {

												@Override
												public void onClick(View v) {
													// The current item is read again at click time, so
													// the action follows whatever item is active now,
													// not necessarily the one that was drawn.
													JSONObject curr = getCurrent();
													if (curr != null) {
														// optInt returns -1 when the key is missing or not
														// numeric, so -1 means the item has no product.
														int productId = curr.optInt(PRODUCT, -1);
														if(productId == -1) {
                                                            String link = curr.optString(LINK);

                                                            if(link != null && link.length() > 0) {
                                                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                                                getContext().startActivity(browserIntent);
                                                            }

                                                        } else {
                                                            // The statistics entry is recorded before the
                                                            // product screen opens, keyed by the product id.
                                                            StatsRegister.getInstance(getContext()).registerActionNow("widget-News",""+productId);
                                                            Intent show = new Intent().setClass(getContext(),
                                                                    ProductActivity.class);
                                                            show.putExtra("productID", productId);
                                                            getContext().startActivity(show);
                                                        }
													}
												}

											};

	/*
	 * (non-Javadoc)
	 * 
	 * @see se.norrotec.mobil.widget.Widget#getWidgetTag()
	 */
	@Override
	public String getWidgetTag() {
		return TAG;
	}

	public NewsWidget(Context context, ViewGroup miniContainer) {
		super(context);

		initialize(miniContainer);
	}

	/**
	 * Uses findViewById on this widget for the full view and on minimizedView for the small one,
	 * so both views must already be inflated; initialize calls it last for that reason.
	 */
	private void themeWidget() {
		// Update color
		TextView large = (TextView) findViewById(R.id.newsLabel);
		large.setTextColor(theme.getColor("tableText", Color.BLACK));
        TextView title = (TextView) findViewById(R.id.newsTitleLabel);
        title.setTextColor(theme.getColor("title", Color.BLACK));


		// Update color
		TextView small = (TextView) minimizedView.findViewById(R.id.newsLabel);
		small.setTextColor(theme.getColor("tableText", Color.BLACK));
	}

	/**
	 * Sets the title as a side effect and returns true only when a non-empty title was applied.
	 * updateWidget negates the result to decide whether the product's name is needed.
	 */
	private boolean useTitleFromDataItem(JSONObject dataItem) {
		String title = dataItem.optString(TITLE);
        boolean succeeded = false;
		if (title != null && title.length() > 0) {
			setTitle(title);
            succeeded = true;
		}
        return succeeded;
	}

	private void setTitle(String title) {
		((TextView) (minimizedView.findViewById(R.id.newsLabel))).setText(title);
		((TextView) (findViewById(R.id.newsLabel))).setText(title);
	}

	protected void initialize(ViewGroup miniContainer) {

		LayoutInflater.from(getContext()).inflate(R.layout.newswidget, this, true);
		this.setFocusable(true);
		this.setClickable(true);
		// Starts hidden; updateWidget shows the widget only once a current item is found.
		this.setVisibility(View.GONE);

		// Inflate the minimized view without attaching it to the container
		minimizedView = LayoutInflater.from(getContext()).inflate(R.layout.newswidgetminimized,
				miniContainer, false);

		setOnClickListener(onClickListener);
		minimizedView.setOnClickListener(onClickListener);

		themeWidget();
	}

	@Override
	public void resume() {
		updateWidget();
	}

	/**
	 * Called on the UI thread from the task. A null product hides the whole widget.
	 */
	private void updateProduct(Product product) {
		if (product == null) {
			this.setVisibility(View.GONE);
		} else {
			this.setVisibility(View.VISIBLE);
			if (useTitleFromProduct) {
				setTitle(product.name);
			}

			if (useImageFromProduct) {
                // The product's first image overrides the item's image URL. If neither exists, the
                // date fallback is shown instead of an image.
                String imageUrl = getCurrent().optString(IMAGE_URL);
				if (product.numberOfImages() > 0) {
					imageUrl = product.imageList.get(0);
				}
                if(imageUrl == null || imageUrl.length() == 0) {
                    showCurrentDate();
                } else {
                    loadImageFromUrl(imageUrl);
                }
			}
		}

	}

    private void showCurrentDate() {
        setMonthInTextView((TextView) minimizedView.findViewById(R.id.monthLabel));
        setDayInTextView((TextView) minimizedView.findViewById(R.id.dayLabel));
        setMonthInTextView((TextView) findViewById(R.id.monthLabel));
        setDayInTextView((TextView) findViewById(R.id.dayLabel));
    }

    /**
     * Blanked before an image loads so a date shown by an earlier update does not remain next to
     * the new image.
     */
    private void clearCurrentDate() {
        ((TextView) minimizedView.findViewById(R.id.monthLabel)).setText("");
        ((TextView) minimizedView.findViewById(R.id.dayLabel)).setText("");
        ((TextView) findViewById(R.id.monthLabel)).setText("");
        ((TextView) findViewById(R.id.dayLabel)).setText("");
    }

	@Override
	public void updateWidget() {
		// Load current news
		JSONObject dataItem = getCurrent();

		if (dataItem == null) {
			this.setVisibility(View.GONE);
		} else {

			this.setVisibility(View.VISIBLE);
			// Each item decides for itself whether the product supplies its title and image.
			useTitleFromProduct = !useTitleFromDataItem(dataItem);
			useImageFromProduct = !useDataItemImage(dataItem);
			int productId = dataItem.optInt(PRODUCT, -1);
			if(productId == -1) {
                // With no product, an image URL is the only other image source; an empty or absent
                // URL shows today's date instead, unless the data-store image was loaded.
                if (useImageFromProduct && dataItem.has(IMAGE_URL)) {
                    String imageUrl = dataItem.optString(IMAGE_URL);
                    if(imageUrl == null || imageUrl.length() == 0) {
                        showCurrentDate();
                    } else {
                        loadImageFromUrl(imageUrl);
                    }
                } else if (useImageFromProduct) {
                    showCurrentDate();
                }
			} else {
				// The product is fetched off the UI thread only when it must supply something. Its
				// results reach updateProduct through onProgressUpdate and onPostExecute.
				if (useTitleFromProduct || useImageFromProduct) {
					new UpdateProductTask().execute(productId);
				}
			}

			if (!useTitleFromProduct || !useImageFromProduct) {
				this.setVisibility(View.VISIBLE);
			}
		}

	}

    private void loadImageFromUrl(String imageUrl) {
        clearCurrentDate();
        // Picasso loads the same URL separately into the full and the minimized image view.
        Picasso.with(context).load(imageUrl).into((ImageView) findViewById(R.id.newsImage));
        Picasso.with(context).load(imageUrl).into((ImageView) minimizedView.findViewById(R.id.newsImage));
    }

    /**
     * Returns true only when a non-empty image name resolves through DataProvider and is set on
     * both views. An IOException is logged and yields false, so the product or URL fallback takes
     * over.
     */
    private boolean useDataItemImage(JSONObject dataItem) {
		if (dataItem.has(IMAGE)) {
			// Load image from the data store
			if (dataItem.optString(IMAGE, "").length() > 0) {
				DataProvider dp = new DataProvider(getContext(), groupId);
				try {
					Uri data = dp.getUri(dataItem.optString(IMAGE));
					((ImageView) minimizedView.findViewById(R.id.newsImage)).setImageURI(data);
					((ImageView) findViewById(R.id.newsImage)).setImageURI(data);
					return true;
				} catch (IOException ex) {
					Log.e(TAG, "Failed to set image");
				}
			}
		}
		return false;
	}

	/**
	 * The data file name follows the database locale; for example, a locale of "sv" gives
	 * "news-sv.json".
	 */
	protected String getDataItemName() {
		String locale = DBContentProvider.getDatabasLocale();
		return "news-" + locale + ".json";
	}

	/**
	 * Reads and parses the whole file on each call and returns the first item, in array order,
	 * whose inclusive start and end dates cover today. A missing start or end makes getString
	 * throw, so the error is logged and null is returned, which hides the widget just as when no
	 * item matches.
	 */
	private JSONObject getCurrent() {
		DataProvider dp = new DataProvider(getContext(), groupId);
		if (dp.available(getDataItemName())) {
			try {
				JSONArray newsJson = new JSONArray(dp.getString(getDataItemName()));

				SimpleDateFormat format = new SimpleDateFormat(ISO8601, Locale.US);
				String todayString = format.format(new Date());

				for (int i = 0; i < newsJson.length(); i++) {
					JSONObject current = newsJson.getJSONObject(i);
					// Check if this object is active

					if (todayString.compareTo(current.getString(START)) >= 0
							&& todayString.compareTo(current.getString(END)) <= 0) {
						return current;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to load news", e);
			}
		}

		return null;
	}

	/**
	 * Loads the current product.
	 */
	private class UpdateProductTask extends AsyncTask<Integer, Product, Product> {

		/**
		 * Records the fetch mode used last, so onPostExecute can tell whether a null result came
		 * from the server.
		 */
		private Restful_query.State	state;

		@Override
		protected Product doInBackground(Integer... ids) {
			Product result = null;
			Integer id = null;
			if (ids != null && ids.length > 0) {
				id = ids[0];
			}

			if (id != null) {
				// First fetch from the cache
				Restful_query query = new Restful_query(getContext());
				state = Restful_query.State.OFFLINE;
				query.setFetchState(state);

				Product cachedProduct = query.queryProduct(id);

				if (cachedProduct != null) {
					publishProgress(cachedProduct);
					state = Restful_query.State.ONLYCHANGES;
				} else {
					state = Restful_query.State.ONLINE;
				}

				query.setFetchState(state);
				result = query.queryProduct(id);
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Product... products) {
			Product product = null;
			if (products != null && products.length > 0) {
				product = products[0];
			}
			updateProduct(product);
		}

		@Override
		protected void onPostExecute(Product result) {
			// Only update if the product was fetched from the server or the
			// result was non-null
			if (state == Restful_query.State.ONLINE || result != null) {
				updateProduct(result);
			}
		}

	}

}
