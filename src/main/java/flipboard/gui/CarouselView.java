package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages swiped sideways. Pages that are {@link CarouselPageListener}s learn their size and how far
 * they are from the centre (0 centred, ±1 one page away) as the user swipes.
 */
public class CarouselView extends ViewPager {

    /** A page that reacts to its size and its offset from the centre. */
    public interface CarouselPageListener {
        void setSize(int desiredWidth, int desiredHeight);

        void setPageOffset(float pageOffset);
    }

    private final List<View> pages = new ArrayList<>();

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                View page = pages.get(position);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                int index = pages.indexOf(object);
                return index >= 0 ? index : POSITION_NONE;
            }
        });
        setPageTransformer(false, (page, position) -> {
            if (page instanceof CarouselPageListener) {
                ((CarouselPageListener) page).setPageOffset(position);
            }
        });
    }

    /** Replaces the pages. */
    public void setPages(List<? extends View> newPages) {
        pages.clear();
        pages.addAll(newPages);
        getAdapter().notifyDataSetChanged();
    }

    public List<View> getPages() {
        return pages;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (View page : pages) {
            if (page instanceof CarouselPageListener) {
                // The tile is a square as wide as the page allows, up to half the height.
                int side = Math.max(Math.min(width, height / 2), 0);
                ((CarouselPageListener) page).setSize(side, side);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
