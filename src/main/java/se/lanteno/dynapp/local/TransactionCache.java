package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides a temporary cache for storing downloaded content.
 */
public class TransactionCache {
    private static final String LOG = TransactionCache.class.getSimpleName();
    private static final String DYNAPP_DATA = "dynapp/data/";
    private static final String DOWNLOAD_PREFIX = ".__DOWNLOAD";
    private static final int BUFFER = 1024 * 16;

    private final Context context;
    private final Map<String, File> files;

    public TransactionCache(Context context) throws IOException {
        this.context = context;
        this.files = new HashMap<String, File>();
    }

    /**
     * Copies the provided InputStream into a file and stored in the temp directory with the
     * provided file name.
     * 
     * @param filename the path relative to the data directory this content should be stored.
     * @param document the InputStream to download.
     * @throws IOException
     */
    public void put(final String filename, final InputStream document) throws IOException {
        FileOutputStream output = null;
        File dataDir = new File(context.getFilesDir(), DYNAPP_DATA);
        // The final location is checked before download, so a name escaping the data directory is
        // rejected before any bytes are written.
        if (!isWithin(dataDir, new File(dataDir, filename))) {
            throw new IOException("Path outside data directory: " + filename);
        }
        try {
            // The temp file sits in the target directory, so commit() can rename instead of copy.
            // The prefix is what purge() matches on.
            File file = File.createTempFile(DOWNLOAD_PREFIX, null, dataDir);
            if (file.exists()) {
                file.delete();
            }
            output = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFER];
            int size = 0;
            while ((size = document.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, size);
            }
            // Registered only after the whole copy succeeds. A failed copy leaves an unregistered
            // temp file for purge(). Putting the same name twice keeps only the latest temp file.
            files.put(filename, file);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    Log.w(LOG, "Failed to store document " + filename, e);
                }
            }
        }
    }

    /**
     * Moves all the content stored in the temp storage to their permanent location and purges
     * any temp files that may still remaining from other sources.
     */
    public void commit() throws IOException {
        // commit all files
        File targetDir = new File(context.getFilesDir(), DYNAPP_DATA);
        // A subfolder of the name is made first. A failed rename throws, and the caller purges.
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File target = new File(targetDir, entry.getKey());
            target.getParentFile().mkdirs();
            if (!entry.getValue().renameTo(target)) {
                throw new IOException("Failed to store " + entry.getKey());
            }
        }

        files.clear();
        // Runs after the map is cleared and deletes every prefixed file in the directory,
        // including leftovers from earlier interrupted puts.
        purge();
    }

    /**
     * Same canonical-prefix rule as LocalCache.resolve, so both caches accept the same names.
     */
    private static boolean isWithin(File dir, File file) throws IOException {
        String basePath = dir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Delete all temp files in the temp storage directory.
     */
    public void purge() {
        File targetDir = new File(context.getFilesDir(), "dynapp/data/");
        for (File f : targetDir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(DOWNLOAD_PREFIX);
            }
        })) {
            f.delete();
        }
    }
}
