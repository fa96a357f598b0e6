// Stand-in for Minecraft's StateDefinition (host class; no registry serves Minecraft): the properties of a block and its first state.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    private final S first;
    private final java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties;

    public StateDefinition() { this(null, java.util.List.of()); }

    public StateDefinition(S first, java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties) {
        this.first = first;
        this.properties = properties;
    }

    /** A state of the definition: the first one, each property at its first value. */
    public S m_61090_() { return first; }

    /** getPossibleStates: the first state with each property set to each of its values, every combination. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.List<S> m_61056_() {
        java.util.List<S> out = new java.util.ArrayList<>();
        if (first == null) return out;
        out.add(first);
        for (net.minecraft.world.level.block.state.properties.Property p : properties) {
            java.util.List<S> next = new java.util.ArrayList<>();
            for (S s : out) for (Object v : p.values()) next.add((S) ((net.minecraft.world.level.block.state.BlockState) s).m_61124_(p, v));
            out = next;
        }
        return out;
    }

    /** The properties, in the order they were added. */
    public java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties() { return properties; }

    public static class Builder<T, U> {
        private final java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties = new java.util.ArrayList<>();

        public Builder() {}

        /** Adds the properties to the definition. */
        public Builder<T, U> m_61104_(net.minecraft.world.level.block.state.properties.Property<?>... a0) {
            properties.addAll(java.util.Arrays.asList(a0));
            return this;
        }

        public java.util.List<net.minecraft.world.level.block.state.properties.Property<?>> properties() { return properties; }
        /* members written from the mod's callers */
        /* end of members written from callers */
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
