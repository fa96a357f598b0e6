// Stand-in for Minecraft's Resource (host class; no registry serves Minecraft): one file of a data or resource pack.
package net.minecraft.server.packs.resources;

public class Resource {
    private final java.net.URL url;

    public Resource() { this(null); }

    /** The file at that address (a class path folder or jar entry). */
    public Resource(java.net.URL url) { this.url = url; }

    /** open */
    public java.io.InputStream m_215507_() {
        try {
            return url.openStream();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** openAsReader */
    public java.io.BufferedReader m_215508_() {
        return new java.io.BufferedReader(new java.io.InputStreamReader(m_215507_(), java.nio.charset.StandardCharsets.UTF_8));
    }
    /* members written from the mod's callers */
    /* end of members written from callers */
}
