// Stand-in for Minecraft's IntArrayTag (host stub).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] value;

    public IntArrayTag(int[] value) {
        this.value = value;
    }

    /** getAsIntArray */
    public int[] m_128648_() {
        return value;
    }

    @Override public byte m_7060_() { return TAG_INT_ARRAY; }
    @Override public Tag m_6426_() { return new IntArrayTag(value.clone()); }
    /**
     * Gives [1, 2, 3], where Minecraft's text form is [I;1,2,3].
     */
    @Override public String m_7916_() { return Arrays.toString(value); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.value, value); }
    @Override public int hashCode() { return Arrays.hashCode(value); }
}
