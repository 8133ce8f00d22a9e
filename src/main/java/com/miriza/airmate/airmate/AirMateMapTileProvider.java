package com.miriza.airmate.airmate;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.util.MapTileIndex;

/**
 * Map tile provider: tiles come first from the given archive files (opened through
 * ArchiveFileFactory, e.g. the .ambtiles MBTiles archives, in the order given), then, for an
 * online tile source and when the map may use the data connection, from the network.
 * Downloaded tiles are kept in the memory cache only.
 *
 * It also counts the distinct tiles available inside the active tile rectangle (loaded, or
 * already in the memory cache) and reports every load or final failure to the listener.
 */
public class AirMateMapTileProvider extends MapTileProviderArray {

    // tile loading listener (called from the tile loader threads)
    public interface OnTileLoadingListener {
        void onLoadingEvent(boolean downloaded_ok, int x, int y, int z);
    }

    private OnTileLoadingListener tile_listener;
    private Rect active_tiles;
    private final HashSet<Long> loaded_tiles;

    public AirMateMapTileProvider(IRegisterReceiver register_receiver, File[] archives, ITileSource tile_source, AirMateApplication app) {
        super(tile_source, register_receiver);
        tile_listener = null;
        active_tiles = null;
        loaded_tiles = new HashSet<>();

        // local archives (missing or unreadable files are skipped)
        ArrayList<IArchiveFile> archive_files = new ArrayList<>();
        if (archives != null) {
            for (File f : archives) {
                if (f == null || !f.exists()) continue;
                IArchiveFile archive = ArchiveFileFactory.getArchiveFile(f);
                if (archive != null) archive_files.add(archive);
            }
        }
        if (archive_files.size() > 0) {
            mTileProviderList.add(new MapTileFileArchiveProvider(register_receiver, tile_source,
                    archive_files.toArray(new IArchiveFile[0])));
        }

        // network
        if (tile_source instanceof OnlineTileSourceBase) {
            mTileProviderList.add(new MapTileDownloader(tile_source, null, new NetworkAvailabliltyCheck(app)));
        }
    }

    public void setOnTileLoadingListener(OnTileLoadingListener listener) {
        tile_listener = listener;
    }

    // tiles (x/y tile numbers, bounds included) that the counter takes into account
    public synchronized void set_active_tiles(Rect tiles) {
        active_tiles = (tiles == null) ? null : new Rect(tiles);
    }

    public synchronized void init_counters() {
        loaded_tiles.clear();
    }

    public synchronized int get_nb_loaded() {
        return loaded_tiles.size();
    }

    private boolean is_active(long index) {
        if (active_tiles == null) return true;
        // tile numbers of the view may run past the world edges
        int n = 1 << MapTileIndex.getZoom(index);
        int dx = ((MapTileIndex.getX(index) - active_tiles.left) % n + n) % n;
        int dy = ((MapTileIndex.getY(index) - active_tiles.top) % n + n) % n;
        return dx <= active_tiles.right - active_tiles.left && dy <= active_tiles.bottom - active_tiles.top;
    }

    // returns true if the tile was counted for the first time
    private synchronized boolean count_tile(long index) {
        if (!is_active(index)) return false;
        return loaded_tiles.add(index);
    }

    private void notify_listener(boolean ok, long index) {
        OnTileLoadingListener l = tile_listener;
        if (l != null) {
            l.onLoadingEvent(ok, MapTileIndex.getX(index), MapTileIndex.getY(index), MapTileIndex.getZoom(index));
        }
    }

    @Override
    public Drawable getMapTile(long index) {
        Drawable d = super.getMapTile(index);
        // a tile already in the memory cache counts as loaded
        if (d != null) {
            int state = ExpirableBitmapDrawable.getState(d);
            if (state != ExpirableBitmapDrawable.SCALED && state != ExpirableBitmapDrawable.NOT_FOUND) {
                if (count_tile(index)) notify_listener(true, index);
            }
        }
        return d;
    }

    @Override
    public void mapTileRequestCompleted(MapTileRequestState state, Drawable drawable) {
        super.mapTileRequestCompleted(state, drawable);
        count_tile(state.getMapTile());
        notify_listener(true, state.getMapTile());
    }

    @Override
    public void mapTileRequestExpiredTile(MapTileRequestState state, Drawable drawable) {
        super.mapTileRequestExpiredTile(state, drawable);
        count_tile(state.getMapTile());
        notify_listener(true, state.getMapTile());
    }

    @Override
    protected MapTileModuleProviderBase findNextAppropriateProvider(MapTileRequestState state) {
        MapTileModuleProviderBase provider = super.findNextAppropriateProvider(state);
        // no provider left: the tile request fails
        if (provider == null) notify_listener(false, state.getMapTile());
        return provider;
    }
}
