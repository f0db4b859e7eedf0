/*
 * Fetches a JSON product list from the given URL on a worker thread and checks the body's MD5
 * against the ETag header. It then picks the product nearest to the location given at
 * construction. The widget's downloading flag is set in onPreExecute and cleared in onPostExecute,
 * so a task started while another runs cancels itself. onPostExecute passes the result to the
 * widget's setLocation, or null when isCancelled reports true or when anything failed.
 */
package se.norrotec.mobil.widget.location;

import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.norrotec.mobil.beans.Product;
import se.norrotec.restful.UserAgent;

/**
 * Download location data and return the closest product
 * 
 */

// Input, Progress, Output
public class DownloadLocationDataTask extends AsyncTask<String, Void, Product> {

	private final LocationWidget widget;
	/**
	 * A snapshot taken when the task is created; it is the origin of every distance the parser
	 * computes.
	 */
	private Location currentLocation;

	public DownloadLocationDataTask(LocationWidget widget, Location location) {
		this.widget = widget;
		this.currentLocation = location;
	}
	
	protected void onPreExecute() {
		super.onPreExecute();
		// The flag lives on the widget and is shared by every task it starts. This task cancels
		// before doInBackground and leaves the flag set for the task that is already running.
		if(widget.isDownloading()) {
			cancel(true);
		} else {
			widget.setDownloading(true);
		}

	}

	/**
	 * Download and parse the product data at the given url.
	 */
	@Override
	protected Product doInBackground(String... url) {
		// Stays null when download, checksum or parsing fails, since all exceptions are swallowed.
		Product product = null;
		LocationParser locationParser;

		try {
			// All network work happens in the parser's constructor, so it runs here on the worker
			// thread.
			locationParser = new LocationParser(url[0]);
			product = locationParser.getParsedData();
		} catch (Exception e) {
		}

		return product;
	}

	@Override
	protected void onPostExecute(Product result) {
		if (this.isCancelled()) {
			result = null;
		}

		if (widget != null) {
			widget.setLocation(result);
		}

		// Cleared so that LocationWidget.updateWidget can start another download.
		widget.setDownloading(false);
	}

	private class LocationParser {

		/**
		 * Starts at the maximum so the first product with a finite distance is taken.
		 */
		private double closestDistance = Double.MAX_VALUE;
		private String jsonString;

		private JSONObject jsonObj;
		private Product product;

		LocationParser(String urlAsString) {
			try {

				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet get = new HttpGet(urlAsString);
				UserAgent.set(widget.getContext(), get);
				get.setHeader("Accept", "application/json");

				HttpResponse response = httpClient.execute(get,new BasicHttpContext());

				// Any status other than 200 leaves the product null.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// Verify MD5 ETAG
					String httpDocument = EntityUtils.toString(response.getEntity(), "UTF-8");
					Header header = response.getFirstHeader("ETag");
					// Surrounding quotes are stripped before the hex parse. Without an ETag
					// header, getValue throws and the catch below leaves the product null.
					String httpETag = header.getValue().replace("\"", "");

					MessageDigest digest = MessageDigest.getInstance("MD5");
					byte[] digestMessage = digest.digest(httpDocument.getBytes());

					// Comparing both values as non-negative integers ignores leading zeros and hex
					// letter case. For example, digest bytes 0x00 0x1F give 31, and an ETag of
					// "001f" also gives 31.
					BigInteger md5Int = new BigInteger(1, digestMessage);
					BigInteger etagInt = new BigInteger(httpETag, 16);

					// On a mismatch the body is never parsed and the product stays null.
					if (md5Int.compareTo(etagInt) == 0) {
						// The digest is the same
						jsonString = httpDocument;
						parse();
					}
				}
			} catch (MalformedURLException e) {
			} catch (IOException | NoSuchAlgorithmException e) {
			} catch (Exception e) {
			}
		}

		public Product getParsedData() {
			return product;
		}

		private void parse() {
			try {
				JSONObject jsonResponse = new JSONObject(jsonString);
				
				JSONArray products = jsonResponse.getJSONArray("products");

				// Strict less-than keeps the earliest entry when two distances tie.
				for (int i = 0; i < products.length(); i++) {
					jsonObj = products.getJSONObject(i);

					// optDouble returns NaN when a coordinate is missing. A NaN distance fails the
					// less-than test, so such entries are never chosen.
					double distance = LocationUtil.distance(
							currentLocation.getLatitude(),
							currentLocation.getLongitude(),
							jsonObj.optDouble("lat"), jsonObj.optDouble("long"));

					if (distance < closestDistance) {
						closestDistance = distance;

						product = new Product();

						product.productID = jsonObj.getInt("id");
						product.name = jsonObj.optString("name");
						product.longitude = jsonObj.optDouble("long");
						product.latitude = jsonObj.optDouble("lat");
					}
				}

			} catch (JSONException e) {
			}
		}
	}

}
