/*
 * Builds one PaginatedMagazineTile per pagebox entry and gives each its entry as item and tag. The
 * whole list then goes to the CarouselView in one setPages call. A null pagebox or one without
 * items gives an empty list of pages.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import flipboard.core.R;
import flipboard.gui.CarouselView;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;

/**
 * A pagebox of magazines swiped sideways (R.layout.item_pagebox_paginated_carousel): its title, then one magazine
 * tile per page. A tap on a tile opens the magazine.
 */
public class PageboxPaginatedCarousel extends SimpleItemView implements PageboxItemView {

    public PageboxPaginatedCarousel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        showText(titleView, pagebox != null ? pagebox.title : null);
        List<View> tiles = new ArrayList<>();
        if (pagebox != null && pagebox.items != null) {
            for (FeedItem entry : pagebox.items) {
                // Inflated against this view only for its layout params; the tile is not attached
                // here, and the carousel gets it through setPages.
                PaginatedMagazineTile tile = (PaginatedMagazineTile) LayoutInflater.from(getContext()).inflate(R.layout.item_paginated_magazine_tile, this, false);
                tile.setItem(entry);
                tile.setTag(entry);
                if (entry.getSection() != null) {
                    // Entries with no section link get no tap handler.
                    tile.setOnClickListener(v -> SectionLauncher.Factory.fromFeedSectionLink(entry.getSection()).startSection(getContext(), "pagebox"));
                }
                tiles.add(tile);
            }
        }
        ((CarouselView) findViewById(R.id.pagebox_carousel)).setPages(tiles);
    }
}
