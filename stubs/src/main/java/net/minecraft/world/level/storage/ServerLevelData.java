// Stand-in for Minecraft's ServerLevelData (host interface; no registry serves Minecraft): a server level's saved data, written from the mod's callers.
package net.minecraft.world.level.storage;

public interface ServerLevelData {
    void m_6253_(long a0);
}
