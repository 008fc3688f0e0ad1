/*
 * Inherits all of PageboxList; entries keep their own widths when their container is a GridLayout.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;

/** A pagebox shown as a grid of its entries (R.layout.item_pagebox_grid lays the entries out in columns). */
public class PageboxGrid extends PageboxList {
    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
