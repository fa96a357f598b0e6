// Stand-in for Minecraft's EntityDataAccessor (host class; no registry serves Minecraft): the key of one synced entity value, with its id.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
    private final int id;
    public EntityDataAccessor() { this(0); }
    /** An accessor with the id. */
    public EntityDataAccessor(int id) { this.id = id; }
    public int m_135015_() { return id; }
}
