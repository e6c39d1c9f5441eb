/*
 * Holds a start offset and a byte count as two final ints, with no range checks.
 */
package region;

/**
 * A span of bytes: where it starts and how many it holds.
 */
public class Region {
  public final int offset;
  public final int bytes;

  public Region(int offset, int bytes) {
    this.offset = offset;
    this.bytes = bytes;
  }
}
