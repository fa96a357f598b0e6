// Stand-in for Minecraft's BlockSetType (host class; no registry serves Minecraft): a set of block sounds and rules (only whether its doors open by hand is kept; a wood's, named alone, do); registering one returns it.
package net.minecraft.world.level.block.state.properties;

public class BlockSetType {
    public BlockSetType() {}
    private boolean canOpenByHand;
    /** canOpenByHand: whether a hand opens its doors. */
    public boolean f_278463_() { return canOpenByHand; }
    public BlockSetType(java.lang.String a0) { canOpenByHand = true; }
    public BlockSetType(java.lang.String a0, boolean a1, net.minecraft.world.level.block.SoundType a2, java.lang.Object a3, java.lang.Object a4, java.lang.Object a5, java.lang.Object a6, java.lang.Object a7, java.lang.Object a8, java.lang.Object a9, java.lang.Object a10) { canOpenByHand = a1; }
    /** Registers the set type and returns it. */
    public static net.minecraft.world.level.block.state.properties.BlockSetType m_272115_(net.minecraft.world.level.block.state.properties.BlockSetType a0) { return a0; }
}
