/*
 * A SimpleItemView on the item_simple layout whose only addition is a choice of title size from
 * dimension resources, large for a carousel cover and normal otherwise.
 */
package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** A post on a home carousel page (phones): its image, title and text. */
public class CarouselPostItemView extends SimpleItemView {

    public CarouselPostItemView(Context context) {
        super(context, R.layout.item_simple);
    }

    /** The cover of a favorites carousel shows its title large. */
    public void setHomeCarouselCover(boolean cover) {
        setTitleSize(cover ? R.dimen.section_post_title_large : R.dimen.section_post_title_normal);
    }
}
