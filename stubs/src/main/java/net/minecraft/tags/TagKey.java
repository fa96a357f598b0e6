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
    /** The tag's name. */
    public net.minecraft.resources.ResourceLocation f_203868_() { return location; }

    @Override
    public boolean equals(Object o) { return o instanceof TagKey<?> t && java.util.Objects.equals(t.registry, registry) && java.util.Objects.equals(t.location, location); }

    @Override
    public int hashCode() { return java.util.Objects.hash(registry, location); }

    @Override
    public String toString() { return "TagKey[" + registry + " / " + location + "]"; }
}
