// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.item.crafting;

public enum CookingBookCategory implements net.minecraft.util.StringRepresentable {
    MISC;
    public static final net.minecraft.util.StringRepresentable.EnumCodec<net.minecraft.world.item.crafting.CookingBookCategory> f_244271_ = new net.minecraft.util.StringRepresentable.EnumCodec<>(values());
    public java.lang.String m_7912_() { return name().toLowerCase(java.util.Locale.ROOT); }
}
