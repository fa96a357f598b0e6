/*
 * Lets an unowned raider-faction mob that is not a CannibalEntity walk to the nearest downed
 * player within 10 blocks, crouch over them for SEARCH_TICKS ticks and move part of their Kats
 * into its own inventory. Each victim carries a game-time stamp in persistent data, written when
 * robbed, and both the start check and the continue check skip a player whose stamp is still in
 * the future. m_8036_ picks the victim, m_8037_ approaches and counts search ticks, and rob does
 * the transfer, messages and skill xp; m_8041_ uncrouches the mob and sets a 100-call cooldown.
 */
package com.alvidor.entity.ai;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * Raider who finds a KO'd player nearby loots their Kats — once per
 * {@value #ROB_IMMUNITY} ticks per player (victim-side persistent timestamp).
 * The victim is never killed (KO-only).
 */
public class RobKoPlayerGoal extends Goal {

    /**
     * Persistent-data key on the victim holding the game time until which they cannot be robbed
     * again; a missing key reads as 0 and never blocks.
     */
    private static final String ROBBED_TAG = "kenshiRobbedUntil";
    /**
     * 20 * 300 = 6000 game ticks of immunity after each robbery.
     */
    private static final long ROB_IMMUNITY = 20 * 300; // 5 min per victim
    /**
     * Ticks spent crouched next to the victim before rob runs.
     */
    private static final int SEARCH_TICKS = 50;
    private final KenshiMobBase mob;
    @Nullable private ServerPlayer victim;
    private int cooldown = 60;
    private int searchTicks;

    public RobKoPlayerGoal(KenshiMobBase mob) {
        this.mob = mob;
        m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * A player counts as down only if alive, neither m_7500_ nor m_5833_, not riding anything, and
     * their limb state reports down for their toughness skill level.
     */
    private static boolean isKo(ServerPlayer p) {
        return p.m_6084_() && !p.m_7500_() && !p.m_5833_() && p.m_20202_() == null
                && com.alvidor.combat.player.PlayerLimbState.get(p)
                .isDown(com.alvidor.skills.Skills.get(p, com.alvidor.skills.KenshiSkill.TOUGHNESS));
    }

    @Override public boolean m_8036_() {
        // Cooldown is checked first, so the player scan runs at most once every 41 calls.
        if (cooldown > 0) { cooldown--; return false; }
        cooldown = 40;
        if (mob.isDown() || mob.m_5448_() != null || mob.isInDialog()) return false;
        // Owned mobs never rob.
        if (mob.getOwnerUUID().isPresent()) return false;
        var fac = mob.getFactionId();
        if (!fac.isRaider()) return false; // only raider factions stand over the KO'd
        if (mob instanceof com.alvidor.entity.CannibalEntity) return false;
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        // Goes through every player in the level and keeps the nearest eligible ServerPlayer with
        // squared distance under 100, that is closer than 10 blocks.
        for (Player p : mob.m_9236_().m_6907_()) {
            if (!(p instanceof ServerPlayer sp)) continue;
            if (isKo(sp) && sp.getPersistentData().m_128454_(ROBBED_TAG) <= mob.m_9236_().m_46467_()) {
                double d = mob.m_20280_(sp);
                if (d < 100 && d < bd) { bd = d; best = sp; }
            }
        }
        victim = best;
        return victim != null;
    }

    @Override public boolean m_8045_() {
        // Loot-or-leave: drop the robbery as soon as we have a target.
        return victim != null && isKo(victim) && !mob.isDown() && mob.m_5448_() == null
                && mob.m_20280_(victim) < 144 // give up if they drift too far
                && victim.getPersistentData().m_128454_(ROBBED_TAG) <= mob.m_9236_().m_46467_(); // immunity is instant
    }

    @Override public boolean m_183429_() {
        return true;
    }

    @Override public void m_8056_() {
        // Restarts the count for each robbery, so an interrupted search begins again from zero.
        searchTicks = 0;
    }

    @Override public void m_8041_() {
        mob.m_20260_(false);
        mob.locomotion.hold();
        victim = null;
        // Overrides the 40 set by m_8036_, spacing the next attempt after any stop, including a
        // completed robbery.
        cooldown = 100;
    }

    @Override public void m_8037_() {
        ServerPlayer v = victim;
        if (v == null) return;
        mob.m_21563_().m_24960_(v, 30f, 30f);
        // Beyond 2 blocks (squared 4) the mob stays upright and walks toward the victim, with the
        // move request renewed every tick.
        if (mob.m_20280_(v) > 4) {
            mob.m_20260_(false);
            mob.locomotion.request(new MoveIntent(v.m_20182_(), Urgency.WORK, 1.05));
            return;
        }
        mob.locomotion.hold();
        mob.m_20260_(true); // crouch over the victim while searching
        if (++searchTicks % 10 == 0) {
            mob.m_21011_(net.minecraft.world.InteractionHand.MAIN_HAND, true); // rummaging swing
        }
        // rob runs on the tick searchTicks reaches SEARCH_TICKS; nulling victim afterwards makes
        // m_8045_ fail and ends the goal.
        if (searchTicks < SEARCH_TICKS) return;

        rob(v);
        victim = null;
    }

    private void rob(ServerPlayer v) {
        // The immunity stamp is written before any Kats move, so an empty purse still grants the
        // full immunity.
        v.getPersistentData().m_128356_(ROBBED_TAG, mob.m_9236_().m_46467_() + ROB_IMMUNITY);
        long total = com.alvidor.item.EconomyHelper.katBalance(v);
        // Graded take: thievery skill raises the share from half to most of
        // the purse; small purses are taken whole.
        int thv = mob.getSkillLevel(com.alvidor.skills.KenshiSkill.THIEVERY);
        // Linear in thievery level: level 0 gives 0.5, level 50 gives 0.7, level 100 gives 0.9.
        float pct = 0.50f + (0.90f - 0.50f) * thv / 100f; // 50% -> 90%
        // Example: a total of 200 at level 50 yields (long)(200 * 0.7) = 140; 12 at level 0 yields
        // 6, raised to the floor of 10; 7 or less is taken whole.
        long take = total <= 10 ? total : Math.max(10L, (long) (total * pct));
        com.alvidor.item.EconomyHelper.tryRemoveKats(v, take);
        if (take > 0) {
            mob.seedLootIfNeeded();
            var kat = com.alvidor.item.KenshiItems.KAT.get();
            int maxStack = new net.minecraft.world.item.ItemStack(kat).m_41741_();
            // Splits the take into stacks no bigger than the Kat item's max stack size, adds each
            // to the personal inventory and drops at the mob whatever does not fit.
            for (long left = take; left > 0; ) {
                int n = (int) Math.min(left, maxStack);
                left -= n;
                net.minecraft.world.item.ItemStack rest = mob.getPersonalInventory().m_19173_(
                        new net.minecraft.world.item.ItemStack(kat, n));
                if (!rest.m_41619_()) mob.m_19983_(rest);
            }
            mob.addSkillXp(com.alvidor.skills.KenshiSkill.THIEVERY, 8f);
            v.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "alvidor.msg.robbed", take).m_130940_(net.minecraft.ChatFormatting.RED), false);
            mob.say(net.minecraft.network.chat.Component.m_237115_("alvidor.speech.rob.take"));
        } else {
            v.m_5661_(net.minecraft.network.chat.Component.m_237115_(
                    "alvidor.msg.searched").m_130940_(net.minecraft.ChatFormatting.GRAY), false);
            mob.say(net.minecraft.network.chat.Component.m_237115_("alvidor.speech.rob.empty"));
        }
    }
}
