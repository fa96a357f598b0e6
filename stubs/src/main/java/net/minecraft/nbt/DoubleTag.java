// Stand-in for Minecraft's DoubleTag (host class; no registry serves Minecraft): NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;

    DoubleTag(double data) { this.data = data; }

    public static DoubleTag m_128500_(double v) { return new DoubleTag(v); }

    @Override public byte typeId() { return TAG_DOUBLE; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeDouble(data); }

    /**
     * Truncates toward zero (-1.5 gives -1); Minecraft's double tag floors (-2).
     */
    @Override long asLong() { return (long) data; }

    @Override double asDouble() { return data; }

    @Override Number value() { return data; }
}
