// Stand-in for Minecraft's ByteTag (host class; no registry serves Minecraft): NBT byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;

    ByteTag(byte data) { this.data = data; }

    @Override public byte typeId() { return TAG_BYTE; }

    @Override public Tag m_6426_() { return this; }

    @Override public void write(DataOutput out) throws IOException { out.writeByte(data); }

    @Override long asLong() { return (long) data; }

    @Override double asDouble() { return data; }

    @Override Number value() { return data; }
}
