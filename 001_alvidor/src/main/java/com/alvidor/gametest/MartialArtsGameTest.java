/*
 * Checks that a bare fist gets through a raised shield while a weapon does not. Two Holy Nation
 * guards block with a shield in the off hand, and a third target has no shield. Dust Bandits
 * attackers stand two blocks in front of each target: an unarmed boxer and two swordsmen with the
 * same faction melee weapon. After 20 ticks, each attacker faces its target and deals 4 damage.
 * Two control assertions prove that hits land and shields block on this stand before the fist
 * result is judged.
 */
package com.alvidor.gametest;

import com.alvidor.combat.CombatMath;
import com.alvidor.command.KenshiCommand;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class MartialArtsGameTest {

  private static final String PLATFORM = "gametest_platform";

  @GameTest(m_177046_ = PLATFORM, m_177042_ = 100)
  public static void fistGoesThroughShieldWeaponDoesNot(GameTestHelper h) {
    KenshiMobBase fistTarget = guard(h, 1, 1);
    KenshiMobBase bladeTarget = guard(h, 5, 1);
    KenshiMobBase bareTarget = spawn(h, 9, 1);
    bareTarget.setFactionId(FactionId.HOLY_NATION);
    bareTarget.suspendAi(AiSuspension.Reason.SHOWCASE);
    KenshiMobBase boxer = attacker(h, 1, 3, ItemStack.f_41583_);
    ItemStack blade = KenshiCommand.factionMeleeWeapon(
        FactionId.DUST_BANDITS, h.m_177100_().m_213780_());
    KenshiMobBase swordsman = attacker(h, 5, 3, blade);
    // A copy, so the two swordsmen do not hold one and the same ItemStack.
    KenshiMobBase swordsman2 = attacker(h, 9, 3, blade.m_41777_());

    // Checks run 20 ticks after spawning. The first assertion confirms both guards report blocking
    // before any hit is judged.
    h.m_177306_(20L, () -> {
      h.m_246336_(fistTarget.m_21254_() && bladeTarget.m_21254_(),
          "щит не поднят — стенд не мерит");
      // The boxer's main hand is emptied again right before the unarmed check, so the fist hit is
      // measured bare-handed.
      boxer.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
      h.m_246336_(CombatMath.isUnarmed(boxer),
          "боксёр вооружён — стенд не мерит");

      float fistBefore = blood(fistTarget);
      blood(bladeTarget);

      boolean fistHurt = hitFromFront(boxer, fistTarget);
      boolean bladeHurt = hitFromFront(swordsman, bladeTarget);
      boolean bareHurt = hitFromFront(swordsman2, bareTarget);

      h.m_246336_(bareHurt, "контроль: удар оружием по цели без щита не прошёл — удары "
          + "на стенде не доходят вообще");
      h.m_277053_(bladeHurt, "контроль: удар оружием прошёл сквозь поднятый щит — "
          + "щит на стенде не работает");
      // On failure the message shows the guard's blood before and after the hit.
      h.m_246336_(fistHurt, "удар кулаком остановлен щитом (кровь " + fistBefore
          + " → " + blood(fistTarget) + ")");
      h.m_177412_();
    });
  }

  private static float blood(KenshiMobBase m) {
    return m.getLimbs().getBlood();
  }

  /**
   * The attacker looks at the target's eye position, then deals 4 damage from a mob-attack source
   * attributed to it.
   */
  private static boolean hitFromFront(KenshiMobBase attacker, KenshiMobBase target) {
    attacker.m_7618_(EntityAnchorArgument.Anchor.EYES,
        target.m_146892_());
    return target.m_6469_(target.m_269291_().m_269333_(attacker), 4.0F);
  }

  private static KenshiMobBase guard(GameTestHelper h, int x, int z) {
    KenshiMobBase m = spawn(h, x, z);
    m.setFactionId(FactionId.HOLY_NATION);
    m.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
    m.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(Items.f_42740_));
    m.suspendAi(AiSuspension.Reason.SHOWCASE);
    // Yaw, head and body rotation are all set to 0, so the guard faces +Z. The attackers stand at
    // z = 3 against the guards at z = 1, which puts every hit in front of the shield.
    m.m_146922_(0.0F);
    m.m_5616_(0.0F);
    m.f_20883_ = 0.0F;
    m.setBlocking(true);
    return m;
  }

  private static KenshiMobBase attacker(GameTestHelper h, int x, int z, ItemStack weapon) {
    KenshiMobBase m = spawn(h, x, z);
    m.setFactionId(FactionId.DUST_BANDITS);
    m.m_8061_(EquipmentSlot.MAINHAND, weapon);
    m.suspendAi(AiSuspension.Reason.SHOWCASE);
    return m;
  }


  /**
   * Spawns at (x, 2, z) relative to the structure, centred on the block. The mob is marked
   * persistent, and setSimEphemeral(false) is applied before it is added to the level.
   */
  private static KenshiMobBase spawn(GameTestHelper h, int x, int z) {
    ServerLevel level = h.m_177100_();
    KenshiMobBase m = KenshiEntities.HUMAN.get().m_20615_(level);
    h.m_246336_(m != null, "не удалось создать моба");
    BlockPos p = h.m_177449_(new BlockPos(x, 2, z));
    m.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
    m.m_21530_();
    m.setSimEphemeral(false);
    level.m_7967_(m);
    return m;
  }
}
