/*
 * Pairs two tiles in one row; a null childBrick leaves the row with only this tile.
 */
package flipboard.model;

/** A row of two tiles: this one (the first section's) and {@link #childBrick} (the next section's), if any. */
public class DualBrick extends Brick {
    public Brick childBrick;
}
