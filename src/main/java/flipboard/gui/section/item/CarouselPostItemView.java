package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** A post on a home carousel page (phones): its image, title and text. */
public class CarouselPostItemView extends SimpleItemView {
    private boolean allowAutoPlay;

    public CarouselPostItemView(Context context) {
        super(context, R.layout.item_simple);
    }

    /** Whether the post's inline video may start by itself (the app has no inline player: it records the choice). */
    public void setAllowAutoPlay(boolean allowAutoPlay) {
        this.allowAutoPlay = allowAutoPlay;
    }

    public boolean isAutoPlayAllowed() {
        return allowAutoPlay;
    }

    /** The cover of a favorites carousel shows its title large. */
    public void setHomeCarouselCover(boolean cover) {
        setTitleSize(cover ? R.dimen.section_post_title_large : R.dimen.section_post_title_normal);
    }
}
