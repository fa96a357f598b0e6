// Stand-in for Minecraft's StringTag (host class; no registry serves Minecraft): NBT string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) { this.data = data; }

    public static StringTag m_129297_(String v) { return new StringTag(v); }

    @Override public byte typeId() { return TAG_STRING; }

    @Override public Tag m_6426_() { return this; }

    @Override public String m_7916_() { return data; }

    @Override public void write(DataOutput out) throws IOException { out.writeUTF(data); }

    /**
     * Always uses double quotes here, while Minecraft picks single quotes when the text contains a
     * double quote.
     */
    @Override public String toString() { return '"' + data.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }

    @Override public boolean equals(Object o) { return o instanceof StringTag s && s.data.equals(data); }

    @Override public int hashCode() { return data.hashCode(); }
}
