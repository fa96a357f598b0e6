package com.alvidor.factions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.UUID;

import com.alvidor.polity.PolityRef;
import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** Factions: an old or damaged save loads with relations clamped to −100…cap, bad entries skipped and trust seeded once. */
class FactionSaveMigrationTest {

    @Test
    void oldSaveClampsSkipsBadEntriesAndSeedsTrustOnce() {
        UUID p = UUID.randomUUID();
        CompoundTag rel = new CompoundTag(), hn = new CompoundTag();
        hn.m_128405_("SHEK_KINGDOM", -500);
        hn.m_128405_("NOMADS", 900);
        hn.m_128405_("NO_SUCH_FACTION", 5);
        hn.m_128405_("FISHMEN", 80);             // Fishmen are capped at 0
        rel.m_128365_("HOLY_NATION", hn);
        CompoundTag reps = new CompoundTag(), mine = new CompoundTag();
        mine.m_128405_("HOLY_NATION", 40);
        reps.m_128365_(p.toString(), mine);
        reps.m_128365_("not-a-uuid", new CompoundTag());
        CompoundTag old = new CompoundTag();
        old.m_128365_("Relations", rel);
        old.m_128365_("PlayerReps", reps);

        FactionManager m = FactionManager.load(old);
        assertEquals(-100, m.getRelation(FactionId.SHEK_KINGDOM, FactionId.HOLY_NATION));
        assertEquals(100, m.getRelation(FactionId.NOMADS, FactionId.HOLY_NATION));
        assertEquals(0, m.getRelation(FactionId.HOLY_NATION, FactionId.FISHMEN));
        assertEquals(40, m.getPlayerReputation(p, FactionId.HOLY_NATION));
        assertEquals(-50, m.getPlayerReputation(p, FactionId.DUST_BANDITS));   // raider missing from the save
        assertEquals(40, m.trust(PolityRef.player(p), PolityRef.npc(FactionId.HOLY_NATION)));

        // Saved again, the seeding is not repeated: a trust loss stays lost after the next load.
        m.changeTrust(PolityRef.player(p), PolityRef.npc(FactionId.HOLY_NATION), -30);
        FactionManager back = FactionManager.load(m.m_7176_(new CompoundTag()));
        assertEquals(10, back.trust(PolityRef.player(p), PolityRef.npc(FactionId.HOLY_NATION)));
        assertEquals(-100, back.getRelation(FactionId.HOLY_NATION, FactionId.SHEK_KINGDOM));
    }

    @Test
    void oldSaveMigratesLegacyRaiderValueBeforeSeedingTrust() {
        UUID p = UUID.randomUUID();
        CompoundTag reps = new CompoundTag(), mine = new CompoundTag();
        mine.m_128405_("DUST_BANDITS", -10);     // legacy raider default
        reps.m_128365_(p.toString(), mine);
        CompoundTag old = new CompoundTag();
        old.m_128365_("PlayerReps", reps);

        FactionManager m = FactionManager.load(old);
        assertEquals(-50, m.getPlayerReputation(p, FactionId.DUST_BANDITS));
        assertEquals(0, m.trust(PolityRef.player(p), PolityRef.npc(FactionId.DUST_BANDITS)));
    }

    @Test
    void trustGainsAreCappedPerDayAndBandButLossesAreNot() {
        UUID a = UUID.randomUUID(), b = UUID.randomUUID();
        CompoundTag reps = new CompoundTag(), ra = new CompoundTag(), rb = new CompoundTag();
        ra.m_128405_("HOLY_NATION", 28);
        rb.m_128405_("HOLY_NATION", 50);
        reps.m_128365_(a.toString(), ra);
        reps.m_128365_(b.toString(), rb);
        CompoundTag old = new CompoundTag();
        old.m_128365_("PlayerReps", reps);
        FactionManager m = FactionManager.load(old);
        PolityRef pa = PolityRef.player(a), pb = PolityRef.player(b), hn = PolityRef.npc(FactionId.HOLY_NATION);
        assertEquals(2, m.changeTrust(pa, hn, 10));      // 28 stops at the band ceiling 30
        assertEquals(0, m.changeTrust(pa, hn, 1));       // 30-49 allows 2 a day, already used
        assertEquals(0, m.changeTrust(pb, hn, 5));       // 50 and above gains nothing
        assertEquals(-130, m.changeTrust(pa, hn, -200)); // losses are not capped, only clamped at -100
        assertEquals(2, m.changeTrust(pa, hn, 3));       // back below 30: the day's 4 counts the 2 already gained
    }
}
