// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.world.entity.ai.control;

/** A mob's jump control: a jump asked for during its AI step becomes the mob's jumping flag at the step's end, for that step only. */
public class JumpControl {
    private net.minecraft.world.entity.Mob mob;
    private boolean jump;
    public JumpControl() {}
    /** The jump control of this mob. */
    public JumpControl(net.minecraft.world.entity.Mob a0) { this.mob = a0; }
    /** jump: the mob is to jump this step. */
    public void m_24901_() { jump = true; }
    /** tick: the mob jumps or not as asked (setJumping), and the ask is used up. */
    public void m_8124_() {
        if (mob != null) mob.m_6862_(jump);
        jump = false;
    }
}
