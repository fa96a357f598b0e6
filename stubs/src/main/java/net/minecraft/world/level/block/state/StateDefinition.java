// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public StateDefinition() {}
    public static class Builder<T, U> {
        public Builder() {}
        public void m_61104_(net.minecraft.world.level.block.state.properties.DirectionProperty a0, net.minecraft.world.level.block.state.properties.EnumProperty a1, net.minecraft.world.level.block.state.properties.BooleanProperty a2, net.minecraft.world.level.block.state.properties.EnumProperty a3) {}
        public void m_61104_(java.lang.Object a0, java.lang.Object a1) {}
        public void m_61104_(java.lang.Object a0) {}
        public void m_61104_(net.minecraft.world.level.block.state.properties.DirectionProperty a0, net.minecraft.world.level.block.state.properties.BooleanProperty a1, net.minecraft.world.level.block.state.properties.IntegerProperty a2, net.minecraft.world.level.block.state.properties.IntegerProperty a3, net.minecraft.world.level.block.state.properties.EnumProperty a4) {}
    }
}
