/*
 * Runs a citizen's part in a shared PlaceScene. It takes the scene already in the mob's memory or,
 * when ON is set, tries to stage one. It then walks the mob to its place, points its look at
 * another member and triggers hand actions. Stopping ends the scene for every member and clears
 * this mob's reference.
 */
package com.alvidor.entity.npc.citizen;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public final class PlaceSceneGoal extends Goal {

    private static final double WALK = 0.8;
    private static final double ARRIVE_SQ = 1.5 * 1.5;
    private static final int REPATH_TICKS = 30;
    private static final int GESTURE_CHANCE = 80;

    private final KenshiMobBase mob;
    private PlaceScene scene;
    private int repath;
    private int gestureCd;

    public PlaceSceneGoal(KenshiMobBase mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!(mob.m_9236_() instanceof ServerLevel sl)) return false;
        scene = mob.placeScene.current;
        // Scenes from stage() or from another member's staging are joined even when ON is false.
        if (scene == null && PlaceScene.ON && PlaceScene.tryStage(sl, mob)) scene = mob.placeScene.current;
        if (scene == null) return false;
        // A stale scene is removed from memory here, so a later attempt can stage a new one.
        if (!scene.running(mob, sl.m_46467_())) {
            mob.placeScene.current = null;
            scene = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        return scene != null && scene.running(mob, mob.m_9236_().m_46467_());
    }

    @Override
    public void m_8056_() {
        repath = 0;
    }

    @Override
    public void m_8041_() {
        if (scene != null) scene.end();
        mob.placeScene.current = null;
        scene = null;
        mob.locomotion.hold();
    }

    @Override
    public void m_8037_() {
        Vec3 to = target();
        // Outside 1.5 blocks a request goes out every 30 ticks. On the first tick inside, the mob
        // holds and repath is zeroed, so the hold is not repeated.
        if (mob.m_20182_().m_82557_(to) > ARRIVE_SQ) {
            if (--repath <= 0) {
                repath = REPATH_TICKS;
                mob.locomotion.request(new MoveIntent(to, Urgency.IDLE, WALK).withSteering(false));
            }
        } else if (repath > 0) {
            repath = 0;
            mob.locomotion.hold();
        }

        // Non-leads pass the lead to the look call; the lead passes the last member.
        KenshiMobBase lead = scene.members.get(0);
        if (lead != mob) mob.m_21563_().m_148051_(lead);
        else mob.m_21563_().m_148051_(scene.members.get(scene.members.size() - 1));

        // In WATCH the lead repeats the hand action every 20 ticks; in CIRCLE any member does it
        // with a 1-in-80 chance per tick.
        boolean performer = scene.kind == PlaceScene.Kind.WATCH && lead == mob;
        boolean chats = scene.kind == PlaceScene.Kind.CIRCLE
                && mob.m_217043_().m_188503_(GESTURE_CHANCE) == 0;
        if (performer && --gestureCd <= 0) {
            gestureCd = 20;
            mob.m_6674_(InteractionHand.MAIN_HAND);
        } else if (chats) {
            mob.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * STROLL followers aim 1.5 blocks behind the lead, along the horizontal part of the lead's
     * m_20154_ vector. The lead goes straight to the spot, and the other kinds use their circle
     * slot.
     */
    private Vec3 target() {
        if (scene.kind != PlaceScene.Kind.STROLL) return scene.slot(mob);
        KenshiMobBase lead = scene.members.get(0);
        if (lead == mob) return scene.spot;
        Vec3 back = lead.m_20154_().m_82542_(1.0, 0.0, 1.0);
        return lead.m_20182_().m_82546_(back.m_82490_(1.5));
    }
}
