// Stand-in for Minecraft's FloatTag (host class; no registry serves Minecraft): NBT float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;

    FloatTag(float data) { this.data = data; }

    /**
     * Always a new tag here; Minecraft reuses a shared zero tag.
     */
    public static FloatTag m_128566_(float v) { return new FloatTag(v); }

    @Override public byte typeId() { return TAG_FLOAT; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeFloat(data); }

    @Override long asLong() { return (long) data; }

    @Override double asDouble() { return data; }

    @Override Number value() { return data; }
}
