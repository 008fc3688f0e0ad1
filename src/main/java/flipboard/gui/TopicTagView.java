/*
 * A TextView for topic pills. setTopicText sets the label, and bindTopic also makes a tap open the
 * linked section, passing the item's ad and the section as referrer and "topic_tag" as the source.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import flipboard.gui.section.SectionLauncher;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.Section;

/** A topic shown as a tag: its title in a pill whose look follows the selected state. */
public class TopicTagView extends AppCompatTextView {
    public TopicTagView(Context context) {
        super(context);
    }

    public TopicTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTopicText(String topicText) {
        setText(topicText);
    }

    /** Shows the topic [link] of an item of [section]; a tap opens the topic's section. */
    public void bindTopic(Section section, FeedItem item, FeedSectionLink link) {
        setTopicText(link.getTitle());
        // The link, item and section are captured when bound, and binding again replaces the
        // listener; item must be non-null when tapped.
        setOnClickListener(view -> SectionLauncher.fromFeedSectionLinkWithReferrer(link, item.getFlintAd(), section)
                .startSection(view.getContext(), "topic_tag"));
    }
}
