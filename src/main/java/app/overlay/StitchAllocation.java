/*
 * Backs each allocation with a plain Java array of one element type. The factory fixes that type,
 * and copies move values through System.arraycopy.
 */
package app.overlay;

/**
 * The plain memory that ScreenStitcher hands to the StitchScript kernels in place of a RenderScript
 * Allocation: a 1-D run of count cells of one element type, U32 (pixels, scores), U8 (per block or
 * per slice flags) or I16 (row shifts).
 */
public class StitchAllocation {
  public final int count;
  /**
   * Exactly one of u32, u8 and i16 is non-null, chosen by the factory that built the object.
   */
  public final int[] u32;
  public final byte[] u8;
  public final short[] i16;

  private StitchAllocation(int count, int[] u32, byte[] u8, short[] i16) {
    this.count = count;
    this.u32 = u32;
    this.u8 = u8;
    this.i16 = i16;
  }

  public static StitchAllocation createU32(int count) {
    return new StitchAllocation(count, new int[count], null, null);
  }

  public static StitchAllocation createU8(int count) {
    return new StitchAllocation(count, null, new byte[count], null);
  }

  public static StitchAllocation createI16(int count) {
    return new StitchAllocation(count, null, null, new short[count]);
  }

  /** Copies count values of data into the cells starting at off. */
  public void copy1DRangeFrom(int off, int count, int[] data) {
    // This is only for U32 allocations; off plus count must not exceed this allocation's count, or
    // arraycopy throws.
    System.arraycopy(data, 0, u32, off, count);
  }

  public void copyTo(int[] data) {
    System.arraycopy(u32, 0, data, 0, count);
  }

  public void copyTo(short[] data) {
    // This is for I16 allocations; data needs at least count entries.
    System.arraycopy(i16, 0, data, 0, count);
  }

  /** Nothing to free; the arrays go with the object. */
  public void destroy() {
  }
}
