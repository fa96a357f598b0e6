// Stand-in for Minecraft's SignItem (host class; no registry serves Minecraft), written from the mod's callers: a sign item, which places its standing block on a top face and its wall block on another.
package net.minecraft.world.item;

public class SignItem extends net.minecraft.world.item.BlockItem {
    // Places the wall block, as this item places the standing one.
    private net.minecraft.world.item.BlockItem wall;
    public SignItem() {}
    public SignItem(net.minecraft.world.item.Item.Properties a0, net.minecraft.world.level.block.Block a1, net.minecraft.world.level.block.Block a2) { super(a1, a0); wall = new BlockItem(a2, a0); f_41373_.put(a2, this); }
    /** place: the standing block on a top face, else the wall block. */
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext a0) { return a0.m_43719_() == net.minecraft.core.Direction.UP ? super.m_40576_(a0) : wall.m_40576_(a0); }
}
