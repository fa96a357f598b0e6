/*
 * Server-side game tests that call the mod's combat, stamina, skill and packet code directly and
 * then read back player state or decoded data. Each test builds its own FakePlayer or mobs from
 * the helper's level. It calls static handlers such as IncomingHit.onHurt, SkillXpHandler and
 * PlayerStaminaHandler in sequence, then compares toughness level and XP, stamina, block state or
 * a decoded packet with the expected result. A value set in one step, such as recorded recovery
 * damage or stamina, is read by the next step, so call order inside a test matters.
 */
package com.alvidor.gametest;

import com.alvidor.combat.IncomingHit;
import com.alvidor.combat.player.PlayerStamina;
import com.alvidor.combat.player.PlayerStaminaHandler;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.HumanEntity;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.ServerStatsPacket;
import com.alvidor.skills.KenshiSkill;
import com.alvidor.skills.PlayerSkillState;
import com.alvidor.skills.SkillXpHandler;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class ServerUsabilityGameTest {

    /**
     * Every call builds a separate FakePlayer with a fresh random UUID, so the tests never share
     * one player object.
     */
    private static ServerPlayer player(GameTestHelper h) {
        return new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "GuardProbe"));
    }

    // Урон от окружения не должен качать стойкость.
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 20)
    public static void environmentalDamageDoesNotTrainToughness(GameTestHelper h) {
        ServerPlayer p = player(h);
        DamageSources ds = h.m_177100_().m_269111_();

        // Each of four damage sources is applied 50 times at 4.0 damage and then passed through
        // recordRecoveryDamage and onKoRecovery. This exercises both the per-hit path and the
        // recovery path, and afterwards toughness must still be level 0 with exactly 0 XP.
        for (DamageSource src : new DamageSource[]{ds.m_269233_(), ds.m_269387_(), ds.m_269549_(), ds.m_269325_()}) {
            for (int i = 0; i < 50; i++) {
                IncomingHit.onHurt(new LivingHurtEvent(p, src, 4.0F));
            }
            SkillXpHandler.recordRecoveryDamage(p, src);
            SkillXpHandler.onKoRecovery(p);
        }
        // Level and XP are checked together, so a gain is caught whether it shows up as XP or as a
        // level.
        if (PlayerSkillState.getLevel(p, KenshiSkill.TOUGHNESS) != 0
                || PlayerSkillState.getXp(p, KenshiSkill.TOUGHNESS) != 0f) {
            h.m_177284_("environmental damage trained toughness");
        }

        // Контроль: удар моба по-прежнему качает стойкость.
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(h.m_177100_());
        for (int i = 0; i < 20; i++) {
            IncomingHit.onHurt(new LivingHurtEvent(p, ds.m_269333_(mob), 4.0F));
        }
        if (PlayerSkillState.getLevel(p, KenshiSkill.TOUGHNESS) == 0
                && PlayerSkillState.getXp(p, KenshiSkill.TOUGHNESS) == 0f) {
            h.m_177284_("combat no longer trains toughness");
        }

        // Восстановление после КО от боевого урона должно давать бонус.
        float before = PlayerSkillState.getXp(p, KenshiSkill.TOUGHNESS);
        int levelBefore = PlayerSkillState.getLevel(p, KenshiSkill.TOUGHNESS);
        SkillXpHandler.recordRecoveryDamage(p, ds.m_269333_(mob));
        SkillXpHandler.onKoRecovery(p);
        if (PlayerSkillState.getXp(p, KenshiSkill.TOUGHNESS) == before
                && PlayerSkillState.getLevel(p, KenshiSkill.TOUGHNESS) == levelBefore) {
            h.m_177284_("combat recovery lost its bonus");
        }

        h.m_177412_();
    }

    // Щит в любой руке тратит стамину и опускается, когда она кончается.
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 20)
    public static void shieldDrainsInEitherHandAndBreaks(GameTestHelper h) {
        ServerPlayer p = player(h);
        // The finally block calls BlockDefence.forget for this player however the method exits.
        try {
            // Both hands are cleared before the item goes into the tested hand, so the previous
            // iteration's item cannot affect the check for the other hand.
            for (InteractionHand hand : InteractionHand.values()) {
                p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
                p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
                p.m_21008_(hand, new ItemStack(Items.f_42740_));
                p.m_6672_(hand);
                BlockDefence.onBlockStart(p, null);

                // Stamina starts at 20 and one END-phase tick runs. Any result of 20 or more means
                // nothing was drained for this hand.
                PlayerStamina.set(p, 20f);
                PlayerStaminaHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
                if (PlayerStamina.get(p) >= 20f) h.m_177284_("shield costs no stamina in " + hand);

                // пустая стамина должна опустить щит
                PlayerStamina.set(p, 0.01f);
                // From 0.01 stamina, one tick must leave both the player's m_6117_ flag and
                // BlockDefence.isBlocking false, so both block states are checked.
                PlayerStaminaHandler.onPlayerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
                if (p.m_6117_() || BlockDefence.isBlocking(p)) h.m_177284_("empty stamina left shield raised");
            }
            h.m_177412_();
        } finally {
            BlockDefence.forget(p);
        }
    }

    // Пакет статистики сервера переживает запись и чтение без потерь.
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 20)
    public static void serverHoldingKeepsFactionIdentity(GameTestHelper h) {
        UUID faction = UUID.randomUUID();
        // The packet carries an empty first list, one row in each other list, and a random faction
        // UUID in the holding, so the UUID must survive the round trip.
        ServerStatsPacket packet = new ServerStatsPacket(1, 10L, List.of(),
                List.of(new ServerStatsPacket.Holding("Hub", true, "Same name", 1, 7, faction)),
                12.5F,
                List.of(new ServerStatsPacket.ThreatRow("Holy Nation", 0xFFFFFF, 9, 300, 215, 2)),
                List.of(new ServerStatsPacket.PactRow("Holy Nation", "Shek Kingdom, United Cities", 40L)),
                List.of(new ServerStatsPacket.Campaign("Shek Kingdom", 0x884422, "Stack",
                        "alvidor.gui.squads.raid_status.bombard", true)));
        FriendlyByteBuf buf = new net.minecraft.network.FriendlyByteBuf(Unpooled.buffer());
        // The finally block releases the unpooled buffer however the method exits.
        try {
            ServerStatsPacket.encode(packet, buf);
            ServerStatsPacket decoded = ServerStatsPacket.decode(buf);
            // This passes only if ServerStatsPacket's equals compares contents and decode leaves
            // no unread bytes behind.
            if (!decoded.equals(packet) || buf.readableBytes() != 0) h.m_177284_("server directory wire roundtrip failed");
            h.m_177412_();
        } finally {
            buf.release();
        }
    }

    // Стойкость качает только боевой урон, а не урон от окружения.
    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 40)
    public static void mobKoRecoveryNeedsCombat(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        DamageSources ds = level.m_269111_();
        HumanEntity mob = KenshiEntities.HUMAN.get().m_20615_(level);
        HumanEntity attacker = KenshiEntities.HUMAN.get().m_20615_(level);
        try {
            // The spot is computed by m_177449_ from (2, 2, 2). Both mobs are positioned at its
            // x+0.5, z+0.5 centre before m_6518_ and m_7967_ are called.
            BlockPos spot = h.m_177449_(new BlockPos(2, 2, 2));
            for (KenshiMobBase m : new KenshiMobBase[]{mob, attacker}) {
                m.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
                m.m_6518_(level, level.m_6436_(spot), MobSpawnType.COMMAND, null, null);
                level.m_7967_(m);
            }
            // удар моба считается боем
            if (!SkillXpHandler.trainsToughness(ds.m_269333_(attacker))) {
                h.m_177284_("контроль: удар моба не считается боем — стенд не мерит");
            }
            // урон от окружения боем не считается
            if (SkillXpHandler.trainsToughness(ds.m_269325_())) h.m_177284_("кактус считается боем");
            if (SkillXpHandler.trainsToughness(ds.m_269233_())) h.m_177284_("лава считается боем");
            if (SkillXpHandler.trainsToughness(ds.m_269549_())) h.m_177284_("горение считается боем");
            h.m_177412_();
        } finally {
            // Both mobs get m_146870_ in finally, so they are cleaned up even if a check fails.
            mob.m_146870_();
            attacker.m_146870_();
        }
    }
}
