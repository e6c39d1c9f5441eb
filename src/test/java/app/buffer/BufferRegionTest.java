/*
 * Checks that a new BufferRegion keeps the offset and byte count it was given and starts with
 * totalBytes at 0.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BufferRegionTest {

  @Test
  public void bufferRegionIsARegionOfItsOffsetAndBytes() {
    BufferRegion region = new BufferRegion(4096, 188);
    assertEquals(4096, region.offset);
    assertEquals(188, region.bytes);
    assertEquals(0L, region.totalBytes);
  }
}
