/*
 * GameTests for settlement law enforcement and its treasury. The shared helpers build a fixture:
 * an activated settlement beacon with a two-block cage, a city guard squad with one guard in
 * player service, and a knocked-out human of another faction, optionally already wanted. The tests
 * then check that the garrison cages a wanted prisoner, and that an unpaid tax statute escalates
 * to a cage. They also check that a prisoner with no charge is left lying, and that tax payments
 * reach the leader's treasury exactly once. Each test releases the beacon, the squad and the
 * guard-director state itself, because that state outlives a single test.
 */
package com.alvidor.gametest;

import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.law.Cond;
import com.alvidor.law.Deed;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawWitnesses;
import com.alvidor.law.Statute;
import com.alvidor.law.Step;
import com.alvidor.network.LawPacket;
import com.alvidor.polity.PolityRef;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.territory.SettlementGuardDirector;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing off, each test uses the template name as written instead of one prefixed with the
 * class name.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("alvidor")
public class SettlementJailGameTest {

    /**
     * Structure template name used by every test in this class.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * Relative height at which mobs are spawned and the beacon and cage are placed.
     */
    private static final int FLOOR = 2;

    /**
     * Spawns a human centred on the block at relative (x, FLOOR, z) and assigns the faction only
     * after the mob is added to the level.
     */
    static KenshiMobBase human(GameTestHelper h, int x, int z, FactionId faction) {
        ServerLevel level = h.m_177100_();
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        h.m_246336_(mob != null, "не удалось создать человека");
        BlockPos abs = h.m_177449_(new BlockPos(x, FLOOR, z));
        mob.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0f, 0f);
        mob.m_6518_(level, level.m_6436_(abs), MobSpawnType.COMMAND, null, null);
        level.m_7967_(mob);
        mob.setFactionId(faction);
        return mob;
    }

    /**
     * Fixture handles that the tests assert on and that cleanup needs: the settlement owner, the
     * guard squad, the guard, the downed human and the cage's lower block.
     */
    private record Rig(UUID owner, Squad squad, KenshiMobBase guard, KenshiMobBase downed, BlockPos cage) {}

    /**
     * Builds the full fixture. When wanted is true, the downed human starts with an open assault
     * case under the settlement's law; otherwise nothing charges it.
     */
    private static Rig rig(GameTestHelper h, boolean wanted) {
        ServerLevel level = h.m_177100_();
        level.m_8615_(6000);
        UUID owner = UUID.randomUUID();
        BlockPos cage = beaconWithCage(h, owner);
        Squad squad = guardSquad(level, owner, "jail_test");
        KenshiMobBase guard = garrisonGuard(h, owner, squad, 4, 4);
        KenshiMobBase downed = human(h, 1, 1, FactionId.DUST_BANDITS);
        LimbHealthData l = downed.getLimbs();
        // Puts blood 30 below the knockout threshold so the human is already down when the test
        // starts. The changed limb data is written back through setLimbs.
        l.setBlood(l.bloodKoThreshold() - 30f);
        downed.setLimbs(l);
        if (wanted) {
            LawAuthority law = LawAuthority.atSettlement(level, owner);
            // The case is keyed to the settlement as "settlement:" plus the owner's id and is
            // stamped with the current game time.
            CrimeData.get(level).addCase(downed.m_20148_(), "settlement:" + owner, "jail_test", law,
                    Deed.ASSAULT, "test", 6000, 0, false, level.m_46467_());
        }
        return new Rig(owner, squad, guard, downed, cage);
    }

    /**
     * Activates the owner's beacon at relative (4, FLOOR, 4). It then builds the cage three blocks
     * away diagonally as a lower block with an upper half above it, and returns the lower block's
     * position.
     */
    static BlockPos beaconWithCage(GameTestHelper h, UUID owner) {
        ServerLevel level = h.m_177100_();
        TerritoryData.get(level).activate(owner, h.m_177449_(new BlockPos(4, FLOOR, 4)));
        BlockPos cage = h.m_177449_(new BlockPos(7, FLOOR, 7));
        level.m_46597_(cage, KenshiBlocks.CAGE.get().m_49966_());
        level.m_46597_(cage.m_7494_(), KenshiBlocks.CAGE.get().m_49966_()
                .m_61124_(CageBlock.HALF, DoubleBlockHalf.UPPER));
        return cage;
    }

    /**
     * Must run on every exit path of a test that used rig(); otherwise the territory, the squad
     * and the director state leak into later tests.
     */
    private static void cleanup(GameTestHelper h, Rig r) {
        releaseBeacon(h.m_177100_(), r.owner, r.squad.getId());
    }

    /**
     * Registers a squad with the CITY category and the GUARD role under the owner, which marks it
     * as the settlement's guard squad.
     */
    static Squad guardSquad(ServerLevel level, UUID owner, String name) {
        Squad squad = new Squad(UUID.randomUUID(), name);
        squad.setCategory(Squad.Category.CITY);
        squad.setCityRole(Squad.CityRole.GUARD);
        PlayerSquadData.get(level).addSquad(owner, squad);
        return squad;
    }

    /**
     * Spawns a player-faction human and binds it both ways: as a member of the squad and, through
     * its owner and squad id, back to it. Only then does it enter player service.
     */
    static KenshiMobBase garrisonGuard(GameTestHelper h, UUID owner, Squad squad, int x, int z) {
        KenshiMobBase guard = human(h, x, z, FactionId.PLAYER);
        squad.getMembers().add(guard.m_20148_());
        guard.setOwnerUUID(owner);
        guard.setSquadId(squad.getId());
        guard.enterPlayerService();
        return guard;
    }

    /**
     * Undoes beaconWithCage and guardSquad. SettlementGuardDirector.clearAll is static, so it
     * resets director state for every settlement, not just this owner's.
     */
    static void releaseBeacon(ServerLevel level, UUID owner, UUID squadId) {
        TerritoryData.get(level).releaseOwner(owner);
        PlayerSquadData.get(level).removeSquad(owner, squadId);
        SettlementGuardDirector.clearAll();
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void jailGarrisonCagesDownedStranger(GameTestHelper h) {
        Rig r = rig(h, true);
        // The check is retried each tick until it passes or the 400-tick timeout expires.
        h.m_177361_(() -> {
            BlockEntity blockEntity = h.m_177100_().m_7702_(r.cage);
            boolean in = blockEntity instanceof CageBlockEntity be
                    && be.prisoner() == r.downed;
            // A failing check is normally just retried, so cleanup runs only in the last ten ticks
            // before the timeout. This way a failed test still releases its state.
            if (!in && h.m_177436_() >= 390) cleanup(h, r);
            // The failure text reports the carried entity, the escort cage position, the guard's
            // running goals and its path progress, to show where delivery stalled.
            h.m_246336_(in, "пленник не в клетке: несёт " + CarrySystem.carried(r.guard)
                    + ", конвой " + r.guard.escortCagePos
                    + ", стражник " + r.guard.m_20183_()
                    + ", клетка " + r.cage
                    + ", сбит " + r.downed.isDown()
                    + ", цели " + r.guard.f_21345_.m_25386_()
                            .map(g -> g.m_26015_().getClass().getSimpleName()).toList()
                    + ", путь " + (r.guard.m_21573_().m_26570_() == null ? "нет"
                            : r.guard.m_21573_().m_26570_().m_77395_()
                            + " дошёл " + r.guard.m_21573_().m_26570_().m_77403_()));
            // Reached only when the assertion above passes.
            cleanup(h, r);
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 400)
    public static void lawhatUnpaidTaxLeadsToCage(GameTestHelper h) {
        Rig rig = rig(h, false);
        ServerLevel level = h.m_177100_();
        LawAuthority law = LawAuthority.atSettlement(level, rig.owner);
        LawBook court = LawBook.get(level);
        LawCodes code = LawCodes.get(level);
        // A statute that, according to the existing failure messages, taxes wearing a hat-tagged
        // item. Its first step charges 10 and, if that stays unpaid, moves on to a cage step.
        Statute article = new Statute();
        article.name = "Hat tax";
        article.reason = "Hats are taxed";
        article.warnSeconds = 1;
        article.groups.add(new ArrayList<>(List.of(new Cond(Cond.Kind.WORN_HEAD, false, "#alvidor:hat", 0))));
        article.steps.add(new Step(Step.Kind.TAX, 10, 0, Step.Next.UNPAID, 24));
        article.steps.add(new Step(Step.Kind.CAGE, 100, 168, Step.Next.NONE, 0));
        // Assertion failures are RuntimeExceptions, so this catch cleans up the statute, the case
        // and the fixture before rethrowing any setup failure.
        try {
            // A null result counts as success here. The statute is stored with a timestamp one
            // in-game day (24,000 ticks) before the current game time.
            h.m_246336_(code.put(rig.owner, article, level.m_46467_() - 24_000) == null,
                    "статья шляпы не сохранилась");

            rig.downed.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42047_));
            // A witness pass is forced right after equipping the head slot, so a case should
            // already exist in the FIX stage.
            LawWitnesses.observeNow(level, rig.downed);
            LawBook.Case lawCase = court.find(rig.downed.m_20148_(), law.key(), article.id);
            h.m_246336_(lawCase != null && lawCase.stage == LawBook.Stage.FIX,
                    "свидетель не предупредил нарушителя");

            // Setting dueAt to now makes tickDue treat the deadline as passed. The first pass
            // applies the tax step (debt 10), and the second applies the unpaid branch, which
            // should make the human wanted.
            lawCase.dueAt = level.m_46467_();
            LawCourt.tickDue(level);
            h.m_246336_(court.debt(rig.downed.m_20148_(), law.key()) == 10,
                    "не начислилось 10 катов");
            lawCase.dueAt = level.m_46467_();
            LawCourt.tickDue(level);
            h.m_246336_(CrimeData.get(level).isWantedBy(rig.downed.m_20148_(), law),
                    "неуплата не дала розыск");
        } catch (RuntimeException e) {
            code.remove(rig.owner, article.id);
            court.clear(rig.downed.m_20148_());
            cleanup(h, rig);
            throw e;
        }
        h.m_177361_(() -> {
            BlockEntity blockEntity = level.m_7702_(rig.cage);
            boolean imprisoned = blockEntity instanceof CageBlockEntity cage
                    && cage.prisoner() == rig.downed;
            // Same late-cleanup pattern as the first test, plus removal of the statute and the
            // case.
            if (!imprisoned && h.m_177436_() >= 390) {
                code.remove(rig.owner, article.id);
                court.clear(rig.downed.m_20148_());
                cleanup(h, rig);
            }
            h.m_246336_(imprisoned, "стража не доставила нарушителя в клетку");
            code.remove(rig.owner, article.id);
            court.clear(rig.downed.m_20148_());
            cleanup(h, rig);
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 200)
    public static void jailEmptyCodeLeavesDownedLying(GameTestHelper h) {
        Rig r = rig(h, false);
        // Waits until tick 180 so the guards have time to act, then checks once. Cleanup runs
        // before the assertion so it also happens on failure.
        h.m_177306_(180, () -> {
            BlockEntity blockEntity = h.m_177100_().m_7702_(r.cage);
            boolean in = blockEntity instanceof CageBlockEntity be
                    && be.prisoner() != null;
            boolean carried = CarrySystem.carried(r.guard) != null;
            cleanup(h, r);
            // Passes only if the cage is empty and the guard is carrying nothing.
            h.m_277053_(in || carried,
                    "нет приговора, а пленника сажают (в клетке " + in
                            + ", на плече " + carried + ")");
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "lawtreasury", m_177042_ = 60)
    public static void lawTreasuryReceivesPaymentOnceAndFollowsLeadership(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        PlayerFactionData factions = PlayerFactionData.get(level);
        TerritoryData territory = TerritoryData.get(level);
        LawBook book = LawBook.get(level);
        // The judging polity is a random player who owns the beacon. The fake payer stands on the
        // beacon block, where payment is accepted.
        PolityRef judge = PolityRef.player(UUID.randomUUID());
        UUID heir = UUID.randomUUID();
        FakePlayer payer = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "taxpayer"));
        BlockPos beacon = h.m_177449_(new BlockPos(4, FLOOR, 4));
        payer.m_6027_(beacon.m_123341_() + 0.5, beacon.m_123342_(), beacon.m_123343_() + 0.5);
        territory.activate(judge.player(), beacon);
        try {
            // A case placed directly in the PAY stage with a debt of 10, skipping the witness and
            // court steps.
            LawBook.Case tax = book.open(payer.m_20148_(), judge.key(), "hat_tax");
            tax.stage = LawBook.Stage.PAY;
            tax.debt = 10;
            // With an empty wallet, pay returns the error key and must not credit the treasury. A
            // null result means success.
            h.m_246336_("alvidor.law.err.kats".equals(
                            LawPacket.pay(payer, judge)),
                    "оплата прошла с пустым кошельком");
            h.m_246336_(factions.treasuryBalance(judge.player()) == 0,
                    "без оплаты казна пополнилась");

            EconomyHelper.giveKats(payer, 20);
            h.m_246336_(LawPacket.pay(payer, judge) == null, "налог не оплатился у маяка");
            h.m_246336_(EconomyHelper.katBalance(payer) == 10, "списалась неверная сумма");
            h.m_246336_(factions.treasuryBalance(judge.player()) == 10,
                    "10 катов не дошли в казну");
            // After one payment the debt is settled, so a second pay must return an error.
            h.m_246336_(LawPacket.pay(payer, judge) != null, "долг можно оплатить повторно");

            // Round-trips faction data through save and load, so the later leadership checks run
            // on a restored copy. The live object keeps its own 10 kats, which the finally block
            // withdraws.
            PlayerFactionData restored = PlayerFactionData.load(factions.m_7176_(new CompoundTag()));
            h.m_246336_(restored.invite(judge.player(), heir) == PlayerFactionData.InviteResult.OK,
                    "не удалось пригласить наследника");
            restored.acceptInvite(judge.player(), heir);
            // The heir is a plain member at this point, so withdrawing gets nothing.
            h.m_246336_(restored.withdrawTreasury(heir) == 0,
                    "рядовой забрал казну без права");
            h.m_246336_(restored.transferLeadership(judge.player(), heir),
                    "смена главы не состоялась");
            // After the transfer, the balance is no longer held under the old leader. The heir can
            // take the full 10 once and then gets nothing on a second try.
            h.m_246336_(restored.treasuryBalance(judge.player()) == 0,
                    "казна осталась у старого главы");
            h.m_246336_(restored.withdrawTreasury(heir) == 10,
                    "сохранённые деньги не дошли до нового главы");
            h.m_246336_(restored.withdrawTreasury(heir) == 0, "казну можно забрать дважды");
            h.m_177412_();
        } finally {
            // Drains the live treasury, clears the case, releases the beacon and discards the fake
            // player, whether the test passed or failed.
            factions.withdrawTreasury(judge.player());
            book.clear(payer.m_20148_());
            territory.releaseOwner(judge.player());
            payer.m_146870_();
        }
    }
}
