// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraftforge.common;

/**
 * Each tag field here is null, unlike Forge, where each of these fields holds its own defined tag
 * key.
 */
public class Tags {
    public Tags() {}
    public static class Items {
        public static java.lang.Object ORES = null;
        public static java.lang.Object RAW_MATERIALS = null;
        public static java.lang.Object CROPS = null;
        public static java.lang.Object SEEDS = null;
        public static java.lang.Object EGGS = null;
        public Items() {}
    }
    public static class Blocks {
        public static java.lang.Object ORES = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COAL = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_IRON = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_COPPER = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_GOLD = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_REDSTONE = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_LAPIS = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_DIAMOND = null;
        public static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES_EMERALD = null;
        public static java.lang.Object SANDSTONE = null;
        public static java.lang.Object STONE = null;
        public static java.lang.Object COBBLESTONE = null;
        public static java.lang.Object GRAVEL = null;
        public static java.lang.Object OBSIDIAN = null;
        public static java.lang.Object STORAGE_BLOCKS = null;
        public Blocks() {}
    }
}
