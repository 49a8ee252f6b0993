// Stand-in for Minecraft's NBT Tag (host stub): typed values with a binary form.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    /** getId */
    byte m_7060_();

    /** copy */
    Tag m_6426_();

    /** getAsString */
    String m_7916_();

    void write(DataOutput out) throws IOException;

    static Tag read(byte type, DataInput in) throws IOException {
        switch (type) {
            case TAG_BYTE: return ByteTag.m_128266_(in.readByte());
            case TAG_INT: return IntTag.m_128679_(in.readInt());
            case TAG_LONG: return LongTag.m_128882_(in.readLong());
            case TAG_FLOAT: return FloatTag.m_128566_(in.readFloat());
            case TAG_DOUBLE: return DoubleTag.m_128500_(in.readDouble());
            case TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case TAG_INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case TAG_LIST: {
                ListTag list = new ListTag();
                byte element = in.readByte();
                int n = in.readInt();
                for (int i = 0; i < n; i++) list.add(read(element, in));
                return list;
            }
            case TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (byte t = in.readByte(); t != TAG_END; t = in.readByte()) {
                    String key = in.readUTF();
                    tag.m_128365_(key, read(t, in));
                }
                return tag;
            }
            // Short, byte-array, long-array and end tags fail here, though Minecraft reads every
            // type.
            default: throw new IOException("unknown tag type " + type);
        }
    }
}
