/*
 * Wraps any single-value reply; T sets the result's type, and two separate message fields carry
 * text for display and error text.
 */
package flipboard.model;

/** The server's answer to a call that returns one value: whether it worked, the value, and a message to show if not. */
public class FlapObjectResult<T> {
    public boolean success;
    public T result;
    public String displaymessage;
    public String errormessage;
}
