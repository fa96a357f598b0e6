package com.alvidor.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.squad.SquadOrder;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Вовлечение отрядов игрока в бой.
 *
 * <ul>
 *   <li>любой удар по хозяйскому мобу или от него отмечает бой в его отряде;</li>
 *   <li>если игрока ударил не-игрок — сортирующие отряды в боевом режиме
 *       бьют обидчика (опция {@code RETALIATE_FOR_PLAYER});</li>
 *   <li>если игрок ударил кого-то — свободные бойцы его сортирующих отрядов
 *       поддерживают атаку, если им можно вступить (см. {@link #squadMayJoin}).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SquadCombatHandler {

    private SquadCombatHandler() {}

    /**
     * Может ли боец отряда вступить в бой с целью: цель должна быть
     * атакуемой, и либо она уже агрессор, либо по отношению к ней её
     * надо бить, либо она сама бьёт хозяина или его мобов.
     */
    private static boolean squadMayJoin(KenshiMobBase mob, LivingEntity target, UUID owner, boolean alreadyAggressor) {
        // This check runs before the alreadyAggressor shortcut, so even a known aggressor is
        // skipped when it fails.
        if (!mob.m_6779_(target)) return false;
        if (alreadyAggressor) return true;
        if (DispositionResolver.shouldAttack(mob, target)) return true;
        // This is the fallback for targets the disposition rules leave alone. They still count if
        // they are already fighting the owner's side.
        return fightingUs(target, owner);
    }

    /** Цель — моб, чья текущая цель — хозяин или один из его мобов. */
    private static boolean fightingUs(LivingEntity target, UUID owner) {
        if (!(target instanceof Mob targetMob)) return false;
        LivingEntity targetOfTarget = targetMob.m_5448_();
        if (targetOfTarget == null) return false;
        // A player target counts only when it is the owner, matched by UUID. Any other player does
        // not count.
        if (targetOfTarget instanceof Player p && p.m_20148_().equals(owner)) return true;
        // A KenshiMobBase without an owner gives false through the empty Optional.
        return targetOfTarget instanceof KenshiMobBase km
                && km.getOwnerUUID().map(owner::equals).orElse(false);
    }

    /**
     * Перехватчик выбора цели:
     *
     * <ol>
     *   <li>игрока в creative или spectator мобы целью не выбирают;</li>
     *   <li>железные големы не выбирают целью хозяйских KenshiMobBase.</li>
     * </ol>
     */
    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // This cancellation applies to every mob, not only iron golems, and it ends the handler
        // before the golem check.
        if (event.getNewTarget() instanceof Player p
                && (p.m_5833_() || p.m_7500_())) {
            event.setCanceled(true);
            return;
        }
        if (!(event.getEntity() instanceof IronGolem)) return;
        if (!(event.getNewTarget() instanceof KenshiMobBase kmb)) return;
        // Only owned mobs are shielded, so golems may still target unowned KenshiMobBase.
        if (kmb.getOwnerUUID().isPresent()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // Everything below needs a ServerLevel, and the cast on the next line depends on this
        // early return.
        if (event.getEntity().m_9236_().m_5776_()) return;
        ServerLevel level = (ServerLevel) event.getEntity().m_9236_();
        // One tick value is used for every squad marked during this attack.
        long nowTick = level.m_46467_();

        // 1) Удар ПО Alvidor-мобу — отмечаем бой в его отряде.
        if (event.getEntity() instanceof KenshiMobBase victim) {
            // Unowned mobs, mobs without a squad, and squad ids that findSquad no longer resolves
            // are all skipped without error.
            victim.getOwnerUUID().ifPresent(owner -> {
                victim.getSquadId().ifPresent(sqId -> {
                    Squad sq = PlayerSquadData.get(level.m_7654_())
                            .findSquad(owner, sqId);
                    if (sq != null) sq.setLastCombatTick(nowTick);
                });
            });
            // Сим-моба ударил хозяйский моб — его группа выходит из
            // симуляции в полноценных мобов.
            if (victim.simWander
                    && event.getSource().m_7639_() instanceof KenshiMobBase attacker
                    && attacker.getOwnerUUID().isPresent()) {
                // Only an attack by an owned KenshiMobBase pulls a simulated group out. Hits from
                // players or unowned mobs leave it in simulation.
                victim.promoteGroupFromSim(attacker);
            }
        }
        // 2) Удар ОТ Alvidor-моба — отмечаем бой в его отряде.
        if (event.getSource().m_7639_() instanceof KenshiMobBase attacker) {
            // Steps 1 and 2 are independent, so a fight between two owned mobs marks both squads
            // in the same event.
            attacker.getOwnerUUID().ifPresent(owner -> {
                attacker.getSquadId().ifPresent(sqId -> {
                    Squad sq = PlayerSquadData.get(level.m_7654_())
                            .findSquad(owner, sqId);
                    if (sq != null) sq.setLastCombatTick(nowTick);
                });
            });
        }

        // 3) Игрока ударил живой не-игрок, и это не его же моб — сортирующие
        //    отряды в боевом режиме бьют обидчика, если у игрока включена
        //    опция RETALIATE_FOR_PLAYER.
        if (event.getEntity() instanceof ServerPlayer victimPlayer
                && event.getSource().m_7639_() instanceof LivingEntity aggressor
                && aggressor.m_6084_()
                && !(aggressor instanceof ServerPlayer)
                && !(aggressor instanceof KenshiMobBase am
                    && am.getOwnerUUID().map(victimPlayer.m_20148_()::equals).orElse(false))
                && SquadAiConfig.get(level).get(victimPlayer.m_20148_(),
                    SquadAiConfig.Toggle.RETALIATE_FOR_PLAYER)) {
            for (Squad squad : PlayerSquadData.get(level.m_7654_()).getSquads(victimPlayer.m_20148_())) {
                if (squad.isFolded()) continue;
                if (squad.getCategory() != Squad.Category.SORTIE) continue;
                SquadOrder.AttackMode mode = squad.getOrder().getAttackMode();
                // Folded squads, non-SORTIE squads and squads ordered NONE or RETREAT never
                // retaliate.
                if (mode == SquadOrder.AttackMode.NONE || mode == SquadOrder.AttackMode.RETREAT) continue;
                for (UUID mid : squad.getMembers()) {
                    if (!(level.m_8791_(mid) instanceof KenshiMobBase mob)) continue;
                    // Members that already have a target keep it, so only idle members that
                    // resolve in this level are redirected.
                    if (!mob.m_6084_() || mob.m_5448_() != null) continue;
                    // Passing true skips the disposition and fightingUs checks, because having hit
                    // the owner is enough. The first test in squadMayJoin still applies.
                    if (!squadMayJoin(mob, aggressor, victimPlayer.m_20148_(), true)) continue;
                    mob.m_6710_(aggressor);
                }
            }
        }

        // 4) Игрок ударил кого-то — свободные бойцы его сортирующих отрядов
        //    в боевом режиме поддерживают атаку.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer playerAtt)) return;
        LivingEntity struck = event.getEntity();
        if (!struck.m_6084_()) return;
        PlayerSquadData psd = PlayerSquadData.get(playerAtt.f_8924_);
        for (Squad squad : psd.getSquads(playerAtt.m_20148_())) {
            if (squad.isFolded()
                || squad.getCategory() != Squad.Category.SORTIE) continue;
            SquadOrder.AttackMode mode = squad.getOrder().getAttackMode();
            if (mode == SquadOrder.AttackMode.NONE || mode == SquadOrder.AttackMode.RETREAT) continue;
            for (UUID mid : squad.getMembers()) {
                if (!(level.m_8791_(mid) instanceof KenshiMobBase inv)) continue;
                if (!inv.m_6084_() || inv.m_5448_() != null) continue;
                // With false here, the struck entity must pass the disposition rules or already be
                // fighting the owner or one of the owner's mobs.
                if (!squadMayJoin(inv, struck, playerAtt.m_20148_(), false)) continue;
                inv.m_6710_(struck);
            }
        }
    }
}
