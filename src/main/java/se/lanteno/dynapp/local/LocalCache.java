package se.lanteno.dynapp.local;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import se.lanteno.dynapp.Bootstrap;
import se.lanteno.dynapp.DataProvider;
import se.lanteno.dynapp.sync.Manifest;

/**
 * Reads from the local cache and stores a copy of downloaded files.
 */
public class LocalCache {
    private static final String LOG = LocalCache.class.getSimpleName();

    private static final int BUFFER = 1024 * 16;

    /**
     * Copies the provided InputStream into a file and stored in the local cache directory with the
     * provided file name.
     * 
     * @param context
     * @param filename the path relative to the data directory this should be stored.
     * @param document the InputStream to download.
     * @throws IOException
     */
    public static void put(Context context, String filename, InputStream document) throws IOException {
        FileOutputStream output = null;
        try {
            // resolve throws before anything is deleted or opened, so a rejected name leaves the
            // cache untouched.
            File file = resolve(context, filename);
            // Deleting first means a failure during the copy leaves a partial file or none. The
            // previous content is gone either way.
            if (file.exists()){
                file.delete();
            }
            output = new FileOutputStream(file);

            byte[] buffer = new byte[BUFFER];
            int size = 0;
            while ((size = document.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, size);
            }
        }finally{
            if(output != null){
                try{
                    output.close();
                }catch(IOException e){
                    Log.w(LOG, "Failed to store document " + filename, e);
                }
            }
        }
    }

    /**
     * Provides a new input stream from the local cache pointing to content at the given file name.
     * 
     * @param context
     * @param filename the path relative to the data directory pointing to the content.
     * @param highDensityDisplay Set <code>true</code> to detect asset for devices with a high
     *            pixel density display and to favor them. Set <code>false</code> to use the
     *            asset at the given file name as is.
     * @return a new input stream pointing to content in the cache directory.
     * @throws IOException
     */
    public static InputStream get(Context context, String filename, boolean highDensityDisplay) throws IOException {
        String targetFilename = highDensityDisplay ? LocalCache.resolveHighestResolution(context, filename) : filename;
        return new FileInputStream(resolve(context, targetFilename));
    }

    /**
     * Checks if the parameter file exists locally and is possible to read from.
     * 
     * @param context
     * @param filename the path relative to the data directory.
     * @return <code>true</code> if the local copy of the file exists and is readable,
     *         <code>false</code> otherwise.
     */
    public static boolean available(Context context, String filename) {
        // Null and empty names count as unavailable instead of resolving to the data directory
        // itself.
        if (filename == null || filename.equals("")) {
            return false;
        }

        return new File(Bootstrap.getDataDir(context), filename).canRead();
    }

    /**
     * Creates a new Manifest from the manifest-file stored in the local cache.
     * 
     * @param context
     * @return a new Manifest with the information in the manifest file.
     * @throws IOException if the manifest object could not be instantiated.
     */
    public static Manifest openManifest(Context context) throws IOException {
        // populateIndex throws IOException on malformed JSON, so a corrupt manifest surfaces here
        // as IOException.
        String manifestSrc = new DataProvider(context).getString(Manifest.INDEXFILE);

        Manifest manifest = new Manifest();
        manifest.populateIndex(manifestSrc);

        return manifest;
    }

    /**
     * Persists the changed manifest file to the file system.
     * 
     * @param context target directory when looking for the file.
     * @param manifest describes the current state of the sync content.
     * @throws IOException
     */
    public static void persistManifest(Context context, Manifest manifest) throws IOException {
        // Goes through put(), so the previous manifest file is deleted and replaced with the UTF-8
        // bytes.
        InputStream manifestSrc = new ByteArrayInputStream(manifest.serialize().getBytes("UTF-8"));
        put(context, Manifest.INDEXFILE, manifestSrc);
    }

    /**
     * Removes the given path from the file system.
     * 
     * @param context
     * @param path the path relative to the data directory pointing to the content.
     * @throws IOException
     */
    public static void remove(Context context, String path) throws IOException{
        File file = resolve(context, path);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Maps a name relative to the data directory to a File and throws IOException when its
     * canonical path leaves that directory, e.g. through "../" segments. put, get and remove all
     * go through it.
     */
    private static File resolve(Context context, String filename) throws IOException {
        String basePath = new File(Bootstrap.getDataDir(context), "").getCanonicalPath();
        File file = new File(Bootstrap.getDataDir(context), filename);
        // The trailing separator stops a sibling from passing as inside. With base "/x/data",
        // "/x/data2/a" fails. An empty name resolves to "/x/data" itself and is also rejected.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Path outside data directory: " + filename);
        }
        return file;
    }

    /**
     * Returns the "@2x" variant of a jpg or png file name if it is available locally, otherwise
     * the given file name.
     */
    public static String resolveHighestResolution(Context context, String filename) {
        // dotIndex > 0 skips names with no dot and names whose only dot is the first character,
        // such as ".png".
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex > 0) {
            String extension = filename.substring(dotIndex + 1).toLowerCase();
            if ("jpg".equals(extension) || "png".equals(extension)) {
                String altResFilename = filename.substring(0, dotIndex) + "@2x" + filename.substring(dotIndex);

                if (available(context, altResFilename)) {
                    return altResFilename;
                }
            }
        }
        return filename;
    }

}
