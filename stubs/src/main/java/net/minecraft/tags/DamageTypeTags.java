// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class DamageTypeTags {
    /** The is_explosion tag. */
    public static java.lang.Object f_268415_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type")), new net.minecraft.resources.ResourceLocation("is_explosion"));
    public static java.lang.Object f_268745_ = null;
    /** The projectile tag. */
    public static java.lang.Object f_268524_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type")), new net.minecraft.resources.ResourceLocation("is_projectile"));
    /** The tag of the damage that external kills deal (it passes the mod's own damage models). */
    public static java.lang.Object f_268738_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type")), new net.minecraft.resources.ResourceLocation("external_kill"));
    /** The is_fall tag. */
    public static java.lang.Object f_268549_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type")), new net.minecraft.resources.ResourceLocation("is_fall"));
    /** The bypasses_shield tag. */
    public static java.lang.Object f_276146_ = net.minecraft.tags.TagKey.m_203882_(net.minecraft.resources.ResourceKey.m_135788_(new net.minecraft.resources.ResourceLocation("damage_type")), new net.minecraft.resources.ResourceLocation("bypasses_shield"));
    public DamageTypeTags() {}
}
