// Stand-in for Minecraft's IntArrayTag (host class; no registry serves Minecraft): NBT int array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag implements Tag {
    private int[] data;

    public IntArrayTag(int[] data) { this.data = data; }

    int[] data() { return data; }

    public int[] m_128648_() { return data; }

    @Override public byte typeId() { return TAG_INT_ARRAY; }

    @Override public Tag m_6426_() { return new IntArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    /**
     * Prints plain [1, 2]; Minecraft prints SNBT such as [I;1,2].
     */
    @Override public String toString() { return Arrays.toString(data); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
