// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package com.mojang.blaze3d.platform;

public class NativeImage implements java.lang.AutoCloseable {
    public NativeImage() {}
    public NativeImage(int a0, int a1, boolean a2) {}
    public static com.mojang.blaze3d.platform.NativeImage m_85058_(java.io.InputStream a0) throws java.io.IOException { return null; }
    public int m_85084_() { return 0; }
    public int m_84982_() { return 0; }
    public void close() {}
    public int m_84985_(int a0, int a1) { return 0; }
    public void m_84988_(int a0, int a1, int a2) {}
    public void m_85066_(java.nio.file.Path a0) throws java.io.IOException {}
    public void m_84997_(int a0, int a1, int a2, int a3, int a4) {}
    public void m_85056_(java.io.File a0) throws java.io.IOException {}
    public void m_85045_(int a0, boolean a1) {}
    public void m_85122_() {}
    public int[] m_85118_() { return null; }
    public static java.lang.Object m_271751_(byte[] a0) { return null; }
}
