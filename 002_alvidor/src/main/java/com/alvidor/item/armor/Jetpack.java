package com.alvidor.item.armor;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.flight.FactionWings;
import com.alvidor.entity.ai.flight.WingHit;
import com.alvidor.network.JetEnginePacket;
import com.alvidor.network.JetStatePacket;
import com.alvidor.network.KenshiPackets;
import com.alvidor.sound.KenshiSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
* Jetpack flight for Kenshi wing armour.
*
* <p>Any {@code KenshiArmorItem} flagged {@code wings} doubles as a jetpack:
* a fuel-burning engine that spools up while lit, drives the wearer toward
* the gaze, and wears the wings as it flies.
*
* <ul>
*   <li>Flying wears the wings every second; a fall also buckles them in
*       proportion to the drop, while they soften the landing (fall damage ×0.7).</li>
*   <li>A worn vanilla elytra is swapped for faction plates
*       ({@link FactionWings#plates}) carrying over its wear.</li>
* </ul>
*/

@Mod.EventBusSubscriber(modid = "alvidor")
public final class Jetpack {

	private Jetpack() {}

	// ── Tuning ────────────────────────────────────────────────────────────────
	public static final int WING_DURABILITY = 600;

	// ── Thrust tuning ─────────────────────────────────────────────────────────
	/** Ticks to spool the engine up to full burn. */
	public static final int SPOOL_UP_TICKS = 10;
	/** Ticks to spool the engine down from full burn. */
	public static final int SPOOL_DOWN_TICKS = 8;
	/** Seconds of burn one fuel item gives. */
	public static final int SECONDS_PER_FUEL = 8;
	/** Target speed (blocks per tick) at full burn — the cruise ceiling. */
	public static final double THRUST_SPEED = 1.7;

	// ── Runtime state (entity persistent data) ──────
	private static final String T_ON = "KenshiJetOn";
	private static final String T_SPOOL = "KenshiJetSpool";
	/** Burning ticks counted toward spending the next charge second. */
	private static final String T_FUEL = "KenshiJetFuelT";
	/** Charge seconds left, kept in the wings' stack tag. */
	private static final String T_CHARGE = "KenshiJetCharge";

	/**
	 * A wings item of our own: a Kenshi armor piece flagged {@code wings}
	 * — never a vanilla elytra.
	 */
	public static boolean isWings(ItemStack stack) {
		return !stack.m_41619_() && stack.m_41720_() instanceof KenshiArmorItem armor && armor.wings;
	}

	public static boolean wears(LivingEntity e) {
		return isWings(e.m_6844_(EquipmentSlot.CHEST));
	}

	/** Worn, and intact enough to fly — once the wings hit their last durability
	 *  point the thrusters give out until repaired. */
	public static boolean canFly(ItemStack wings, LivingEntity e) {
		// wear caps damage at max minus one, so the wings never break outright. Reaching that cap
		// is what grounds them here.
		return isWings(wings) && wings.m_41773_() < wings.m_41776_() - 1
			&& !WingHit.grounded(wings, e);
	}

	/**
	 * Wings worn together with legs from the valkyrie set.
	 */
	public static boolean fullSet(LivingEntity e) {
		var leg = e.m_6844_(EquipmentSlot.LEGS);
		return wears(e) && leg.m_41720_() instanceof KenshiArmorItem
			&& "valkyrie".equals(KenshiArmors.setOf(
				ForgeRegistries.ITEMS.getKey(leg.m_41720_()).m_135815_()));
	}

	/** The 0..1 engine spool: this client's prediction for its own player, otherwise the synced tag. */
	public static float spool(LivingEntity e) {
		// The client reads its own prediction because the synced tag for its player lags behind
		// the locally driven spool.
		return e.m_9236_().m_5776_() && e.m_19879_() == localPlayerId
			? localSpool : e.getPersistentData().m_128457_(T_SPOOL);
	}

	/** True when this entity's engine is lit. */
	public static boolean engineOn(LivingEntity e) {
		return e.getPersistentData().m_128471_(T_ON);
	}

	/** Server-only: light or cut this entity's engine. Returns the new state. */
	public static boolean setEngine(LivingEntity e, boolean on) {
		// On the client this always reports false, whatever the tag says.
		if (e.m_9236_().m_5776_()) return false; // client keeps its prediction until the tag syncs
		var data = e.getPersistentData();
		boolean asked = on;
		// The engine only lights while gliding with flyable wings and fuel to draw on.
		if (on && (!e.m_21255_() || !canFly(e.m_6844_(EquipmentSlot.CHEST), e) || !hasFuel(e))) on = false;
		boolean was = data.m_128471_(T_ON);
		data.m_128379_(T_ON, on);
		if (on && !was) e.m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(), KenshiSounds.JET_IGNITE.get(),
			net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 0.95f + e.m_217043_().m_188501_() * 0.1f);
		// A cut must also reach the owning client, whose spool is predicted locally (a refused light too).
		if (!on && e instanceof ServerPlayer sp && (was || asked)) cutClient(sp);
		if (was != on) broadcastState(e, on);
		return on;
	}

	/** Announce an engine state to everyone tracking this entity. */
	private static void broadcastState(LivingEntity e, boolean on) {
		KenshiPackets.CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> e),
			new JetStatePacket(e.m_19879_(), on));
	}

	/** Tell the owning client to cut its engine so its predicted spool stops. */
	private static void cutClient(ServerPlayer sp) {
		KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp), new JetEnginePacket(false));
	}

	// ── Fuel ───
	// The charge stored on the worn wings burns first; when it runs out, a fuel
	// item is pulled from the wearer's inventory.

	private static final net.minecraft.resources.ResourceLocation FUEL =
		new net.minecraft.resources.ResourceLocation("alvidor", "fuel");

	/** Fuel left to draw on right now: charge on the worn wings, or a fuel item in the inventory. */
	public static boolean hasFuel(LivingEntity e) {
		var chest = e.m_6844_(EquipmentSlot.CHEST);
		if (chest.m_41782_() && chest.m_41783_().m_128451_(T_CHARGE) > 0) return true;
		return fuelSlot(e, false);
	}

	/** Pull one fuel item out of the wearer's inventory for a fresh charge. */
	private static boolean takeFuel(LivingEntity e) {
		return fuelSlot(e, true);
	}

	/** Walk the wearer's inventory for a fuel item to either test for or pull one.
	 *  Players with instabuild (creative) always have fuel. */
	private static boolean fuelSlot(LivingEntity e, boolean take) {
		// Creative players pass even when take is true, and nothing is consumed.
		if (e instanceof Player p && p.m_150110_().f_35937_) return true;
		// Only players and KenshiMobBase carry an inventory. Any other wearer runs dry once the
		// wing charge is spent.
		net.minecraft.world.Container inv = e instanceof Player p ? p.m_150109_()
			: e instanceof KenshiMobBase kmb ? kmb.getPersonalInventory() : null;
		if (inv == null) return false;
		for (int i = 0; i < inv.m_6643_(); i++) {
			if (!isFuel(inv.m_8020_(i))) continue;
			// Draws from the first fuel slot in index order, one item at a time.
			if (take) { inv.m_8020_(i).m_41774_(1); inv.m_6596_(); }
			return true;
		}
		return false;
	}

	public static boolean isFuel(ItemStack stack) {
		return !stack.m_41619_() && FUEL.equals(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
	}

	/**
	 * Per-tick flight physics for the wearer. Returns whether the wings can fly.
	 *
	 * <p>Server side: advances the 0..1 spool, burns fuel while the engine is lit,
	 * drives mobs toward the gaze, and wears the wings every second.
	 *
	 * <p>Client side: only the client's own player is driven, from the locally
	 * predicted spool.
	 */
	public static boolean flightTick(ItemStack wings, LivingEntity e, int tick) {
		if (!canFly(wings, e)) {
			if (!e.m_9236_().m_5776_()) setEngine(e, false); // cuts the jets + notifies tracking clients
			return false;
		}
		boolean remote;
		float spool;
		if (e.m_9236_().m_5776_()) {
			// A client simulates nothing but its own player; other flyers are synced.
			if (e.m_19879_() != localPlayerId) return true;
			remote = true;
			spool = localSpool; // predicted locally
		} else {
			remote = false;
			var data = e.getPersistentData();
			spool = data.m_128457_(T_SPOOL);
			// The spool rises 0.1 per tick (full in 10 ticks) and falls 0.125 per tick (empty in 8
			// ticks), staying within 0..1.
			spool = data.m_128471_(T_ON)
				? Math.min(1f, spool + 1f / SPOOL_UP_TICKS)
				: Math.max(0f, spool - 1f / SPOOL_DOWN_TICKS);
			data.m_128350_(T_SPOOL, spool);
			// Fuel drains only while lit, not while the spool winds down after a cut.
			if (data.m_128471_(T_ON)) burnFuel(e, wings, data);
		}
		// Who drives motion this tick: the owning client for its player, the server
		// for mobs — never both.
		boolean drives = remote || !(e instanceof Player);
		Vec3 look = e.m_20154_();
		Vec3 vel = e.m_20184_();
		if (drives && spool > 0.01f) {
			// Ease velocity toward the gaze at a speed that scales with spool
			// (0.4→1.0 of THRUST_SPEED), plus a small push along the look.
			double response = 0.5 * spool;
			// Full spool: target 1.7, closing half the gap per tick. The extra 0.1 push settles
			// cruise at 1.9 blocks per tick along the look. At spool 0.5 the target is 1.19 and
			// the response 0.25.
			double speed = THRUST_SPEED * (0.4 + 0.6 * spool);
			e.m_20256_(vel.m_82520_(
				look.f_82479_ * 0.1 * spool + (look.f_82479_ * speed - vel.f_82479_) * response,
				look.f_82480_ * 0.1 * spool + (look.f_82480_ * speed - vel.f_82480_) * response,
				look.f_82481_ * 0.1 * spool + (look.f_82481_ * speed - vel.f_82481_) * response));
		} else if (drives && fullSet(e)) {
			// The full valkyrie set turns existing momentum toward the gaze without thrust.
			double vy = vel.m_82553_();
			if (vy > 0.2) { // only when already moving fast
				double rate = 0.08; // fraction of the gap to the gaze closed per tick
				// Keeps the current speed but steers toward the look, closing 8% of the direction
				// gap per tick.
				e.m_20256_(vel.m_82549_(look.m_82490_(vy).m_82546_(vel).m_82490_(rate)));
			}
		}

		// Lance, strike, particles, sync and wear are server-authoritative. A client driving its
		// own player skips them.
		if (!remote) {
			com.alvidor.mount.CouchedLance.tick(e);
			com.alvidor.mount.AirStrike.tick(e);
			// Spool above 25%: exhaust flame and embers behind the wearer.
			if (spool > 0.25f && e.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl) {
				Vec3 tail = e.m_20182_().m_82520_(0, e.m_20206_() * 0.62, 0).m_82546_(look.m_82490_(0.7));
				sl.m_8767_(ParticleTypes.f_123744_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 2 + (int)(spool * 3), 0.12, 0.12, 0.12, 0.015);
				if (tick % 2 == 0) sl.m_8767_(ParticleTypes.f_123755_, tail.f_82479_, tail.f_82480_, tail.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
			}
			// Every 40 ticks, so at most two seconds pass before a newly tracking client learns
			// the engine is lit.
			if (e.getPersistentData().m_128471_(T_ON) && tick % 40 == 0) {
				broadcastState(e, true); // periodic refresh — keeps late-tracking players (and anything that missed a packet) in sync
			}
			// Wear every second: 2 points above 25% spool, 1 otherwise.
			if ((tick + 1) % 20 == 0) wear(e, wings, spool > 0.25f ? 2 : 1);
		}
		return true;
	}

	/** Tick the fuel drain for a burning engine: every 20 ticks spends one charge second; an empty charge pulls a fresh fuel item worth {@link #SECONDS_PER_FUEL}, or cuts the engine when there is none. */
	private static void burnFuel(LivingEntity e, ItemStack wings, CompoundTag data) {
		// The tick counter lives on the entity and survives cuts, so partial seconds carry over to
		// the next burn.
		int t = data.m_128451_(T_FUEL) + 1;
		if (t < 20) { data.m_128405_(T_FUEL, t); return; }
		data.m_128405_(T_FUEL, 0);
		int left = wings.m_41784_().m_128451_(T_CHARGE);
		if (left <= 0) {
			// A fresh item yields 8, one second is spent at once, and 7 is stored: eight seconds
			// in all.
			if (takeFuel(e)) left = SECONDS_PER_FUEL;
			else { setEngine(e, false); return; } // no charge and no fuel left — the engine cuts out
		}
		wings.m_41784_().m_128405_(T_CHARGE, left - 1);
	}

	private static void wear(LivingEntity e, ItemStack wings, int amount) {
		// Wear stops one short of max damage, so the item is never destroyed by flying.
		int cap = wings.m_41776_() - 1;
		int before = wings.m_41773_();
		wings.m_41721_(Math.min(cap, before + amount));
		// Fires the break effect only on the tick the cap is first reached.
		if (before < cap && wings.m_41773_() >= cap) e.m_21166_(EquipmentSlot.CHEST); // break effect once the wings give out
	}

	/** Entity id of this client's own player. */
	public static volatile int localPlayerId = Integer.MIN_VALUE;
	/** This client's predicted spool (0..1) for its own player. */
	public static volatile float localSpool;

	/**
	 * Swap a worn vanilla elytra for faction wing plates, carrying over its
	 * wear. Mobs that keep their elytra are skipped.
	 */
	public static void replaceElytra(LivingEntity mob) {
		var worn = mob.m_6844_(EquipmentSlot.CHEST);
		if (!worn.m_150930_(Items.f_42741_)) return;
		if (mob instanceof com.alvidor.entity.KenshiMobBase km && km.keepsElytra()) return;
		ItemStack plates = FactionWings.plates();
		// plates() may yield something other than our wings, and then the elytra is left in place.
		if (!isWings(plates)) return; // no faction wings configured
		// Wear is carried over as a fraction, so a half-worn elytra gives half-worn plates. A
		// fully worn one lands at the cap, where canFly already refuses.
		float worn01 = worn.m_41776_() <= 0 ? 0f : (float) worn.m_41773_() / worn.m_41776_();
		plates.m_41721_(Math.min(plates.m_41776_() - 1,
			Math.round(worn01 * plates.m_41776_())));
		mob.m_8061_(EquipmentSlot.CHEST, plates);
		if (mob instanceof com.alvidor.entity.KenshiMobBase km) km.rocketsIssued = false;
	}

	/** Server-side player upkeep: cut the engine when not gliding, periodically
	 *  swap elytra for plates, and reset the spool when not gliding. */
	public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
		// Handles only the END phase and only the server, so the work runs once per tick.
		if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
		if (event.player.m_9236_().m_5776_()) return;
		var player = event.player;
		if (!player.m_21255_() && engineOn(player)) setEngine(player, false); // not gliding, no engine
		if (com.alvidor.util.Pace.due(player, "elytra", 100)) {
			replaceElytra(player);
			var inv = player.m_150109_();
			for (int i = 0; i < inv.m_6643_(); i++) {
				// Elytra carried in the inventory are swapped for plates too.
				if (inv.m_8020_(i).m_150930_(Items.f_42741_)) {
					ItemStack plates = FactionWings.plates();
					// Carried elytra become fresh plates; unlike the worn one, their wear is not
					// carried over.
					if (isWings(plates)) inv.m_6836_(i, plates);
				}
			}
		}
		// Landing with the spool still up means a restart must begin from zero.
		if (!player.m_21255_() && player.getPersistentData().m_128457_(T_SPOOL) > 0f) {
			player.getPersistentData().m_128350_(T_SPOOL, 0f);
		}
	}

	@SubscribeEvent
	public static void onFall(LivingFallEvent event) {
		var e = event.getEntity();
		var wings = e.m_6844_(EquipmentSlot.CHEST);
		// Wear is decided on the server only, so client and server never both apply it.
		if (!isWings(wings) || e.m_9236_().m_5776_()) return; // server-auth wear; client mirrors the result
		event.setDamageMultiplier(event.getDamageMultiplier() * 0.7f);
		// Falls of 4 or less cause no wear. A 10-block fall costs (10 − 4) × 3 = 18 points, while
		// damage is still cut to ×0.7.
		if (event.getDistance() > 4f) wear(e, wings, Math.round((event.getDistance() - 4f) * 3));
	}

	/** Wing wearers take double damage while gliding. */
	@SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
	public static void onHurt(LivingHurtEvent event) {
		var e = event.getEntity();
		// HIGH priority doubles the amount before normal-priority handlers read it.
		if (e.m_21255_() && wears(e)) event.setAmount(event.getAmount() * 2f);
	}
}
