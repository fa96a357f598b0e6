/*
 * Game tests for the friendly-fire settings in FriendlyFactions. A fake player stands on the test
 * platform, human mobs of chosen factions are spawned around it, and the player's toggles decide
 * whether its melee and arrow damage lands. Each test pairs the "must not land" checks with a hit
 * that must land, so a stand where no damage works at all fails instead of passing silently. The
 * respawn test copies state from one fake player to a second one with the same UUID and checks
 * that the settings carried over.
 */
package com.alvidor.gametest;

import com.alvidor.combat.FriendlyFactions;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class FriendlyFireGameTest {

  private static final String PLATFORM = "gametest_platform";
  private static final FactionId FRIEND = FactionId.HOLY_NATION;

  /**
   * Spawns a human at (x, 2, z) relative to the test structure, centred on the block by the +0.5
   * offsets. The mob is spawn-finalised as a COMMAND spawn, then added to the level. This method
   * is package-visible so other tests in the package can reuse it.
   */
  static KenshiMobBase human(GameTestHelper h, int x, int z, FactionId faction) {
    ServerLevel level = h.m_177100_();
    KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
    h.m_246336_(mob != null, "не удалось создать моба");
    BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
    mob.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
    mob.m_6518_(level, level.m_6436_(p), MobSpawnType.COMMAND, null, null);
    level.m_7967_(mob);
    // The faction is written last, after finalisation and adding, so the requested faction is the
    // value the mob ends up with.
    mob.setFactionId(faction);
    return mob;
  }

  /**
   * The player is placed at (4, 2, 4), between the friend at (2, 2) and the stranger at (6, 6).
   * Passing the UUID in lets two players share one identity.
   */
  private static ServerPlayer player(GameTestHelper h, UUID id) {
    ServerPlayer p = new FakePlayer(h.m_177100_(), new GameProfile(id, "friendly_test"));
    BlockPos at = h.m_177449_(new BlockPos(4, 2, 4));
    p.m_6027_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5);
    return p;
  }

  private static ServerPlayer player(GameTestHelper h) { return player(h, UUID.randomUUID()); }

  /**
   * Returns the boolean from the victim's damage call: 4 damage from a player-attack source
   * belonging to p.
   */
  private static boolean meleeLands(ServerPlayer p, KenshiMobBase victim) {
    return victim.m_6469_(p.m_9236_().m_269111_().m_269075_(p), 4.0F);
  }

  /**
   * The arrow is owned by p, so the damage source has the arrow as its direct entity and p as its
   * attacker. The friendly check must resolve that owner for a shot to be stopped.
   */
  private static boolean arrowLands(ServerPlayer p, KenshiMobBase victim) {
    Arrow arrow = new Arrow(EntityType.f_20548_, p.m_9236_());
    arrow.m_5602_(p);
    return victim.m_6469_(p.m_9236_().m_269111_().m_269418_(arrow, p), 4.0F);
  }

  @GameTest(m_177046_ = PLATFORM, m_177043_ = "friendly", m_177042_ = 40)
  public static void friendlyFactionTakesNoDamageFromPlayer(GameTestHelper h) {
    ServerPlayer p = player(h);
    KenshiMobBase friend = human(h, 2, 2, FRIEND);
    KenshiMobBase stranger = human(h, 6, 6, FactionId.DUST_BANDITS);
    FriendlyFactions.set(p, FRIEND, true);

    h.m_277053_(meleeLands(p, friend), "удар клинком прошёл по дружеской фракции");
    h.m_277053_(arrowLands(p, friend), "выстрел прошёл по дружеской фракции");

    // Control hit: if damage against a non-friendly faction fails too, the stand itself is not
    // measuring anything.
    h.m_246336_(meleeLands(p, stranger), "контроль: удар по чужой фракции не прошёл — стенд не мерит");
    h.m_177412_();
  }

  @GameTest(m_177046_ = PLATFORM, m_177043_ = "friendly", m_177042_ = 40)
  public static void ownSquadTakesNoDamageByDefault(GameTestHelper h) {
    ServerPlayer p = player(h);
    KenshiMobBase mine = human(h, 2, 2, FactionId.PLAYER);
    // Owner UUID ties this mob to the player. By default, a hit on one's own squad must not land.
    mine.setOwnerUUID(p.m_20148_());
    h.m_277053_(meleeLands(p, mine), "удар прошёл по собственному бойцу при выключенном «бить своих»");
    FriendlyFactions.setHitsOwnSquad(p, true);
    h.m_246336_(meleeLands(p, mine), "«бить своих» включено, а удар по своему не проходит");
    h.m_177412_();
  }

  @GameTest(m_177046_ = PLATFORM, m_177043_ = "friendly", m_177042_ = 40)
  public static void friendlySettingsSurviveRespawn(GameTestHelper h) {
    UUID id = UUID.randomUUID();
    ServerPlayer p = player(h, id);
    FriendlyFactions.set(p, FRIEND, true);
    FriendlyFactions.setHitsOwnFaction(p, true);

    ServerPlayer reborn = player(h, id);
    // Copies state from p with the flag false, which is the path used for respawn after death
    // rather than the keep-everything path.
    reborn.m_9015_(p, false);

    h.m_246336_(FriendlyFactions.of(reborn).contains(FRIEND), "после возрождения сервер забыл дружескую фракцию");
    h.m_246336_(FriendlyFactions.hitsOwnFaction(reborn), "после возрождения сервер забыл настройку «бить свою фракцию»");

    // The friend is spawned only after the respawn, so the blocked hit depends on reborn's copied
    // settings alone.
    KenshiMobBase friend = human(h, 2, 2, FRIEND);
    h.m_277053_(meleeLands(reborn, friend), "после возрождения удар прошёл по дружеской фракции");
    h.m_177412_();
  }
}
