package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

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
    public void bindTopic(flipboard.service.Section section, flipboard.model.FeedItem item, flipboard.model.FeedSectionLink link) {
        setTopicText(link.getTitle());
        setOnClickListener(view -> flipboard.gui.section.SectionLauncher.fromFeedSectionLinkWithReferrer(link, item.getFlintAd(), section)
                .startSection(view.getContext(), "topic_tag"));
    }
}
