/*
 * A button that flips its section's followed flag on the server. onClick posts a follow or
 * unfollow request off the main thread, and on success stores the new state in the section,
 * announces it on SectionRepository.followingEvents and redraws. updateState derives label, text
 * colour and background tint from the followed flag and the inverted setting, so setters that
 * touch either call it. The button stays disabled while a request runs, which keeps a second tap
 * from sending the opposite change before the first one lands.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonObject;


import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.service.FollowingChangedEvent;
import flipboard.service.Section;
import flipboard.service.SectionRepository;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Follows or unfollows its section on the server when tapped, and shows which of the two the user is in.
 * While a change is on its way the button is disabled; a failed change leaves the state as it was.
 */
public class FollowButton extends AppCompatButton implements View.OnClickListener {
    private Section section;
    private String feedId;
    private String from;
    private boolean inverted;
    private boolean compact;
    /**
     * May stay null, in which case nothing runs after a follow.
     */
    private Function0<Unit> onShowPersonalizeSheet;

    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setOnClickListener(this);
        // Runs before any section is set, so a new button shows the follow label.
        updateState();
    }

    public Section getSection() {
        return section;
    }

    public void setSection(Section section) {
        this.section = section;
        updateState();
    }

    public String getFeedId() {
        return feedId;
    }

    /** The id the follow is recorded under; the section's id when not set. */
    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getFrom() {
        return from;
    }

    /** Where the button is shown (sent with the change). */
    public void setFrom(String from) {
        this.from = from;
    }

    /** Light text on dark backgrounds. */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        updateState();
    }

    /** A smaller button, for tiles. */
    public void setCompact(boolean compact) {
        this.compact = compact;
        // Only the text size depends on compact here; the dimensions come in pixels, so no further
        // scaling is applied.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(compact ? R.dimen.follow_button_text_compact : R.dimen.follow_button_text));
    }

    /** Run after the user followed a section they can personalize. */
    public void setOnShowPersonalizeSheet(Function0<Unit> onShowPersonalizeSheet) {
        this.onShowPersonalizeSheet = onShowPersonalizeSheet;
    }

    @Override
    public void onClick(View v) {
        // Without a section there is nothing to change, so the tap is ignored.
        if (section == null) {
            return;
        }
        // Captured so the answer lands on the section that was tapped, even if setSection swaps it
        // while the request runs.
        final Section target = section;
        // The request asks for the opposite of the current state; the section itself changes only
        // once the server answers.
        final boolean follow = !target.isFollowed();
        JsonObject body = new JsonObject();
        // An explicit feed id wins over the section's remote id.
        body.addProperty("remoteId", feedId != null ? feedId : target.getRemoteId());
        body.addProperty("from", from);
        // Disabled until one of the two callbacks enables it again.
        setEnabled(false);
        // The blocking post runs on the io scheduler; both callbacks run on the main thread
        // because they touch the view.
        Observable.fromCallable(() -> FlipboardManager.getInstance().getFlapClient()
                        .<JsonObject>post(follow ? "v1/social/follow" : "v1/social/unfollow", body, JsonObject.class))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // Updated before the event is posted, so listeners read the new state.
                    target.setFollowed(follow);
                    SectionRepository.followingEvents.post(new FollowingChangedEvent(target));
                    setEnabled(true);
                    updateState();
                    // Only after a successful follow of a personalizable section, never after an
                    // unfollow.
                    if (follow && target.isPersonalizable() && onShowPersonalizeSheet != null) {
                        onShowPersonalizeSheet.invoke();
                    }
                }, error -> {
                    // On failure the section was never changed, so redrawing restores the look
                    // from before the tap.
                    setEnabled(true);
                    updateState();
                });
    }

    private void updateState() {
        // A missing section shows as not followed.
        boolean followed = section != null && section.isFollowed();
        setText(followed ? R.string.following_button : R.string.follow_button);
        // The text colour follows only inverted; the followed state sets the label and the tint.
        int textColor = ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.follow_button_text);
        setTextColor(textColor);
        setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(),
                followed ? R.color.follow_button_followed : R.color.follow_button_unfollowed)));
    }
}
