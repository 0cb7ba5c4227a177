package app.tiles;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import android.util.Log;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.datastore.MultiMapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.mapsforge.poi.storage.PoiCategoryFilter;
import org.mapsforge.poi.storage.PointOfInterest;

import java.io.File;
import java.util.Collection;
import java.util.List;

import tileid.TileIds;

/**
 * The offline map: the .map files in one CompositeOverlay, drawn tile by tile with a render theme
 * and optional hill shading, and searched for places through the .poi index beside each file.
 */
public class SelectionState implements TileDrawableSource {
    private static final int TILE_SIZE = 256;

    private final CompositeOverlay mapDatabase;
    private final DisplayModel displayModel;
    private final RenderThemeFuture theme;
    private final InMemoryTileCache tileCache;
    private final DatabaseRenderer renderer;

    private SelectionState(CompositeOverlay mapDatabase, XmlRenderTheme renderTheme, HillsRenderConfig hills) {
        this.mapDatabase = mapDatabase;
        this.displayModel = new DisplayModel();
        this.displayModel.setFixedTileSize(TILE_SIZE);
        this.theme = new RenderThemeFuture(AndroidGraphicFactory.INSTANCE, renderTheme, this.displayModel);
        // Labels are drawn into the tiles; the renderer asks the cache which neighbours are drawn.
        this.tileCache = new InMemoryTileCache(2);
        this.renderer = new DatabaseRenderer(mapDatabase, AndroidGraphicFactory.INSTANCE, this.tileCache, null, true, false, hills);
        new Thread(this.theme).start();
    }

    /**
     * Sets up the drawing of map tiles with Android graphics; needed once before create.
     */
    public static void initialize(Application application) {
        AndroidGraphicFactory.createInstance(application);
    }

    /**
     * @param themeName names the source; the theme itself is renderTheme.
     * @param hills     hill shading from the DEM folder, or null for none.
     * @param language  the preferred language of names in the map files.
     */
    public static SelectionState create(File[] mapFiles, XmlRenderTheme renderTheme, String themeName, HillsRenderConfig hills, String language) {
        CompositeOverlay mapDatabase = new CompositeOverlay(MultiMapDataStore.DataPolicy.RETURN_ALL);
        for (File mapFile : mapFiles) {
            mapDatabase.addLayer(mapFile, language, false, false);
        }
        return new SelectionState(mapDatabase, renderTheme, hills);
    }

    @Override
    public synchronized Drawable getDrawable(long tileId) {
        Tile tile = new Tile(TileIds.getX(tileId), TileIds.getY(tileId), (byte) TileIds.getZoom(tileId), TILE_SIZE);
        try {
            TileBitmap bitmap = this.renderer.executeJob(new RendererJob(tile, this.mapDatabase, this.theme, this.displayModel, 1.0f, false, false));
            if (bitmap != null) {
                return new BitmapDrawable(AndroidGraphicFactory.getBitmap(bitmap));
            }
        } catch (Exception e) {
            Log.d("Hello", "offline tile " + tile + ": " + e);
        }
        return null;
    }

    /**
     * Places near a point from the .poi indexes, nearest first; see CompositeOverlay.queryAllPois.
     */
    public Collection<PointOfInterest> findNearby(LatLong point, int searchRadius, PoiCategoryFilter filter, List tags, LatLong center, int maxResults, boolean findCategories) {
        return this.mapDatabase.queryAllPois(point, searchRadius, filter, tags, center, maxResults, findCategories);
    }

    public void release() {
        this.theme.decrementRefCount();
        this.tileCache.destroy();
        this.mapDatabase.close();
    }
}
