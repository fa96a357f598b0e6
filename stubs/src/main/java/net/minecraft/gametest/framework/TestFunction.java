// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

public class TestFunction {
    public TestFunction() {}
    public TestFunction(java.lang.String a0, java.lang.String a1, java.lang.String a2, int a3, long a4, boolean a5, java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper> a6) {}
    public java.lang.String m_128075_() { return null; }
}
