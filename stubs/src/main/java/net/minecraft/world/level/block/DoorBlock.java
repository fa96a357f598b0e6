// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class DoorBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.DoubleBlockHalf> f_52730_ = null;
    public static net.minecraft.world.level.block.state.properties.DirectionProperty f_52726_ = null;
    public DoorBlock() {}
    public DoorBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties a0, net.minecraft.world.level.block.state.properties.BlockSetType a1) {}
    public boolean m_52815_(net.minecraft.world.level.block.state.BlockState a0) { return false; }
    public void m_153165_(net.minecraft.world.entity.monster.Monster a0, net.minecraft.world.level.Level a1, net.minecraft.world.level.block.state.BlockState a2, net.minecraft.core.BlockPos a3, boolean a4) {}
    public net.minecraft.world.level.block.state.properties.BlockSetType m_278711_() { return null; }
}
