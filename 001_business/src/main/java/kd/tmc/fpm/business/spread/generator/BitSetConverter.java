/*
 * Helper for reading typed values out of a BitSet: getValue hands the wrapped set to a
 * caller-supplied callback and returns its result.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.BitSet;

public class BitSetConverter<T> {
    private BitSet bs;

    public BitSetConverter(BitSet bs) {
        this.bs = bs;
    }

    public T getValue(IBitSetConverter<T> converter) {
        return converter.convert(this.bs);
    }


    /**
     * Reads the first length bits with index 0 as most significant and parses them as base 2; for
     * example, bits 1,0,1 give 5. A null set gives null.
     */
    public static Integer getMarkIndex(BitSet bitSet, int length) {
        if (bitSet == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int inx = 0; inx < length; inx++) {
            sb.append(bitSet.get(inx) ? 1 : 0);
        }
        String binaryStr = sb.toString();
        return Integer.parseInt(binaryStr, 2);
    }

    public interface IBitSetConverter<T> {

        T convert(BitSet bs);
    }
}
