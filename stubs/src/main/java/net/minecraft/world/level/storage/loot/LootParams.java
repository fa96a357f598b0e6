// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public LootParams() {}
    public static class Builder {
        public Builder() {}
        public Builder(net.minecraft.server.level.ServerLevel a0) {}
        public net.minecraft.world.level.storage.loot.LootParams.Builder m_287286_(java.lang.Object a0, java.lang.Object a1) { return null; }
        public net.minecraft.world.level.storage.loot.LootParams m_287235_(java.lang.Object a0) { return null; }
    }
}
