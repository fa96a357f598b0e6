// Stand-in for Minecraft's ListTag (host class; no registry serves Minecraft): NBT list of tags of one type.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    /** Element type id (TAG_END while the list is empty). */
    byte elementType() { return list.isEmpty() ? TAG_END : type; }

    private void accept(Tag t) {
        byte id = t.typeId();
        if (list.isEmpty()) type = id;
        else if (id != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + id + " to list of " + type);
    }

    @Override public Tag get(int i) { return list.get(i); }

    @Override public int size() { return list.size(); }

    @Override public Tag set(int i, Tag t) {
        if (list.size() == 1) type = t.typeId(); else accept(t);
        return list.set(i, t);
    }

    @Override public void add(int i, Tag t) {
        accept(t);
        list.add(i, t);
    }

    @Override public Tag remove(int i) { return list.remove(i); }

    @Override public void clear() { list.clear(); }

    /** Compound at index, or an empty compound. */
    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** Mojang name of m_128728_, used by a few files. */
    public CompoundTag getCompound(int i) { return m_128728_(i); }

    /** Double at index, or 0. */
    public double m_128772_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag d ? d.asDouble() : 0.0;
    }

    /** Int at index, or 0. */
    public int m_128763_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? (int) t.asLong() : 0;
    }

    /** Float at index, or 0. */
    public float m_128775_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag f ? (float) f.asDouble() : 0.0F;
    }

    /** Element at index as text (a string's own text), or "". */
    public String m_128778_(int i) {
        return i >= 0 && i < list.size() ? list.get(i).m_7916_() : "";
    }

    @Override public byte typeId() { return TAG_LIST; }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.m_6426_());
        return copy;
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public String m_7916_() { return toString(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
