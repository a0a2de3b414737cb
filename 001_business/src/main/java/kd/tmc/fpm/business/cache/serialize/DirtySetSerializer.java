/*
 * Stores a BitSet as Base64 text of its toByteArray bytes and restores the same set bits with
 * BitSet.valueOf.
 */
package kd.tmc.fpm.business.cache.serialize;

import java.util.Base64;
import java.util.BitSet;

public class DirtySetSerializer implements IFpmSerializer<BitSet> {
    @Override
    public String serialize(BitSet object) {
        return Base64.getEncoder().encodeToString(object.toByteArray());
    }

    @Override
    public BitSet deserialize(String serializeStr) {
        return BitSet.valueOf(Base64.getDecoder().decode(serializeStr));
    }
}
