// Stand-in for Minecraft's LootParams (host class; no registry serves Minecraft): what a loot roll gets; its builder's setters return it.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public LootParams() {}
    public static class Builder {
        public Builder() {}
        public Builder(net.minecraft.server.level.ServerLevel a0) {}
        public net.minecraft.world.level.storage.loot.LootParams.Builder m_287286_(java.lang.Object a0, java.lang.Object a1) { return this; }
        public net.minecraft.world.level.storage.loot.LootParams m_287235_(java.lang.Object a0) { return new LootParams(); }
    }
}
