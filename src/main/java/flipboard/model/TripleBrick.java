/*
 * Adds two more bricks beside this one to form a three-column row.
 */
package flipboard.model;

/** A row of up to three tiles: this one (the first section's), {@link #secondColumn} and {@link #thirdColumn}. */
public class TripleBrick extends Brick {
    public Brick secondColumn;
    public Brick thirdColumn;
}
