// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

/** What a cell is to a walker, with its cost malus (below 0: it cannot be walked); of two that cost the same, the later
 *  names what a body covering both stands in (open air above a walkable cell leaves it walkable). */
public enum BlockPathTypes {
    OPEN(0.0F), WALKABLE(0.0F), WALKABLE_DOOR(0.0F), DOOR_OPEN(0.0F), DOOR_WOOD_CLOSED(-1.0F), WATER(8.0F), BLOCKED(-1.0F), FENCE(-1.0F);
    private final float malus;
    BlockPathTypes(float malus) { this.malus = malus; }
    public float m_77124_() { return malus; }
}
