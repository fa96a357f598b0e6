package com.alvidor.crime;

import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.inventory.ProstheticContainer;
import com.alvidor.limbo.PlayerRaceState;
import com.alvidor.race.KenshiRace;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * Закон Священной Нации против еретиков: игроки и NPC с расой-еретиком
 * или надетым протезом, замеченные стражей нации, попадают в розыск.
 */
public final class HolyNationRacialLaw {

    private HolyNationRacialLaw() {}

    /**
     * One shared authority serves every charge and mark this law makes.
     */
    private static final LawAuthority HN_LAW = LawAuthority.of(FactionId.HOLY_NATION);

    public static final int TICK_INTERVAL = 40;

    /** Дальность, на которой свидетель может заметить цель. */
    private static final double WITNESS_RANGE = 24.0;

    /** Горизонтальный радиус поиска NPC вокруг игрока. */
    private static final double SCAN_RANGE = 48.0;

    /** Лимит проверок прямой видимости на одного игрока за проход. */
    private static final int LOS_BUDGET = 24;

    /**
     * Для каждого игрока в режиме выживания ищет свидетелей Священной Нации рядом
     * и проверяет самого игрока и окружающих NPC.
     */
    public static void tick(ServerLevel level) {
        for (ServerPlayer sp : level.m_6907_()) {
            if (sp.m_7500_() || sp.m_5833_()) continue;
            // The search reaches 48 blocks horizontally and 16 vertically around the player.
            List<KenshiMobBase> near = level.m_6443_(KenshiMobBase.class,
                    sp.m_20191_().m_82377_(SCAN_RANGE, 16.0, SCAN_RANGE),
                    m -> m.m_6084_() && !m.isDown() && !m.m_5803_());
            if (near.isEmpty()) continue;
            List<KenshiMobBase> witnesses = new ArrayList<>();
            for (KenshiMobBase m : near) if (isWitness(m)) witnesses.add(m);
            // Without any Holy Nation witness nearby, no sight checks are spent.
            if (witnesses.isEmpty()) continue;
            // A one-element array lets spotter decrement a budget shared across calls. The player
            // is checked first and NPCs get whatever remains.
            int[] budget = {LOS_BUDGET};
            chargePlayer(level, sp, witnesses, budget);
            markNpcs(level, near, witnesses, budget);
        }
    }

    /** Бесхозный NPC Священной Нации. */
    private static boolean isWitness(KenshiMobBase m) {
        return m.getOwnerUUID().isEmpty() && m.getFactionId() == FactionId.HOLY_NATION;
    }

    /**
     * Первый свидетель в пределах дальности, видящий цель; {@code null}, если такого нет
     * или исчерпан бюджет проверок.
     */
    @Nullable
    private static KenshiMobBase spotter(List<KenshiMobBase> witnesses, LivingEntity target, int[] budget) {
        for (KenshiMobBase w : witnesses) {
            if (w == target) continue;
            // Only sight checks on witnesses in range use up the budget; the distance test is
            // free.
            if (budget[0] <= 0) return null;
            if (w.m_20280_(target) > WITNESS_RANGE * WITNESS_RANGE) continue;
            budget[0]--;
            if (w.m_142582_(target)) return w;
        }
        return null;
    }

    /**
     * Замеченный игрок-еретик, не союзник нации и ещё не обвинённый, получает
     * обвинение {@link CrimeData.Crime#NARKO_SPAWN}.
     */
    private static void chargePlayer(ServerLevel level, ServerPlayer sp, List<KenshiMobBase> witnesses, int[] budget) {
        if (!isHereticPlayer(sp)) return;
        if (FactionManager.relationTier(FactionManager.get(level)
                .getPlayerReputation(sp.m_20148_(), FactionId.HOLY_NATION)) == FactionManager.RelationTier.ALLY) return;
        CrimeData cd = CrimeData.get(level);
        // An existing NARKO_SPAWN charge stops both repeat charges and the repeated speech on each
        // pass.
        if (cd.hasCrime(sp.m_20148_(), HN_LAW, CrimeData.Crime.NARKO_SPAWN)) return;
        KenshiMobBase spotter = spotter(witnesses, sp, budget);
        if (spotter == null) return;
        CitySites.City city = CrimeHandler.cityOf(level, spotter);
        // Outside any city the charge goes to one faction-wide place key.
        String key = city != null ? PatrolSim.key(city) : "faction:holy_nation";
        String name = city != null ? city.name() : FactionId.HOLY_NATION.displayName();
        CrimeHandler.registerCrime(level, sp, key, name, HN_LAW, CrimeData.Crime.NARKO_SPAWN);
        spotter.say(Component.m_237115_("alvidor.speech.holy_nation.narko_spawn"));
        if (city != null) CrimeHandler.alertGuards(level, city, sp);
        else spotter.m_6710_(sp); // вне города нападает сам свидетель
    }

    /** Еретик по расе или по надетому протезу. */
    private static boolean isHereticPlayer(ServerPlayer sp) {
        KenshiRace race = PlayerRaceState.current(sp);
        if (race != null && race.isHolyNationHeretic()) return true;
        return hasWornProsthetic(PlayerLimbState.get(sp));
    }

    /** Замеченные NPC-еретики получают розыск нации, стража города поднимается на них. */
    private static void markNpcs(ServerLevel level, List<KenshiMobBase> near, List<KenshiMobBase> witnesses, int[] budget) {
        for (KenshiMobBase m : near) {
            // When the budget runs out, the remaining NPCs wait for a later pass.
            if (budget[0] <= 0) return;
            // NPCs already under any law are skipped, so each is marked once.
            if (!m.crimeAuthority().isNone()) continue;
            if (!isHereticNpc(level, m)) continue;
            KenshiMobBase spotter = spotter(witnesses, m, budget);
            if (spotter == null) continue;
            // Метку ставит только стражник с припиской к городу.
            String home = spotter.brain().guardHome();
            if (home == null || home.isEmpty()) continue;
            m.setCrimeAuthority(HN_LAW);
            CitySites.City city = CrimeHandler.cityOf(level, spotter);
            if (city != null) CrimeHandler.alertGuards(level, city, m);
        }
    }

    /**
     * NPC-еретик: не свидетель, с протезом или расой-еретиком; расовый еретик
     * без протеза, принадлежащий игроку-человеку, не преследуется.
     */
    private static boolean isHereticNpc(ServerLevel level, KenshiMobBase m) {
        if (isWitness(m)) return false;
        KenshiRace race = KenshiRace.of(m.raceProfile());
        boolean prosthetic = hasWornProsthetic(m.getLimbs());
        if (!prosthetic && (race == null || !race.isHolyNationHeretic())) return false;
        // A prosthetic always makes an NPC a heretic. Race alone is excused only for NPCs of an
        // online human-race player.
        if (!prosthetic && isOwnedByHumanPlayer(level, m)) return false;
        return true;
    }

    /** Владелец NPC — игрок расы человек, находящийся онлайн. */
    private static boolean isOwnedByHumanPlayer(ServerLevel level, KenshiMobBase m) {
        UUID owner = m.getOwnerUUID().orElse(null);
        if (owner == null) return false;
        // The owner is looked up across the whole server, not just this level. An offline owner
        // gives no exemption.
        ServerPlayer op = level.m_7654_().m_6846_().m_11259_(owner);
        return op != null && PlayerRaceState.current(op) == KenshiRace.HUMAN;
    }

    /** Есть ли протез в одном из слотов протезов. */
    private static boolean hasWornProsthetic(LimbHealthData limbs) {
        // Null limb data counts as no prosthetic.
        if (limbs == null) return false;
        for (LimbType lt : ProstheticContainer.SLOTS) {
            if (limbs.isProsthetic(lt)) return true;
        }
        return false;
    }
}
