/*
 * Remembers each URL's ETag in a private SharedPreferences file and sends it back as an
 * If-None-Match header on later requests to that URL. storeEtag must have run for a URL before
 * addIfNoneMatch can add anything for it, and both methods key entries by the request URI's string
 * form.
 */
package se.norrotec.restful;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public final class EtagStore {

	private final Context context;
	private final String ETAGMAP = "etagmap";

	public EtagStore(final Context context) {
		this.context = context;
	}

	public void addIfNoneMatch(final HttpRequestBase request) {
		if (request != null && request.getURI() != null) {
			final String url = request.getURI().toString();
			final String etag = getEtagMap().getString(url, null);
			if (etag != null) {
				request.addHeader("If-None-Match", etag);
			}
		}
	}

	public void storeEtag(final HttpRequestBase request,
			final HttpResponse response) {

		if (request != null && response != null) {
			final Header header = response.getFirstHeader("ETag");
			if (header != null) {
				final String uri = request.getURI().toString();
				final String etag = header.getValue();
				// commit writes synchronously, and a newer ETag for the same URI replaces the
				// stored one.
				getEtagMap().edit().putString(uri, etag).commit();
			}
		}
	}

	private SharedPreferences getEtagMap() {
		return context.getSharedPreferences(ETAGMAP, Context.MODE_PRIVATE);
	}
}
