// Stand-in for Minecraft's TestFunction (host class; no registry serves Minecraft): one game test and its name, as the mod's generators build them.
package net.minecraft.gametest.framework;

public class TestFunction {
    private final java.lang.String testName;

    public TestFunction() { this(null, null, null, 0, 0L, false, null); }

    /** A test in batch {@code a0} named {@code a1} on structure {@code a2}. */
    public TestFunction(java.lang.String a0, java.lang.String a1, java.lang.String a2, int a3, long a4, boolean a5, java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper> a6) {
        this.testName = a1;
    }

    /** The test's name. */
    public java.lang.String m_128075_() { return testName; }
}
