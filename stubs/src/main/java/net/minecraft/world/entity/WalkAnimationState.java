// Stand-in for Minecraft's walk animation state of a living entity (host class; no registry serves Minecraft): limb swing position and speed.
package net.minecraft.world.entity;

public class WalkAnimationState {
    public WalkAnimationState() {}
    public float m_267590_(float a0) { return 0.0F; }
    public float m_267711_(float a0) { return 0.0F; }
    public void m_267566_(float a0, float a1) {}
}
