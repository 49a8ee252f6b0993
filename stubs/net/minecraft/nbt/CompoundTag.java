// Stand-in for Minecraft's CompoundTag (host stub): keyed tags with typed getters that default.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keys iterate in insertion order here, so write and getAllKeys follow it, unlike Minecraft's
     * CompoundTag, whose hash map gives no set order.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /** put */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }
    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); }
    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }
    /** putFloat */
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }
    /** putDouble */
    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }
    /** putBoolean */
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.m_128266_((byte) (v ? 1 : 0))); }
    /** putUUID */
    public void m_128362_(String key, UUID id) { tags.put(key, NbtUtils.m_129226_(id)); }

    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }
    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }
    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }
    /** remove */
    public void m_128473_(String key) { tags.remove(key); }
    /** getTagType */
    public byte m_128435_(String key) { Tag t = tags.get(key); return t == null ? TAG_END : t.m_7060_(); }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsNumber() : 0;
    }

    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }
    /** getInt */
    public int m_128451_(String key) { return number(key).intValue(); }
    /** getLong */
    public long m_128454_(String key) { return number(key).longValue(); }
    /** getFloat */
    public float m_128457_(String key) { return number(key).floatValue(); }
    /** getDouble */
    public double m_128459_(String key) { return number(key).doubleValue(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }
    /** hasUUID */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.m_128648_().length == 4; }
    /** getUUID */
    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); }

    /** getCompound: an empty detached tag when missing. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getList: an empty list when missing or of another element type. */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == elementType)) return l;
        return new ListTag();
    }

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    /**
     * Gives Java map text such as {a=1}, not Minecraft's SNBT such as {a:1}.
     */
    @Override public String m_7916_() { return tags.toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() { return m_7916_(); }
}
