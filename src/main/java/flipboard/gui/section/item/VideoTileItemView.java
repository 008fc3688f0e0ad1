package flipboard.gui.section.item;

import android.content.Context;

import flipboard.core.R;

/** A video on a page of video tiles: its image with a play sign, and its title. */
public class VideoTileItemView extends SimpleItemView {
    public VideoTileItemView(Context context) {
        super(context, R.layout.item_video);
    }
}
