// Stand-in for Minecraft's numeric NBT tags (host class; no registry serves Minecraft): shared base of the number tags.
package net.minecraft.nbt;

abstract class NumericTag implements Tag {
    abstract long asLong();

    abstract double asDouble();

    @Override public String m_7916_() { return String.valueOf(value()); }

    abstract Number value();

    @Override public String toString() { return String.valueOf(value()); }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value().equals(value());
    }

    @Override public int hashCode() { return value().hashCode(); }
}
