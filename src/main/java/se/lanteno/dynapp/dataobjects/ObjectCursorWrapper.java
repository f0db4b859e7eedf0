/*
 * Presents the rows of a cursor for one entity as a ContentList. Each DataObject is built on
 * demand by an ObjectBuilder made from that entity's configuration in the source's model provider.
 */
package se.lanteno.dynapp.dataobjects;

import android.database.Cursor;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentList;

public class ObjectCursorWrapper implements Closeable, ContentList {

    private final static String TAG = ObjectCursorWrapper.class.getSimpleName();

    private Cursor cursor;
    private final ObjectBuilder builder;

    public ObjectCursorWrapper(DataObjectSource source, String entity, Cursor cursor) throws IOException, JSONException {

        this.cursor = cursor;

        ModelProvider modelProvider = source.getModelProvider();

        JSONObject configuration = modelProvider.getConfiguration(entity);

        builder = new ObjectBuilder(source,entity,configuration);
    }

    @Override
    public DataObject get(int index) {
        // moveToPosition fails for an index outside 0 to size-1, and that gives null.
        if ( cursor.moveToPosition(index) ) {
            return builder.buildObject(cursor);
        }
        return null;
    }

    @Override
    public int size() {
        if ( cursor!=null ) {
            return cursor.getCount();
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        if ( cursor!=null && !cursor.isClosed() ) {
            cursor.close();
            cursor = null;
        }
    }

    @Override
    public JSONArray toJsonArray() {
        JSONArray array;
        if (size() < 1) {
            array = null;
        } else {
            array = new JSONArray();
            for (int i = 0; i < size(); i++) {
                try {
                    array.put(get(i).toJson());
                } catch ( JSONException jex ) {
                    Log.e(TAG,"Could not parse object",jex);
                }

            }
        }
        return array;
    }
}
