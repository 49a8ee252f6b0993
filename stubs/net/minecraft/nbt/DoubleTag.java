// Stand-in for Minecraft's DoubleTag (host stub).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /** valueOf */
    public static DoubleTag m_128500_(double value) {
        return new DoubleTag(value);
    }

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Tag m_6426_() { return this; }
    /**
     * Gives a plain number, where Minecraft's text form adds a d suffix, as in 1.5d.
     */
    @Override public String m_7916_() { return String.valueOf(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public boolean equals(Object o) { return o instanceof DoubleTag t && t.value == value; }
    @Override public int hashCode() { return Double.hashCode(value); }
    @Override public String toString() { return m_7916_(); }
}
