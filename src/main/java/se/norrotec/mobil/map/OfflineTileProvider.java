/*
 * Serves Google Maps tiles from bundled assets, using the list of tile paths read once from
 * map/meta.json as the index of what exists. getTile first checks that a tile is listed or has a
 * listed ancestor. It then either returns the listed PNG's bytes or builds a substitute: a 512
 * pixel composite when any child at the next zoom is listed, otherwise a crop of the nearest
 * listed ancestor. Listed tiles are also replaced by the composite on screens denser than 1. The
 * switch to substitution is signalled by throwing TileMustBeSubstitutedException from the reading
 * code and catching it in getTile. All availability checks go through the in-memory list, so a
 * failed metadata load makes every tile unavailable.
 */
package se.norrotec.mobil.map;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides map tiles when the device is offline
 * 
 * Tiles structure:
 * assets/map/placeholder.png
 *         /meta.json
 *         /[zoom]/[x]/[y].png
 * 
 */
public class OfflineTileProvider implements TileProvider {
        private static final String TAG = OfflineTileProvider.class.getSimpleName();
        /**
         * Edge length of a tile in pixels and the declared size of every returned Tile, although a
         * substitute image can be 512 pixels or a crop smaller than 256.
         */
        private static final int TILE_SIZE = 256;
        /**
         * Chunk size for both reads: counted in chars for meta.json and in bytes for tile files.
         */
        private static final int BUFFER_SIZE = 1024 * 16;
        
        private final AssetManager assetManager;
        /**
         * Entries have the form "zoom/x/y.png", relative to map/. The field becomes null when
         * meta.json fails to load, and isTileAvailable treats null as no tiles listed.
         */
        private List<String> resources = new ArrayList<String>();
        /**
         * Display density factor. Above 1, readTileImage prefers a child composite over a listed
         * tile.
         */
        private float screenDensity = 1f;
        
        /**
         * Reads the density and the whole tile index synchronously, so each construction costs one
         * read and parse of meta.json.
         */
        public OfflineTileProvider(Context context, AssetManager assetManager) {
                screenDensity = context.getResources().getDisplayMetrics().density;
                this.assetManager = assetManager;
                // Must come after assetManager is assigned, because loadMeta opens the file
                // through it.
                loadMeta();
        }
        
        /**
         * Expects a JSON array of objects, each with a "path" string. An object without one is
         * logged and skipped. Any other failure sets resources to null and discards paths already
         * added: a missing file, a malformed array, or an element that is not an object.
         */
        private void loadMeta() {
                InputStream inputStream = null;
                try {
                        inputStream = assetManager.open("map/meta.json");
                        // The whole file is read into the builder before parsing, since the JSON
                        // array is parsed from one string.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                        StringBuilder stringBuilder = new StringBuilder();

                        char[] buffer = new char[BUFFER_SIZE];
                        int readCount;
                        while ((readCount = reader.read(buffer)) != -1) {
                                stringBuilder.append(buffer, 0, readCount);
                        }
                        JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                        for(int i=0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                try {
                                        resources.add(object.getString("path"));
                                } catch(JSONException e) {
                                        Log.e(TAG, "Could not add path " + object);
                                }
                        }
                } catch (Exception e) { 
                        // Null rather than an empty list, so that no partial index survives a
                        // failure.
                        resources = null;
                        Log.e(TAG, "Could not load meta");
                } finally {
                        // Closing in finally covers both successful and failed loads.
                        if (inputStream != null) {
                                try {
                                        inputStream.close();
                                } catch (IOException ignored) {}
                        }
                }
        }

        /**
         * Returns NO_TILE when a tile has neither a listed file nor a listed ancestor, and the
         * image bytes otherwise. It returns null when reading fails or memory runs out, because
         * tile is still null at those returns.
         */
        @Override
        public Tile getTile(int x, int y, int zoom) {
                Tile tile = null;
                if (!tileAvailable(x, y, zoom)) {
                        tile = NO_TILE;
                } else {
                        byte[] data = null;
                        try {
                                // TileMustBeSubstitutedException extends IOException, so its
                                // handler has to come before the IOException one. It means the
                                // image is built rather than read.
                                data = readTileImage(x, y, zoom);
                        } catch (TileMustBeSubstitutedException e) {
                                data = generateSubstituteTile(x, y, zoom);
                        } catch (IOException e) {
                                Log.e(TAG, "Failed to read tile", e);
                                return tile;
                        } catch (OutOfMemoryError e) {
                                Log.e(TAG, "Could not load tile", e);
                                return tile;
                        }
                        if (data != null) {
                                // Declared as 256 by 256 whatever the image's real pixel size is.
                                tile = new Tile(TILE_SIZE, TILE_SIZE, data);
                        }
                }
                return tile;
        }
        
        /**
         * True when the tile is listed or any ancestor is listed. Listed children alone do not
         * make a tile available.
         */
        private boolean tileAvailable(int x, int y, int zoom) {
                return isTileAvailable(x, y, zoom) || canBeSubstituted(x, y, zoom);
        }
        
        /**
         * Returns the listed PNG bytes unchanged. The substitution signal is thrown here on dense
         * screens with a listed child. It is also thrown from getTileFilename when the tile itself
         * is unlisted but has a listed ancestor.
         */
        private byte[] readTileImage(int x, int y, int zoom) throws IOException {
                if (screenDensity > 1 && canSubstituteFromChildren(x, y, zoom)) {
                        throw new TileMustBeSubstitutedException();
                }

                InputStream in = null;
                ByteArrayOutputStream buffer = null;
                try {
                        in = assetManager.open(getTileFilename(x, y, zoom));
                        buffer = new ByteArrayOutputStream();

                        int nRead;
                        byte[] data = new byte[BUFFER_SIZE];
                        while ((nRead = in.read(data, 0, data.length)) != -1) {
                                buffer.write(data, 0, nRead);
                        }
                        buffer.flush();
                        return buffer.toByteArray();
                } finally {
                        // Both streams are closed on every exit. That includes the substitution
                        // throw from getTileFilename, when in is still null.
                        if (in != null) {
                                try { in.close(); } catch (Exception ignored) {}
                        }
                        if (buffer != null) {
                                try { buffer.close(); } catch (Exception ignored) {}
                        }
                }
        }

        /**
         * Children take priority over the ancestor whenever any of the four is listed. The chosen
         * bitmap is compressed to PNG bytes and recycled in finally, so the bytes are the only
         * result.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        private byte[] generateSubstituteTile(int x, int y, int zoom) {
                Bitmap bitmap = null;
                if (canSubstituteFromChildren(x, y, zoom)) {
                        bitmap = generateSubstituteTileFromChildren(x, y, zoom);
                } else {
                        bitmap = generateSubstituteTileFromParent(x, y, zoom);
                }
                ByteArrayOutputStream byteArrayOutputStream = null;
                try {
                        byteArrayOutputStream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArrayOutputStream);
                        return byteArrayOutputStream.toByteArray();
                } finally {
                        if (bitmap != null) bitmap.recycle();
                        if (byteArrayOutputStream != null) {
                                try { byteArrayOutputStream.close(); } catch (IOException ignored) {}
                        }
                }
        }
        
        /**
         * Scans from maxZoom down to 4 for the first listed tile covering the coordinates. On
         * dense screens it then steps one zoom out, never going below 3. Example: maxZoom 15,
         * first listed tile at 12, density 2 gives 11. When nothing is listed the result is 3. The
         * density parameter shadows the field.
         */
        public int optimalZoomLevelForCoordinates(LatLng coordinates, int maxZoom, float screenDensity) {
                for(int zoom = maxZoom; zoom > 3; zoom--) {
                        int x = lonToX(coordinates.longitude, zoom);
                        int y = latToY(coordinates.latitude, zoom);
                        if (isTileAvailable(x, y, zoom)) {
                                return Math.max(zoom - (screenDensity > 1.0 ? 1 : 0), 3);
                        }
                }
                return 3;
        }
        
        /**
         * Web Mercator tile column. Longitude 0 at zoom 1 gives floor(180 / 360 * 2) = 1.
         */
        private static int lonToX(double lon, int zoom) {
                return (int) Math.floor( (lon + 180) / 360 * Math.pow(2, zoom) );
        }
        
        /**
         * Web Mercator tile row, growing southward. Latitude 0 gives tan 0 + 1/cos 0 = 1 and log 1
         * = 0. That leaves (1 - 0) / 2 * 2^zoom, which is 1 at zoom 1.
         */
        private static int latToY(double lat, int zoom) {
                return (int) Math.floor((1 - Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2 *Math.pow(2,zoom) );
        }
        
        /**
         * Draws child (2x + xOffset, 2y + yOffset) from zoom + 1 into its quadrant of the 512
         * pixel canvas. Example: xOffset 1, yOffset 0 gives the rect (256, 0, 512, 256). An
         * unlisted child is skipped, leaving the background visible there.
         */
        private void addChildTile(Canvas canvas, int x, int y, int zoom, int xOffset, int yOffset) {
                if (isTileAvailable(x*2 + xOffset, y*2 + yOffset, zoom + 1)) {
                        Bitmap bitmap = null;
                        try {
                                // The substitution signal from getTileFilename cannot arise here
                                // because the child was just checked as listed. It is caught
                                // without action.
                                bitmap = getTileBitmap(x*2 + xOffset, y*2 + yOffset, zoom + 1);
                                Rect rect = new Rect(xOffset*TILE_SIZE, yOffset*TILE_SIZE, (xOffset + 1)*TILE_SIZE, (yOffset + 1)*TILE_SIZE);
                                canvas.drawBitmap(bitmap, null, rect, null);
                        } catch (TileMustBeSubstitutedException e) {
                        } catch(IOException e) {
                                Log.e(TAG, "Failed to add child", e);
                        } finally {
                                // Recycled once drawn, because the canvas's bitmap holds the
                                // copied pixels.
                                if (bitmap != null) bitmap.recycle();
                        }
                }
        }

        /**
         * Builds a 512 pixel square. The enlarged ancestor crop, if any, is the background, and
         * each available child is drawn over its own 256 pixel quadrant.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        private Bitmap generateSubstituteTileFromChildren(int x, int y, int zoom) {
                // Factor 2 means exactly one level of children is combined.
                int scale = 2;
                int size = scale*TILE_SIZE;
                Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                
                Bitmap substitute = generateSubstituteTileFromParent(x, y, zoom);
                Rect rect = new Rect(0, 0, size, size);
                // Without a listed ancestor there is no background, only the children.
                if (substitute != null) {
                        canvas.drawBitmap(substitute, null, rect, null);
                        substitute.recycle();
                }
                // The quadrants are top-left, top-right, bottom-left, bottom-right. They are drawn
                // after the background so they cover it.
                addChildTile(canvas, x, y, zoom, 0, 0);
                addChildTile(canvas, x, y, zoom, 1, 0);
                addChildTile(canvas, x, y, zoom, 0, 1);
                addChildTile(canvas, x, y, zoom, 1, 1);
                return bitmap;
        }
        /**
         * Returns null when there is no listed ancestor or decoding fails. Otherwise the bitmap is
         * crop by crop pixels, not 256.
         */
        @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
        private Bitmap generateSubstituteTileFromParent(int x, int y, int zoom) {
                Bitmap substitute = null;
                int[] parentTileCoordinates = substituteTileCoordinates(x, y, zoom);
                if (parentTileCoordinates == null) {
                        Log.e(TAG, "No parent tile to generate substitute from");
                } else {
                        int tilesX = parentTileCoordinates[0];
                        int tilesY = parentTileCoordinates[1];
                        int tilesZoom = parentTileCoordinates[2];
                        
                        // Each zoom step halves the region. Example: zoom 14 with an ancestor at
                        // 12 gives 256 / 4 = 64 pixels.
                        int crop = (int) (TILE_SIZE / Math.pow(2, (zoom - tilesZoom)));
                        // The offsets place this tile's square inside the ancestor's 256 pixel
                        // image, separately for each axis.
                        int xOffset = calculateSubtileOffset(x, tilesX, crop);
                        int yOffset = calculateSubtileOffset(y, tilesY, crop);
                        
                        InputStream in = null;
                        ByteArrayOutputStream byteArrayOutputStream = null;
                        Bitmap tilesBitmap = null;
                        BitmapRegionDecoder decoder = null;
                        try {
                                in = assetManager.open(getTileFilename(tilesX, tilesY, tilesZoom));
                                // The region decoder reads only the requested rectangle rather
                                // than decoding the whole ancestor image.
                                decoder = BitmapRegionDecoder.newInstance(in, false);
                                BitmapFactory.Options options = getOptions();
                                substitute = decoder.decodeRegion(new Rect(xOffset, yOffset, xOffset + crop, yOffset + crop), options);
                        } catch(IOException e) {
                                Log.e(TAG, "Could not decode region", e);
                        } finally {
                                if (tilesBitmap != null) tilesBitmap.recycle();
                                // The decoder is released and the stream closed whether or not
                                // decoding succeeded.
                                if (decoder != null) decoder.recycle();
                                if (in != null) {
                                        try { in.close(); } catch (IOException ignored) {}
                                }
                                if (byteArrayOutputStream != null) {
                                        try { byteArrayOutputStream.close(); } catch (IOException ignored) {}
                                }
                        }
                }
                return substitute;
        }
        
        /**
         * Decodes a whole listed tile with the shared options. Through getTileFilename it can
         * throw the substitution signal for an unlisted tile.
         */
        private Bitmap getTileBitmap(int x, int y, int zoom) throws IOException {
                InputStream in = assetManager.open(getTileFilename(x, y, zoom));
                try {
                        BitmapFactory.Options options = getOptions();
                        return BitmapFactory.decodeStream(in, null, options);
                } finally {
                        if (in != null) {
                                try { in.close(); } catch (IOException ignored) {}
                        }                        
                }
        }
        
        /**
         * 32-bit ARGB without dithering, preferring quality. Shared by full-tile and region
         * decoding.
         */
        private BitmapFactory.Options getOptions() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inPreferQualityOverSpeed = true;
                return options;
        }
        
        /**
         * Any one of the four children at zoom + 1 is enough. Example: tile (3, 5) at zoom 10
         * checks (6, 10), (7, 10), (7, 11) and (6, 11) at zoom 11.
         */
        private boolean canSubstituteFromChildren(int x, int y, int zoom) {
                return isTileAvailable(x*2, y*2, zoom + 1) || 
                       isTileAvailable(x*2 + 1, y*2, zoom + 1) ||
                       isTileAvailable(x*2 + 1, y*2 + 1, zoom + 1) ||
                       isTileAvailable(x*2, y*2 + 1, zoom + 1);
                        
        }

        /**
         * Walks up from the descendant coordinate to the ancestor's, summing a size at each odd
         * level. Example: crop 64, ancestor 3, descendant 14 two levels down. 14 is even, so it
         * becomes 7 with size 128. 7 is odd, so 128 is added, and it becomes 3. The loop stops
         * with offset 128, the third 64-pixel strip of x 12 to 15.
         */
        private int calculateSubtileOffset(int subtile, int tile, int crop) {
                int subtileSize = crop;
                int offset = 0;
                // Terminates because a descendant coordinate is never below its ancestor's and
                // halving reaches it. When the ancestor coordinate is 0 the loop may stop early,
                // but the remaining offsets would be 0 anyway.
                while (subtile > tile) {
                        // An odd coordinate is the right or bottom half of its parent, so the
                        // current subtile size is added.
                        if (subtile % 2 != 0) {
                                offset += subtileSize;
                                subtile--;
                        }
                        subtile = subtile/2;
                        subtileSize*=2;
                }
                return offset;
        }
        
        /**
         * The path is relative to the assets root. An unlisted tile with a listed ancestor throws
         * the substitution signal; any other unlisted tile maps to the placeholder image.
         */
        private String getTileFilename(int x, int y, int zoom) throws TileMustBeSubstitutedException {
                String filename;
                if (isTileAvailable(x, y, zoom)) {
                        filename = "map/" + zoom + "/" + x + "/" + y + ".png";
                } else if (canBeSubstituted(x, y, zoom)) {
                        throw new TileMustBeSubstitutedException();
                } else {
                        filename = "map/placeholder.png";
                }
                return filename;
        }

        /**
         * A linear search of the list on every call. One composite tile can trigger many calls:
         * four children plus each ancestor level.
         */
        private boolean isTileAvailable(int x, int y, int zoom) {
                return resources != null ? resources.contains(zoom + "/" + x + "/" + y + ".png") : false;
        }

        /**
         * Climbs one zoom per call until a listed tile is found, so returned coordinates are
         * always listed. It returns null once it has passed zoom 0 without a hit. Example: (13, 7,
         * 5) becomes (6, 3, 4) if that is listed, else (3, 1, 3), and so on. For non-negative
         * coordinates the odd decrement does not change the halved value.
         */
        private int[] substituteTileCoordinates(int x, int y, int zoom) {
                if (zoom < 1) return null;
                if (x % 2 != 0) x--;
                if (y % 2 != 0) y--;
                x = x / 2;
                y = y / 2;
                int newZoom = zoom - 1;
                int[] substituteTile = new int[] {x, y, newZoom};
                if (!isTileAvailable(x, y, newZoom)) {
                        substituteTile = substituteTileCoordinates(x, y, newZoom);
                }
                return substituteTile;
        }
        
        /**
         * The ancestor crop relies on BitmapRegionDecoder, which needs GINGERBREAD_MR1.
         */
        private boolean canBeSubstituted(int x, int y, int zoom) {
                // Requires a listed ancestor. On older SDKs the recursive search is skipped
                // entirely.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && substituteTileCoordinates(x, y, zoom) != null;
        }
        
        /**
         * Checks only that the map asset directory has an entry. It does not check that meta.json
         * exists or parses.
         */
        public static boolean isAvailable(AssetManager assetManager) {
                try {
                        return assetManager.list("map").length > 0;
                } catch (IOException e) {
                }
                return false;
        }
        
    //*********************************************************************
    //	Private exceptions
    //*********************************************************************        
        private class TileMustBeSubstitutedException extends IOException { }
        
}
