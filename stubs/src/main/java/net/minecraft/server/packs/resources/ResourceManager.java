// Stand-in for Minecraft's ResourceManager (host class; no registry serves Minecraft): the files of the loaded packs by id.
package net.minecraft.server.packs.resources;

public class ResourceManager {
    /** Files by id: namespace and path below {@code data/<namespace>/} (or {@code assets/}). */
    private final java.util.Map<net.minecraft.resources.ResourceLocation, Resource> files;

    public ResourceManager() { this(java.util.Map.of()); }

    public ResourceManager(java.util.Map<net.minecraft.resources.ResourceLocation, Resource> files) { this.files = files; }

    /** listResources: the files under that folder whose id passes the filter. */
    public java.util.Map<net.minecraft.resources.ResourceLocation, net.minecraft.server.packs.resources.Resource> m_214159_(java.lang.String a0, java.util.function.Predicate<net.minecraft.resources.ResourceLocation> a1) {
        java.util.Map<net.minecraft.resources.ResourceLocation, Resource> out = new java.util.TreeMap<>(java.util.Comparator.comparing(Object::toString));
        files.forEach((id, r) -> { if (id.m_135815_().startsWith(a0 + "/") && a1.test(id)) out.put(id, r); });
        return out;
    }
    /** openAsReader: the file's text (an unchecked error when no pack has it). */
    public java.io.Reader m_215597_(net.minecraft.resources.ResourceLocation a0) { return m_213713_(a0).orElseThrow(() -> new java.io.UncheckedIOException(new java.io.FileNotFoundException(String.valueOf(a0)))).m_215508_(); }
    /** getResource */
    public java.util.Optional<net.minecraft.server.packs.resources.Resource> m_213713_(net.minecraft.resources.ResourceLocation a0) { return java.util.Optional.ofNullable(files.get(a0)); }
    /** open: the file's bytes (an unchecked error when no pack has it). */
    public java.io.InputStream m_215595_(net.minecraft.resources.ResourceLocation a0) { return m_213713_(a0).orElseThrow(() -> new java.io.UncheckedIOException(new java.io.FileNotFoundException(String.valueOf(a0)))).m_215507_(); }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
