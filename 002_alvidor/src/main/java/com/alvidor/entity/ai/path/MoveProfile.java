package com.alvidor.entity.ai.path;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillFacts;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Everything pathfinding needs to know about this agent's body,
 * gathered once at the mob level.
 *
 * Plain immutable data.
 */
public record MoveProfile(

        /** Run speed used to pick the jump catalogue. */
        double runSpeed,

        /** Body width and height: collision box of the agent. */
        double width, double height,

        /** Block budget of the agent; 0 for an agent that does not jump. */
        int blocks,

        /** Whether this agent may jump at all. */
        boolean canJump,

        /** Whether this agent may cross water cells at all. */
        boolean swims,

        /** Base travel cost of a built scaffold block, relative to 1.0 per step. */
        float buildCost

) {
        /** An agent that never jumps. */
        public static MoveProfile walkOnly(Mob mob) {
                // Jump fields are zeroed: runSpeed 0, blocks 0 and canJump false, so jumps()
                // returns null. buildCost stays at the neutral 1.0.
                return new MoveProfile(
                        0.0,
                        mob.m_20205_(), mob.m_20206_(),
                        0,
                        false,
                        swims(mob), 1.0f
                );
        }

        /**
         * The jump catalogue this agent may execute, or null if it
         * does not jump at all.
         */
        public JumpCatalogue jumps() {
                // This is null whenever canJump is false, so callers must check before using the
                // catalogue.
                return canJump ? JumpCatalogue.forSpeed(runSpeed, width, height) : null;
        }

        private static boolean swims(Mob mob) {
                // Any mob that is not a KenshiMobBase counts as a swimmer. Only KenshiMobBase can
                // refuse water, through canSwim().
                return !(mob instanceof KenshiMobBase k) || k.canSwim();
        }

        public static MoveProfile of(Mob mob, int blocks) {
                // Scaffold blocks cost the neutral 1.0 per step.
                return of(mob, blocks, 1.0f);
        }

        public static MoveProfile of(Mob mob, int blocks, float buildCost) {
                AttributeInstance attr = mob.m_21051_(Attributes.f_22279_);
                // Without the attribute, speed falls back to 0.2.
                double speed = attr == null ? 0.2 : attr.m_22135_();
                if (!mob.m_20142_()) {
                        speed *= 1.3;
                }
                // Apply the skill multipliers only while the athletics modifier is
                // not on the attribute yet, so they are not counted twice.
                if (mob instanceof KenshiMobBase k
                                && attr != null && attr.m_22111_(KenshiMobBase.athleticsModifierId()) == null) {
                        // If the athletics modifier is already on the attribute, m_22135_ includes
                        // it, and applying the multipliers again would count it twice.
                        speed *= SkillFacts.athleticsMult(k.getSkillLevel(KenshiSkill.ATHLETICS))
                                * SkillFacts.agilitySprintMult(k.getSkillLevel(KenshiSkill.AGILITY));
                }
                // Example with the fallback 0.2 and m_20142_ false: 0.2 × 1.3 = 0.26, and
                // sqrt(0.26 × ~10/33) ≈ 0.281.
                double run = Math.sqrt(speed * 0.3030302822589874); // 10 / 33
                return new MoveProfile(
                                run,
                                mob.m_20205_(), mob.m_20206_(),
                                blocks, true, swims(mob), buildCost
                );
        }
}
