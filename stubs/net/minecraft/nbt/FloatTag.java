// Stand-in for Minecraft's FloatTag (host stub).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /** valueOf */
    public static FloatTag m_128566_(float value) {
        return new FloatTag(value);
    }

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public Tag m_6426_() { return this; }
    /**
     * Gives a plain number, where Minecraft's text form adds an f suffix, as in 1.5f.
     */
    @Override public String m_7916_() { return String.valueOf(value); }
    @Override public Number getAsNumber() { return value; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public boolean equals(Object o) { return o instanceof FloatTag t && t.value == value; }
    @Override public int hashCode() { return Double.hashCode(value); }
    @Override public String toString() { return m_7916_(); }
}
