// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
    public static java.lang.Object f_82685_ = null;
    public static java.lang.Object f_82689_ = null;
    public BooleanOp() {}
}
