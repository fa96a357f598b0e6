// Stand-in for Minecraft's LongTag (host class; no registry serves Minecraft): NBT long value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long data;

    LongTag(long data) { this.data = data; }

    public static LongTag m_128882_(long v) { return new LongTag(v); }

    @Override public byte typeId() { return TAG_LONG; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeLong(data); }

    @Override long asLong() { return (long) data; }

    @Override double asDouble() { return data; }

    @Override Number value() { return data; }
    /* members written from the mod's callers */
    public long m_7046_() { return 0L; }
    /* end of members written from callers */
}
