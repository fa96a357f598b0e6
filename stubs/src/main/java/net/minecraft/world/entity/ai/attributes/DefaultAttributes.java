// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class DefaultAttributes {
    public DefaultAttributes() {}
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier m_22297_(net.minecraft.world.entity.EntityType<?> a0) { return null; }
}
