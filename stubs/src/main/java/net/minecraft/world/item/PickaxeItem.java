// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: a pickaxe, a digger of the blocks in mineable/pickaxe.
package net.minecraft.world.item;

public class PickaxeItem extends net.minecraft.world.item.DiggerItem {
    public PickaxeItem() {}
    /** A pickaxe of the tier: it digs the blocks in mineable/pickaxe. */
    @SuppressWarnings("unchecked")
    public PickaxeItem(net.minecraft.world.item.Tier a0, int a1, float a2, net.minecraft.world.item.Item.Properties a3) { super(a1, a2, a0, (net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block>) net.minecraft.tags.BlockTags.f_144282_, a3); }
}
