// Stand-in for Minecraft's ItemCooldowns (host class; no registry serves Minecraft): a player's item cooldowns, each until a tick of its own count.
package net.minecraft.world.item;

public class ItemCooldowns {
    private final java.util.Map<net.minecraft.world.item.Item, java.lang.Integer> ends = new java.util.HashMap<>();
    private int tickCount;

    public ItemCooldowns() {}
    /** Whether the item is cooling down. */
    public boolean m_41519_(net.minecraft.world.item.Item a0) { return ends.getOrDefault(a0, 0) > tickCount; }
    /** Puts the item on cooldown for the ticks. */
    public void m_41524_(net.minecraft.world.item.Item a0, int a1) { ends.put(a0, tickCount + a1); }
    /** One tick: the cooldowns that ran out end. */
    public void m_41518_() { tickCount++; ends.values().removeIf(end -> end <= tickCount); }
}
