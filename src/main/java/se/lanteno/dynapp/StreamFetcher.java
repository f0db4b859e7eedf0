/*
 * Downloads one URL into a temp file in the app cache directory, so the content can be reopened as
 * often as needed. The temp file is created in the constructor, filled by fetch, read through
 * getInputStream and removed by close. fetch uses a client from the inherited newClient and sends
 * through the given RequestProcessor, so headers must be added before calling it.
 */
package se.lanteno.dynapp;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Helper to fetch a stream of content from a server.
 *
 * Fetches the content to a temp file in the cache dir, which can then be
 * read with getInputStream().
 */
public class StreamFetcher extends AbstractNetworkUser {

    public static final String DOWNLOAD = "download";
    
    private final HttpGet request;
    private File tempFile;


    public StreamFetcher(Context context, String url) throws IOException {
        this.request = new HttpGet(url);
        // The empty file exists from construction on, so getInputStream before fetch returns an
        // empty stream.
        this.tempFile = File.createTempFile(DOWNLOAD, null, context.getCacheDir());
    }

    /**
     * Add an auth or other header
     */
    public void addHeader(Header header) {
    	request.addHeader(header);
	}

	public void fetch(RequestProcessor processor) throws IOException {
        HttpResponse response = processor.processRequest(newClient(), request);

        int status = response.getStatusLine().getStatusCode();
        // Only 200 counts as success; any other status throws before the temp file is touched.
        if (status != HttpStatus.SC_OK) {
            throw new IOException("Failed to fetch resource, not 200 Ok: " + status + " using url: "
                    + request.getURI());
        }

        InputStream source = null;
        FileOutputStream target = null;
        try {
            source = response.getEntity().getContent();
            target = new FileOutputStream(tempFile);
            IO.copy(source, target);
        } finally {
            IO.closeQuietly(source);
            IO.closeQuietly(target);
        }
    }

    /**
     * Each call opens a new stream that the caller must close. close deletes the file but leaves
     * the field set, so a later call fails with FileNotFoundException.
     */
    public InputStream getInputStream() throws IOException {
        if (tempFile != null)
            return new FileInputStream(tempFile);
        throw new IOException("Temp file is null");
    }

    public void close() {
        if (tempFile != null)
            tempFile.delete();
    }
}
