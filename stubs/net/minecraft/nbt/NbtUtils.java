// Stand-in for Minecraft's NbtUtils (host stub).
package net.minecraft.nbt;

import java.util.UUID;

public final class NbtUtils {
    private NbtUtils() {}

    /** createUUID: four ints, most significant first. */
    public static IntArrayTag m_129226_(UUID id) {
        long m = id.getMostSignificantBits(), l = id.getLeastSignificantBits();
        return new IntArrayTag(new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }

    /** loadUUID */
    public static UUID m_129233_(Tag tag) {
        if (!(tag instanceof IntArrayTag a) || a.m_128648_().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4");
        }
        int[] v = a.m_128648_();
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }
}
