// Stand-in for Minecraft's LootParams (host class; no registry serves Minecraft): what a loot roll gets (the level, whose random rolls it); its builder's setters return it.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    /** The level the loot is rolled in (null for params built without one). */
    final net.minecraft.server.level.ServerLevel level;
    public LootParams() { this(null); }
    LootParams(net.minecraft.server.level.ServerLevel level) { this.level = level; }
    /** getLevel: the level it is rolled in. */
    public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    public static class Builder {
        private final net.minecraft.server.level.ServerLevel level;
        public Builder() { this(null); }
        public Builder(net.minecraft.server.level.ServerLevel a0) { this.level = a0; }
        public net.minecraft.world.level.storage.loot.LootParams.Builder m_287286_(java.lang.Object a0, java.lang.Object a1) { return this; }
        public net.minecraft.world.level.storage.loot.LootParams m_287235_(java.lang.Object a0) { return new LootParams(level); }
    }
}
