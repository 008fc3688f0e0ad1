/*
 * Shows a feed item as a numbered post: a number, a title and an excerpt. setNumber must be called
 * before bind, because bind writes the stored number into its view. onMeasure chooses where the
 * number goes (left of the text column on tablets, above it otherwise) and onLayout reads that
 * choice to place the title and excerpt. On phones the view pads itself by itemSpace on every
 * side.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionSubtitles;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PostItemEnumeratedView extends ViewGroup implements PostItemHost {

	private FeedItem item;
	private FLStaticTextView postNumberView;
	private int number;
	private FLStaticTextView titleView;
	private FLStaticTextView excerptView;
	/**
	 * Set in onMeasure and null before the first measure; onLayout treats anything other than
	 * numberLeft as numberTop.
	 */
	private NumberPosition numberPosition;

	enum NumberPosition {
		numberLeft,
		numberTop
	}

	private final int itemSpace;

	public PostItemEnumeratedView(Context context, AttributeSet set) {
		super(context, set);

		itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);

		if (FlipboardManager.getInstance().isPhone()) {
			setPadding(itemSpace, itemSpace, itemSpace, itemSpace);
		}
	}

	@Override
	public void bind(Section section, Section originSection, FeedItem item) {
		this.item = item;
		setTag(item);
		String title = SectionSubtitles.getTitle(item);
		titleView.setText(title);
		excerptView.setText(SectionSubtitles.getExcerpt(item));
		// Shows whatever setNumber last stored, or 0 if it was never called.
		postNumberView.setText(String.valueOf(number));
	}

	@Override
	public FeedItem getItem() {
		return item;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public boolean canFlip() {
		return false;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		((Activity) getContext()).registerForContextMenu(this);
		titleView = findViewById(R.id.title);
		excerptView = findViewById(R.id.excerpt);
		postNumberView = findViewById(R.id.post_number);
	}

	@Override
	public boolean setTopOffset(int topOffset) {
		// Top offsets are not supported; false tells the caller it was ignored.
		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		// x and y are the number's right and bottom edges, reused below to start the text column.
		int x = left + postNumberView.getMeasuredWidth();
		int y = top + postNumberView.getMeasuredHeight();
		postNumberView.layout(left, top, x, y);

		// Left placement starts the text after the number plus itemSpace; top placement keeps the
		// left edge and starts the text under the number.
		if (numberPosition == NumberPosition.numberLeft) {
			left = x + itemSpace;
		} else {
			top = y;
		}

		y = top + titleView.getMeasuredHeight();
		int titleRight = left + titleView.getMeasuredWidth();
		titleView.layout(left, top, titleRight, y);

		top = y + itemSpace;
		y = top + excerptView.getMeasuredHeight();
		excerptView.layout(left, top, left + excerptView.getMeasuredWidth(), y);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(measuredWidth, measuredHeight);
		// The number is measured unconstrained so it gets its natural size.
		postNumberView.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.UNSPECIFIED));

		int contentWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
		int contentHeight = measuredHeight - getPaddingTop() - getPaddingBottom();
		if (FlipboardManager.getInstance().isTablet()) {
			numberPosition = NumberPosition.numberLeft;
			// Example: width 600, no padding, number 40 wide and itemSpace 10 leave a 550 px text
			// column.
			contentWidth -= (postNumberView.getMeasuredWidth() + itemSpace);
		} else {
			numberPosition = NumberPosition.numberTop;
			contentHeight -= postNumberView.getMeasuredHeight();
		}

		titleView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

		// The excerpt gets only what remains under the title and the gap that onLayout puts
		// between them.
		contentHeight -= (titleView.getMeasuredHeight() + itemSpace);

		excerptView.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST));

	}

	public void setNumber(int pagePosition) {
		number = pagePosition;
	}
}
