// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends net.minecraft.world.level.block.Block {
    public static net.minecraft.world.level.block.state.properties.BooleanProperty f_55249_ = null;
    public PressurePlateBlock() {}
    public PressurePlateBlock(java.lang.Object a0, net.minecraft.world.level.block.state.BlockBehaviour.Properties a1, net.minecraft.world.level.block.state.properties.BlockSetType a2) {}
    public static class Sensitivity {
        public static java.lang.Object EVERYTHING = null;
        public Sensitivity() {}
    }
}
