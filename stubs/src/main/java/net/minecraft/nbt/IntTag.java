// Stand-in for Minecraft's IntTag (host class; no registry serves Minecraft): NBT int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    IntTag(int data) { this.data = data; }

    @Override public byte typeId() { return TAG_INT; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeInt(data); }

    @Override long asLong() { return (long) data; }

    @Override double asDouble() { return data; }

    @Override Number value() { return data; }
}
