// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.tags;

public class BlockTags {
    /**
     * Most fields here are null and typed Object, unlike Minecraft's BlockTags, where each field
     * holds a TagKey of blocks, so a caller reading a field such as this one gets null rather than
     * a tag.
     */
    public static java.lang.Object f_13090_ = null;
    /** LOGS */
    public static java.lang.Object f_13106_ = create(new net.minecraft.resources.ResourceLocation("logs"));
    public static java.lang.Object f_13098_ = null;
    public static java.lang.Object f_13095_ = null;
    public static java.lang.Object f_13102_ = null;
    public static java.lang.Object f_13097_ = null;
    public static java.lang.Object f_13096_ = null;
    public static java.lang.Object f_13089_ = null;
    /** LEAVES */
    public static java.lang.Object f_13035_ = create(new net.minecraft.resources.ResourceLocation("leaves"));
    /** MINEABLE_WITH_AXE */
    public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> f_144280_ = create(new net.minecraft.resources.ResourceLocation("mineable/axe"));
    public static java.lang.Object f_144285_ = null;
    /** MINEABLE_WITH_PICKAXE */
    public static java.lang.Object f_144282_ = create(new net.minecraft.resources.ResourceLocation("mineable/pickaxe"));
    /** SAND */
    public static java.lang.Object f_13029_ = create(new net.minecraft.resources.ResourceLocation("sand"));
    /** DIRT */
    public static java.lang.Object f_144274_ = create(new net.minecraft.resources.ResourceLocation("dirt"));
    public static java.lang.Object f_184228_ = null;
    public static java.lang.Object f_278411_ = null;
    public static java.lang.Object f_13041_ = null;
    public static java.lang.Object f_13073_ = null;
    /** FENCES: the block tag minecraft:fences. */
    public static java.lang.Object FENCES = create(new net.minecraft.resources.ResourceLocation("fences"));
    public static java.lang.Object f_13076_ = null;
    public static java.lang.Object f_13087_ = null;
    public static java.lang.Object f_13082_ = null;
    public static java.lang.Object f_13061_ = null;
    public static java.lang.Object f_198156_ = null;
    public static java.lang.Object f_215838_ = null;
    public static java.lang.Object f_13047_ = null;
    public BlockTags() {}
    /** The block tag of that name. */
    public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> create(net.minecraft.resources.ResourceLocation a0) { return net.minecraft.tags.TagKey.m_203882_(net.minecraft.core.registries.Registries.f_256747_, a0); }
}
