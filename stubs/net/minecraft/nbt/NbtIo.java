// Stand-in for Minecraft's NbtIo (host stub): compound tags to and from files.
package net.minecraft.nbt;

import java.io.*;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            // Omits the root type byte and name Minecraft writes first.
            tag.write(out);
        }
    }

    public static CompoundTag read(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return (CompoundTag) Tag.read(Tag.TAG_COMPOUND, in);
        }
    }
}
