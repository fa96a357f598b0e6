// Stand-in for Minecraft's SimpleJsonResourceReloadListener (host class; no registry serves Minecraft): reads every JSON file of one data folder and hands them to the listener.
package net.minecraft.server.packs.resources;

public class SimpleJsonResourceReloadListener {
    private final com.google.gson.Gson gson;
    private final java.lang.String directory;

    public SimpleJsonResourceReloadListener() { this(new com.google.gson.Gson(), ""); }
    public SimpleJsonResourceReloadListener(com.google.gson.Gson a0, java.lang.String a1) { this.gson = a0; this.directory = a1; }

    /** prepare: every {@code data/<namespace>/<directory>/<path>.json}, keyed {@code namespace:path}; an unreadable file is left out. */
    protected java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> m_5944_(net.minecraft.server.packs.resources.ResourceManager a0, net.minecraft.util.profiling.ProfilerFiller a1) {
        java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> out = new java.util.HashMap<>();
        a0.m_214159_(directory, id -> id.m_135815_().endsWith(".json")).forEach((id, resource) -> {
            String path = id.m_135815_();
            var key = new net.minecraft.resources.ResourceLocation(id.m_135827_(), path.substring(directory.length() + 1, path.length() - ".json".length()));
            try (java.io.Reader in = resource.m_215508_()) {
                out.put(key, gson.fromJson(in, com.google.gson.JsonElement.class));
            } catch (java.io.IOException | RuntimeException e) {
                org.slf4j.LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class).error("Couldn't parse data file {} from {}", key, id, e);
            }
        });
        return out;
    }

    /** apply: the listener's use of the files read. */
    protected void m_5787_(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> a0, net.minecraft.server.packs.resources.ResourceManager a1, net.minecraft.util.profiling.ProfilerFiller a2) {}
    protected void apply(java.util.Map<net.minecraft.resources.ResourceLocation, com.google.gson.JsonElement> a0, net.minecraft.server.packs.resources.ResourceManager a1, net.minecraft.util.profiling.ProfilerFiller a2) {}

    /** A data-pack load of this listener: read its folder, then apply. */
    public void reload(net.minecraft.server.packs.resources.ResourceManager resources) {
        net.minecraft.util.profiling.ProfilerFiller profiler = new net.minecraft.util.profiling.ProfilerFiller() {};
        m_5787_(m_5944_(resources, profiler), resources, profiler);
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
