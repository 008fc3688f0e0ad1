/*
 * Collects a source and display options into a Request; into turns them into one Coil image
 * request, enqueues it on the context's shared loader and returns its handle for cancelling. The
 * three entry points and the aliases loadImage, loadUrl, clipRound and display only forward. A
 * Request's fields persist after into, so calling into again repeats the same settings.
 */
package flipboard.util;

import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.flipboard.data.models.ValidImage;

import coil.Coil;
import coil.request.Disposable;
import coil.request.ImageRequest;
import coil.size.Scale;
import coil.transform.CircleCropTransformation;
import flipboard.model.Image;

/**
 * Loads an item's image (or any image address) into an image view, through coil's shared image loader.
 * Start with {@link #with(Context)} (also {@code get}/{@code from}), choose the image and options, then
 * {@code into(view)}.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static Request with(Context context) {
        return new Request(context);
    }

    public static Request get(Context context) {
        return new Request(context);
    }

    public static Request from(Context context) {
        return new Request(context);
    }

    /** One image load being set up. */
    public static final class Request {
        private final Context context;
        private Object data;
        private int placeholder;
        private boolean centerCrop;
        private boolean circleCrop;
        private boolean fit;

        Request(Context context) {
            this.context = context;
        }

        public Request load(Image image) {
            // An image without a usable address leaves the data null, so the request goes straight
            // to the fallback placeholder when one is set.
            data = image != null && image.hasValidUrl() ? image.getUrl() : null;
            return this;
        }

        public Request load(ValidImage image) {
            data = image != null ? image.getUrl() : null;
            return this;
        }

        public Request load(String url) {
            data = url;
            return this;
        }

        public Request loadImage(Image image) {
            return load(image);
        }

        public Request loadUrl(String url) {
            return load(url);
        }

        public Request placeholder(@DrawableRes int resId) {
            placeholder = resId;
            return this;
        }

        /** Fills the view, cropping what overflows. */
        public Request centerCrop() {
            centerCrop = true;
            return this;
        }

        /** Crops the image to a circle. */
        public Request circleCrop() {
            circleCrop = true;
            return this;
        }

        public Request clipRound() {
            return circleCrop();
        }

        /** Scales the whole image to fit inside the view. */
        public Request fit() {
            fit = true;
            return this;
        }

        /** Starts loading into {@code view}; the placeholder (if any) shows until the image arrives or when it fails. */
        public Disposable into(ImageView view) {
            // centerCrop wins over fit for the view's scale type when both are set, while the
            // request's scale below still follows fit alone.
            if (centerCrop) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (fit) {
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            ImageRequest.Builder builder = new ImageRequest.Builder(context)
                    .data(data)
                    .target(view)
                    .scale(fit ? Scale.FIT : Scale.FILL);
            // 0 means no placeholder was chosen; a chosen one also stands in when loading fails or
            // when there is no data.
            if (placeholder != 0) {
                builder.placeholder(placeholder).error(placeholder).fallback(placeholder);
            }
            if (circleCrop) {
                // The circle crop is applied to the decoded bitmap, whatever the view's scale type
                // is.
                builder.transformations(new CircleCropTransformation());
            }
            return Coil.imageLoader(context).enqueue(builder.build());
        }

        public Disposable display(ImageView view) {
            return into(view);
        }
    }
}
