package com.alvidor.skills;

import com.alvidor.carry.CarrySystem;
import com.alvidor.combat.CombatMath;
import com.alvidor.combat.Dodge;
import com.alvidor.combat.WeaponSpec;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.player.PlayerLimbState;
import com.alvidor.combat.swing.BlockDefence;
import com.alvidor.entity.DustStormEntity;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.projectile.BallistaBoltEntity;
import com.alvidor.network.DamageNumberPacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SkillUpdatePacket;
import com.alvidor.stealth.StealthHandler;
import com.alvidor.territory.ForeignGround;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Awards skill XP based on real gameplay actions (you get better by DOING,
 * not by waiting). Also applies practiced-skill gameplay effects (attack
 * damage, break speed, sprint, stealth visibility).
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SkillXpHandler {

	private SkillXpHandler() {}

	public static boolean hasDodgePending(UUID uuid) { return Dodge.pending(uuid); }

	public static boolean consumeDodge(UUID uuid) { return Dodge.consume(uuid); }

	// --- Dodge + XP ---

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onPlayerHurt(LivingHurtEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.m_7500_() || player.m_5833_()) return;

		float damage = event.getAmount();
		// Hits at or below zero, or above 500, leave every multiplier and XP award below
		// untouched.
		if (damage <= 0f || damage > 500f) return;

		// Because this handler runs at HIGHEST priority, its multipliers are applied before later
		// listeners see the amount.
		Entity directAttacker = event.getSource().m_7640_();
		// A direct melee hit: the attacker itself dealt the damage, no projectile in between.
		boolean directMelee = directAttacker != null
				&& directAttacker == event.getSource().m_7639_();

		// A mob attacker hits harder by its strike skill.
		if (directAttacker instanceof KenshiMobBase mobAtk) {
			// The local damage carries each multiplier forward, so TOUGHNESS XP at the end trains
			// on the fully scaled hit.
			float mult = CombatMath.maDamageMult(mobAtk.getSkillLevel(CombatMath.strikeSkill(mobAtk)));
			if (mult != 1f) { damage *= mult; event.setAmount(damage); }
		}
		// A player attacker's strike skill and weapon class scale the hit.
		if (directAttacker instanceof ServerPlayer playerAtk
				&& playerAtk != player && !playerAtk.m_7500_() && !playerAtk.m_5833_()) {
			float mult = strikeMult(playerAtk);
			if (mult != 1f) { damage *= mult; event.setAmount(damage); }
		}
		// AGILITY: each level removes 0.9% of fall damage.
		if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
			// Level 50 keeps 1 - 0.45 = 55% of the fall damage; level 100 keeps 10%.
			int agi = Skills.get(player, KenshiSkill.AGILITY);
			if (agi > 0) {
				damage *= 1f - 0.9f * agi / 100f;
				event.setAmount(damage);
			}
		}
		// Mob arrows (ballista bolts exempt) scale by the shooter's PRECISION_SHOOTING,
		// which trains with range-based XP.
		if (event.getSource().m_7640_() instanceof AbstractArrow arrow
				&& !(arrow instanceof BallistaBoltEntity)
				&& arrow.m_19749_() instanceof KenshiMobBase shooterMob) {
			int ps = shooterMob.getSkillLevel(KenshiSkill.PRECISION_SHOOTING);
			// Level 50 gives 1 + 4.5 = 5.5x damage and level 100 gives 10x; level 0 leaves the hit
			// unchanged.
			float mult = 1f + 9f * ps / 100f;
			damage *= mult;
			event.setAmount(damage);
			float dist = shooterMob.m_20270_(player);
			// XP grows with range: 13 blocks gives (13 - 3) / 5 = 2, and anything under 3.5 blocks
			// gets the 0.1 floor.
			shooterMob.addSkillXp(KenshiSkill.PRECISION_SHOOTING, Math.max(0.1f, (dist - 3f) / 5f));
		}

		if (directMelee) {
			// A successful dodge cancels the hit entirely.
			if (directAttacker instanceof LivingEntity living && Dodge.roll(player, living)) {
				event.setCanceled(true);
				syncSkill(player, KenshiSkill.AGILITY);
				syncSkill(player, KenshiSkill.MELEE_DEFENCE);
				// Dodge popup for the player and everyone tracking them.
				KenshiPackets.CHANNEL.send(
						PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
						new DamageNumberPacket(player.m_20185_(),
								player.m_20186_() + player.m_20206_() * 0.9, player.m_20189_(), -1f, 0xFFFFFF));
				player.m_9236_().m_5594_(null, player.m_20183_(),
						SoundEvents.f_12315_, SoundSource.PLAYERS, 0.5f, 1.1f);
				// A dodged hit returns here, so it trains no mob strike skill, ASSASSINATION or
				// TOUGHNESS.
				return;
			}
			// Taking a melee hit while moving and not blocking trains MELEE_DEFENCE;
			// sprinting counts double.
			if (player.m_20184_().m_165925_() > 0.01 && !BlockDefence.isBlocking(player)) {
				// A sprint hit gives 0.4 XP and a walking hit gives 0.2.
				float moveMult = player.m_20142_() ? 1.0f : 0.5f;
				float xp = 0.4f * moveMult;
				if (Skills.addXp(player, KenshiSkill.MELEE_DEFENCE, xp)) {
					syncSkill(player, KenshiSkill.MELEE_DEFENCE);
				}
			}
		}

		// The attacking mob trains its strike skill, scaled against the player's MELEE_ATTACK.
		if (directAttacker instanceof KenshiMobBase meleeMob && directMelee) {
			KenshiSkill strike = CombatMath.strikeSkill(meleeMob);
			int mobMa = meleeMob.getSkillLevel(strike);
			int playerMa = Skills.get(player, KenshiSkill.MELEE_ATTACK);
			meleeMob.addSkillXp(strike, 1f * Skills.solMultiplier(mobMa, playerMa));
		}

		// ASSASSINATION: a sneaking player striking from outside the victim's view
		// trains the skill and may stun the victim, opposed by the victim's PERCEPTION.
		if (directMelee && directAttacker instanceof ServerPlayer striker && striker != player
				&& striker.m_6144_() && !CarrySystem.isPlayerDown(player)) {
			// seen = the victim faces the striker and has line of sight
			Vec3 toStriker = striker.m_20182_()
					.m_82546_(player.m_20182_());
			double yawRad = Math.toRadians(player.m_146908_());
			Vec3 facing = new Vec3(
					-Math.sin(yawRad), 0, Math.cos(yawRad));
			Vec3 flat = new Vec3(
					toStriker.f_82479_, 0, toStriker.f_82481_);
			// A striker almost straight above or below has no usable horizontal direction and
			// always counts as seen.
			boolean seen = flat.m_82556_() < 1.0e-4
					|| (facing.m_82526_(flat.m_82541_()) > 0.55 && player.m_142582_(striker));
			if (!seen) {
				if (Skills.addXp(striker, KenshiSkill.ASSASSINATION, 3f))
					syncSkill(striker, KenshiSkill.ASSASSINATION);
				int as = Skills.get(striker, KenshiSkill.ASSASSINATION);
				int perc = Skills.get(player, KenshiSkill.PERCEPTION);
				float chance = SkillFacts.assassinationChance(as, perc);
				if (striker.m_217043_().m_188501_() < chance) {
					// stun length shrinks with the victim's TOUGHNESS, never below 30 seconds
					int tgh = Skills.get(player, KenshiSkill.TOUGHNESS);
					// TOUGHNESS 20 gives 60 - 10 = 50 seconds; TOUGHNESS 60 or more gives the
					// 30-second floor.
					int secs = Math.max(30, 60 - tgh / 2);
					LimbHealthData l = PlayerLimbState.get(player);
					// The cause is recorded before the shock, because once the player counts as
					// down recordRecoveryDamage ignores new hits.
					recordRecoveryDamage(player, event.getSource());
					l.triggerShock(secs);
					PlayerLimbState.set(player, l);
					striker.m_5661_(Component.m_237110_(
							"alvidor.msg.stunned", secs), true);
				} else {
					striker.m_5661_(Component.m_237115_(
							"alvidor.msg.no_knockout"), true);
				}
			}
		}

		// TOUGHNESS trains from damage taken, scaled by how wounded the player is.
		LimbHealthData limbs = PlayerLimbState.get(player);
		int tgh = Skills.get(player, KenshiSkill.TOUGHNESS);
		float tghMult = limbs.woundedXpMult(tgh);
		if (trainsToughness(event.getSource())
				&& Skills.addXp(player, KenshiSkill.TOUGHNESS, damage * 0.25f * tghMult)) {
			syncSkill(player, KenshiSkill.TOUGHNESS);
		}
	}

	/**
	 * The weapon skill this stack trains: only this mod's items have one,
	 * looked up by registry path. Null for everything else, fists included.
	 */
	@Nullable
	public static KenshiSkill weaponClassOf(ItemStack stack) {
		if (stack.m_41619_()) return null;
		ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
		if (key != null && "alvidor".equals(key.m_135827_())) {
			return WeaponSpec.skillOf(key.m_135815_());
		}
		return null; // vanilla/other-mod/fists/empty: nothing to train
	}

	/** Damage multiplier for a player striker: strike skill (less any dust storm
	 *  debuff) times the held weapon class skill. */
	static float strikeMult(ServerPlayer p) {
		// The dust storm debuff lowers the effective level but never below 0, and level 0 gives a
		// neutral 1x instead of calling maDamageMult.
		int eff = Math.max(0, Skills.get(p, CombatMath.strikeSkill(p)) - DustStormEntity.meleeDebuffFor(p));
		// The result is the strike multiplier times the weapon-class multiplier, with each factor
		// left at 1 when its level is 0.
		float m = eff > 0 ? CombatMath.maDamageMult(eff) : 1f;
		KenshiSkill wclass = weaponClassOf(p.m_21205_());
		if (wclass != null) {
			int lvl = Skills.get(p, wclass);
			if (lvl > 0) m *= CombatMath.weaponSkillMult(lvl);
		}
		return m;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onMobHurt(LivingHurtEvent event) {
		// Player victims are handled by onPlayerHurt, so this handler only covers non-player
		// targets hit by a player.
		if (event.getEntity() instanceof Player) return;
		if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
		if (player.m_7500_() || player.m_5833_()) return;

		float damage = event.getAmount();
		if (damage <= 0) return;

		Entity directSrc = event.getSource().m_7640_();
		LivingEntity mobTarget = event.getEntity();
		// The opponent level is always the target's own level, for melee and arrow hits alike.
		int mobLevel = EntitySkills.get(mobTarget, KenshiSkill.MELEE_ATTACK);

		// The strike skill trains on every direct melee hit.
		KenshiSkill strike = CombatMath.strikeSkill(player);
		int myMa = Skills.get(player, strike);
		boolean directMelee = directSrc == player;
		if (directMelee && Skills.addXp(player, strike, 1f * Skills.solMultiplier(myMa, mobLevel)))
			syncSkill(player, strike);
		// Axe hits train STRENGTH unless the opponent is more than 20 levels below it.
		if (directMelee && player.m_21205_().m_41720_() instanceof AxeItem) {
			int myStr = Skills.get(player, KenshiSkill.STRENGTH);
			// The XP only counts when the opponent's MELEE_ATTACK is at least the player's
			// STRENGTH minus 20; at STRENGTH 50, an opponent at 30 still trains it but one at 29
			// does not.
			if (mobLevel >= myStr - 20 && Skills.addXp(player, KenshiSkill.STRENGTH, 1.5f))
				syncSkill(player, KenshiSkill.STRENGTH);
		}
		// This runs after the XP awards above, so XP scaling never depends on the boosted damage.
		if (directMelee) event.setAmount(damage * strikeMult(player));
		// The held weapon's class skill trains on direct melee hits.
		if (directMelee) {
			KenshiSkill wclass = weaponClassOf(player.m_21205_());
			if (wclass != null) {
				int lvl = Skills.get(player, wclass);
				if (Skills.addXp(player, wclass, 0.5f * Skills.solMultiplier(lvl, mobLevel)))
					syncSkill(player, wclass);
			}
		}
		// Arrows (ballista bolts exempt) scale by PRECISION_SHOOTING: stronger against
		// enemies, weaker against the player's own mobs. Only non-allied hits train it.
		if (!(directSrc instanceof BallistaBoltEntity) && directSrc instanceof AbstractArrow) {
			int ps = Skills.get(player, KenshiSkill.PRECISION_SHOOTING);
			float mult = 1f + 9f * ps / 100f;
			// An ally is a KenshiMobBase whose owner UUID equals this player's UUID; a mob with no
			// owner is never an ally.
			boolean ally = mobTarget instanceof KenshiMobBase km
					&& km.getOwnerUUID().map(player.m_20148_()::equals).orElse(false);
			// Against allies the hit is divided by the same factor: at level 50, an ally takes
			// 1/5.5 of the damage and anyone else takes 5.5x.
			event.setAmount(ally ? event.getAmount() / mult : event.getAmount() * mult);
			if (!ally) {
				float dist = player.m_20270_(mobTarget);
				float xp = Math.max(0.1f, (dist - 3f) / 5f);
				if (Skills.addXp(player, KenshiSkill.PRECISION_SHOOTING, xp))
					syncSkill(player, KenshiSkill.PRECISION_SHOOTING);
			}
		}
		// ASSASSINATION on a sneak hit against a mob that isn't targeting the player,
		// isn't down, isn't sleeping and hasn't seen the player.
		if (directMelee && player.m_6144_() && mobTarget instanceof KenshiMobBase km
				&& km.m_5448_() != player && !km.isDown() && !km.m_5803_()
				&& !StealthHandler.isSeenWhileSneaking(km, player)) {
			if (Skills.addXp(player, KenshiSkill.ASSASSINATION, 3f))
				syncSkill(player, KenshiSkill.ASSASSINATION);
			int as = Skills.get(player, KenshiSkill.ASSASSINATION);
			int perc = km.getSkillLevel(KenshiSkill.PERCEPTION);
			float chance = SkillFacts.assassinationChance(as, perc);
			if (player.m_217043_().m_188501_() < chance) {
				int tgh = km.getSkillLevel(KenshiSkill.TOUGHNESS);
				// This uses the same stun rule as player victims, but the TOUGHNESS level comes
				// from the mob.
				int secs = Math.max(30, 60 - tgh / 2);
				LimbHealthData l = km.getLimbs();
				l.triggerShock(secs);
				km.setLimbs(l);
				player.m_5661_(Component.m_237110_(
						"alvidor.msg.stunned", secs), true);
			} else {
				player.m_5661_(Component.m_237115_(
						"alvidor.msg.no_knockout"), true);
			}
		}
		// the struck mob trains TOUGHNESS from the damage it takes
		if (mobTarget instanceof KenshiMobBase hitMob) {
			float tghMult = hitMob.getLimbs().woundedXpMult(EntitySkills.get(hitMob, KenshiSkill.TOUGHNESS));
			// This reads the amount after every change above, so it includes strike and arrow
			// scaling.
			hitMob.addSkillXp(KenshiSkill.TOUGHNESS, event.getAmount() * 0.25f * tghMult);
		}
	}

	/**
	 * SKILL: shield training — blocking with a shield trains Melee Defence and
	 * Strength, scaled against the attacker's MELEE_ATTACK.
	 */
	@SubscribeEvent
	public static void onShieldBlock(ShieldBlockEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (player.m_7500_() || player.m_5833_()) return;

		Entity melee = event.getDamageSource().m_7639_();
		int attackerLevel = melee instanceof LivingEntity le ? EntitySkills.get(le, KenshiSkill.MELEE_ATTACK) : 0;
		int myMd = Skills.get(player, KenshiSkill.MELEE_DEFENCE);
		if (Skills.addXp(player, KenshiSkill.MELEE_DEFENCE, 1.5f * Skills.solMultiplier(myMd, attackerLevel)))
			syncSkill(player, KenshiSkill.MELEE_DEFENCE);

		int myStr = Skills.get(player, KenshiSkill.STRENGTH);
		if (Skills.addXp(player, KenshiSkill.STRENGTH, 2f * Skills.solMultiplier(myStr, attackerLevel)))
			syncSkill(player, KenshiSkill.STRENGTH);

		// Small blocked hits still wear the shield by one point of durability.
		float blocked = event.getBlockedDamage();
		// Only blocked hits between 0 and 3 wear the shield here; larger blocked hits are left to
		// whatever else handles durability.
		if (blocked > 0f && blocked < 3f) {
			ItemStack shield = player.m_21211_();
			if (!shield.m_41619_()) {
				// The callback runs only if this damage breaks the shield.
				shield.m_41622_(1, player, p ->
					p.m_21190_(player.m_7655_()));
			}
		}
	}

	/**
	 * SKILL: mob shield training — a KenshiMobBase blocking with a shield trains
	 * Melee Defence and Strength.
	 */
	@SubscribeEvent
	public static void onMobShieldBlock(ShieldBlockEvent event) {
		// This handler shares ShieldBlockEvent with onShieldBlock; each one filters on its own
		// entity type, so neither ever handles the other's case.
		if (!(event.getEntity() instanceof KenshiMobBase mob)) return;
		Entity shieldAtk = event.getDamageSource().m_7639_();
		int attackerMa = shieldAtk instanceof LivingEntity le ? EntitySkills.get(le, KenshiSkill.MELEE_ATTACK) : 0;
		int mobMd = mob.getSkillLevel(KenshiSkill.MELEE_DEFENCE);
		int mobStr = mob.getSkillLevel(KenshiSkill.STRENGTH);
		mob.addSkillXp(KenshiSkill.MELEE_DEFENCE, 1.5f * Skills.solMultiplier(mobMd, attackerMa));
		mob.addSkillXp(KenshiSkill.STRENGTH, 2f * Skills.solMultiplier(mobStr, attackerMa));
	}

	// --- Block breaking: Labouring, Strength ---

	/** Block-break XP: LABOURING gets a flat 0.25 per block; logs, ores and
	 *  pickaxe blocks also train STRENGTH. */
	@SubscribeEvent
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player)) return;
		if (player.m_7500_() || player.m_5833_()) return;

		if (Skills.addXp(player, KenshiSkill.LABOURING, 0.25f))
			syncSkill(player, KenshiSkill.LABOURING);

		float xp;
		BlockState state = event.getState();
		// The first matching tag wins, so a block in more than one tag gets the higher-listed
		// value.
		if (state.m_204336_(BlockTags.f_13106_))       xp = 0.5f;
		else if (state.m_204336_(Tags.Blocks.ORES)) xp = 1.0f;
		else if (state.m_204336_(BlockTags.f_144282_)) xp = 0.1f;
		else return; // other blocks don't train STRENGTH
		if (Skills.addXp(player, KenshiSkill.STRENGTH, xp))
			syncSkill(player, KenshiSkill.STRENGTH);
	}

	// --- Practiced skill gameplay effects ---

	/** Labouring → +9% block break speed per level. */
	@SubscribeEvent
	public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
		Player player = event.getEntity();
		if (player.m_7500_() || player.m_5833_()) return;
		// no Labouring speed bonus on foreign ground
		if (ForeignGround.isForeign(player)) return;
		int lab = Skills.get(player, KenshiSkill.LABOURING);
		// Labouring 10 gives 1 + 0.9 = 1.9x break speed.
		if (lab > 0) event.setNewSpeed(event.getNewSpeed() * (1f + 9f * lab / 100f));
	}

	/** Jumping trains Agility. */
	@SubscribeEvent
	public static void onJump(LivingEvent.LivingJumpEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer p)) return;
		if (p.m_7500_() || p.m_5833_()) return;
		if (Skills.addXp(p, KenshiSkill.AGILITY, 0.35f)) syncSkill(p, KenshiSkill.AGILITY);
	}

	/** Firing an arrow with a crossbow in either hand trains CROSSBOWS (ballista bolts excluded). */
	@SubscribeEvent
	public static void onArrowSpawn(EntityJoinLevelEvent event) {
		if (event.getLevel().m_5776_()) return;
		if (event.loadedFromDisk()) return;
		if (!(event.getEntity() instanceof AbstractArrow arrow)) return;
		if (arrow instanceof BallistaBoltEntity) return;
		if (!(arrow.m_19749_() instanceof ServerPlayer player)) return;
		boolean crossbow = player.m_21205_().m_41720_() instanceof CrossbowItem
				|| player.m_21206_().m_41720_() instanceof CrossbowItem;
		if (!crossbow) return;
		if (Skills.addXp(player, KenshiSkill.CROSSBOWS, 2f)) syncSkill(player, KenshiSkill.CROSSBOWS);
	}

	// Crossbow draw-speed bonus from the CROSSBOWS skill.
	@SubscribeEvent
	public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!(event.getItem().m_41720_() instanceof CrossbowItem)) return;
		int lvl = Skills.get(player, KenshiSkill.CROSSBOWS);
		if (lvl <= 0) return;
		float bonus = 1.5f * lvl / 100f;
		// Level 50 gives 0.75: no whole tick, plus a 75% chance of one. Level 100 gives 1.5: one
		// tick, plus a 50% chance of a second.
		int extra = (int) bonus;
		// the fractional part is a chance for one more tick
		if (player.m_217043_().m_188501_() < (bonus - extra)) extra++;
		if (extra > 0) event.setDuration(event.getDuration() - extra);
	}

	// --- STEALTH: reduces visibility while sneaking, scales with skill level ---

	/** Stealth: reduces mob visibility when sneaking, scales with STEALTH skill
	 *  and light level. Applied only while sneaking. */
	@SubscribeEvent
	public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!player.m_6144_() || player.m_7500_() || player.m_5833_()) return;
		int stl = Skills.get(player, KenshiSkill.STEALTH);
		// Light level: 35% visibility in full darkness, 100% in full light.
		int light = player.m_9236_().m_46803_(player.m_20183_());
		// Light 0 gives 0.35 and light 15 gives 1.0.
		double lightF = 0.35f + 0.65f * (double) light / 15.0;
		// Combine STEALTH skill with light: both multiply to reduce visibility.
		double mult = (1.0 - 0.90f * stl / 100.0) * lightF;
		// PERCEPTION: a more perceptive mob sees a sneaking player better.
		// Multiplies on top of the stealth reduction.
		if (event.getLookingEntity() instanceof KenshiMobBase km) {
			// PERCEPTION 50 multiplies visibility by 1.5, which undoes part of the stealth
			// reduction.
			mult *= 1.0 + km.getSkillLevel(KenshiSkill.PERCEPTION) * 0.01f;
		}
		event.modifyVisibility(mult);
	}

	// Per-player tick counters for sprint and stealth training.
	private static final Map<UUID, Integer> STEALTH_TICKS = new ConcurrentHashMap<>();
	private static final Map<UUID, Integer> SPRINT_TICKS = new ConcurrentHashMap<>();

	/** Tracks last-seen (x,z) per player to detect actual horizontal movement. */
	private static final Map<UUID, double[]> LAST_POS = new ConcurrentHashMap<>();

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		if (!(event.player instanceof ServerPlayer player)) return;
		if (player.m_7500_() || player.m_5833_()) return;

		UUID id = player.m_20148_();

		// --- Horizontal movement detection (shared by sprint + stealth) ---
		double[] last = LAST_POS.get(id);
		// The first tick after login has no earlier position, so movedSq stays 0 and nothing
		// trains on that tick.
		double movedSq = 0;
		if (last != null) {
			double dx = player.m_20185_() - last[0];
			double dz = player.m_20189_() - last[1];
			movedSq = dx * dx + dz * dz;
		}
		// The position is stored every tick, even when nothing trains, so the next tick measures
		// only one tick of movement.
		LAST_POS.put(id, new double[]{ player.m_20185_(), player.m_20189_() });

		// --- ATHLETICS: sprinting ---
		// Sprinting stays set while the key is held even after you stop, so
		// demand a real horizontal displacement.
		if (player.m_20142_() && movedSq > 0.0009) {
			// The counter isn't reset when the player stops moving, so XP comes after 40
			// qualifying ticks in total, not 40 in a row.
			int c = SPRINT_TICKS.merge(id, 1, Integer::sum);
			if (c >= 40) {
				SPRINT_TICKS.put(id, 0);
				if (Skills.addXp(player, KenshiSkill.ATHLETICS, 0.8f))
					syncSkill(player, KenshiSkill.ATHLETICS);
			}
		}
		// This runs every tick, sprinting or not, so the speed modifier is removed as soon as
		// sprinting ends.
		applySprintSpeed(player);

		// --- STEALTH: moving while sneaking ---
		// Trains per nearby mob (up to 8) that neither targets nor sees the player.
		if (player.m_6144_() && !player.m_20142_() && movedSq > 0.0004) {
			int c = STEALTH_TICKS.merge(id, 1, Integer::sum);
			if (c >= 40) {
				STEALTH_TICKS.put(id, 0);
				int unseen = 0;
				for (KenshiMobBase m : player.m_9236_().m_6443_(KenshiMobBase.class,
						player.m_20191_().m_82377_(12, 6, 12),
						candidate -> candidate.m_6084_() && !candidate.isDown())) {
					// Short-circuiting means only mobs that neither target nor see the player are
					// counted, and the loop stops at 8, so one award is at most 8 XP.
					if (m.m_5448_() != player && !m.m_21574_().m_148306_(player) && ++unseen >= 8) break;
				}
				if (unseen > 0 && Skills.addXp(player, KenshiSkill.STEALTH, 1f * unseen))
					syncSkill(player, KenshiSkill.STEALTH);
			}
		}
	}

	private static final UUID ATH_SPEED_UUID = UUID.fromString("7f2c9d64-3b1a-4e8f-9c05-a1b2c3d4e5f6");
	private static final String COMBAT_RECOVERY = "alvidor_combat_recovery";

	/** Sprint speed multiplier from Athletics. */
	public static float athleticsMult(int lvl) { return SkillFacts.athleticsMult(lvl); }

	/** Sprint speed multiplier from Agility. */
	public static float agilitySprintMult(int lvl) { return SkillFacts.agilitySprintMult(lvl); }

	/** Bake Athletics + Agility into the run speed. Removed when the player
	 *  stops sprinting. */
	private static void applySprintSpeed(ServerPlayer player) {
		AttributeInstance attr = player.m_21051_(Attributes.f_22279_);
		if (attr == null) return;
		// want is the combined multiplier minus 1, because MULTIPLY_TOTAL scales by 1 + amount;
		// for example, 1.2 x 1.1 gives 0.32.
		double want = player.m_20142_()
				? athleticsMult(Skills.get(player, KenshiSkill.ATHLETICS))
					* agilitySprintMult(Skills.get(player, KenshiSkill.AGILITY)) - 1.0
				: 0.0;
		AttributeModifier mod = attr.m_22111_(ATH_SPEED_UUID);
		if (Math.abs(want) < 1e-4) {
			if (mod != null) attr.m_22120_(ATH_SPEED_UUID);
		} else if (mod == null || Math.abs(mod.m_22218_() - want) > 1e-4) {
			// The old modifier is removed before the new one is added, because an attribute
			// instance does not accept a second modifier with the same UUID.
			if (mod != null) attr.m_22120_(ATH_SPEED_UUID);
			attr.m_22118_(new AttributeModifier(ATH_SPEED_UUID,
					"kenshi_athletics_sprint", want,
					AttributeModifier.Operation.MULTIPLY_TOTAL));
		}
	}

	/** Whether a hit trains TOUGHNESS: it needs a living attacker and a damage
	 *  type outside the excluded tag. */
	public static boolean trainsToughness(DamageSource source) {
		return source.m_7639_() instanceof LivingEntity
				&& !source.m_269533_(DamageTypeTags.f_268745_);
	}

	/** Remembers whether the hit on a player who isn't down yet came from
	 *  combat. Overwrites per hit — only the LAST source decides the flag. */
	public static void recordRecoveryDamage(Player player, DamageSource source) {
		// Once the player is down, later hits can't overwrite what caused the knockout.
		if (PlayerLimbState.get(player).isDown(Skills.get(player, KenshiSkill.TOUGHNESS))) return;
		player.getPersistentData().m_128379_(COMBAT_RECOVERY,
				trainsToughness(source));
	}

	/** Getting back up from a combat knockout trains Strength and Toughness. */
	public static void onKoRecovery(Player player) {
		// A missing flag reads as false, so a knockout with no recorded combat hit awards nothing.
		boolean combat = player.getPersistentData().m_128471_(COMBAT_RECOVERY);
		// The flag is cleared before any award, so each recorded knockout pays out at most once.
		player.getPersistentData().m_128473_(COMBAT_RECOVERY);
		if (!combat) return;
		if (Skills.addXp(player, KenshiSkill.STRENGTH, 50f) && player instanceof ServerPlayer sp)
			syncSkill(sp, KenshiSkill.STRENGTH);
		if (Skills.addXp(player, KenshiSkill.TOUGHNESS, 25f) && player instanceof ServerPlayer sp)
			syncSkill(sp, KenshiSkill.TOUGHNESS);
	}

	/** No knockback while a dodge is pending. */
	@SubscribeEvent
	public static void onKnockBack(LivingKnockBackEvent event) {
		// This applies to any living entity with a pending dodge, not only players.
		if (Dodge.pending(event.getEntity().m_20148_())) event.setStrength(0f);
	}

	/** Drops all per-player state on logout. */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getEntity() instanceof ServerPlayer sp) {
			Dodge.forget(sp.m_20148_());
			SPRINT_TICKS.remove(sp.m_20148_());
			STEALTH_TICKS.remove(sp.m_20148_());
			LAST_POS.remove(sp.m_20148_());
			// Without these removals the UUID-keyed maps would keep an entry for every player who
			// ever logged in.
			Skills.evict(sp.m_20148_());
		}
	}

	/** Adds skill XP and syncs the skill when addXp reports a change. */
	public static void award(ServerPlayer player, KenshiSkill skill, float xp) {
		if (Skills.addXp(player, skill, xp)) syncSkill(player, skill);
	}

	/** Build + send a skill-update packet for a player. */
	private static void syncSkill(ServerPlayer player, KenshiSkill skill) {
		// The update goes only to the player who owns the skill, not to players tracking them.
		KenshiPackets.CHANNEL.send(
			PacketDistributor.PLAYER.with(() -> player),
			new SkillUpdatePacket(skill, Skills.get(player, skill), Skills.getXpFraction(player, skill)));
	}

	/** Player overload — syncs only when the player is a ServerPlayer. */
	private static void syncSkill(Player player, KenshiSkill skill) {
		if (player instanceof ServerPlayer sp) syncSkill(sp, skill);
	}
}
