// Stand-in for Minecraft's Attribute (host class; no registry serves Minecraft): a named entity attribute.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String name;

    public Attribute() { this("attribute"); }

    public Attribute(String name) { this.name = name; }

    /** The attribute's name (its description id). */
    public java.lang.String m_22087_() { return name; }

    @Override
    public String toString() { return name; }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
