// Stand-in for Minecraft's TestFunction (host class; no registry serves Minecraft): one game test and its name, as the mod's generators build them.
package net.minecraft.gametest.framework;

public class TestFunction {
    private final java.lang.String batchName;
    private final java.lang.String testName;
    private final java.lang.String structureName;
    private final int maxTicks;
    private final long setupTicks;
    private final boolean required;
    private final java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper> function;

    public TestFunction() { this(null, null, null, 0, 0L, false, null); }

    /** A test in batch {@code a0} named {@code a1} on structure {@code a2}, timing out after {@code a3} ticks, started {@code a4} ticks after its placing, required or not, running {@code a6}. */
    public TestFunction(java.lang.String a0, java.lang.String a1, java.lang.String a2, int a3, long a4, boolean a5, java.util.function.Consumer<net.minecraft.gametest.framework.GameTestHelper> a6) {
        this.batchName = a0;
        this.testName = a1;
        this.structureName = a2;
        this.maxTicks = a3;
        this.setupTicks = a4;
        this.required = a5;
        this.function = a6;
    }

    /** The test's name. */
    public java.lang.String m_128075_() { return testName; }

    /** The batch it runs in. */
    public java.lang.String getBatchName() { return batchName; }

    /** The template placed where it runs ({@code namespace:path}). */
    public java.lang.String getStructureName() { return structureName; }

    /** The ticks after its start within which it must pass. */
    public int getMaxTicks() { return maxTicks; }

    public long getSetupTicks() { return setupTicks; }

    public boolean isRequired() { return required; }

    /** Runs the test's body with its helper. */
    public void run(net.minecraft.gametest.framework.GameTestHelper helper) { function.accept(helper); }
}
