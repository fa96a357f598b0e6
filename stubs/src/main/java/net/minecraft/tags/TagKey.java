// Stand-in for Minecraft's TagKey (host class; no registry serves Minecraft): the name of a tag of a registry, equal by value.
package net.minecraft.tags;

public class TagKey<T> {
    private final net.minecraft.resources.ResourceKey<?> registry;
    private final net.minecraft.resources.ResourceLocation location;

    public TagKey() { this(null, null); }

    private TagKey(net.minecraft.resources.ResourceKey<?> registry, net.minecraft.resources.ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** The tag of that name in the registry. */
    public static <T> net.minecraft.tags.TagKey<T> m_203882_(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<T>> a0, net.minecraft.resources.ResourceLocation a1) { return new TagKey<>(a0, a1); }
    /** What the data packs list in each tag: entry ids, and "#name" for another tag of the same registry. */
    private static final java.util.Map<TagKey<?>, java.util.Set<String>> CONTENTS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Host (a data-pack load): adds a tag file's entries to the tag; {@code replace} drops what was listed before. */
    public static void bind(TagKey<?> tag, java.util.List<String> entries, boolean replace) {
        java.util.Set<String> set = CONTENTS.computeIfAbsent(tag, t -> java.util.concurrent.ConcurrentHashMap.newKeySet());
        if (replace) set.clear();
        set.addAll(entries);
    }

    /** Whether the tag holds the entry of that id, directly or through a tag it names. */
    public boolean contains(net.minecraft.resources.ResourceLocation id) {
        return id != null && contains(id.toString(), new java.util.HashSet<>());
    }

    private boolean contains(String id, java.util.Set<TagKey<?>> seen) {
        if (!seen.add(this)) return false;
        for (String entry : CONTENTS.getOrDefault(this, java.util.Set.of())) {
            if (entry.equals(id)) return true;
            if (entry.startsWith("#") && new TagKey<>(registry, new net.minecraft.resources.ResourceLocation(entry.substring(1))).contains(id, seen)) return true;
        }
        return false;
    }

    /** The tag's name. */
    public net.minecraft.resources.ResourceLocation f_203868_() { return location; }

    @Override
    public boolean equals(Object o) { return o instanceof TagKey<?> t && java.util.Objects.equals(t.registry, registry) && java.util.Objects.equals(t.location, location); }

    @Override
    public int hashCode() { return java.util.Objects.hash(registry, location); }

    @Override
    public String toString() { return "TagKey[" + registry + " / " + location + "]"; }
}
