package com.alvidor.gametest;

import com.alvidor.alife.Settlement;
import com.alvidor.alife.WorldSim;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.entity.npc.NpcDisposition;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.law.Cond;
import com.alvidor.law.Deed;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawTemplates;
import com.alvidor.law.Statute;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.PolityRef;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.pvp.PvpRules;
import com.alvidor.territory.Territories;
import com.alvidor.worldgen.city.CitySites;
import com.mojang.authlib.GameProfile;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Тесты города, захваченного игроком: PvE-правила для гарнизона и бойцов
 * владельца, закон прежней фракции, своя статья владельца и объявленные враги.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class CapturedCityGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Первый город, закон прежней фракции которого запрещает кражу.
     * Поселения без City-объекта пропускаются.
     */
    private static CitySites.City lawfulCity(ServerLevel level) {
        // Only settlements keyed with the "city:" prefix are considered, and the first match in
        // key-set order wins.
        for (String key : WorldSim.get(level).settlements().keySet()) {
            if (!key.startsWith("city:")) continue;
            CitySites.City c = WorldSim.cityByKey(level, key);
            if (c == null) continue;
            // The check uses the former faction's NPC code, not the current holder's, because that
            // code is the fallback law in a captured city.
            if (LawCodes.npc(c.faction().toFactionId()).stream()
                    .anyMatch(s -> s.hasDeed(Deed.STEAL))) {
                return c;
            }
        }
        // Null makes the rig's assertion fail instead of letting a test run without a theft law.
        return null;
    }

    /**
     * Стенд для тестов: захваченный игроком город + его стража +
     * боец на службе у владельца + чужой путник рядом, а также прежний
     * владелец города для восстановления.
     */
    private record Rig(CitySites.City city, String key, UUID holder,
                       KenshiMobBase cityGuard, KenshiMobBase soldier,
                       ServerPlayer stranger, CityOwnership.Holder prior) {}

    private static Rig rig(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        PvpConfig.setForTest(PvpConfig.Mode.CHOICE, 120, 10);

        CitySites.City city = lawfulCity(level);
        // The assertion throws before the city is used, so a world with no such city fails here
        // with a clear message.
        h.m_246336_(city != null, "в тестовом мире нет города с законом о краже - стенд не мерит");
        String key = Settlement.key(city);

        // The previous holder is read before the capture so cleanup can restore it.
        CityOwnership.Holder prior = CityOwnership.currentHolder(level, city);
        // The holder is a random UUID with no player behind it; its stances are dropped in
        // cleanup.
        UUID holder = java.util.UUID.randomUUID();
        // захват напрямую, без покупки
        CityOwnership.get(level).captureByPlayer(key, holder);

        // гарнизон, привязанный к городу + боец владельца
        KenshiMobBase guard = SettlementJailGameTest.human(h, 3, 3, FactionId.PLAYER);
        // Binding the guard home to the city is what makes this mob garrison; the soldier gets no
        // guard home.
        guard.brain().setGuardHome(key);
        KenshiMobBase soldier = SettlementJailGameTest.human(h, 5, 3, FactionId.PLAYER);
        // Ownership by the holder plus player service marks the soldier as the owner's fighter,
        // the case the PvP rules block against a peaceful stranger.
        soldier.setOwnerUUID(holder);
        soldier.enterPlayerService();

        // чужой путник рядом с городом, не владелец города и бойца
        ServerPlayer stranger = new FakePlayer(level,
                new GameProfile(java.util.UUID.randomUUID(), "capcity_stranger"));
        level.m_8834_(stranger);
        BlockPos at = h.m_177449_(new BlockPos(4, 2, 5));
        stranger.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        stranger.m_143403_(GameType.SURVIVAL);

        return new Rig(city, key, holder, guard, soldier, stranger, prior);
    }

    /**
     * Общая обёртка: построить стенд, отдать тесту и в любом случае
     * убрать за собой.
     */
    private static void withCity(GameTestHelper h, Consumer<Rig> body) {
        h.m_177361_(() -> {
            Rig r = rig(h);
            // Cleanup runs even when an assertion throws, so capture, crimes and stances don't
            // leak into other tests sharing the level.
            try { body.accept(r); } finally { cleanup(h, r); }
        });
    }

    private static void cleanup(GameTestHelper h, Rig r) {
        ServerLevel level = h.m_177100_();
        // Cases and wanted status left by the theft test are removed for the stranger at this
        // city's authority.
        LawBook.get(level).clear(r.stranger.m_20148_());
        CrimeData.get(level).pardon(r.stranger.m_20148_(), LawAuthority.atCity(level, r.city));
        // This undoes the enemy stance declared in the declared-enemy test.
        FactionManager.get(level).stances().removeAll(r.holder);
        CityDecayGameTest.restoreHolder(CityOwnership.get(level), r.key, r.prior);
        level.m_143261_(r.stranger, Entity.RemovalReason.DISCARDED);
        r.cityGuard.m_146870_();
        r.soldier.m_146870_();
        // A null mode undoes the test PvP setting made when the rig was built.
        PvpConfig.setForTest(null, 120, 10);
    }

    // ── PvE в захваченном городе ──────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "capcity", m_177042_ = 1200)
    public static void capcityGuardsArePveOwnerStaysProtected(GameTestHelper h) {
        withCity(h, r -> {
            // между стражей города и мирным путником удары не блокируются
            h.m_246336_(!PvpRules.blocks(r.stranger, r.cityGuard),
                    "мирный не может ударить стражу захваченного города");
            h.m_246336_(!PvpRules.blocks(r.cityGuard, r.stranger),
                    "страж захваченного города не может ударить мирного");
            // между бойцом владельца и мирным путником удары блокируются в обе стороны
            h.m_246336_(PvpRules.blocks(r.stranger, r.soldier),
                    "мирный бьёт бойца хозяина");
            h.m_246336_(PvpRules.blocks(r.soldier, r.stranger),
                    "боец хозяина бьёт мирного");

            // захват не делает землю города приватной
            h.m_246336_(Territories.privateOwnerAt(h.m_177100_(), r.city.cx(), r.city.cz()) == null,
                    "захваченный город всё ещё приватная земля");
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "capcity", m_177042_ = 1200)
    public static void capcityOriginLawCagesPeacefulThief(GameTestHelper h) {
        withCity(h, r -> {
            ServerLevel level = h.m_177100_();

            // закон города принадлежит держателю, но без его статей
            // действует закон о краже прежней фракции
            LawAuthority law = LawAuthority.atCity(level, r.city);
            h.m_246336_(PolityRef.of(law).equals(PolityRef.player(r.holder)),
                    "закон захваченного города не держателя");
            h.m_246336_(LawCourt.hasDeed(level, law, r.key, Deed.STEAL),
                    "в городе без статей держателя нет закона о краже прежней фракции");

            // дело о краже, срок которого сдвигается на текущий тик,
            // пока путник не окажется в розыске
            LawCourt.onDeed(level, r.stranger, r.key, r.city.name(),
                    law, Deed.STEAL);
            // A case is only handled once its due tick is reached, so each round sets every due
            // tick to now and runs the court. Four rounds bound the loop; the assertion after it
            // reports failure if the stranger is still not wanted.
            for (int i = 0; i < 4 && !CrimeData.get(level).isWantedBy(r.stranger.m_20148_(), law); i++) {
                for (LawBook.Case c : LawBook.get(level).of(r.stranger.m_20148_())) {
                    c.dueAt = level.m_46467_();
                }
                LawCourt.tickDue(level);
            }
            h.m_246336_(CrimeData.get(level).isWantedBy(r.stranger.m_20148_(), law),
                    "мирный вор в захваченном городе не в розыске");

            // разыскиваемому страж враг
            h.m_246336_(DispositionResolver.resolve(r.cityGuard, r.stranger)
                    == NpcDisposition.HOSTILE, "страж не враг мирному вору");
            // боец владельца на мирного не бросается даже при розыске
            h.m_246336_(DispositionResolver.resolve(r.soldier, r.stranger)
                    != NpcDisposition.HOSTILE,
                    "боец хозяина бросается на мирного - PvP запрещает");
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "capcity", m_177042_ = 1200)
    public static void capcityOwnCodeReplacesOriginLaw(GameTestHelper h) {
        withCity(h, r -> {
            ServerLevel level = h.m_177100_();
            // своя статья держателя (о ношении оружия) вытесняет закон
            // о краже прежней фракции
            Statute weapon = LawTemplates.WEAPON.create(k -> "alvidor.law." + k);
            try {
                // The statute is dated one in-game day (24000 ticks) before now so it is already
                // in force when checked at the current tick. A null return from put counts as
                // stored.
                h.m_246336_(LawCodes.get(level).put(r.holder, weapon, level.m_46467_() - 24000L) == null,
                        "статья не сохранилась");
                LawAuthority law = LawAuthority.atCity(level, r.city);
                // Once the holder has any published statute, the former faction's theft law must
                // stop applying.
                h.m_246336_(!LawCourt.hasDeed(level, law, r.key, Deed.STEAL),
                        "своя статья опубликована, а резервный закон о краже действует");
                // в городе действует именно статья держателя
                h.m_246336_(LawCodes.get(level)
                        .enforcedAt(level, PolityRef.of(law), r.key, level.m_46467_()).stream()
                        .anyMatch(s -> s.groups.stream().anyMatch(
                                g -> g.stream().anyMatch(c -> c.kind == Cond.Kind.HOLD_WEAPON))),
                        "в городе не действует опубликованная статья держателя");
            } finally {
                // Cleanup does not touch law codes, so the statute is removed here, even when an
                // assertion above throws.
                LawCodes.get(level).remove(r.holder, weapon.id);
            }
        });
    }

    // ── Объявленный враг ──────────────────────────────────────────────────────

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "capcity", m_177042_ = 1200)
    public static void capcityGuardsHitDeclaredEnemyEvenPeaceful(GameTestHelper h) {
        withCity(h, r -> {
            // без причины страж мирному не враг
            h.m_246336_(DispositionResolver.resolve(r.cityGuard, r.stranger)
                    != NpcDisposition.HOSTILE, "страж враг мирному без причины");

            // The stance is set by the holder toward the stranger at the current tick; no crime is
            // involved.
            FactionManager.get(h.m_177100_()).setStance(
                    r.holder, r.stranger.m_20148_(),
                    PlayerStances.Stance.ENEMY, h.m_177100_().m_46467_());

            // объявленный держателем враг - враг и страже города
            h.m_246336_(DispositionResolver.resolve(r.cityGuard, r.stranger)
                    == NpcDisposition.HOSTILE, "страж захваченного города не враг объявленному врагу");
            // а боец владельца на мирного по-прежнему не бросается
            h.m_246336_(DispositionResolver.resolve(r.soldier, r.stranger)
                    != NpcDisposition.HOSTILE,
                    "боец хозяина бросается на мирного врага - PvP запрещает");
        });
    }
}
