// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    public StateDefinition() {}
    public S m_61090_() { return null; }
    public static class Builder<T, U> {
        public Builder() {}
        public Builder<T, U> m_61104_(net.minecraft.world.level.block.state.properties.Property<?>... a0) { return this; }
    }
}
