package com.alvidor.event;

import com.alvidor.character.PlayerSide;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Бой отрядов владельца: когда игрок бьёт цель или чужой моб бьёт игрока, свободные
 * бойцы его боевых (SORTIE) отрядов, которым {@code mayFight} разрешает бой, наводятся
 * на эту цель — только если {@link KenshiMobBase#m_6779_(LivingEntity)} её пропускает.
 *
 * <p>Железный голем не выбирает целью мобов, у которых есть владелец.</p>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadCombatHandler {

    private SquadCombatHandler() {}

    /** Может ли моб отряда вступить в бой с {@code target}: цель должна быть атакуемой, а дальше —
     *  либо это уже агрессор ({@code alreadyAggressor}), либо {@link DispositionResolver#shouldAttack},
     *  либо цель сама сражается с нашей стороной. */
    private static boolean squadMayJoin(KenshiMobBase mob, LivingEntity target, UUID owner, boolean alreadyAggressor) {
        // The m_6779_ check comes first, so even an already-known aggressor is skipped when it
        // fails.
        if (!mob.m_6779_(target)) return false;
        // Retaliation passes true here, so disposition is never consulted for a mob that struck
        // the owner.
        if (alreadyAggressor) return true;
        if (DispositionResolver.shouldAttack(mob, target)) return true;
        // Last resort: a target the disposition leaves alone is still fair game while it is
        // targeting anyone on the owner's side.
        return fightingUs(target, owner);
    }

    /** {@code true}, если {@code target} — моб, чья текущая цель принадлежит стороне {@code owner}. */
    private static boolean fightingUs(LivingEntity target, UUID owner) {
        // Only a Mob carries a target here, so players and other entities never count as fighting
        // us.
        if (!(target instanceof Mob tm)) return false;
        LivingEntity t = tm.m_5448_();
        // Без активной цели моб с нами не сражается.
        if (t == null) return false;
        UUID tOwner = PlayerSide.of(t);
        // Calling equals on owner keeps an unowned target (null side) a plain false.
        return owner.equals(tOwner);
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Зрители и игроки в креативе целью не становятся.
        if (event.getNewTarget() instanceof Player p
                && (p.m_5833_() || p.m_7500_())) {
            // Returning here also skips the golem rule below for this event.
            event.setCanceled(true);
            return;
        }
        Entity attacker = event.getEntity();
        // Железный голем не целит на мобов, у которых есть владелец.
        if (!(attacker instanceof IronGolem)) return;
        // Only owned KenshiMobBase are spared; unowned ones and all other mobs stay valid golem
        // targets.
        if (event.getNewTarget() instanceof KenshiMobBase kmb && kmb.getOwnerUUID().isPresent()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Nothing below runs on the client; the ServerLevel cast on the next line depends on this
        // return.
        if (event.getEntity().m_9236_().m_5776_()) return;
        ServerLevel level = (ServerLevel) event.getEntity().m_9236_();
        // One tick value is shared by both marking blocks, so victim and attacker squads record
        // the same moment.
        long nowTick = level.m_46467_();
        // Любое столкновение (свой получил / свой ударил) отмечает бой отряда:
        // squad.lastCombatTick.
        if (event.getEntity() instanceof KenshiMobBase victim) {
            // A mob without an owner or squad id marks nothing, and a squad that findSquad cannot
            // find is ignored.
            victim.getOwnerUUID().ifPresent(owner ->
                    victim.getSquadId().ifPresent(sqId -> {
                        Squad sq = PlayerSquadData.get(level.m_7654_()).findSquad(owner, sqId);
                        if (sq != null) sq.setLastCombatTick(nowTick);
                    }));
        }
        // Checked independently of the victim block, so a fight between two squad mobs marks both
        // squads.
        if (event.getSource().m_7639_() instanceof KenshiMobBase attacker) {
            attacker.getOwnerUUID().ifPresent(owner ->
                    attacker.getSquadId().ifPresent(sqId -> {
                        Squad sq = PlayerSquadData.get(level.m_7654_()).findSquad(owner, sqId);
                        if (sq != null) sq.setLastCombatTick(nowTick);
                    }));
        }

        // Игрока ударил живой не-игрок не с его стороны — при включённом RETALIATE_FOR_PLAYER
        // свободные бойцы его боевых отрядов (SORTIE) бросаются на агрессора.
        if (event.getEntity() instanceof ServerPlayer victim
                && event.getSource().m_7639_() instanceof LivingEntity aggressor
                && aggressor.m_6084_() && !(aggressor instanceof ServerPlayer)
                && !PlayerSide.same(aggressor, victim)
                && SquadAiConfig.get(level)
                        .get(victim.m_20148_(), SquadAiConfig.Toggle.RETALIATE_FOR_PLAYER)) {
            // Folded squads, non-SORTIE categories and squads where mayFight is false are skipped.
            for (Squad squad : PlayerSquadData.get(level.m_7654_()).getSquads(victim.m_20148_())) {
                if (squad.isFolded() || squad.getCategory() != Squad.Category.SORTIE) continue;
                if (!squad.mayFight()) continue;
                for (UUID mid : squad.getMembers()) {
                    // Members not loaded in this level, or not KenshiMobBase, are skipped.
                    if (!(level.m_8791_(mid) instanceof KenshiMobBase mob)) continue;
                    // Dead members and those already holding a target are left alone, so this
                    // never overrides an existing fight.
                    if (!mob.m_6084_() || mob.m_5448_() != null) continue;
                    if (squadMayJoin(mob, aggressor, victim.m_20148_(), true)) {
                        mob.m_6710_(aggressor);
                    }
                }
            }
        }

        // Игрок ударил живую цель — свободные бойцы его боевых отрядов берут её целью.
        // Цель ставится только тем, у кого её ещё нет.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        LivingEntity target = event.getEntity();
        // A hit on an already dead target does not rally the squad.
        if (!target.m_6084_()) return;

        PlayerSquadData psd = PlayerSquadData.get(player.f_8924_);

        for (Squad squad : psd.getSquads(player.m_20148_())) {
            if (squad.isFolded() || squad.getCategory() != Squad.Category.SORTIE) continue;
            if (!squad.mayFight()) continue;
            for (UUID memberUUID : squad.getMembers()) {
                Entity e = level.m_8791_(memberUUID);
                if (!(e instanceof KenshiMobBase mob)) continue;
                if (!mob.m_6084_() || mob.m_5448_() != null) continue;
                // Passing false lets disposition or the target's own target decide; the player's
                // hit alone is not enough.
                if (squadMayJoin(mob, target, player.m_20148_(), false)) mob.m_6710_(target);
            }
        }
    }
}
