package com.alvidor.skills;

import com.alvidor.client.gui.SkillXpHud;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

/**
 * water running: with at least {@link #MIN_ATHLETICS} athletics, a sprinting
 * player is held on the water's surface.
 *
 * {@link #wants} is the start decision, {@link #hold} keeps the player on the
 * surface each tick.
 */
public final class WaterRun {

    private WaterRun() {}

    /** athletics needed ({@value #MIN_ATHLETICS}) to sprint on top of the water. */
    public static final int MIN_ATHLETICS = 80;

    // how far above / below the water surface the player may be for hold() to apply
    private static final double SURFACE_ABOVE = 0.55;
    private static final double SURFACE_BELOW = 0.40;

    /** can this player run on the water right now?
     *  requires enough athletics, sprinting and horizontal movement. */
    public static boolean wants(Player p, int athletics) {
        if (athletics < MIN_ATHLETICS) return false;
        if (!p.m_20142_()) return false;             // not sprinting
        if (p.m_6144_()) return false;               // sneak = sink by choice
        if (p.m_20159_()) return false;              // riding
        if (p.m_21255_())  return false;             // elytra flying
        if (p.m_20184_().m_165925_() <= 0.004) return false; // barely moving
        return true;
    }

    /** the athletics level of a player: the server reads the skill state, the
     *  client the level synced to the hud. */
    public static int athletics(Player p) {
        // The client-side call yields null off the client, which counts as athletics 0.
        if (!p.m_9236_().m_5776_()) return Skills.get(p, KenshiSkill.ATHLETICS);
        Integer lvl = DistExecutor.unsafeCallWhenOn(
                Dist.CLIENT,
                () -> () -> SkillXpHud.getLevel(KenshiSkill.ATHLETICS));
        return lvl == null ? 0 : lvl;
    }

    /**
     * hold the player on the water surface; call once per tick.
     *
     * @return false if the player isn't in water or is too far from its surface
     */
    public static boolean hold(Player p) {
        BlockPos feet = BlockPos.m_274561_(p.m_20185_(), p.m_20186_(), p.m_20189_());
        FluidState fs = p.m_9236_().m_6425_(feet);
        if (!fs.m_205070_(FluidTags.f_13131_)) {
            // feet at or just above the surface: the block at the feet can be air,
            // so check the one below
            feet = feet.m_7495_();
            fs = p.m_9236_().m_6425_(feet);
            if (!fs.m_205070_(FluidTags.f_13131_)) return false;
        }
        // Example: a water block at y 62 with a fluid height term of 0.9 puts the surface at 62.9.
        // A player at y 63.3 then has dy 0.4, inside the window.
        double surface = feet.m_123342_() + fs.m_76155_(p.m_9236_(), feet);
        double dy = p.m_20186_() - surface;
        // The window runs from 0.40 below to 0.55 above the surface. Anything farther out returns
        // false without touching the player.
        if (dy > SURFACE_ABOVE || dy < -SURFACE_BELOW) return false;

        // stop sinking and stand on the surface
        Vec3 dm = p.m_20184_();
        // Only downward motion is zeroed, so upward motion such as a jump is kept.
        if (dm.f_82480_ < 0) {
            p.m_20334_(dm.f_82479_, 0, dm.f_82481_);
        }
        // y snaps to the surface every tick, so dy is near 0 on the next check.
        p.m_6034_(p.m_20185_(), surface, p.m_20189_());
        p.m_6853_(true);
        p.f_19789_ = 0f;
        return true;
    }
}
