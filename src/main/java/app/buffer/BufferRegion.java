/*
 * Region subtype adding a totalBytes field; its constructor only forwards to Region.
 */
package app.buffer;

import region.Region;

public final class BufferRegion extends Region{
    /**
     * Starts at 0 because the constructor never sets it.
     */
    public long totalBytes;

    public BufferRegion(int offset, int bytes){
        super(offset, bytes);
    }
}
