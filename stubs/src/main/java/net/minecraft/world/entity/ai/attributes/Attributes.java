// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22277_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22276_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22279_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22281_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22284_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22282_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22288_ = null;
    public static net.minecraft.world.entity.ai.attributes.Attribute f_22278_ = null;
    public Attributes() {}
}
