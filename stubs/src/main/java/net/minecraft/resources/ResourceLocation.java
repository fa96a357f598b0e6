// Stand-in for Minecraft's ResourceLocation (host class; no registry serves Minecraft): a namespaced id "namespace:path".
package net.minecraft.resources;

public class ResourceLocation {

    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!validNamespace(namespace) || !validPath(path)) {
            // A namespace or path with a character outside the allowed set throws
            // IllegalArgumentException in this stub, whereas Minecraft throws its own
            // ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** Parses "namespace:path"; a bare path takes the "minecraft" namespace. */
    public ResourceLocation(String id) {
        this(namespaceOf(id), pathOf(id));
    }

    /** tryParse: the id, or null when it is not a valid location. */
    public static ResourceLocation m_135820_(String id) {
        if (id == null) return null;
        String ns = namespaceOf(id), p = pathOf(id);
        return validNamespace(ns) && validPath(p) ? new ResourceLocation(ns, p) : null;
    }

    /** getNamespace */
    public String m_135827_() {
        return namespace;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }

    private static String namespaceOf(String id) {
        int i = id.indexOf(':');
        return i > 0 ? id.substring(0, i) : "minecraft";
    }

    private static String pathOf(String id) {
        int i = id.indexOf(':');
        return i >= 0 ? id.substring(i + 1) : id;
    }

    private static boolean validNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean validPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
    /* members written from the mod's callers */
    public java.lang.Object f_82479_;
    public java.lang.Object f_82481_;
    /* end of members written from callers */
}
