/*
 * Passes the item_section_cover layout to SimpleItemView; everything else it shows comes from that
 * base class.
 */
package cover;

import android.content.Context;

import flipboard.core.R;
import flipboard.gui.section.item.SimpleItemView;

/** A section's cover page: the cover's image, title and text. */
public class SectionCoverItemView extends SimpleItemView {
    public SectionCoverItemView(Context context) {
        super(context, R.layout.item_section_cover);
    }
}
