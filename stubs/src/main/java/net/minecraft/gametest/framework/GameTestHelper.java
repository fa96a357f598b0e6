// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

/** A game test's view of its place: positions relative to its template's corner, its checks, its timing. */
public class GameTestHelper {
    private final GameTestInfo test;

    public GameTestHelper(GameTestInfo test) { this.test = test; }

    public net.minecraft.server.level.ServerLevel m_177100_() { return test.level(); }
    /** assertTrue: the test fails with the message unless the condition holds. */
    public void m_246336_(boolean a0, java.lang.String a1) { if (!a0) throw new GameTestAssertException(a1); }
    /** absolutePos: the level's position of the position relative to the test's place. */
    public net.minecraft.core.BlockPos m_177449_(net.minecraft.core.BlockPos a0) { return test.origin().m_121955_(a0); }
    /** assertFalse: the test fails with the message if the condition holds. */
    public void m_277053_(boolean a0, java.lang.String a1) { if (a0) throw new GameTestAssertException(a1); }
    /** succeed. */
    public void m_177412_() { test.succeed(); }
    /** runAtTickTime: the action runs at that tick of the test. */
    public void m_177306_(long a0, java.lang.Runnable a1) { test.runAtTick(a0, a1); }
    /** fail: the test fails with the message. */
    public void m_177284_(java.lang.String a0) { throw new GameTestAssertException(a0); }
    /** onEachTick: the action runs each tick of the test. */
    public void m_177423_(java.lang.Runnable a0) { test.onEachTick(a0); }
    /** succeedWhen: the test succeeds on the first tick the check passes. */
    public void m_177361_(java.lang.Runnable a0) { m_177425_().m_177552_(a0).m_177543_(); }
    /** getTick: the ticks since the test started. */
    public long m_177436_() { return test.tickCount(); }
    /** runAfterDelay: the action runs that many ticks from now. */
    public void m_177127_(long a0, java.lang.Runnable a1) { test.runAtTick(test.tickCount() + a0, a1); }
    /** getBlockState at the relative position. */
    public net.minecraft.world.level.block.state.BlockState m_177232_(net.minecraft.core.BlockPos a0) { return m_177100_().m_8055_(m_177449_(a0)); }
    /** absoluteVec: the level's point of the point relative to the test's place. */
    public net.minecraft.world.phys.Vec3 m_177227_(net.minecraft.world.phys.Vec3 a0) { return a0.m_82520_(test.origin().m_123341_(), test.origin().m_123342_(), test.origin().m_123343_()); }
    /** startSequence: steps run with the test's ticks. */
    public net.minecraft.gametest.framework.GameTestSequence m_177425_() { return test.startSequence(); }
    /** setBlock: the block's default state at the relative position. */
    public void m_177245_(net.minecraft.core.BlockPos a0, net.minecraft.world.level.block.Block a1) { m_177100_().m_7731_(m_177449_(a0), a1.m_49966_(), 3); }
}
