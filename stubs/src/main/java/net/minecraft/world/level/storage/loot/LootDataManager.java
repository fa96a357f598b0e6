// Stand-in for Minecraft's LootDataManager (host class; no registry serves Minecraft): the loot tables the data packs give, by id.
package net.minecraft.world.level.storage.loot;

public class LootDataManager {
    private final java.util.Map<net.minecraft.resources.ResourceLocation, LootTable> tables = new java.util.HashMap<>();
    public LootDataManager() {}
    /** getLootTable: the table of the id, an empty one for an id the data do not give. */
    public net.minecraft.world.level.storage.loot.LootTable m_278676_(net.minecraft.resources.ResourceLocation a0) { LootTable t = a0 == null ? null : tables.get(a0); return t != null ? t : new LootTable(); }
    /** The data packs' loot tables: {@code data/<ns>/loot_tables/<path>.json} is the table {@code <ns>:<path>}. */
    public void reload(net.minecraft.server.packs.resources.ResourceManager resources) {
        tables.clear();
        resources.m_214159_("loot_tables", id -> id.m_135815_().endsWith(".json")).forEach((id, file) -> {
            String path = id.m_135815_();
            try (java.io.Reader in = file.m_215508_()) {
                tables.put(new net.minecraft.resources.ResourceLocation(id.m_135827_(), path.substring("loot_tables/".length(), path.length() - ".json".length())),
                        new LootTable(com.google.gson.JsonParser.parseReader(in).getAsJsonObject()));
            } catch (java.io.IOException | RuntimeException e) {
                throw new IllegalStateException("bad loot table " + id, e);
            }
        });
    }
}
