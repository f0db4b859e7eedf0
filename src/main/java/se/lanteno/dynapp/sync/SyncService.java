/*
 * Keeps locally cached app data in step with a remote server each time the service handles an
 * intent. It reads the app config, then compares the remote manifest with the local one by entity
 * tag and downloads changed items into a transaction cache that is committed as a whole. Only then
 * does it store the new manifest and drop items the remote manifest no longer lists. Content and
 * layout JSON are fetched afterwards, the receiver is told to refresh, and collected statistics
 * are uploaded. The network helpers read the config field, so they must run after it is loaded.
 */
package se.lanteno.dynapp.sync;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import se.lanteno.dynapp.AppConfig;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.IO;
import se.lanteno.dynapp.QuickUpdate;
import se.lanteno.dynapp.RequestProcessor;
import se.lanteno.dynapp.local.LocalCache;
import se.lanteno.dynapp.local.TransactionCache;
import se.lanteno.dynapp.statistics.StatsCollection;
import se.lanteno.dynapp.statistics.StatsRegister;

public final class SyncService extends IntentService {

  private final static String LOG = SyncService.class.getSimpleName();

  private final DefaultHttpClient client;

  private AppConfig config;

  /**
   * A name matching any of these patterns is never downloaded, even when its entity tag changed.
   */
  private final Pattern[] blacklist = new Pattern[] { Pattern.compile("\\.caf$") };

  public SyncService() {
    super(SyncService.class.getSimpleName());
    client = new DefaultHttpClient();
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    try {
      Log.i(LOG, "Starting remote update.");
      final long before = System.currentTimeMillis();

      // The config is read again for each intent and stored in a field, so every network helper
      // below uses the same settings for the whole run.
      config = AppConfig.readAppConfig(this);

      updateChanged();

      final long latency = System.currentTimeMillis() - before;
      Log.d(LOG, "Remote update took (ms): " + latency);
    } catch (final IOException e) {
      Log.i(LOG, "Failed to update manifest remotely: " + e);

      // A manifest failure returns here, so content, layout and statistics are skipped and the
      // receiver gets the failure status instead of refresh.
      ChangeReceiver.notifyReceiver(QuickUpdate.STATUS_FAILURE, intent);
      return;
    }

    try {
      downloadOther(config.getContentUrl(null), ".content.json");
    } catch (final IOException ioe) {
      Log.e(LOG, "Failed to fetch content.", ioe);
    }

    try {
      downloadOther(config.getAppUrl(), ".layout.json");
    } catch (final IOException ioe) {
      Log.e(LOG, "Failed to fetch layout.", ioe);
    }

    // Refresh is sent even if content or layout failed, because those failures are only logged.
    ChangeReceiver.notifyReceiver(QuickUpdate.STATUS_REFRESH, intent);

    try {
      pruneAndPostStatistics();
    } catch (final Exception e) {
      Log.e(LOG, "Failed to post statistics", e);
    }
  }

  private void pruneAndPostStatistics() throws IOException {
    final StatsRegister register = StatsRegister.getInstance(this);
    // Expired entries are pruned first so they are not included in the report.
    register.pruneExpired();

    final StatsCollection statsCollection = register.getAllCollected();
    final JSONObject report = statsCollection.getReport(this);

    if (report != null) {
      final String url = config.getStatisticsUrl();

      final HttpPost post = new HttpPost(url);
      post.setHeader("Content-Type", "application/json");
      post.addHeader(config.getBasicAuth());
      post.addHeader(config.getInstallationId());
      post.setEntity(new StringEntity(report.toString(), "UTF-8"));

      final RequestProcessor processor = config.getProcessor();
      final HttpResponse response = processor.processRequest(client, post);
      final int status = response.getStatusLine().getStatusCode();

      if (status >= 200 && status < 300) {
        // Upload successful.
        Log.d(LOG, "statistics uploaded");
        // Only the collection that was actually sent is removed; on any non-2xx status it stays
        // registered and is sent again on a later run.
        register.removeStatistics(statsCollection);
      } else {
        Log.i(LOG, "Could not upload statistics response: " + status);
      }
    }
  }

  private void updateChanged() throws IOException {
    final DataProvider provider = new DataProvider(this);
    final String source = provider.getString(".manifest.json");

    final Manifest localManifest = new Manifest();
    localManifest.populateIndex(source);

    final String remoteManifestSpec = downloadManifest();
    final Manifest remoteManifest = new Manifest();
    remoteManifest.populateIndex(remoteManifestSpec);

    final List<String> changed = new ArrayList<String>();

    // A name absent locally has a null local tag, and equals(null) is false, so new items count as
    // changed. For example, remote tag "2" against local tag "1" also marks the item changed.
    for (final String remote : remoteManifest.getNames()) {
      final String localEtag = localManifest.getEtag(remote);
      final String remoteEtag = remoteManifest.getEtag(remote);

      if (!remoteEtag.equals(localEtag) && !blacklisted(remote) && !leavesBase(remote)) {
        changed.add(remote);
      }
    }

    Log.d(LOG, "These items will be updated: " + changed);

    final TransactionCache transactionCache = new TransactionCache(this);

    // Any failed download purges the whole transaction and rethrows, so no partial update is
    // committed and the old manifest is kept, which makes the next run retry the same differences.
    try {
      for (final String item : changed) {
        downloadChanged(transactionCache, item);
      }
      transactionCache.commit();
    } catch (final IOException e) {
      transactionCache.purge();
      throw e;
    }

    // The manifest is written only after the commit, so it never lists data that failed to arrive.
    final ByteArrayInputStream updated = new ByteArrayInputStream(remoteManifest.serialize().getBytes("UTF-8"));
    LocalCache.put(this, ".manifest.json", updated);

    // Now we can safely remove obsolete items from the cache.
    final List<String> obsolete = new ArrayList<String>(localManifest.getNames());
    // Obsolete names are local names minus remote names; with local {a, b} and remote {b, c} only
    // a remains.
    for (final String name : remoteManifest.getNames()) {
      obsolete.remove(name);
    }
    removeObsolete(obsolete);

    GroupChangeBroadcast.broadcast(this, changed.toArray(new String[0]), obsolete.toArray(new String[0]));
  }

  private boolean blacklisted(final String name) {
    for (final Pattern p : blacklist) {
      final Matcher m = p.matcher(name);

      if (m.find()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Splits on forward or back slashes and tracks depth: ".." steps up, "." and empty segments are
   * ignored, and any other segment steps down. "a/../../b" reaches depth -1 and returns true,
   * while "a/../b" returns false.
   */
  private static boolean leavesBase(final String name) {
    int depth = 0;
    for (final String segment : name.split("[/\\\\]")) {
      if (segment.equals("..")) {
        if (--depth < 0) {
          return true;
        }
      } else if (segment.length() > 0 && !segment.equals(".")) {
        depth++;
      }
    }

    return false;
  }

  private void downloadChanged(final TransactionCache cache, final String changed) throws IOException {
    final String url = config.getDataUrl(changed);

    final HttpGet get = new HttpGet(url);
    get.addHeader(config.getBasicAuth());
    get.addHeader(config.getInstallationId());

    final RequestProcessor processor = config.getProcessor();
    final HttpResponse response = processor.processRequest(client, get);
    final int status = response.getStatusLine().getStatusCode();

    // Throwing here makes updateChanged purge the transaction, so one bad item cancels the whole
    // batch.
    if (status != HttpStatus.SC_OK) {
      throw new IOException(String.format("Failed to fetch data \"%s\", got response code %s", changed, status));
    } else {
      InputStream source = null;

      try {
        source = response.getEntity().getContent();

        // The stream is closed in the finally block whether or not the cache write succeeds.
        cache.put(changed, source);
      } finally {
        IO.closeQuietly(source);
      }
    }

  }

  private String downloadManifest() throws IOException {
    // An empty data path gives the manifest's URL, and the manifest is read entirely into a string
    // as UTF-8.
    final String url = config.getDataUrl("");

    final HttpGet get = new HttpGet(url);
    get.setHeader("Accept", "application/json");
    get.addHeader(config.getBasicAuth());
    get.addHeader(config.getInstallationId());

    final RequestProcessor processor = config.getProcessor();
    final HttpResponse response = processor.processRequest(client, get);
    final int status = response.getStatusLine().getStatusCode();

    if (status == HttpStatus.SC_OK) {
      return EntityUtils.toString(response.getEntity(), "UTF-8");
    } else {
      throw new IOException("Failed to fetch manifest, not 200 Ok: " + status + " using url: " + config.getDataUrl(""));
    }
  }

  /**
   * Unlike changed items, these files are written straight to the local cache under the given
   * name, with no transaction to roll back.
   */
  private void downloadOther(final String url, final String name) throws IOException {
    final HttpGet get = new HttpGet(url);
    get.setHeader("Accept", "application/json");
    get.addHeader(config.getBasicAuth());
    get.addHeader(config.getInstallationId());

    final RequestProcessor processor = config.getProcessor();
    final HttpResponse response = processor.processRequest(client, get);
    final int status = response.getStatusLine().getStatusCode();

    if (status == HttpStatus.SC_OK) {
      InputStream source = null;

      try {
        source = response.getEntity().getContent();

        LocalCache.put(this, name, source);
      } finally {
        IO.closeQuietly(source);
      }
    } else {
      throw new IOException("Failed to fetch resource, not 200 Ok: " + status + " using url: " + url);
    }
  }

  private void removeObsolete(final List<String> obsolete) {
    for (final String name : obsolete) {
      // Names that would leave the cache's base are skipped, and a failed removal is logged so the
      // remaining names are still removed.
      if (leavesBase(name)) {
        continue;
      }
      try {
        LocalCache.remove(this, name);
      } catch (final IOException ioe) {
        Log.e(LOG, "Failed to remove obsolete item: " + name, ioe);
      }
    }
  }
}
