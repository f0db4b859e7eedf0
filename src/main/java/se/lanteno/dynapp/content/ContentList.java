/*
 * A read-only, index-based view over content objects that can be turned back into a JSON array.
 */
package se.lanteno.dynapp.content;

import org.json.JSONArray;

/**
 * An indexed list of content objects.
 */
public interface ContentList {

    JSONArray toJsonArray();

    Content get(int index);

    int size();
}
