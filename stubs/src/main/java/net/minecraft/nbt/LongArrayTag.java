// Stand-in for Minecraft's LongArrayTag (host class; no registry serves Minecraft): NBT long array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag implements Tag {
    private long[] data;

    public LongArrayTag(long[] data) { this.data = data; }

    long[] data() { return data; }

    @Override public byte typeId() { return TAG_LONG_ARRAY; }

    @Override public Tag m_6426_() { return new LongArrayTag(data.clone()); }

    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    /**
     * Gives text such as [1, 2] here, unlike Minecraft, whose form is SNBT [L;1L,2L].
     */
    @Override public String toString() { return Arrays.toString(data); }

    @Override public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }

    @Override public int hashCode() { return Arrays.hashCode(data); }
}
