// Stand-in for Minecraft's FriendlyByteBuf (host stub): a growable byte buffer for message bodies.
package net.minecraft.network;

import java.io.*;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);
    private DataInputStream in;

    private DataInputStream in() {
        // The first read copies the bytes written so far, so later writes are never read, unlike
        // Netty's buffer.
        if (in == null) in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        return in;
    }

    private interface IoWrite { void run() throws IOException; }
    private interface IoRead<T> { T run() throws IOException; }

    private FriendlyByteBuf write(IoWrite w) {
        try {
            w.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    private <T> T read(IoRead<T> r) {
        try {
            return r.run();
        } catch (EOFException e) {
            throw new IndexOutOfBoundsException("read past the end of the buffer");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FriendlyByteBuf writeInt(int v) { return write(() -> out.writeInt(v)); }
    public int readInt() { return read(() -> in().readInt()); }

    public FriendlyByteBuf writeFloat(float v) { return write(() -> out.writeFloat(v)); }
    public float readFloat() { return read(() -> in().readFloat()); }

    /** writeVarInt (a plain int here) */
    public FriendlyByteBuf m_130130_(int v) { return writeInt(v); }
    /** readVarInt */
    public int m_130242_() { return readInt(); }

    /** writeUtf with a length limit */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        // The length prefix is a plain int, where Minecraft writes a VarInt.
        return write(() -> { out.writeInt(b.length); out.write(b); });
    }

    /** readUtf with a length limit */
    public String m_130136_(int maxLength) {
        String s = read(() -> {
            byte[] b = new byte[in().readInt()];
            in().readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        });
        if (s.length() > maxLength) throw new IllegalStateException("The received string is longer than " + maxLength);
        return s;
    }
}
