package com.alvidor.skills;

import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.Dodge;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.HarpoonEntity;
import com.alvidor.item.crossbow.KenshiCrossbowItem;
import com.alvidor.territory.ForeignGround;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * skill xp from gameplay events: blocking, mining, jumping, crossbow shots,
 * sprinting, sneaking and recovering from a knockout, plus the skill-driven
 * bonuses to dig speed, crossbow reload, visibility and sprint speed.
 **/
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillXpHandler {

    /**
     * Not instantiable; every member is static.
     */
    private SkillXpHandler() {}

    // the one-shot-dodge intent lives in Dodge (combat package);
    // these stay as the thin handler-side entry points onto it.
    public static boolean hasDodgePending(UUID playerId) { return Dodge.pending(playerId); }
    public static boolean consumeDodge(UUID playerId)    { return Dodge.consume(playerId); }

    /** the melee skill a weapon item trains, or null if it is not a alvidor weapon. */
    public static @Nullable KenshiSkill weaponClassOf(ItemStack stack) {
        if (stack.m_41619_()) return null;
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only items whose registry namespace is alvidor reach WeaponSpec, which is asked by
        // the path alone.
        if (key == null || !"alvidor".equals(key.m_135827_())) return null;
        return WeaponSpec.skillOf(key.m_135815_());
    }

    /** a blow stopped by a shield: trains both defence and strength. wear is separate. */
    @SubscribeEvent
    public static void onShieldBlock(ShieldBlockEvent event) {
        LivingEntity blocker = event.getEntity();
        if (blocker.m_9236_().m_5776_()) return;
        if (blocker instanceof Player player && (player.m_7500_() || player.m_5833_())) return;
        if (KenshiCharacter.of(blocker) == null) return;
        // the blocked attacker's melee attack scales how much a block is worth.
        Entity shieldAttacker = event.getDamageSource().m_7639_();
        // A non-living or absent attacker counts as level 0. Against a trained blocker this hits
        // the 0.1 floor of solMultiplier: defence 30 against 0 gives 1 - 30 * 0.04 = -0.2, clamped
        // to 0.1, so the defence grant is 0.15 before fatigue.
        int attackerLevel = shieldAttacker instanceof LivingEntity la
                ? EntitySkills.get(la, KenshiSkill.MELEE_ATTACK) : 0;
            // blocking low-skill hits shouldn't max defence: multiply each grant by sol.
            String from = XpFatigue.of(shieldAttacker);
            EntitySkills.addXp(blocker, KenshiSkill.MELEE_DEFENCE, XpFatigue.scale(blocker, KenshiSkill.MELEE_DEFENCE, from, SkillConfig.MD_XP_PER_BLOCK * Skills.solMultiplier(EntitySkills.get(blocker, KenshiSkill.MELEE_DEFENCE), attackerLevel)));
            EntitySkills.addXp(blocker, KenshiSkill.STRENGTH,      XpFatigue.scale(blocker, KenshiSkill.STRENGTH,      from, SkillConfig.STR_XP_SHIELD_BLOCK * Skills.solMultiplier(EntitySkills.get(blocker, KenshiSkill.STRENGTH),      attackerLevel)));
        // wear: blocked blows under 3 damage cost the shield 1 durability.
        float blocked = event.getBlockedDamage();
        // Only players pay wear here, and only for blocked amounts strictly between 0 and 3.
        // Larger blocks cost nothing in this handler.
        if (blocker instanceof ServerPlayer player && blocked > 0.0F && blocked < 3.0F) {
            ItemStack shield = player.m_21211_();
            if (!shield.m_41619_()) shield.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
        }
    }

    /** a block was broken: labouring for any block, strength for logs, ores and
     * pickaxe blocks. {@code LOWEST} so a cancelled break awards nothing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        BlockState state = event.getState();
        // fatigue: the per-action cooldown, material-keyed.
        String mat = XpFatigue.block(state);
        // Labouring is granted before the tag checks, so every broken block pays it even when the
        // strength grant returns early.
        if (Skills.addXp(player, KenshiSkill.LABOURING, XpFatigue.scale(player, KenshiSkill.LABOURING, mat, SkillConfig.LAB_XP_BLOCK)))
            syncSkill(player, KenshiSkill.LABOURING);
        float xp;
        // The first matching tag decides. A block in several of these tags gets only the first
        // amount, and a block in none gives no strength xp.
        if (state.m_204336_(BlockTags.f_13106_)) xp = SkillConfig.STR_XP_LOG;
        else if (state.m_204336_(Tags.Blocks.ORES)) xp = SkillConfig.STR_XP_ORE;
        else if (state.m_204336_(BlockTags.f_144282_)) xp = SkillConfig.STR_XP_STONE;
        else return;
        if (Skills.addXp(player, KenshiSkill.STRENGTH, XpFatigue.scale(player, KenshiSkill.STRENGTH, mat, xp)))
            syncSkill(player, KenshiSkill.STRENGTH);
    }

    /** mining speed rises with labouring. */
    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Player player = event.getEntity();
        if (player.m_7500_() || player.m_5833_()) return;
        // foreign soil gives no bonus: never digging faster here
        if (ForeignGround.isForeign(player)) return;
        int lab = BodyRules.skill(player, KenshiSkill.LABOURING);
        // Multiplies whatever speed is already set. Labouring 50 gives 1 + 9 * 50 / 100 = 5.5x,
        // and labouring 100 gives 10x.
        if (lab > 0) event.setNewSpeed(event.getNewSpeed() * (1.0F + (SkillConfig.LAB_MAX_MULT - 1) * lab / 100.0F));
    }

    /** jumping builds agility, fatigue-scaled per chunk so bunny-hopping in one place pays less. */
    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        if (Skills.addXp(player, KenshiSkill.AGILITY,
                    XpFatigue.scale(player, KenshiSkill.AGILITY, XpFatigue.here(player), SkillConfig.AGI_XP_JUMP)))
            syncSkill(player, KenshiSkill.AGILITY);
    }

    /** a crossbow shot earns crossbow xp when the projectile spawns, no hit required. */
    @SubscribeEvent
    public static void onArrowSpawn(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (event.loadedFromDisk()) return;
        // HarpoonEntity extends AbstractArrow but is not a crossbow shot.
        if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
        if (arrow instanceof HarpoonEntity) return;
        // Only shooters with a KenshiCharacter earn xp. A crossbow in either hand at spawn time
        // counts.
        if (!(arrow.m_19749_() instanceof LivingEntity shooter) || KenshiCharacter.of(shooter) == null) return;
        boolean crossbow = shooter.m_21205_().m_41720_() instanceof CrossbowItem
                || shooter.m_21206_().m_41720_() instanceof CrossbowItem;
        if (!crossbow) return;
        EntitySkills.addXp(shooter, KenshiSkill.CROSSBOWS, XpFatigue.scale(shooter, KenshiSkill.CROSSBOWS, XpFatigue.here(shooter), SkillConfig.XBOW_XP_SHOT));
    }

    /** Quick Loader: level 100 reloads at 2.5x, applied by shortening the
     * crossbow's remaining use duration each tick. */
    @SubscribeEvent
    public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getItem().m_41720_() instanceof CrossbowItem)) return;
        // own crossbow items handle their own reload; applying here would
        // double-apply the stat
        if (event.getItem().m_41720_() instanceof KenshiCrossbowItem) return;
        int lvl = BodyRules.skill(player, KenshiSkill.CROSSBOWS);
        if (lvl <= 0) return;
        // Each tick the remaining duration loses extra ticks on top of the normal one. Level 100
        // removes 1.5 more on average, so 2.5 ticks pass per tick. Level 40 gives bonus 0.6: no
        // whole tick, but a 60% chance of one.
        float bonus = SkillConfig.XBOW_RELOAD_BONUS * lvl / 100.0f; // up to 1.5 extra ticks, paid in whole ticks
        int extra = (int) bonus;
        // The fractional part is paid out by chance, so on average the removal equals bonus.
        if (player.m_217043_().m_188501_() < (bonus - extra)) extra++;
        if (extra > 0) event.setDuration(event.getDuration() - extra);
    }

    /** sneaking players are harder to see with stealth, easier to see in light. */
    @SubscribeEvent
    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!player.m_6144_() || player.m_7500_() || player.m_5833_()) return;
        int stl = BodyRules.skill(player, KenshiSkill.STEALTH);
        int light = player.m_9236_().m_46803_(player.m_20183_());
        // Light 0 gives 0.35 and full light 15 gives 1.0, linear in between.
        double lightF = SkillConfig.STL_LIGHT_FLOOR + (1.0 - SkillConfig.STL_LIGHT_FLOOR) * light / 15.0;
        // Stealth 100 cuts visibility to 0.1, and in darkness to 0.1 * 0.35 = 0.035. Perception
        // below raises it again: a level 50 looker gives 1.5x.
        double mult = (1.0 - SkillConfig.STL_INVIS_MAX * stl / 100.0) * lightF;
        // Perception: +1% per level to noticing a sneaking player
        if (event.getLookingEntity() instanceof KenshiMobBase looker)
            mult *= 1.0 + looker.getSkillLevel(KenshiSkill.PERCEPTION) * SkillConfig.PERC_VIS_PER_LVL;
        event.modifyVisibility(mult);
    }

    /** fixed uuid of the sprint-speed modifier from athletics and agility. */
    private static final UUID ATH_SPEED_UUID = UUID.fromString("7f2c9d64-3b1a-4e8f-9c05-a1b2c3d4e5f6");
    private static final String COMBAT_RECOVERY = "alvidor_combat_recovery";
    private static final String RECOVERY_FOE = "alvidor_recovery_foe";

    /** athletics' share of sprint speed; the curve lives in SkillFacts. */
    public static float athleticsMult(int lvl) { return SkillFacts.athleticsMult(lvl); }

    /** agility's share of sprint speed. */
    public static float agilitySprintMult(int lvl) { return SkillFacts.agilitySprintMult(lvl); }

    /** keeps the sprint-speed modifier at the skill value while sprinting, and removes it otherwise. */
    private static void applySprintSpeed(ServerPlayer player) {
        AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
        if (attr == null) return;
        // MULTIPLY_TOTAL adds amount times the total, so the amount is the combined multiplier
        // minus one. Athletics 1.2 and agility 1.1 give 1.32, stored as 0.32. When not sprinting
        // the target is 0, which removes the modifier.
        double want = player.m_20142_()
                ? athleticsMult(Skills.get(player, KenshiSkill.ATHLETICS))
                        * agilitySprintMult(Skills.get(player, KenshiSkill.AGILITY)) - 1.0
                : 0.0;
        AttributeModifier mod = attr.m_22111_(ATH_SPEED_UUID);
        // The 0.0001 tolerance leaves an unchanged modifier in place instead of replacing it every
        // tick.
        if (Math.abs(want) < 0.0001) {
            if (mod != null) attr.m_22120_(ATH_SPEED_UUID);
        } else if (mod == null || Math.abs(mod.m_22218_() - want) > 0.0001) {
            // The old modifier under the same uuid goes first, so at most one copy is ever
            // attached.
            if (mod != null) attr.m_22120_(ATH_SPEED_UUID);
            attr.m_22118_(new AttributeModifier(ATH_SPEED_UUID, "kenshi_athletics_sprint", want,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /** only damage from a living attacker trains toughness, and not of the f_268745_ damage types. */
    public static boolean trainsToughness(DamageSource source) {
        return source.m_7639_() instanceof LivingEntity
                && !source.m_269533_(DamageTypeTags.f_268745_);
    }

    /** damage landed: remember whether it was combat and how skilled the foe was, for the KO recovery grant. */
    public static void recordRecoveryDamage(LivingEntity e, DamageSource source) {
        // a body already down records nothing new
        if (BodyRules.isDown(e)) return;
        // Each hit overwrites the record, so only the last hit before going down decides the
        // recovery grant.
        e.getPersistentData().m_128379_(COMBAT_RECOVERY, trainsToughness(source));
        if (source.m_7639_() instanceof LivingEntity foe) {
            // Foe skill is the integer mean of melee attack and defence: 31 and 20 give 25.
            int foeSkill = (EntitySkills.get(foe, KenshiSkill.MELEE_ATTACK)
                    + EntitySkills.get(foe, KenshiSkill.MELEE_DEFENCE)) / 2;
            e.getPersistentData().m_128405_(RECOVERY_FOE, foeSkill);
        } else {
            // A hit with no living source also stores combat as false, so recovery grants nothing.
            // The earlier foe is cleared with it.
            e.getPersistentData().m_128473_(RECOVERY_FOE);
        }
    }

    /** recovered from a knockout: strength and toughness xp if it came from combat, scaled by SoL. */
    public static void onKoRecovery(LivingEntity e) {
        // Both keys are read and cleared before the combat check, so a non-combat knockout still
        // wipes the record and nothing carries into the next one.
        boolean combat = e.getPersistentData().m_128471_(COMBAT_RECOVERY);
        e.getPersistentData().m_128473_(COMBAT_RECOVERY);
        boolean knowsFoe = e.getPersistentData().m_128441_(RECOVERY_FOE);
        int foe = e.getPersistentData().m_128451_(RECOVERY_FOE);
        e.getPersistentData().m_128473_(RECOVERY_FOE);
        if (!combat) return;
        // surviving a KO against a weak opponent is worth less: scale both grants by solMultiplier(me, foe).
        float tgh = knowsFoe
                ? Skills.solMultiplier(EntitySkills.get(e, KenshiSkill.TOUGHNESS), foe) : 1.0f;
        float str = knowsFoe
                ? Skills.solMultiplier(EntitySkills.get(e, KenshiSkill.STRENGTH), foe) : 1.0f;
        // Fatigue applies before the SoL factor. Both grants use the shared "ko" key, so frequent
        // knockouts pay less no matter who caused them.
        EntitySkills.addXp(e, KenshiSkill.STRENGTH,  XpFatigue.scale(e, KenshiSkill.STRENGTH,  "ko", SkillConfig.STR_XP_KO_RECOVERY) * str);
        EntitySkills.addXp(e, KenshiSkill.TOUGHNESS, XpFatigue.scale(e, KenshiSkill.TOUGHNESS, "ko", SkillConfig.TGH_XP_KO_RECOVERY) * tgh);
    }

    /** an entity with a pending dodge takes no knockback. */
    @SubscribeEvent
    public static void onKnockBack(LivingKnockBackEvent event) {
        if (Dodge.pending(event.getEntity().m_20148_())) event.setStrength(0.0F);
    }

    /** tick trainers. Athletics: 2s of actual sprint with real ground movement.
     * Stealth: crouch-moving with unaware KenshiMobBase mobs nearby (first eight count). */
    private static final Map<UUID, Integer> STEALTH_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> SPRINT_TICKS = new ConcurrentHashMap<>();
    private static final Map<UUID, double[]> LAST_POS = new ConcurrentHashMap<>();

    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (player.m_7500_() || player.m_5833_()) return;
        UUID id = player.m_20148_();
        // horizontal distance moved since the last tick, squared
        double[] last = LAST_POS.get(id);
        // The first tick after login has no stored position and counts as no movement.
        double movedSq = 0.0;
        if (last != null) {
            double dx = player.m_20185_() - last[0];
            double dz = player.m_20189_() - last[1];
            movedSq = dx * dx + dz * dz;
        }
        LAST_POS.put(id, new double[]{player.m_20185_(), player.m_20189_()});
        // 0.0009 is 0.03 blocks per tick, squared, so sprinting in place earns nothing. The
        // counter is not reset when sprinting stops, so the 40 ticks need not be consecutive.
        if (player.m_20142_() && movedSq > 0.0009) {
            int c = SPRINT_TICKS.merge(id, 1, Integer::sum);
            if (c >= 40) {
                SPRINT_TICKS.put(id, 0);
                if (Skills.addXp(player, KenshiSkill.ATHLETICS,
                        XpFatigue.scale(player, KenshiSkill.ATHLETICS, XpFatigue.here(player), SkillConfig.ATH_XP_PER_GRANT)))
                    syncSkill(player, KenshiSkill.ATHLETICS);
            }
        }
        // Runs every tick, sprinting or not, so the modifier goes away as soon as sprinting ends.
        applySprintSpeed(player);
        // Crouch-moving needs only 0.02 blocks per tick, and sprinting excludes it.
        if (player.m_6144_() && !player.m_20142_() && movedSq > 0.0004) {
            int c = STEALTH_TICKS.merge(id, 1, Integer::sum);
            if (c >= 40) {
                STEALTH_TICKS.put(id, 0);
                int unseen = 0;
                for (KenshiMobBase m : player.m_9236_().m_6443_(KenshiMobBase.class,
                        player.m_20191_().m_82377_(12.0, 6.0, 12.0), mm -> mm.m_6084_() && !mm.isDown())) {
                    // A mob counts only if it passes both checks against the player. Counting
                    // stops at eight, so one grant is at most 8 xp before scaling.
                    if (m.m_5448_() != player && !m.m_21574_().m_148306_(player) && ++unseen >= SkillConfig.STL_XP_SNEAK_CAP_MOBS) break;
                }
                // With no qualifying mob nearby the 40-tick batch is spent without xp.
                if (unseen > 0 && Skills.addXp(player, KenshiSkill.STEALTH,
                        XpFatigue.scale(player, KenshiSkill.STEALTH, XpFatigue.here(player), SkillConfig.STL_XP_SNEAK_GRANT * unseen)))
                    syncSkill(player, KenshiSkill.STEALTH);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // per-player maps: a long-lived server doesn't keep gone players' state.
        if (event.getEntity() instanceof ServerPlayer sp) {
            Dodge.forget(sp.m_20148_());
            SPRINT_TICKS.remove(sp.m_20148_());
            STEALTH_TICKS.remove(sp.m_20148_());
            LAST_POS.remove(sp.m_20148_());
            Skills.evict(sp.m_20148_());
            XpFatigue.forget(sp.m_20148_());
        }
    }

    /** raw grant: adds the xp and syncs the skill if it changed. no fatigue applied. */
    public static void award(ServerPlayer player, KenshiSkill skill, float xp) {
        // Skills.addXp returns false for non-positive xp or a maxed skill, so nothing is synced
        // then.
        if (Skills.addXp(player, skill, xp)) syncSkill(player, skill);
    }

    /** fatigue-keyed grant: an explicit source for the fatigue bucket. */
    public static void award(ServerPlayer player, KenshiSkill skill, float xp, String source) {
        award(player, skill, XpFatigue.scale(player, skill, source, xp));
    }

    private static void syncSkill(ServerPlayer player, KenshiSkill skill) {
        EntitySkills.sync(player, skill);
    }

    /**
     * A ServerPlayer argument resolves to the overload above at compile time. This one forwards
     * only server-side players and ignores the rest.
     */
    private static void syncSkill(Player player, KenshiSkill skill) {
        if (player instanceof ServerPlayer sp) syncSkill(sp, skill);
    }
}
