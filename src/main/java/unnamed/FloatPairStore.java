/*
 * Unpacks a long into two floats and appends them under one time to separate x and y lists.
 */
package unnamed;

/**
 * Хранилище для пары значений в Long, упаковка Int.
 */
public final class FloatPairStore {

    public long timestamp;
    public final FloatList xValues = new FloatList();
    public final FloatList yValues = new FloatList();

    /**
     * The high 32 bits give x and the low 32 bits y, e.g. 0x3F80000040000000L yields x 1.0 and y
     * 2.0.
     */
    public final void add(long time, long valueBits) {

        long xBits = valueBits >> 32;
        float x = Float.intBitsToFloat((int) xBits);
        xValues.add(time, x);

        long yBits = valueBits & 0xFFFFFFFFL;
        float y = Float.intBitsToFloat((int) yBits);
        this.yValues.add(time, y);

    }
}
