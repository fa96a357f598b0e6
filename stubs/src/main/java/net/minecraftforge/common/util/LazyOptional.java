// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common.util;

public class LazyOptional<T> {
    public LazyOptional() {}
    public static net.minecraftforge.common.util.LazyOptional<net.minecraftforge.items.IItemHandler> of(java.util.function.Supplier a0) { return null; }
    public void invalidate() {}
    public <X> net.minecraftforge.common.util.LazyOptional<X> cast() { return null; }
}
