// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

/** An operation joining two shapes: whether a point in the first (or not) and in the second (or not) is in the join. */
public interface BooleanOp {
    /** ONLY_FIRST: in the first, not in the second. */
    BooleanOp f_82685_ = (a, b) -> a && !b;
    /** AND: in both. */
    BooleanOp f_82689_ = (a, b) -> a && b;
    /** apply */
    boolean apply(boolean a0, boolean a1);
}
