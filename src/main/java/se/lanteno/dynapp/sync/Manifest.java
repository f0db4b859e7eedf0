package se.lanteno.dynapp.sync;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides an in-memory object representation of the dynamic application content manifest
 * that revisions stored documents to enable over-the-air document updates.
 * <pre>
 *      Below is an example of the content structure.
 *      <code>
 *      {
 *          "index.html": { "etag": "e0edd17d25057c15e6e8ce52c9185118"  },
 *          "css/app.css": { "etag": "ad6b0d51318f633b9d244d7890d7320d" },
 *      }
 *      </code>
 * </pre>
 * The Manifest object is responsible for de/serializing its content to and from JSON.
 */
public class Manifest {
    /**
     * The manifest is stored in the data directory alongside the content under this name.
     */
    public static final String INDEXFILE = ".manifest.json";
    
    private Map<String, String> etagIndex = new HashMap<String, String>();

    /**
     * Returns the revision ETag of the provided <code>filePath</code>
     * 
     * @param filePath path of the file to get ETag for, relative to the data directory.
     * @return A String holding an ETag if the file has one, otherwise
     *         <code>null</code>.
     */
    public String getEtag(String filePath) {
        return etagIndex.get(filePath);
    }

    public void setEtag(String name, String etag) {
        etagIndex.put(name, etag);
    }

    /**
     * Returns the live key set, so removing names from it removes their entries from the index.
     */
    public Set<String> getNames() {
        return etagIndex.keySet();
    }

    public static void addIfNoneMatch(HttpMessage messageToModify, String etag) {
        // Wraps the value in quotes to match parseEtag, which strips them: stored abc is sent as
        // "abc".
        messageToModify.setHeader("If-None-Match", "\"" + etag + "\"");
    }

    /**
     * Null when there is no message or no ETag header. Every quote is removed, so W/"x" becomes
     * W/x.
     */
    public static String parseEtag(HttpMessage message) {
        // Remove double quotes from ETag if any.
        return message != null && message.getFirstHeader("ETag") != null ? message.getFirstHeader("ETag").getValue().replaceAll("\"", "") : null;
    }

    /**
     * Parses a JSON manifest document into the ETag index.
     * 
     * @param source the JSON manifest document.
     * @throws IOException on invalid source content.
     */
    public void populateIndex(String source) throws IOException {
        // Parsed into a separate map and swapped in only on success, so a parse failure keeps the
        // previous index.
        Map<String, String> sourceIndex = new HashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(source);
            JSONArray metadataKeys = jsonObject.names();
    
            // names() is null for an empty object, so "{}" gives an empty index.
            if (metadataKeys == null) {
                metadataKeys = new JSONArray();
            }
    
            for (int i = 0; i < metadataKeys.length(); i++) {
                String metadataKey = metadataKeys.optString(i, null);
                if (metadataKey != null) {
                    JSONObject metadata = jsonObject.optJSONObject(metadataKey);
                    if (metadata != null) {
                        // Non-object values are skipped. An object without "etag" is stored with
                        // an empty string.
                        String etag = metadata.optString("etag");
                        sourceIndex.put(metadataKey, etag);
                    }
                }
            }
            etagIndex = sourceIndex;
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException to match the callers' signatures.
            throw new IOException("Failed to populate index: " + e);
        }
    }

    /**
     * Generates a JSON object including metadata of the instantiated Manifest.
     */
    public String serialize() throws IOException {
        try {
            JSONObject jsonObject = new JSONObject();

            for (String name : etagIndex.keySet()) {
                JSONObject metaData = new JSONObject();
                // A null etag is dropped by JSONObject.put, so the entry serializes as {} and
                // parses back as an empty etag.
                metaData.put("etag", etagIndex.get(name));
                jsonObject.put(name, metaData);
            }

            return jsonObject.toString();
        } catch (JSONException e) {
            throw new IOException("Failed to serialize index: " + e);
        }
    }
}
