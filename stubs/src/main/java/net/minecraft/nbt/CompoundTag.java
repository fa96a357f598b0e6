// Stand-in for Minecraft's CompoundTag (host class; no registry serves Minecraft): NBT compound of named tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    public CompoundTag() { this(new LinkedHashMap<>()); }

    private CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    // ---- put ----

    /** Stores a tag; returns the one it replaced. */
    public Tag m_128365_(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public void m_128344_(String key, byte v) { tags.put(key, new ByteTag(v)); }

    public void m_128376_(String key, short v) { tags.put(key, new ShortTag(v)); }

    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); }

    public void m_128356_(String key, long v) { tags.put(key, LongTag.m_128882_(v)); }

    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); }

    public void m_128347_(String key, double v) { tags.put(key, DoubleTag.m_128500_(v)); }

    public void m_128359_(String key, String v) { tags.put(key, StringTag.m_129297_(v)); }

    public void m_128379_(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); }

    public void m_128382_(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }

    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }

    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    /** Stores a UUID as four ints. */
    public void m_128362_(String key, UUID v) { tags.put(key, NbtUtils.m_129226_(v)); }

    // ---- query ----

    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** True when the key holds a tag of the given type id. */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        return t != null && t.typeId() == type;
    }

    /** True when the key holds a UUID (four ints). */
    public boolean m_128403_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a && a.data().length == 4;
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    // ---- get (a missing or mistyped key gives the empty value) ----

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }

    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : (byte) n.asLong(); }

    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : (int) n.asLong(); }

    public long m_128454_(String key) { NumericTag n = num(key); return n == null ? 0L : n.asLong(); }

    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0.0F : (float) n.asDouble(); }

    public double m_128459_(String key) { NumericTag n = num(key); return n == null ? 0.0 : n.asDouble(); }

    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.m_7916_() : ""; }

    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.data() : new byte[0]; }

    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.data() : new int[0]; }

    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.data() : new long[0]; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** The list under the key if its elements have the given type id (or it is empty); else a new empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type)) return l;
        return new ListTag();
    }

    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); }

    // ---- Tag ----

    @Override public byte typeId() { return TAG_COMPOUND; }

    @Override public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.m_6426_()));
        return new CompoundTag(copy);
    }

    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().typeId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public String m_7916_() { return toString(); }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    @Override public boolean equals(Object o) { return o == this || o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }
    /* members written from the mod's callers */
    /* end of members written from callers */
    /** merge: each tag of the other copied in, a compound into this one's compound of the same name. */
    public CompoundTag m_128391_(CompoundTag a0) {
        for (Map.Entry<String, Tag> e : a0.tags.entrySet())
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        return this;
    }
}
