package com.alvidor.entity.ai;

import com.alvidor.combat.BodyRules;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.item.EconomyHelper;
import com.alvidor.item.KenshiItems;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.SkillConfig;
import com.alvidor.skills.XpFatigue;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * An unowned raider that isn't a cannibal finds a KNOCKED-OUT player lying nearby and pockets their
 * kats. It walks up to them, "searches" for a moment, then takes a cut scaled by its thievery skill.
 * A robbed player is immune to further robbing for a while.
 */
public class RobKoPlayerGoal extends Goal {

    /** A freshly-robbed player is immune for a while (no ping-pong): 6000 game ticks ≈ 5 min. */
    private static final String ROBBED_TAG = "kenshiRobbedUntil";
    /**
     * At 20 ticks per second, 6000 ticks is 5 minutes.
     */
    private static final long ROB_IMMUNITY = 6000L;

    /** Ticks spent "searching" the victim before the take lands — a window to interrupt. */
    private static final int SEARCH_TICKS = 50;

    private final KenshiMobBase mob;
    @Nullable
    private ServerPlayer victim;
    private int cooldown = 60;
    private int searchTicks;

    public RobKoPlayerGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /** A KO'd, alive player that is not in creative or spectator mode and not riding anything. */
    private static boolean isKo(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && p.m_20202_() == null && BodyRules.isDown(p);
    }

    @Override
    public boolean m_8036_() {
        // A rescan happens every 40 calls, and only once 100 have passed after the goal stops.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 40;

        if (mob.isDown() || mob.m_5448_() != null || mob.isInDialog()) return false;
        if (mob.getOwnerUUID().isPresent()) return false;
        if (!mob.getFactionId().isRaider()) return false;       // raider mobs only
        if (mob.raceProfile().eatsPeople()) return false;         // cannibals don't rob

        // Rob the NEAREST unmolested KO'd player within reach.
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        // Every player in the level is checked, not just those nearby.
        for (Player pl : mob.m_9236_().m_6907_()) {
            if (!(pl instanceof ServerPlayer sp)) continue;
            if (!isKo(sp)) continue;
            if (sp.getPersistentData().m_128454_(ROBBED_TAG) > mob.m_9236_().m_46467_()) continue; // already robbed
            double d = mob.m_20280_(sp);
            // Targets must start within 10 blocks (100 squared). The continue check allows 12
            // blocks (144), so a victim drifting slightly doesn't cancel the goal.
            if (d < 100.0 && d < bd) { bd = d; best = sp; }
        }
        victim = best;
        return victim != null;
    }

    @Override
    public boolean m_8045_() {
        return victim != null
                && isKo(victim) && !mob.isDown()
                && mob.m_5448_() == null
                && mob.m_20280_(victim) < 144.0
                && victim.getPersistentData().m_128454_(ROBBED_TAG) <= mob.m_9236_().m_46467_();
    }

    @Override
    public boolean m_183429_() { return true; }

    @Override
    public void m_8056_() { searchTicks = 0; }

    @Override
    public void m_8041_() { mob.m_20260_(false); mob.locomotion.hold(); victim = null; cooldown = 100; }

    @Override
    public void m_8037_() {
        ServerPlayer p = victim;
        if (p == null) return;
        mob.m_21563_().m_24960_(p, 30.0F, 30.0F);

        // 4.0 squared is 2 blocks. Moving out of that range ends the crouch but keeps searchTicks.
        if (mob.m_20280_(p) > 4.0) {               // walk up to them first
            mob.m_20260_(false);
            mob.locomotion.request(new MoveIntent(p.m_20182_(), Urgency.WORK, 1.05));
            return;
        }
        mob.locomotion.hold();
        mob.m_20260_(true);                        // crouch while searching
        // Every 10 ticks the arm swings, five times over the 50-tick search.
        if (++searchTicks % 10 == 0) mob.m_21011_(InteractionHand.MAIN_HAND, true);
        if (searchTicks < SEARCH_TICKS) return;         // still searching — interruptible window
        rob(p);
        // Clearing victim makes the continue check end the goal after the theft.
        victim = null;
    }

    /** The actual theft: a share of the victim's kats, scaled by our thievery skill. */
    private void rob(ServerPlayer p) {
        // Immunity is stamped before the payout, so even an empty search protects the player.
        p.getPersistentData().m_128356_(ROBBED_TAG, mob.m_9236_().m_46467_() + ROB_IMMUNITY);

        long bounty = EconomyHelper.katBalance(p);
        int thievery = BodyRules.skill(mob, KenshiSkill.THIEVERY);
        // Thievery 0 takes 50%, 100 takes 90%; thievery 50 gives 0.5 + 0.4 × 0.5 = 0.7.
        float pct = SkillConfig.THIEF_ROB_BASE_PCT + (SkillConfig.THIEF_ROB_MAX_PCT - SkillConfig.THIEF_ROB_BASE_PCT) * thievery / 100f;      // 50-90% of the bag
        // A bag of 10 or less is taken whole. Above that, the cut is at least 10: a bag of 15 at
        // 50% gives 7, raised to 10; a bag of 100 at 70% gives 70.
        long cut = bounty <= 10 ? bounty : Math.max(10L, (long) (bounty * pct));

        EconomyHelper.tryRemoveKats(p, cut);
        if (cut > 0) {
            mob.seedLootIfNeeded();
            // Added a stack at a time, so a large cut is not one oversized stack.
            int maxStack = new ItemStack(KenshiItems.KAT.get()).m_41741_();
            for (long left = cut; left > 0; ) {
                int n = (int) Math.min(left, maxStack);
                left -= n;
                ItemStack rem = mob.getPersonalInventory().m_19173_(new ItemStack(KenshiItems.KAT.get(), n));
                // Kats that don't fit in the personal inventory are passed to m_19983_ instead.
                if (!rem.m_41619_()) mob.m_19983_(rem);
            }
            mob.addSkillXp(KenshiSkill.THIEVERY, XpFatigue.scale(mob, KenshiSkill.THIEVERY, XpFatigue.of(p), SkillConfig.THIEF_XP_ROB));
            p.m_5661_(Component.m_237110_("alvidor.msg.robbed", cut).m_130940_(ChatFormatting.RED), false);
            mob.say(Component.m_237115_("alvidor.speech.rob.take"));
        } else {
            p.m_5661_(Component.m_237115_("alvidor.msg.searched").m_130940_(ChatFormatting.GRAY), false);
            mob.say(Component.m_237115_("alvidor.speech.rob.empty"));
        }
    }
}
