package com.alvidor.limbo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvidor.TestHost;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.race.KenshiRace;
import com.alvidor.race.Subraces;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** Permadeath and races: every race reads its subrace from data/alvidor/kenshi_races.json
 *  and takes its limbs from it; a death is flagged on the persisted tag and the next respawn always
 *  clears the flag, counting the death only for a player who chose a race and did not leave the End. */
class OneLifeTest {

    @Test
    void racesTakeTheirSubraceFromTheTable() {
        for (KenshiRace r : KenshiRace.values())
            assertNotNull(Subraces.ofProfile(r.profile().id()), r.name());
        assertSame(Subraces.ofProfile("shek_male"), Subraces.ofProfile("shek_female"));
        LimbHealthData bot = KenshiRace.SKELETON.defaultLimbs();
        assertEquals(200f, bot.getMaxHp(LimbType.CHEST));
        assertEquals(200f, bot.getMaxHp(LimbType.LEFT_ARM));      // left side follows the right
        assertEquals(125f, KenshiRace.SHEK_FEMALE.defaultLimbs().getMaxHp(LimbType.RIGHT_LEG));
        assertEquals(100f, KenshiRace.HUMAN.defaultLimbs().getMaxHp(LimbType.HEAD)); // no limbs listed
    }

    @Test
    void deathFlagClearedOnEveryRespawn() throws Exception {
        ServerPlayer sp = TestHost.server(1).join("mortal");
        OneLife.onDeath(new LivingDeathEvent(sp, null));
        assertTrue(persisted(sp).m_128471_("alvidor_died"));
        OneLife.onRespawn(new PlayerEvent.PlayerRespawnEvent(sp, false));   // no race chosen yet
        assertFalse(persisted(sp).m_128471_("alvidor_died"));
        assertEquals(0, PlayerRaceState.deaths(sp));

        persisted(sp).m_128379_("alvidor_race_chosen", true);
        assertTrue(PlayerRaceState.hasChosen(sp));
        OneLife.onDeath(new LivingDeathEvent(sp, null));
        OneLife.onRespawn(new PlayerEvent.PlayerRespawnEvent(sp, true));    // leaving the End
        assertFalse(persisted(sp).m_128471_("alvidor_died"));
        assertEquals(0, PlayerRaceState.deaths(sp));
    }

    private static CompoundTag persisted(ServerPlayer sp) {
        return sp.getPersistentData().m_128469_("PlayerPersisted");
    }
}
