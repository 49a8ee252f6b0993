// Stand-in for Minecraft's ListTag (host stub).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    /**
     * set and add take a tag of any type, unlike Minecraft's ListTag, which throws when it differs
     * from the element type.
     */
    @Override public Tag set(int i, Tag t) { return list.set(i, t); }
    @Override public void add(int i, Tag t) { list.add(i, t); }
    @Override public Tag remove(int i) { return list.remove(i); }

    /** getCompound: an empty tag when the element is missing or not a compound. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getElementType */
    public byte m_7264_() {
        return list.isEmpty() ? TAG_END : list.get(0).m_7060_();
    }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override
    public Tag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override public String m_7916_() { return list.toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(m_7264_());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
