// Stand-in for Minecraft's ByteTag (host stub).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /** valueOf */
    public static ByteTag m_128266_(byte value) {
        return new ByteTag(value);
    }

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Tag m_6426_() { return this; }
    /**
     * Gives plain digits, where Minecraft's text form adds a b suffix, as in 1b.
     */
    @Override public String m_7916_() { return String.valueOf(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public boolean equals(Object o) { return o instanceof ByteTag t && t.value == value; }
    @Override public int hashCode() { return Double.hashCode(value); }
    @Override public String toString() { return m_7916_(); }
}
