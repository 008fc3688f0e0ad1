/*
 * Rebuilds the entry rows on every setPagebox. Each entry is inflated as a SimpleItemView, bound
 * with this view's section and no parent section, and given a tap that opens its linked section. A
 * null pagebox or one without items leaves the list empty.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import flipboard.core.R;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;

/**
 * A pagebox shown as a list (R.layout.item_pagebox_list): its title, then one row per entry with the entry's
 * image and title. A tap on an entry that links to a section opens it.
 */
public class PageboxList extends SimpleItemView implements PageboxItemView {

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPagebox(SidebarGroup pagebox) {
        showText(titleView, pagebox != null ? pagebox.title : null);
        ViewGroup entries = findViewById(R.id.pagebox_items);
        // Old rows are removed first so a repeated call does not pile rows up, even when the new
        // pagebox is null.
        entries.removeAllViews();
        if (pagebox == null || pagebox.items == null) {
            return;
        }
        for (FeedItem entry : pagebox.items) {
            entries.addView(createEntry(entry, entries));
        }
    }

    /** A view of one entry: its image and title, tagged with it. */
    protected View createEntry(FeedItem entry, ViewGroup parent) {
        SimpleItemView view = (SimpleItemView) LayoutInflater.from(getContext()).inflate(R.layout.item_pagebox_entry, parent, false);
        if (!(parent instanceof GridLayout)) {
            // Rows in a list span its width; under a GridLayout the entry layout's own width is
            // kept.
            view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.bind(null, section, entry);
        if (entry.getSection() != null) {
            view.setOnClickListener(v -> SectionLauncher.Factory.fromFeedSectionLink(entry.getSection()).startSection(getContext(), "pagebox"));
        }
        return view;
    }
}
