// Stand-in for Minecraft's ByteArrayTag (host class; no registry serves Minecraft): NBT byte array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag implements Tag {
    private byte[] data;

    public ByteArrayTag(byte[] data) { this.data = data; }

    byte[] data() { return data; }

    @Override public byte typeId() { return TAG_BYTE_ARRAY; }

    @Override public Tag m_6426_() { return new ByteArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    /**
     * Prints plain [1, 2]; Minecraft prints SNBT such as [B;1B,2B].
     */
    @Override public String toString() { return Arrays.toString(data); }

    @Override public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
