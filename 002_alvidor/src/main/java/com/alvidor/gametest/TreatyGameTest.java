/*
 * Game tests that drive the treaty, offer and call logic of `Treaties` against a live server
 * level, using fake players placed on a shared platform template. Each test builds its own
 * polities (a player's polity via `Polity.of`, NPC factions via `PolityRef.npc`) and sets
 * reputations, stances or territory through `FactionManager`, `TerritoryData` and `LawCodes`. It
 * then asserts the outcomes of `propose`, `answer`, `tick`, `onWar` and the checks, reading state
 * back from `TreatyBook`. The world clock is moved forward to age hostility, pacts and calls, and
 * `finally` blocks restore the clock, reputations, stances and live treaties so later tests start
 * from neutral state. The shared `drop` helper discards players and resets the PvP test config.
 */
package com.alvidor.gametest;

import com.alvidor.factions.FactionId;
import com.alvidor.factions.FactionManager;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawLook;
import com.alvidor.polity.PlayerStances;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.polity.PolityStances;
import com.alvidor.polity.treaty.Call;
import com.alvidor.polity.treaty.Offer;
import com.alvidor.polity.treaty.Treaties;
import com.alvidor.polity.treaty.Treaty;
import com.alvidor.polity.treaty.TreatyBook;
import com.alvidor.pvp.PvpConfig;
import com.alvidor.pvp.PvpRules;
import com.alvidor.territory.TerritoryData;
import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the "alvidor" namespace, and with prefixing off the template name is used
 * exactly as written in `PLATFORM` rather than being prefixed with the class name.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class TreatyGameTest {

    /**
     * Structure template name shared by every test in this class.
     */
    private static final String PLATFORM = "gametest_platform";

    /**
     * Creates a fake player with a random UUID, so each call yields a new identity with no earlier
     * reputations, stances or treaties. It is added to the level and placed at the centre (+0.5 on
     * x and z) of the block mapped from test-relative (x, 2, z).
     */
    private static ServerPlayer player(GameTestHelper h, String name, int x, int z) {
        ServerLevel level = h.m_177100_();
        ServerPlayer p = new FakePlayer(level, new GameProfile(UUID.randomUUID(), name));
        level.m_8834_(p);
        BlockPos at = h.m_177449_(new BlockPos(x, 2, z));
        p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
        return p;
    }

    /**
     * Removes the given players and resets the PvP test config, so a mode set by one test, such as
     * OPEN in the player-peace test, does not carry into the next.
     */
    private static void drop(ServerLevel level, ServerPlayer... ps) {
        for (ServerPlayer p : ps) level.m_143261_(p, Entity.RemovalReason.DISCARDED);
        PvpConfig.setForTest(null, 120, 10);
    }

    /**
     * An NPC peace needs enough quiet since the last hostility, a breach ends it, and the breaker
     * loses trust.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyNpcPeaceBreachAndTrust(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer me = player(h, "treaty_me", 2, 2);
        FactionManager fm = FactionManager.get(level);
        FactionId f = FactionId.UNITED_CITIES;
        PolityRef mine = Polity.of(me), theirs = PolityRef.npc(f);
        try {
            // At -50 every PEACE condition passes; this baseline shows that the drop on the next
            // step is what closes the quiet condition.
            fm.setPlayerReputation(me.m_20148_(), f, -50);
            List<Treaties.Check> checks = Treaties.check(level, mine, theirs, Treaty.Type.PEACE);
            h.m_246336_(Treaties.allOk(checks), "условия мира не сошлись: " + checks);

            // A further -1 (to -51) counts as a fresh hostile act, so the "quiet" condition
            // restarts from zero and fails. A TRADE pact is also refused while hostile.
            fm.changePlayerReputation(me.m_20148_(), f, -1);
            Treaties.Check quiet = Treaties.check(level, mine, theirs, Treaty.Type.PEACE).stream()
                    .filter(c -> c.key().equals("quiet")).findFirst().orElseThrow();
            h.m_246336_(!quiet.ok() && quiet.have() == 0, "после вражды мир не закрылся тишиной: " + quiet);
            h.m_246336_(!Treaties.allOk(Treaties.check(level, mine, theirs, Treaty.Type.TRADE)),
                    "пакт при вражде разрешён");

            // Последняя вражда отодвинута в прошлое.
            TreatyBook.get(level).noteHostile(Treaties.keyOf(level, mine), Treaties.keyOf(level, theirs),
                    level.m_46467_() - 96000L);
            // The last hostility is moved back by 96000 ticks (four 24000-tick days), so quiet is
            // satisfied again. A null result from `propose` means signed without an error message;
            // an NPC peace is signed at once, with no offer step.
            h.m_246336_(Treaties.propose(me, theirs, Treaty.Type.PEACE) == null, "мир не подписан");
            // Signing peace lifts the relation to at least zero, and the live treaty is then
            // PEACE.
            h.m_246336_(fm.relation(mine, theirs) >= 0, "после мира отношение ниже нуля: " + fm.relation(mine, theirs));
            Treaty t = Treaties.live(level, mine, theirs);
            h.m_246336_(t != null && t.type == Treaty.Type.PEACE, "договора нет");
            // A second PEACE with the same counterpart returns an error because a live treaty
            // already exists.
            h.m_246336_(Treaties.propose(me, theirs, Treaty.Type.PEACE) != null, "второй мир с тем же подписан");

            // Нарушение: отношение снова падает ниже мира.
            fm.setPlayerReputation(me.m_20148_(), f, -40);
            // Trust is read before `tick`, because breach detection during the tick applies the
            // penalty.
            int trustBefore = fm.trust(mine, theirs);
            // With reputation back at -40, below what peace keeps, `tick` ends the treaty with
            // reason "breach" and lowers the breaker's trust by exactly 10.
            Treaties.tick(level);
            h.m_246336_(Treaties.live(level, mine, theirs) == null, "нарушенный договор жив");
            h.m_246336_(TreatyBook.get(level).byId(t.id).endReason.equals("breach"),
                    "причина конца не «нарушен»: " + TreatyBook.get(level).byId(t.id).endReason);
            h.m_246336_(fm.trust(mine, theirs) == trustBefore - 10,
                    "доверие виновника не упало: " + trustBefore + " -> " + fm.trust(mine, theirs));
        } finally {
            // Reputation is reset to 0 even when an assertion throws, so later tests using this
            // faction start neutral.
            fm.setPlayerReputation(me.m_20148_(), f, 0);
            drop(level, me);
        }
        h.m_177412_();
    }

    /**
     * A peace between two players goes through an offer and acceptance, blocks harm even in OPEN
     * PvP, clears ENEMY stances, survives save/load, and holds during the notice period after a
     * break-up.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyPlayerPeaceBlocksHarmAndStances(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer a = player(h, "treaty_a", 2, 2);
        ServerPlayer b = player(h, "treaty_b", 4, 4);
        FactionManager fm = FactionManager.get(level);
        PolityRef pa = Polity.of(a), pb = Polity.of(b);
        // The returned ids are not used; only the effect of these calls on the player-faction data
        // matters.
        var pfd = com.alvidor.factions.PlayerFactionData.get(level);
        pfd.idOf(a.m_20148_());
        pfd.idOf(b.m_20148_());
        try {
            // OPEN mode is set so that any blocking seen later comes from the treaty alone.
            PvpConfig.setForTest(PvpConfig.Mode.OPEN, 120, 10);
            h.m_246336_(!PvpRules.blocks(a, b), "в OPEN без договора вред заблокирован");

            // An ENEMY stance is enough to refuse a TRADE pact between the two players.
            fm.setStance(a.m_20148_(), b.m_20148_(), PlayerStances.Stance.ENEMY, level.m_46467_());
            h.m_246336_(!Treaties.allOk(Treaties.check(level, pa, pb, Treaty.Type.TRADE)),
                    "пакт при «враг» разрешён");

            // Toward a player polity `propose` only files an offer; null means it was sent.
            // Repeating it returns an error.
            Component sent = Treaties.propose(a, pb, Treaty.Type.PEACE);
            h.m_246336_(sent == null, "предложение мира не ушло: " + (sent == null ? "" : sent.getString()));
            h.m_246336_(Treaties.propose(a, pb, Treaty.Type.PEACE) != null,
                    "второе предложение за сутки прошло");

            String fromA = Treaties.keyOf(level, pa);
            // Offers are matched by the proposer's key; exactly one must exist. The proposer
            // cannot accept it, while the target (b) can.
            List<Offer> offers = TreatyBook.get(level).offers().stream()
                    .filter(o -> o.from.equals(fromA)).toList();
            h.m_246336_(offers.size() == 1, "предложений не одно: " + offers.size());
            h.m_246336_(Treaties.answer(a, offers.get(0).id, true) != null,
                    "своё предложение принято самим собой");
            h.m_246336_(Treaties.answer(b, offers.get(0).id, true) == null, "принятие не прошло");

            // Once accepted, `noHarm` holds and `PvpRules.blocks` refuses harm in both directions,
            // despite OPEN mode.
            h.m_246336_(Treaties.noHarm(level, a.m_20148_(), b.m_20148_()), "договор не запрещает вред");
            h.m_246336_(PvpRules.blocks(a, b) && PvpRules.blocks(b, a), "в OPEN при мире вред не заблокирован");

            // Peace resets the stored stance to NEUTRAL, and while the treaty lives
            // `PolityStances.set` refuses ENEMY with a message.
            h.m_246336_(fm.stances().of(a.m_20148_(), b.m_20148_()) == PlayerStances.Stance.NEUTRAL,
                    "выбор «враг» не снят миром");
            h.m_246336_(PolityStances.set(a, b.m_20148_(), PlayerStances.Stance.ENEMY) != null,
                    "при договоре можно выбрать «враг»");

            // Сохранение и загрузка книги договоров.
            var saved = TreatyBook.get(level).m_7176_(new net.minecraft.nbt.CompoundTag());
            // The book written to NBT must load back with a live treaty and the same number of
            // treaties as the book in the level.
            TreatyBook back = TreatyBook.load(saved);
            h.m_246336_(back.anyLive() && back.all().size() == TreatyBook.get(level).all().size(),
                    "договор не пережил сохранение");

            Treaty t = Treaties.live(level, pa, pb);
            // `breakUp` returning null means it was accepted, but the treaty keeps blocking harm
            // until its end time passes.
            h.m_246336_(Treaties.breakUp(a, t.id) == null, "расторжение не принято");
            h.m_246336_(Treaties.noHarm(level, a.m_20148_(), b.m_20148_()), "расторгаемый договор уже не держит");

            // Срок расторжения истёк.
            t.endsAt = 0;
            // With `endsAt` forced to 0 the notice has already run out, so `tick` finishes the
            // treaty. Harm is then allowed and ENEMY can be chosen again.
            Treaties.tick(level);
            h.m_246336_(!Treaties.noHarm(level, a.m_20148_(), b.m_20148_()) && !PvpRules.blocks(a, b),
                    "кончённый договор держит вред");
            h.m_246336_(PolityStances.set(a, b.m_20148_(), PlayerStances.Stance.ENEMY) == null,
                    "после конца «враг» не выбрать");
        } finally {
            // Clears the stance set during the test, whether or not the checks reached the ENEMY
            // step.
            fm.setStance(a.m_20148_(), b.m_20148_(), PlayerStances.Stance.NEUTRAL, level.m_46467_());
            drop(level, a, b);
        }
        h.m_177412_();
    }

    /**
     * A TRADE pact with an NPC turns on trade, forbids raids on the partner, and must have lasted
     * 7 days before an ALLIANCE can pass.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyNpcPactEffectsAndAllianceGate(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer me = player(h, "treaty_pact", 2, 2);
        FactionManager fm = FactionManager.get(level);
        FactionId f = FactionId.UNITED_CITIES;
        PolityRef mine = Polity.of(me), theirs = PolityRef.npc(f);
        try {
            // Reputation 30 is high enough for a pact but the pact is not yet signed, so trade is
            // off. `raidRefusal` returns null, meaning raids are allowed.
            fm.setPlayerReputation(me.m_20148_(), f, 30);
            h.m_246336_(!Treaties.tradeBetween(level, mine, theirs), "пакт есть до подписи");
            h.m_246336_(Treaties.raidRefusal(level, me.m_20148_(), null, f) == null, "поход закрыт без договора");
            // ALLIANCE is refused while no pact exists; the "pact" check is the failing one.
            List<Treaties.Check> alliance0 = Treaties.check(level, mine, theirs, Treaty.Type.ALLIANCE);
            h.m_246336_(alliance0.stream().anyMatch(c -> c.key().equals("pact") && !c.ok()),
                    "союз без пакта разрешён: " + alliance0);

            Component sent = Treaties.propose(me, theirs, Treaty.Type.TRADE);
            h.m_246336_(sent == null, "пакт не подписан: " + (sent == null ? "" : sent.getString()));
            h.m_246336_(Treaties.tradeBetween(level, mine, theirs), "после подписи пакта нет");
            // With the pact live, `raidRefusal` returns a reason, so raiding the pact partner is
            // refused. The relation is lifted to at least the TRADE signing level in `SIGN_AT`.
            h.m_246336_(Treaties.raidRefusal(level, me.m_20148_(), null, f) != null, "поход на хозяина пакта открыт");
            h.m_246336_(fm.relation(mine, theirs) >= Treaties.SIGN_AT[Treaty.Type.TRADE.ordinal()],
                    "после пакта отношение ниже уровня пакта");

            Treaties.Check alliance = Treaties.check(level, mine, theirs, Treaty.Type.ALLIANCE).stream()
                    .filter(c -> c.key().equals("pact")).findFirst().orElseThrow();
            // A pact signed just now has 0 days toward the 7 the alliance needs.
            h.m_246336_(!alliance.ok() && alliance.have() == 0 && alliance.need() == 7,
                    "условие «пакт, суток» неверно: " + alliance);
            // Пакт подписан задним числом.
            Treaty t = Treaties.live(level, mine, theirs);
            // Moving the signing time back 192000 ticks (8 days) makes have 8 >= need 7, so the
            // "pact" condition passes.
            t.signed -= 192000L;
            Treaties.Check later = Treaties.check(level, mine, theirs, Treaty.Type.ALLIANCE).stream()
                    .filter(c -> c.key().equals("pact")).findFirst().orElseThrow();
            h.m_246336_(later.ok(), "неделя пакта не засчитана: " + later);
        } finally {
            // The pact is ended by setting its state directly and marking the book changed, so it
            // does not persist for later tests.
            Treaty t = Treaties.live(level, mine, theirs);
            if (t != null) { t.state = Treaty.State.ENDED; TreatyBook.get(level).changed(); }
            fm.setPlayerReputation(me.m_20148_(), f, 0);
            drop(level, me);
        }
        h.m_177412_();
    }

    /** Союз, подписанный задним числом. */
    private static Treaty alliance(ServerLevel level, PolityRef a, PolityRef b) {
        // The two keys are ordered so the lower one comes first, giving the pair the same order
        // however the arguments are passed. The treaty is added to the book directly, with no
        // checks, dated 240000 ticks (10 days) back.
        String ka = Treaties.keyOf(level, a), kb = Treaties.keyOf(level, b);
        boolean first = ka.compareTo(kb) <= 0;
        Treaty t = new Treaty(UUID.randomUUID(), first ? ka : kb, first ? kb : ka,
                Treaty.Type.ALLIANCE, level.m_46467_() - 240000L);
        TreatyBook.get(level).add(t);
        return t;
    }

    /** Завершает все живые договоры. */
    private static void endAll(ServerLevel level) {
        // Only live treaties are marked ENDED, and the book is flagged changed once after the
        // loop.
        TreatyBook book = TreatyBook.get(level);
        for (Treaty t : book.all()) if (t.live()) t.state = Treaty.State.ENDED;
        book.changed();
    }

    /**
     * Calls to allies: one call per conflict, help counted from supplies, NPC allies joining by
     * themselves, no calls spawned by a joined ally's war, and no refusal recorded for an ally
     * with no means to help.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyCallByDeedNoCascadeNoPenaltyWithoutMeans(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer ally = player(h, "treaty_ally", 2, 2);
        FactionManager fm = FactionManager.get(level);
        PolityRef me = Polity.of(ally);
        PolityRef victim = PolityRef.npc(FactionId.UNITED_CITIES);
        // A separate attacker for each war, so each `onWar` below creates its own call instead of
        // repeating one.
        FactionId[] attackers = {FactionId.DUST_BANDITS, FactionId.CANNIBALS, FactionId.HIVE_SWARM};
        long t0 = level.m_46467_();
        // Set once the world clock is moved, so `finally` restores it only in that case.
        boolean clock2 = false;
        var pfd = com.alvidor.factions.PlayerFactionData.get(level);
        pfd.idOf(ally.m_20148_());
        try {
            fm.setPlayerReputation(ally.m_20148_(), FactionId.UNITED_CITIES, 60);
            alliance(level, me, victim);

            // The attack on the alliance partner creates one call. Repeating the same
            // attacker/victim pair adds no second call.
            Treaties.onWar(level, PolityRef.npc(attackers[0]), victim);
            TreatyBook book = TreatyBook.get(level);
            h.m_246336_(book.calls().size() == 1, "призыва нет или не один: " + book.calls().size());
            Treaties.onWar(level, PolityRef.npc(attackers[0]), victim);   // тот же конфликт повторно
            h.m_246336_(book.calls().size() == 1, "тот же конфликт призвал дважды");

            Call call = book.calls().get(0);
            // The player ally starts at 0 in `pending`. Supplying 200 to the victim bumps it to 1
            // (counted as help) and drives the relation with the attacker to -35 or lower.
            h.m_246336_(Integer.valueOf(0).equals(call.pending.get(Treaties.keyOf(level, me))),
                    "союзник-игрок не ждёт ответа");
            Treaties.noteSupply(level, me, victim, 200);
            h.m_246336_(Integer.valueOf(1).equals(book.call(call.id).pending.get(Treaties.keyOf(level, me))),
                    "припасы жертве не засчитаны помощью");
            h.m_246336_(fm.relation(me, PolityRef.npc(attackers[0])) <= -35,
                    "после помощи нет вражды к нападающему");

            // An NPC ally of the victim is put straight into the call's `joined` set instead of
            // `pending`.
            PolityRef npcAlly = PolityRef.npc(FactionId.TRADERS_GUILD);
            alliance(level, npcAlly, victim);
            Treaties.onWar(level, PolityRef.npc(attackers[1]), victim);
            Call joinCall = book.calls().stream()
                    .filter(c -> c.attacker.equals(Treaties.keyOf(level, PolityRef.npc(attackers[1])))).findFirst().orElseThrow();
            h.m_246336_(joinCall.joined.contains(Treaties.keyOf(level, npcAlly)), "союзник НПС не вступил");
            int before = book.calls().size();
            // A war between the joined ally and the attacker must not raise a further call, which
            // stops calls from cascading.
            Treaties.onWar(level, npcAlly, PolityRef.npc(attackers[1]));   // война вступившего союзника
            h.m_246336_(book.calls().size() == before, "война призванного породила новый призыв");

            // A third war is started, then the clock is pushed 96000 ticks (4 days) ahead so that
            // `tick` treats the call as overdue.
            Treaties.onWar(level, PolityRef.npc(attackers[2]), victim);
            ((net.minecraft.world.level.storage.ServerLevelData) level.m_6106_()).m_6253_(level.m_46467_() + 96000L);
            clock2 = true;
            Treaties.tick(level);
            // The ally has no territory yet, so the unanswered call records no refusal and the
            // alliance stays ALLIANCE.
            h.m_246336_(Treaties.live(level, me, victim).refusals.isEmpty(), "игроку без отряда и базы засчитали отказ");
            Treaty now = Treaties.live(level, me, victim);
            h.m_246336_(now != null && now.type == Treaty.Type.ALLIANCE, "союз остыл у того, кто помочь не мог");

            // С базой отказ уже засчитывается.
            TerritoryData.get(level).activate(ally.m_20148_(), h.m_177449_(new BlockPos(4, 2, 4)));
            // After a base is activated, an unanswered call on a new war pushed 4 days ahead
            // records exactly one refusal.
            Treaties.onWar(level, PolityRef.npc(FactionId.BLOODRAIDERS), victim);
            ((net.minecraft.world.level.storage.ServerLevelData) level.m_6106_()).m_6253_(level.m_46467_() + 96000L);
            Treaties.tick(level);
            h.m_246336_(Treaties.live(level, me, victim).refusals.size() == 1, "игроку с базой, не помогшему, отказ не записан: "
                    + Treaties.live(level, me, victim).refusals.size());
        } finally {
            // Вернуть часы мира.
            if (clock2) ((net.minecraft.world.level.storage.ServerLevelData) level.m_6106_()).m_6253_(t0);
            // Both reputations touched by the test are reset; the one with the first attacker was
            // lowered when the supply counted as help.
            fm.setPlayerReputation(ally.m_20148_(), attackers[0], 0);
            fm.setPlayerReputation(ally.m_20148_(), FactionId.UNITED_CITIES, 0);
            TerritoryData.get(level).releaseOwner(ally.m_20148_());
            // Ends the alliances created directly by the helper, which no other step closes.
            endAll(level);
            drop(level, ally);
        }
        h.m_177412_();
    }

    /**
     * An NPC offers peace by itself only after enough quiet, never twice in a row, and accepting
     * the offer starts peace.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyNpcOffersPeaceAfterQuiet(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer me = player(h, "treaty_offer", 2, 2);
        FactionManager fm = FactionManager.get(level);
        FactionId f = FactionId.UNITED_CITIES;
        PolityRef mine = Polity.of(me), theirs = PolityRef.npc(f);
        var pfd = com.alvidor.factions.PlayerFactionData.get(level);
        pfd.idOf(me.m_20148_());
        // -1 marks that the clock was never moved, so `finally` leaves it alone.
        long clock = -1;
        try {
            fm.setPlayerReputation(me.m_20148_(), f, -50);
            TreatyBook book = TreatyBook.get(level);
            // The clock is moved 720000 ticks (30 days) ahead so the backdated hostilities below
            // fall after the start of the world.
            clock = level.m_46467_();
            ((net.minecraft.world.level.storage.ServerLevelData) level.m_6106_()).m_6253_(clock + 720_000L);
            long now = level.m_46467_();
            // Hostility 120000 ticks (5 days) ago is too recent, and `npcOffers` files nothing.
            book.noteHostile(Treaties.keyOf(level, mine), Treaties.keyOf(level, theirs), now - 120_000);
            String fk = Treaties.keyOf(level, theirs);
            java.util.function.Supplier<List<Offer>> offersToMe =
                    () -> book.offers().stream().filter(o -> o.from.equals(fk)).toList();
            Treaties.npcOffers(level, book, List.of(me.m_20148_()), now);
            h.m_246336_(offersToMe.get().isEmpty(), "НПС предложила мир раньше срока");

            book.noteHostile(Treaties.keyOf(level, mine), Treaties.keyOf(level, theirs),
                    now - 192000L);
            // With hostility 192000 ticks (8 days) back, one offer from the faction appears. The
            // failure message dumps the checks, the days since the last offer and the relation to
            // help diagnose a mismatch.
            Treaties.npcOffers(level, book, List.of(me.m_20148_()), now);
            h.m_246336_(offersToMe.get().size() == 1, "НПС не предложила мир после затишья: "
                    + offersToMe.get().size() + " " + Treaties.check(level, mine, theirs, Treaty.Type.PEACE)
                    + " lastOffer " + (now - book.lastOffer(fk, Treaties.keyOf(level, mine))) / 24_000
                    + " rel " + fm.relation(mine, theirs));
            // A repeated run at the same time must not add a second offer.
            Treaties.npcOffers(level, book, List.of(me.m_20148_()), now);
            h.m_246336_(offersToMe.get().size() == 1, "НПС предложила мир дважды подряд");

            Offer offer = offersToMe.get().get(0);
            // Accepting the NPC's offer signs peace and lifts the relation to zero or above.
            h.m_246336_(Treaties.answer(me, offer.id, true) == null, "принятие предложения НПС не прошло");
            h.m_246336_(Treaties.live(level, mine, theirs) != null && fm.relation(mine, theirs) >= 0,
                    "мир с НПС не встал");
        } finally {
            // Restores the clock only when it was changed, then ends every live treaty and resets
            // reputation.
            if (clock >= 0) ((net.minecraft.world.level.storage.ServerLevelData) level.m_6106_()).m_6253_(clock);
            endAll(level);
            fm.setPlayerReputation(me.m_20148_(), f, 0);
            drop(level, me);
        }
        h.m_177412_();
    }

    /**
     * Builds a statute with one condition group holding `cond` and a single step of the given
     * kind. `activeFrom` 0 makes it active from the start.
     */
    private static com.alvidor.law.Statute statute(String id, com.alvidor.law.Cond cond,
                                                       com.alvidor.law.Step.Kind step) {
        com.alvidor.law.Statute st = new com.alvidor.law.Statute();
        st.id = id; st.name = "Статья " + id;
        st.groups.add(new java.util.ArrayList<>(List.of(cond)));
        st.steps.add(new com.alvidor.law.Step(step, 0, 1, com.alvidor.law.Step.Next.NONE, 24));
        st.activeFrom = 0;
        return st;
    }

    /**
     * Factions judge a player's law code by what its statutes do: same meaning counts once, a
     * warning is not harsh, and enslavement is judged by doctrine.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
    public static void treatyLawLookByMeaningNotName(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        ServerPlayer me = player(h, "treaty_law", 2, 2);
        LawCodes codes = LawCodes.get(level);
        PolityRef mine = Polity.of(me);
        var pfd = com.alvidor.factions.PlayerFactionData.get(level);
        pfd.idOf(me.m_20148_());
        try {
            // An empty law code gives no bias to any faction.
            h.m_246336_(LawLook.bias(level, FactionId.HOLY_NATION, mine) == 0, "пустой свод даёт поправку");

            var cond = new com.alvidor.law.Cond(com.alvidor.law.Cond.Kind.RACE, false, "skeleton", 0);
            codes.put(me.m_20148_(), statute("a", cond, com.alvidor.law.Step.Kind.CAGE), level.m_46467_());
            // Every statute's `activeFrom` is reset after `put`, so it counts as active whatever
            // start time `put` assigned.
            codes.code(mine).forEach(x -> x.activeFrom = 0);
            // A harsh measure (CAGE) against race "skeleton" gives HOLY_NATION +5,
            // SKELETON_KNIGHTS -8 and TRADERS_GUILD 0.
            h.m_246336_(LawLook.bias(level, FactionId.HOLY_NATION, mine) == 5,
                    "Святая нация не одобрила: " + LawLook.bias(level, FactionId.HOLY_NATION, mine));
            h.m_246336_(LawLook.bias(level, FactionId.SKELETON_KNIGHTS, mine) == -8, "скелеты не осудили");
            h.m_246336_(LawLook.bias(level, FactionId.TRADERS_GUILD, mine) == 0, "фракция без мнения отреагировала");

            // То же условие под другим именем и с другой мерой.
            codes.put(me.m_20148_(), statute("b", new com.alvidor.law.Cond(com.alvidor.law.Cond.Kind.RACE, false, "skeleton", 0),
                    com.alvidor.law.Step.Kind.EXPEL), level.m_46467_());
            codes.code(mine).forEach(x -> x.activeFrom = 0);
            // A second statute with the same condition but another id and measure (EXPEL) leaves
            // HOLY_NATION at 5, since equal practices count once.
            h.m_246336_(LawLook.bias(level, FactionId.HOLY_NATION, mine) == 5, "одинаковые практики посчитаны дважды");

            codes.put(me.m_20148_(), statute("c", new com.alvidor.law.Cond(com.alvidor.law.Cond.Kind.RACE, false, "shek", 0),
                    com.alvidor.law.Step.Kind.WARN), level.m_46467_());
            codes.code(mine).forEach(x -> x.activeFrom = 0);
            // A WARN step against race "shek" leaves SHEK_KINGDOM at 0, because a warning is not
            // counted as a harsh measure.
            h.m_246336_(LawLook.bias(level, FactionId.SHEK_KINGDOM, mine) == 0, "предупреждение сочтено жёсткой мерой");

            codes.put(me.m_20148_(), statute("d", new com.alvidor.law.Cond(com.alvidor.law.Cond.Kind.DID_STEAL, false, "", 0),
                    com.alvidor.law.Step.Kind.ENSLAVE), level.m_46467_());
            codes.code(mine).forEach(x -> x.activeFrom = 0);
            // ENSLAVE for theft gives a negative bias from ANTI_SLAVERS and a positive one from
            // SLAVE_TRADERS.
            h.m_246336_(LawLook.bias(level, FactionId.ANTI_SLAVERS, mine) < 0
                    && LawLook.bias(level, FactionId.SLAVE_TRADERS, mine) > 0, "неволю не оценили по доктринам");

            // Once all four statutes are removed the biases return to 0.
            for (String id : new String[]{"a", "b", "c", "d"}) codes.remove(me.m_20148_(), id);
            h.m_246336_(LawLook.bias(level, FactionId.HOLY_NATION, mine) == 0
                    && LawLook.bias(level, FactionId.ANTI_SLAVERS, mine) == 0, "после отмены статей поправка осталась");
        } finally {
            // Removal is repeated in `finally` so statutes remain out of the code even when a
            // check failed before the removal step.
            for (String id : new String[]{"a", "b", "c", "d"}) codes.remove(me.m_20148_(), id);
            drop(level, me);
        }
        h.m_177412_();
    }
}
