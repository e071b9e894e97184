/*
 * Shows a grid of menu tiles, each a button with an icon, a label and an optional badge, and opens
 * the tile's activity class when a tile is tapped. onCreate sets the layout and creates the grid
 * adapter, and setTiles appends tiles to that adapter. A subclass can therefore only call setTiles
 * once onCreate has run. Every onResume re-binds all tiles, so each badge predicate is queried
 * again when the screen returns to the front.
 */
package de.cyletix.wms.ui.generic;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import androidx.core.content.ContextCompat;

import de.cyletix.wms.R;
import de.cyletix.wms.ui.util.ListAdapter;
import de.cyletix.wms.ui.util.ListItemView;
import de.cyletix.wms.ui.util.ViewsDeclarator;
import de.cyletix.wms.util.intents.IntentDecoder;

import java.util.List;

/**
 * setTiles relies on the adapter created in onCreate, so tiles can only be added after
 * super.onCreate has returned.
 */
public abstract class TileMenuActivity extends BaseActivity<BaseActivity.State> {
    private static class TileViews extends ViewsDeclarator {
        Button button;
        View badgeView;
    }

    private ListAdapter<MenuTile, TileViews> tilesGridAdapter;

    @Override
    protected void onCreate(IntentDecoder intentDecoder) {
        super.onCreate(intentDecoder);

        setContentView(R.layout.activity_tile_menu);

        setAllEditTexts();

        tilesGridAdapter = makeTilesGridAdapter();
        GridView tilesGridView = findViewById(R.id.tilesGridView);
        tilesGridView.setAdapter(tilesGridAdapter);
        // The click maps the grid position back to its MenuTile through the adapter, so positions
        // follow the order in which tiles were added.
        tilesGridView.setOnItemClickListener((parent, view, position, id) -> clickedTile(tilesGridAdapter.getItem(position)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binding every tile makes prepareView call badgeIsVisible.query() again, so badges
        // reflect changes made while another activity was in front.
        tilesGridAdapter.notifyDataSetChanged();
    }

    private ListAdapter<MenuTile, TileViews> makeTilesGridAdapter() {
        return new ListAdapter<MenuTile, TileViews>(this) {
            @Override protected int getItemLayoutId() { return R.layout.gridview_item_menu_tile; }
            @Override protected TileViews makeItemViews() { return new TileViews(); }

            @Override
            protected void prepareView(ListItemView<TileViews, MenuTile> listItemView) {
                TileViews tileViews = listItemView.views;
                MenuTile menuTile = listItemView.item;

                // The icon is drawn above the label, because it is passed in the top slot of the
                // compound drawables.
                Drawable icon = ContextCompat.getDrawable(TileMenuActivity.this, menuTile.drawableResource);
                tileViews.button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                tileViews.button.setText(menuTile.stringResource);
                // With the button neither clickable nor focusable, touches reach the grid item,
                // and so the GridView's item click listener fires.
                tileViews.button.setClickable(false);
                tileViews.button.setFocusable(false);

                tileViews.badgeView.setVisibility(menuTile.badgeIsVisible.query() ? View.VISIBLE : View.GONE);
            }
        };
    }

    private void clickedTile(MenuTile menuTile) {
        startActivity(new Intent(this, menuTile.activityClass));
    }

    /**
     * Tiles are appended and never replaced, so calling this twice shows every tile twice.
     */
    protected final void setTiles(List<MenuTile> menuTiles) {
        tilesGridAdapter.addAll(menuTiles);
    }
}
