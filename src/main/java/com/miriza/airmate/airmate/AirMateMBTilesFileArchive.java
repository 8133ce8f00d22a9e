/*
 * Serves osmdroid map tiles from a read-only SQLite archive whose images table is keyed by a text
 * tile_id of the form zoom/x/y. After init or the static factory opens the database,
 * getInputStream looks up the exact tile and returns its blob as a stream. If that tile is
 * missing, the zoom is above 0 and no network is reported, it searches up to five coarser zoom
 * levels for an ancestor tile. It then crops the region of the ancestor that covers the request
 * and upscales it to a PNG. Archives not named base.ambtiles allow this only when the ancestor is
 * at zoom 6 or deeper.
 */
package com.miriza.airmate.airmate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;

import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileIndex;

public class AirMateMBTilesFileArchive implements IArchiveFile {

    // ===========================================================
    // Constants
    // ===========================================================

    public static final String COL_TILES_ZOOM_LEVEL = "zoom_level";
    public static final String COL_TILES_TILE_COLUMN = "tile_column";
    public static final String COL_TILES_TILE_ROW = "tile_row";
    public static final String COL_TILES_TILE_DATA = "tile_data";

    /**
     * Table queried by getInputStream; rows are matched on a tile_id text column, not on the zoom,
     * column and row column names declared above.
     */
    public static final String TABLE_TILES = "images";

    /**
     * Used only to ask whether the network is available; init sets it, and getInputStream fetches
     * it lazily when the factory constructor left it null.
     */
    private AirMateApplication ctx;

    // ===========================================================
    // Fields
    // ===========================================================

    private SQLiteDatabase mDatabase;
    private String file_name;
    /**
     * True for every archive except one named base.ambtiles; when true, synthesized tiles may only
     * come from ancestors at zoom 6 or deeper.
     */
    private boolean country_map;

    // ===========================================================
    // Constructors
    // ===========================================================

    public AirMateMBTilesFileArchive() {
        // Leaves mDatabase unset, so init must run before getInputStream, close or toString, which
        // all dereference it.
        super();
    }

    /**
     * Reached only through getDatabaseFileArchive; with no file name known, the archive is treated
     * as a country map.
     */
    private AirMateMBTilesFileArchive(final SQLiteDatabase pDatabase) {
        mDatabase = pDatabase;
        country_map = true;
    }

    /**
     * Opens the file read-only without localized collators; a failure to open reaches the caller
     * as SQLiteException.
     */
    public static AirMateMBTilesFileArchive getDatabaseFileArchive(final File pFile) throws SQLiteException {
        // Open the sqlite database
        return new AirMateMBTilesFileArchive(SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY));
    }

    @Override
    public void init(File pFile) throws Exception {
        // Same read-only open as the factory, but this path also records the file name, which
        // decides country_map below.
        mDatabase = SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), null,
                SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
        file_name = pFile.getName();
        if (file_name.equals("base.ambtiles")) country_map = false;
        else                                   country_map = true;
        ctx = AirMateApplication.getContext();
    }

    // ===========================================================
    // Methods from SuperClass/Interfaces
    // ===========================================================

    @Override
    public InputStream getInputStream(final ITileSource pTileSource, final long pMapTileIndex) {
        InputStream tInputStream = null;
        try {
            if (ctx == null) ctx = AirMateApplication.getContext();
            final String[] tileProjection = { COL_TILES_TILE_DATA };
            // Builds the lookup key; for example zoom 10, x 517, y 340 gives 10/517/340.
            final String[] whereArgs = { Integer.toString(MapTileIndex.getZoom(pMapTileIndex)) + "/"
                    + Integer.toString(MapTileIndex.getX(pMapTileIndex)) + "/"
                    + Integer.toString(MapTileIndex.getY(pMapTileIndex)) };
            Cursor cursor = mDatabase.query(TABLE_TILES, tileProjection, "tile_id" + "=?", whereArgs, null, null,
                    null);
            // An exact hit is returned as stored, without decoding.
            if (cursor.getCount() != 0) {
                cursor.moveToFirst();
                tInputStream = new ByteArrayInputStream(cursor.getBlob(0));
            } else if (MapTileIndex.getZoom(pMapTileIndex) > 0
                    && (ctx == null || !ctx.is_network_available())) {
                // No tile stored and no network: build one from the nearest stored parent tile
                int start_zoom_level = MapTileIndex.getZoom(pMapTileIndex) - 1;
                // The ancestor search spans at most five levels and stops at zoom 0; from zoom 3
                // it checks levels 2, 1 and 0.
                int min_zoom_level = MapTileIndex.getZoom(pMapTileIndex) - 5;
                if (min_zoom_level < 0) min_zoom_level = 0;
                int parent_zoom_level = -1;
                int scale = 1;
                int level = start_zoom_level;
                while (level >= min_zoom_level) {
                    // Each earlier cursor is closed before the variable is reassigned; the last
                    // one is closed after the if-else chain.
                    cursor.close();
                    // scale is 2 one level up and doubles on each step, so it equals 2 to the
                    // number of levels climbed. The integer division runs before Math.round, so
                    // the ancestor index is truncated: x 517 at scale 4 gives 129.
                    scale *= 2;
                    String whereArgs2[] = { Integer.toString(level) + "/"
                            + Long.toString(Math.round(MapTileIndex.getX(pMapTileIndex) / scale)) + "/"
                            + Long.toString(Math.round(MapTileIndex.getY(pMapTileIndex) / scale)) };
                    cursor = mDatabase.query(TABLE_TILES, tileProjection, "tile_id" + "=?", whereArgs2, null, null,
                            null);
                    if (cursor.getCount() != 0) {
                        parent_zoom_level = level;
                        break;
                    }
                    level--;
                }
                // parent_zoom_level stays -1 when no ancestor is found, and the stream stays null.
                if (parent_zoom_level >= 0) {
                    if (!country_map
                            || (country_map && parent_zoom_level >= 6)) {
                        // mul equals the final scale, and the request's x and y modulo mul give
                        // its cell inside the ancestor. Continuing the example with an ancestor at
                        // zoom 8: mul is 4 and the cell is (1, 0). A 256-pixel ancestor is cropped
                        // at left 64, top 0, 64 by 64, then scaled back to 256 by 256.
                        int mul = (int) Math
                                .round(Math.pow(2d, MapTileIndex.getZoom(pMapTileIndex) - parent_zoom_level));
                        int x = MapTileIndex.getX(pMapTileIndex) % mul;
                        int y = MapTileIndex.getY(pMapTileIndex) % mul;
                        cursor.moveToFirst();
                        byte[] parent_byte_array = cursor.getBlob(0);
                        Bitmap map_bmp = BitmapFactory.decodeByteArray(parent_byte_array, 0,
                                parent_byte_array.length);
                        Bitmap croped_bmp = Bitmap.createBitmap(map_bmp, (int) Math.round((double) map_bmp.getWidth() * x / mul),
                                (int) Math.round((double) map_bmp.getHeight() * y / mul), (int) Math.round((double) map_bmp.getWidth() / scale),
                                (int) Math.round((double) map_bmp.getHeight() / scale));
                        Bitmap output = Bitmap.createScaledBitmap(croped_bmp, map_bmp.getWidth(),
                                map_bmp.getHeight(), true);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // Re-encodes the tile as PNG, which is lossless, so the quality value of
                        // 100 has no effect.
                        output.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] imageInByte = stream.toByteArray();
                        tInputStream = new ByteArrayInputStream(imageInByte);
                    }
                }
            }
            cursor.close();
        } catch (final Throwable e) {
            // Any failure, including decode or crop errors, is logged, and the method then returns
            // null.
            Log.w("OsmDroid", "Error getting db stream: " + MapTileIndex.toString(pMapTileIndex), e);
        }

        return tInputStream;
    }

    @Override
    public Set<String> getTileSources() {
        // Empty set: getInputStream ignores pTileSource and answers the same for any source.
        return Collections.emptySet();
    }

    @Override
    public void close() {
        mDatabase.close();
    }

    @Override
    public String toString() {
        return "DatabaseFileArchive [mDatabase=" + mDatabase.getPath() + "]";
    }

    /**
     * No-op, since lookups never consult the tile source.
     */
    @Override
    public void setIgnoreTileSource(boolean aIgnoreTileSource) {
    }
}
