// Stand-in for Minecraft's HangingSignItem (host class; no registry serves Minecraft), written from the mod's callers: a hanging sign item, which places its ceiling block on a bottom face and its wall block on another.
package net.minecraft.world.item;

public class HangingSignItem extends net.minecraft.world.item.BlockItem {
    // Places the wall block, as this item places the ceiling one.
    private net.minecraft.world.item.BlockItem wall;
    public HangingSignItem() {}
    public HangingSignItem(net.minecraft.world.level.block.Block a0, net.minecraft.world.level.block.Block a1, net.minecraft.world.item.Item.Properties a2) { super(a0, a2); wall = new BlockItem(a1, a2); f_41373_.put(a1, this); }
    /** place: the ceiling block on a bottom face, else the wall block. */
    public net.minecraft.world.InteractionResult m_40576_(net.minecraft.world.item.context.BlockPlaceContext a0) { return a0.m_43719_() == net.minecraft.core.Direction.DOWN ? super.m_40576_(a0) : wall.m_40576_(a0); }
}
