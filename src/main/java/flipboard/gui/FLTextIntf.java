/*
 * Lets callers set text, colour and visibility on any of the app's text views alike.
 */
package flipboard.gui;

/** A view that shows text: the app's text views all take text, colour and visibility this way. */
public interface FLTextIntf {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setVisibility(int visibility);
}
