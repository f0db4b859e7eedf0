/*
 * Each query method first checks fetchState. OFFLINE reads DBHandler; any other state builds a URL
 * with url() and calls get(). get() performs the request, records in serverReached whether any
 * answer arrived, and returns parsed JSON or null. The caller then parses with JsonParser and
 * writes the results back to the database, or falls back to stored rows when serverReached is
 * false. Any contact with the server also flushes pending offline statistics. fetchState and
 * serverReached are unsynchronized instance fields that each call reads and writes.
 */
package se.norrotec.restful;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.R;
import se.norrotec.mobil.beans.Category;
import se.norrotec.mobil.beans.Product;
import se.norrotec.mobil.config.Configuration;
import se.norrotec.mobil.database.DBContentProvider;
import se.norrotec.mobil.database.DBHandler;

/**
 * Fetches categories, products and events from the guide server and caches them through
 * DBHandler. Blocking: call it off the UI thread.
 * <p>
 * OFFLINE answers from the database only. ONLINE fetches, stores and returns; null means an error.
 * ONLYCHANGES sends a conditional request and returns null when the server answers 304 (or on
 * failure), so the caller keeps what it has. ETags are kept per request URL by EtagStore.
 */
public class Restful_query {
	public static final String TAG = Restful_query.class.getSimpleName();

	public enum State {OFFLINE, ONLINE, ONLYCHANGES}

	private final Context context;
	private final ContentResolver contentResolver;
	private final DBHandler dbHandler = DBHandler.getInstance();
	private final JsonParser jsonParser = new JsonParser();
	private final EtagStore etagStore;
	/**
	 * Defaults to ONLINE, and callers may switch it between calls; UpdateWidget, for example, goes
	 * OFFLINE then ONLINE on one instance.
	 */
	private State fetchState = State.ONLINE;
	/**
	 * Set by the last get(): true when the server answered at all, whatever the status.
	 */
	private boolean serverReached;

	public Restful_query(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		this.etagStore = new EtagStore(context);
	}

	public void setFetchState(State state) {
		fetchState = state;
	}

	/**
	 * Replaces the stored categories with the server's. Nothing changes on 304, on an error or
	 * when the answer holds no categories.
	 */
	public void queryCategories() {
		if (fetchState == State.OFFLINE) {
			return;
		}
		JSONObject json = get(url(R.string.query_categories, ""));
		if (json != null) {
			ArrayList<Category> categories = jsonParser.parseCategories(json);
			// An empty list is treated like no answer, so a bad response never wipes the stored
			// categories.
			if (categories != null && !categories.isEmpty()) {
				dbHandler.insertCategories(contentResolver, categories);
			}
		}
	}

	public ArrayList<Product> queryProducts(long catId) {
		return queryProducts(catId, false);
	}

	/**
	 * Product summaries of a category. offline (or state OFFLINE) reads the database; otherwise
	 * the server's list replaces the stored one.
	 */
	public ArrayList<Product> queryProducts(long catId, boolean offline) {
		// The offline flag overrides an ONLINE or ONLYCHANGES state for this call only.
		if (offline || fetchState == State.OFFLINE) {
			return dbHandler.getProductSummaries(contentResolver, catId);
		}
		// The JSON from get, possibly null, goes straight to the parser; only a non-null list
		// replaces the stored summaries for catId.
		ArrayList<Product> products = jsonParser.parseProducts(
				get(url(R.string.query_products, "&catId=" + catId + "&scope=Summary")));
		if (products != null) {
			dbHandler.insertProductSummary(contentResolver, products, catId);
		}
		return products;
	}

	/**
	 * One product with all details, stored for offline use. When the server cannot be reached,
	 * a stored product is recorded as an offline statistic; it is returned in state ONLINE only.
	 */
	public Product queryProduct(int id) {
		if (fetchState == State.OFFLINE) {
			return dbHandler.getProductForId(contentResolver, id);
		}
		JSONObject json = get(url(R.string.query_products, "&productId=" + id + "&scope=Full"));
		if (json != null) {
			JSONArray products = json.optJSONArray("products");
			// Only the first entry of the products array is used; a missing array passes null to
			// the parser.
			Product product = jsonParser.parseProduct(products != null ? products.optJSONObject(0) : null);
			if (product != null) {
				// A storage failure is logged, but the fetched product is still returned.
				try {
					dbHandler.insertProduct(contentResolver, product, id);
				} catch (Exception e) {
					Log.e(TAG, "Unable to store product " + id, e);
				}
			}
			// Whenever get produced JSON, the method ends here, even if no product could be parsed
			// from it.
			return product;
		}
		// Reached only when get returned null. If the server did answer, for example with 304 or
		// 500, nothing is read from the database.
		if (!serverReached) {
			Product product = dbHandler.getProductForId(contentResolver, id);
			if (product != null) {
				// The offline view is recorded even in ONLYCHANGES, where the product itself is
				// not returned.
				dbHandler.insertOfflineStatistic(contentResolver, id);
				if (fetchState == State.ONLINE) {
					return product;
				}
			}
		}
		return null;
	}

	/**
	 * Searches on the server; the results are not stored. In state OFFLINE the local database is
	 * searched instead. null means the search failed.
	 */
	public ArrayList<Product> querySearch(long catId, String text) {
		ArrayList<Product> products = null;
		if (fetchState != State.OFFLINE) {
			try {
				// The search text is URL-encoded, so spaces or & in user input cannot break the
				// query string.
				products = jsonParser.parseProducts(get(url(R.string.query_products, "&catId=" + catId
						+ "&search=" + URLEncoder.encode(text, "UTF-8") + "&scope=Summary")));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "UTF-8 unsupported", e);
			}
		}
		if (fetchState == State.OFFLINE) {
			// This replaces any earlier result with a local search, and it only runs in OFFLINE,
			// where no request was made.
			products = dbHandler.searchProducts(contentResolver, catId, text);
		}
		return products;
	}

	/**
	 * Events of a category (0 = the configured event category) from startMs. endMs 0 is the
	 * open-ended live list, stored under month ""; otherwise the period is stored under the
	 * month (yyyy-MM) of startMs. ignored is false at every caller and has no effect. When the server
	 * cannot be reached the stored events are returned.
	 */
	public ArrayList<Product> queryEvents(boolean offline, boolean ignored, long startMs, long endMs, long catId) {
		if (catId == 0) {
			catId = Configuration.getInstance(context).getEventCategoryId();
		}
		// The date is formatted in the device's default time zone. endMs 0 gives the key "", which
		// is the live list. Any bounded period is keyed by the yyyy-MM month of its start, so two
		// periods starting in the same month share one stored list.
		String month = endMs == 0 ? "" : new SimpleDateFormat("yyyy-MM").format(new Date(startMs));
		if (offline || fetchState == State.OFFLINE) {
			return dbHandler.getEventProducts(contentResolver, catId, month);
		}
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// fromDate is always sent, toDate only for a bounded period, so endMs 0 asks for
		// everything from startMs on.
		String params = "&catId=" + catId + "&fromDate=" + day.format(new Date(startMs));
		if (endMs != 0) {
			params += "&toDate=" + day.format(new Date(endMs));
		}
		ArrayList<Product> events = jsonParser.parseProducts(get(url(R.string.query_products, params + "&scope=Summary")));
		// A parsed list replaces the stored events for this category and month key.
		if (events != null) {
			dbHandler.insertEvents(contentResolver, events, catId, month);
		} else if (!serverReached) {
			events = dbHandler.getEventProducts(contentResolver, catId, month);
		}
		return events;
	}

	/**
	 * The next event in the configured event category, or null. local reads the stored live
	 * list (first event with a schedule not yet over); otherwise the server is asked and nothing
	 * is stored, so the stored live list stays whole.
	 */
	public Product queryEvent(boolean local) {
		// Always uses the configured event category, whereas queryEvents also accepts others.
		long catId = Configuration.getInstance(context).getEventCategoryId();
		if (local || fetchState == State.OFFLINE) {
			ArrayList<Product> events = dbHandler.getEventProducts(contentResolver, catId, "");
			if (events != null) {
				for (Product event : events) {
					// Events whose relevant schedule is empty are skipped, so the first event that
					// still has a schedule wins.
					if (!event.getRelevantSchedule().isEmpty()) {
						return event;
					}
				}
			}
			return null;
		}
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// The server is asked to sort by date and return a single event, so the first element is
		// the answer.
		ArrayList<Product> events = jsonParser.parseProducts(get(url(R.string.query_products,
				"&catId=" + catId + "&fromDate=" + today + "&orderBy=Date&limit=1&scope=Summary")));
		return (events != null && !events.isEmpty()) ? events.get(0) : null;
	}

	private String url(int query, String params) {
		Resources resources = context.getResources();
		// Joins protocol, host and path, the guide id and "/", the query resource, "?lang=" with
		// the database locale, and then params; params must therefore start with "&" or be empty.
		return resources.getString(R.string.server_protocol) + resources.getString(R.string.server_host)
				+ resources.getString(R.string.server_path) + Configuration.getInstance(context).getGuideId() + "/"
				+ resources.getString(query) + "?lang=" + DBContentProvider.getDatabasLocale() + params;
	}

	/**
	 * GETs url as JSON. Returns null on 304, on any other non-200 status and on failure. In state
	 * ONLYCHANGES the stored ETag is sent as If-None-Match; the ETag of a 200 is stored. Pending
	 * offline statistics are posted once the server has answered.
	 */
	private JSONObject get(String url) {
		JSONObject json = null;
		// Reset before each request, so a previous call's outcome never carries over into this
		// one.
		serverReached = false;
		HttpGet request = new HttpGet(url);
		request.setHeader("Accept", "application/json");
		UserAgent.set(context, request);
		if (fetchState == State.ONLYCHANGES) {
			// Only ONLYCHANGES sends a conditional request; ONLINE always gets a full body.
			etagStore.addIfNoneMatch(request);
		}
		// A fresh client is used for each request and shut down in finally, so its connections are
		// released on every path.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpResponse response = httpClient.execute(request);
			// Set as soon as any response arrives, before the status check, so 304 and error
			// statuses also count as reached.
			serverReached = true;
			int status = response.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
				// The ETag is stored only after the body has parsed as JSON, so an invalid body
				// leaves the old ETag in place.
				etagStore.storeEtag(request, response);
			} else if (status != HttpStatus.SC_NOT_MODIFIED) {
				Log.w(TAG, "HTTP " + status + " for " + url);
			}
		} catch (IOException e) {
			Log.w(TAG, "Request failed: " + url, e);
		} catch (JSONException e) {
			// serverReached is already true here, so callers will not fall back to stored data
			// after an invalid body.
			Log.w(TAG, "Invalid JSON from " + url, e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Statistics are posted only after the first client has been shut down, and only when the
		// server answered.
		if (serverReached) {
			postOfflineStatistics();
		}
		return json;
	}

	/**
	 * POSTs the recorded offline product views as JSON and clears them on a 2xx answer.
	 */
	private void postOfflineStatistics() {
		ArrayList<HashMap<String, Object>> statistics = dbHandler.getOfflineStatistics(contentResolver);
		// Only a null result skips the post; any list that is returned gets sent.
		if (statistics == null) {
			return;
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost request = new HttpPost(url(R.string.query_statistics, ""));
			UserAgent.set(context, request);
			StringEntity entity = new StringEntity(jsonParser.parseOfflineStatistics(statistics).toString(), "UTF-8");
			entity.setContentType("application/json");
			request.setEntity(entity);
			int status = httpClient.execute(request).getStatusLine().getStatusCode();
			// Any 2xx answer clears the pending rows; other statuses and failures keep them for
			// the next successful contact.
			if (status >= 200 && status < 300) {
				dbHandler.clearOfflineStatistic(contentResolver);
			}
		} catch (IOException e) {
			Log.w(TAG, "Posting offline statistics failed", e);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
