/*
 * Game tests checking that a fighter moved into the reserve is held in exactly one place. While
 * stored, it is absent from the world and from the squad and present in the reserve book. Once
 * taken, it is back in the world and in the squad and gone from the book. The shared fixture
 * builds a fake player with an activated beacon territory, a fresh squad and one enlisted human
 * body carrying melee skill 77. Each test undoes that level-wide data in a finally block. The
 * second test covers the distance gate around the beacon, the two-day hunger rule run through
 * Reserve.feed, and the 100-entry pool cap.
 */
package com.alvidor.gametest;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.reserve.Reserve;
import com.alvidor.reserve.ReserveBook;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadEnlist;
import com.alvidor.territory.TerritoryData;
import com.alvidor.war.Fighter;
import com.alvidor.war.Fold;
import com.alvidor.war.WarGuard;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Резерв бойцов: ровно одно место — либо в резерве, либо в отряде. */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ReserveGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Bundles what the tests touch after setup: the player, the squad, the enlisted body, and the
     * beacon position used to move the player into and out of range.
     */
    private record Rig(ServerPlayer p, Squad squad, KenshiMobBase body, BlockPos beacon) {}

    private static Rig rig(GameTestHelper helper, String name) {
        ServerLevel level = helper.m_177100_();
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        level.m_8834_(p);
        BlockPos beacon = helper.m_177449_(new BlockPos(4, 2, 4));
        TerritoryData.get(level).activate(p.m_20148_(), beacon);
        // position within beacon radius
        p.m_6027_(beacon.m_123341_() + 2.5, beacon.m_123342_(), beacon.m_123343_() + 2.5);

        PlayerFactionData.get(level).idOf(p.m_20148_());
        Squad squad = new Squad(UUID.randomUUID(), "reserve_test");
        PlayerSquadData.get(level).addSquad(p.m_20148_(), squad);
        KenshiMobBase body = SettlementJailGameTest.human(helper, 3, 3, FactionId.PLAYER);
        // Membership is recorded on both sides: the squad's member list gets the body's UUID, and
        // SquadEnlist.bind ties the body to this player and squad id.
        squad.getMembers().add(body.m_20148_());
        SquadEnlist.bind(body, p.m_20148_(), squad.getId());
        // Skill 77 is the marker read back after the take, proving the fighter's data survived the
        // reserve round trip.
        KenshiCharacter.of(body).setSkill(KenshiSkill.MELEE_ATTACK, 77);
        return new Rig(p, squad, body, beacon);
    }

    /** Снять следы теста из данных мира. */
    private static void clean(ServerLevel level, Rig rig) {
        // Reserve.keyOf gives the same key the tests use for count and feed. Dropping it clears
        // whatever the test left in the pool, including the 100 filler entries.
        ReserveBook.get(level)
                .drop(Reserve.keyOf(level, rig.p));
        TerritoryData.get(level).releaseOwner(rig.p.m_20148_());
        PlayerSquadData.get(level).removeSquad(rig.p.m_20148_(), rig.squad.getId());
        level.m_143261_(rig.p, Entity.RemovalReason.DISCARDED);
    }

    /** Убрать → на месте нет, в отряде нет, в резерве он есть (сохраняется). Достать → в мире все данные, покинуть резерв сразу. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void reserveStoreTakeKeepsFighterAndExactlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Rig fixture = rig(helper, "reserve_a");
        UUID id = fixture.body.m_20148_();
        try {
        // The result is null on success and otherwise carries the refusal text.
        Component err = Reserve.store(fixture.p, id);
        helper.m_246336_(err == null, "убрать в резерв не вышло: "
                + (err == null ? "" : err.getString()));

        helper.m_246336_(Fold.inWorld(level.m_7654_(), id) == null, "боец резерва стоит телом в мире");
        helper.m_246336_(!fixture.squad.getMembers().contains(id), "боец резерва остался в списке отряда");
        // A count of 1 under the player's key shows that a single store created a single entry.
        helper.m_246336_(ReserveBook.get(level).holds(id)
                && ReserveBook.get(level)
                    .count(Reserve.keyOf(level, fixture.p)) == 1,
                "бойца нет в корзине");
        // A guard violation for this fighter is detected by its UUID appearing in any returned
        // string.
        helper.m_246336_(WarGuard.check(level).stream().noneMatch(s -> s.contains(id.toString())),
                "сторож нашёл нарушение у бойца резерва");

        // Живёт в резерве через сохранение и загрузку.
        ReserveBook back = ReserveBook
                .load(ReserveBook.get(level).m_7176_(new CompoundTag()));
        // The book is written into a fresh tag and loaded as a separate instance, so this checks
        // the serialized form rather than the live object.
        helper.m_246336_(back.holds(id), "корзина не пережила сохранение");

        // Достать: в мире возвращаются все данные, из резерва бесследно.
        helper.m_246336_(Reserve.take(fixture.p, id).refused() == null,
                "достать не вышло");
        // The body is looked up by the original UUID, so take must bring the fighter back under
        // the same id.
        Entity entity = level.m_8791_(id);
        helper.m_246336_(entity instanceof KenshiMobBase, "после «достать» тела нет в мире");
        KenshiMobBase taken = (KenshiMobBase) entity;
        helper.m_246336_(KenshiCharacter.of(taken).skill(KenshiSkill.MELEE_ATTACK) == 77, "навык не сохранился");
        helper.m_246336_(taken.getOwnerUUID().isPresent()
                && taken.getOwnerUUID().get().equals(fixture.p.m_20148_()), "достанный не стал бойцом игрока");
        helper.m_246336_(PlayerSquadData.get(level).squadHolding(fixture.p.m_20148_(), id) != null,
                "достанный не в отряде");
        // Exactly once: second take refused, book purged.
        helper.m_246336_(Reserve.take(fixture.p, id).refused() != null,
                "один и тот же боец достался дважды");
        // Together with the refused second take, this confirms that the first take removed the
        // entry.
        helper.m_246336_(!ReserveBook.get(level).holds(id),
                "боец остался в корзине после «достать»");
        helper.m_246336_(WarGuard.check(level).stream().noneMatch(s -> s.contains(id.toString())),
                "сторож нашёл нарушение после «достать»");
        } finally {
            clean(level, fixture);
        }
        helper.m_177412_();
    }

    /** Только у маяка; полный; голодные сутки. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void reserveOnlyAtBeaconFullAndHunger(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        Rig fixture = rig(helper, "reserve_b");
        UUID id = fixture.body.m_20148_();
        // Computed once and reused for the book pool and feed calls, both keyed by the same
        // player.
        String key = Reserve.keyOf(level, fixture.p);
        try {

        // Далеко от маяка: убрать нельзя.
        fixture.p.m_6027_(fixture.beacon.m_123341_() + 500.5, fixture.beacon.m_123342_(), fixture.beacon.m_123343_() + 500.5);
        // An offset of 500.5 blocks puts the player outside beacon range, and 2.5 brings them back
        // inside.
        helper.m_246336_(Reserve.store(fixture.p, id) != null,
                "убрали в резерв вдали от маяка");
        fixture.p.m_6027_(fixture.beacon.m_123341_() + 2.5, fixture.beacon.m_123342_(), fixture.beacon.m_123343_() + 2.5);
        // This successful store leaves the fighter in the pool, which the far-away take and the
        // hunger checks below depend on.
        helper.m_246336_(Reserve.store(fixture.p, id) == null, "у маяка не убрали");

        // Далеко от маяка: достать нельзя.
        fixture.p.m_6027_(fixture.beacon.m_123341_() + 500.5, fixture.beacon.m_123342_(), fixture.beacon.m_123343_() + 500.5);
        helper.m_246336_(Reserve.take(fixture.p, id).refused() != null,
                "достали вдали от маяка");
        fixture.p.m_6027_(fixture.beacon.m_123341_() + 2.5, fixture.beacon.m_123342_(), fixture.beacon.m_123343_() + 2.5);

        // Голодные сутки: первая — пропуск, вторая — уходит.
        ReserveBook book = ReserveBook.get(level);
        ReserveBook.Pool pool = book.pool(key);
        // Dividing by 24000 ticks per day gives a day number, and adding 5 moves past the current
        // day. For example, time 30000 gives day 1 + 5 = 6, then 7 for the next call.
        long day = level.m_46467_() / 24000L + 5;
        // The pool holds one fighter and no food. The first hungry day only raises hungryDays to
        // 1.
        Reserve.feed(level, book, key, fixture.p.m_20148_(), pool, day);
        helper.m_246336_(pool.entries.size() == 1 && pool.hungryDays == 1, "первые сутки без еды: боец ушёл раньше срока ("
                + pool.entries.size() + ", голодных " + pool.hungryDays + ")");
        // A consecutive day (day + 1) is the second hungry day, and the entry is removed.
        Reserve.feed(level, book, key, fixture.p.m_20148_(), pool, day + 1);
        helper.m_246336_(pool.entries.isEmpty(), "вторые сутки без еды: боец не ушёл");

            // Кап: сто записей — сто первый не помещается.
            for (int i = 0; i < 100; i++) {
                // Entries are appended directly, bypassing store, so the now-empty pool reaches
                // 100 without spawning bodies.
                pool.entries.add(new ReserveBook.Entry(
                        new Fighter(UUID.randomUUID(), null, "n" + i, new CompoundTag()),
                        "x", 1, false, 0L, fixture.p.m_20148_()));
            }
            // The extra body is enlisted exactly as in the fixture and the player is back near the
            // beacon, so the full pool is the only remaining reason for refusal.
            KenshiMobBase extra = SettlementJailGameTest.human(helper, 3, 3, FactionId.PLAYER);
            fixture.squad.getMembers().add(extra.m_20148_());
            SquadEnlist.bind(extra, fixture.p.m_20148_(), fixture.squad.getId());
            helper.m_246336_(Reserve.store(fixture.p, extra.m_20148_()) != null,
                    "сто первый боец поместился");
        } finally {
            clean(level, fixture);
        }
        helper.m_177412_();
    }
}
