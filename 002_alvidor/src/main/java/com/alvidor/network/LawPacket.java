package com.alvidor.network;

import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.BodyRules;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.crime.CrimeData;
import com.alvidor.crime.CrimeHandler;
import com.alvidor.crime.LawAuthority;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.citizen.CityCitizenDirector;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.item.EconomyHelper;
import com.alvidor.law.Cond;
import com.alvidor.law.LawBook;
import com.alvidor.law.LawCodes;
import com.alvidor.law.LawCourt;
import com.alvidor.law.LawSubject;
import com.alvidor.law.Statute;
import com.alvidor.polity.Polity;
import com.alvidor.polity.PolityRef;
import com.alvidor.territory.TerritoryData;
import com.alvidor.trade.TradeBook;
import com.alvidor.worldgen.city.CitySites;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The lawbook: the screen asks for the book you are being judged
 * by ({@link Action#READ}), for the law of your point ({@link Action#LAND}), for your
 * open cases ({@link Action#MINE}), saves and deletes statutes ({@link Action#SAVE}
 * / {@link Action#DELETE}, {@code laws} right) and settles your debt
 * ({@link Action#PAY}).
 *
 * <p>The reply carries the whole picture in one go: each statute as written, and
 * the enforced version beside it where it differs, or the cases you owe on, plus
 * whether PvP is blocked for you there.
 * The one snapshot shape serves every view; what a view shows is read from the sections it finds.
 */
public final class LawPacket {
	/** Seconds of limb shock applied when surrendering. */
	static final int SURRENDER_KO_SEC = 75;

	/** Client -> server actions on the lawbook. */
	public enum Action {
		/** Fetch the statutes in force here — {@code key} selects a viewed polity ("": yours). */
		READ,
		/** Fetch the law of your point — where the feet are standing. */
		LAND,
		/** Fetch your open cases and jail ransom. */
		MINE,
		/** Save one edited statute to your own code — {@code data} is a {@code Statute}; needs the laws right. */
		SAVE,
		/** Repeal a statute by id — {@code data.id}. */
		DELETE,
		/** Pay your debt to the authority litigating against you, in this polity — {@code key}. */
		PAY,
		/** Grant or withdraw one right from a rank — {@code data}: {@code rank}, {@code right}, {@code on}. */
		RIGHTS,
		/** Hand over your carried Kats to clear a jail ransom — {@code key} names the owed authority. */
		RANSOM,
		/** Surrender to a nearby guard of the authority you are wanted by: you are knocked out. */
		SURRENDER;
	}

	private LawPacket() {}

	public static void register() {
		KenshiPackets.registerDirected(Request.class, Request::encode, Request::decode, Request::handle,
				NetworkDirection.PLAY_TO_SERVER);
		KenshiPackets.registerDirected(Snapshot.class, Snapshot::encode, Snapshot::decode, Snapshot::handle,
				NetworkDirection.PLAY_TO_CLIENT);
	}

	/**
	 * C2S: an action on the lawbook. {@code key} names the polity it concerns,
	 * {@code ""} for your own.
	 */
	public record Request(Action action, String key, CompoundTag data) {
		public Request(Action action, String key) {
			this(action, key, new CompoundTag());
		}

		static void encode(Request pkt, FriendlyByteBuf buf) {
			// The field order here must match decode: action, then key (at most 64 characters on
			// both sides), then the tag.
			buf.m_130068_(pkt.action).m_130072_(pkt.key, 64).m_130079_(pkt.data);
		}

		static Request decode(FriendlyByteBuf buf) {
			Action action = buf.m_130066_(Action.class);
			String key = buf.m_130136_(64);
			CompoundTag data = buf.m_130260_();
			// A missing tag becomes an empty one, so apply can read absent fields as their
			// defaults (0, false, "").
			return new Request(action, key, data == null ? new CompoundTag() : data);
		}

		static void handle(Request pkt, Supplier<NetworkEvent.Context> supplier) {
			NetworkEvent.Context ctx = supplier.get();
			// The work is queued onto the server thread, and any level access happens only there.
			// A sender that has gone by then is ignored.
			ctx.enqueueWork(() -> {
				ServerPlayer actor = ctx.getSender();
				if (actor != null) pkt.apply(actor);
			});
			ctx.setPacketHandled(true);
		}

		/**
		 * Runs the action and replies with a snapshot; the editing actions
		 * always apply to your own code.
		 */
		private void apply(ServerPlayer actor) {
			ServerLevel level = actor.m_284548_();
			PlayerFactionData factions = PlayerFactionData.get(level);
			PolityRef me = Polity.of(actor);
			// An empty key means your own polity. Any other key is parsed as the polity being
			// viewed.
			PolityRef judge = key.isEmpty() ? me : PolityRef.parse(key);
			/* null on success; otherwise the error translation key. */
			String error = null;

			switch (action) {
				/* Edits always go to your own code. */
				case SAVE, DELETE -> {
					// The key is ignored for edits, so a SAVE or DELETE can never touch another
					// polity's code.
					judge = me;
					if (!factions.may(actor.m_20148_(), PlayerFactionData.Right.LAWS)) {
						error = "alvidor.law.err.permission";
					} else if (action == Action.SAVE) {
						Statute statute = Statute.load(data);
						/* Store polity arguments in their stored-key form. */
						polityArgs(statute, arg -> Polity.storeKey(level, Polity.fromStoreKey(level, arg)));
						LawCodes codes = LawCodes.get(level);
						// && binds tighter than ||. The rule is: an id longer than 64 fails, and a
						// non-empty id must already be in your code. An empty id passes this
						// check.
						if (statute.id.length() > 64 || !statute.id.isEmpty()
								&& codes.code(me).stream().noneMatch(old -> old.id.equals(statute.id))) {
							error = "alvidor.law.err.missing";
						} else {
							error = codes.put(me.player(), statute, level.m_46467_());
							if (error == null) publish(actor, me, statute);
						}
					} else if (!LawCodes.get(level).remove(me.player(), data.m_128461_("id"))) {
						error = "alvidor.law.err.missing";
					}
				}
				/* Rights edit your own faction's rank table. */
				case RIGHTS -> {
					judge = me;
					int rank = data.m_128451_("rank");
					int right = data.m_128451_("right");
					PlayerFactionData.Rank[] ranks = PlayerFactionData.Rank.values();
					PlayerFactionData.Right[] rights = PlayerFactionData.Right.values();
					// Rank 0 is never editable; only indices 1 to length-1 pass. Bad indices stop
					// here before the arrays are indexed and report the same permission error as a
					// refused setRight.
					if (rank <= 0 || rank >= ranks.length || right < 0 || right >= rights.length
							|| !factions.setRight(actor.m_20148_(), ranks[rank], rights[right], data.m_128471_("on"))) {
						error = "alvidor.law.err.permission";
					}
				}
				case PAY -> error = pay(actor, judge);
				case RANSOM -> error = ransom(actor, judge);
				case SURRENDER -> error = surrender(actor, judge);
				// LAND swaps the judge for whoever holds the land at the feet's x/z.
				case LAND -> judge = LawCourt.landAt(level, actor.m_146903_(), actor.m_146907_());
				default -> {
				}
			}
			// Only the acting requests get a feedback line. Every action, failed or not, still
			// gets a fresh snapshot below.
			if (action == Action.SAVE || action == Action.DELETE || action == Action.PAY
					|| action == Action.RIGHTS || action == Action.RANSOM || action == Action.SURRENDER)
				FeedbackPacket.reply(actor, net.minecraft.network.chat.Component.m_237115_(
						error == null ? "alvidor.law.saved" : error), error == null);
			// After paying, ransoming or surrendering, the reply shows your cases so the changed
			// debts are visible.
			boolean cases = action == Action.MINE || action == Action.PAY
					|| action == Action.RANSOM || action == Action.SURRENDER;
			send(actor, judge, cases, action == Action.LAND);
		}
	}

	/**
	 * Announces a saved statute to the saver, to players of the polity or
	 * friendly to it, and to players standing on its land.
	 */
	private static void publish(ServerPlayer actor, PolityRef judge, Statute statute) {
		net.minecraft.server.MinecraftServer server = actor.m_20194_();
		for (ServerPlayer player : server.m_6846_().m_11314_()) {
			PolityRef other = Polity.of(player);
			// A player is skipped unless they are the saver, belong to the judge's polity, are
			// friendly to it, or stand on its land.
			if (player != actor && !other.equals(judge)
					&& !LawCourt.friend(actor.m_284548_(), judge, other)
					&& !LawCourt.onLandOf(player.m_284548_(), judge, player)) continue;
			player.m_213846_(net.minecraft.network.chat.Component.m_237110_(
					"alvidor.law.published", Polity.name(actor.m_284548_(), judge), statute.name,
					net.minecraft.network.chat.Component.m_237115_(statute.enabled
							? "alvidor.law.pending_day" : "alvidor.law.disabled")));
		}
	}

	/**
	 * Settle all your debt to {@code judge}. Only payable near one of its
	 * guards or, for a player polity, near its beacon; a player polity's
	 * fine goes into its treasury.
	 */
	public static String pay(ServerPlayer actor, PolityRef judge) {
		ServerLevel level = actor.m_284548_();
		LawBook book = LawBook.get(level);
		// With no judge the debt counts as zero, so the request ends with no_debt.
		int cost = judge.isNone() ? 0 : book.owed(actor.m_20148_(), judge);
		if (cost <= 0) return "alvidor.law.err.no_debt";
		// The place check comes before any Kats are taken. If the Kats cannot be removed, nothing
		// is deposited or settled, and the debt stays.
		if (!canPay(actor, judge)) return "alvidor.law.err.pay_here";
		if (!EconomyHelper.tryRemoveKats(actor, cost)) return "alvidor.law.err.kats";
		if (judge.isPlayer()) {
			PlayerFactionData.get(level).depositTreasury(judge.player(), cost);
			TradeBook.lawIncome(level, judge.player(), cost);
		}
		book.settleAll(actor.m_20148_(), judge);
		if (judge.isNpc()) FactionManager.get(level).settleDebt(actor.m_20148_(), judge.npc());
		CrimeHandler.syncWanted(level, actor);
		return null;
	}

	/**
	 * Pay the ransom that frees you from {@code judge}'s jail, only while
	 * held in a cage within reach. A player judge's cut goes to its
	 * treasury like any other fine.
	 */
	private static String ransom(ServerPlayer actor, PolityRef judge) {
		ServerLevel level = actor.m_284548_();
		CrimeData crime = CrimeData.get(level);
		int cost = crime.ransom(actor.m_20148_(), judge.law(), level.m_46467_());
		if (cost <= 0) return "alvidor.law.err.no_debt";
		/* The ransom is paid from the cage you are held in. */
		BlockPos pos = actor.m_20183_();
		// Searches a 5×4×5 box around the feet, from two blocks below to one above, which is 100
		// positions. The first cage holding this player ends the search.
		for (BlockPos at : BlockPos.m_121940_(pos.m_7918_(-2, -2, -2), pos.m_7918_(2, 1, 2))) {
			if (!(level.m_7702_(at) instanceof CageBlockEntity cage) || cage.prisoner() != actor) continue;
			// Kats are taken before the treasury deposit and the release, so a failed payment
			// leaves you caged.
			if (!EconomyHelper.tryRemoveKats(actor, cost)) return "alvidor.law.err.kats";
			if (judge.isPlayer()) {
				PlayerFactionData.get(level).depositTreasury(judge.player(), cost);
				TradeBook.lawIncome(level, judge.player(), cost);
			}
			crime.releaseSentence(actor.m_20148_());
			cage.releaseRansom();
			CrimeHandler.syncWanted(level, actor);
			return null;
		}
		return "alvidor.law.err.pay_here";
	}

	/**
	 * Offer yourself as a prisoner: only when wanted (not lethally) by
	 * {@code judge}, near one of its guards, and with a free cage in the
	 * guard's town or on the judge's beacon lands. Pursuers of this law
	 * stand down and you are knocked out.
	 */
	private static String surrender(ServerPlayer actor, PolityRef judge) {
		ServerLevel level = actor.m_284548_();
		LawAuthority law = judge.law();
		CrimeData crime = CrimeData.get(level);
		// A none judge stops here, before its authority is looked up in the crime data.
		if (judge.isNone() || !crime.isWantedBy(actor.m_20148_(), law))
			return "alvidor.law.err.not_wanted";
		if (crime.lethalBy(actor.m_20148_(), law)) return "alvidor.law.err.surrender_lethal";
		if (CageBlockEntity.isImprisoned(actor)) return "alvidor.law.err.already_caged";
		if (BodyRules.isDown(actor)) return "alvidor.law.err.surrender_down";
		KenshiMobBase guard = guardNear(actor, judge);
		if (guard == null) return "alvidor.law.err.surrender_no_guard";
		/* The cell: the first free, non-camp cage of the guard's town or of the judge's beacon lands. */
		CageBlockEntity cage = null;
		CitySites.City city = CrimeHandler.cityOf(level, guard);
		if (city != null) {
			// The squared distance is kept in long. With dx = 50,000, dx² = 2.5×10⁹ would overflow
			// int. The test is strict, so a player exactly on the radius still counts as in town.
			long dx = actor.m_146903_() - city.cx();
			long dz = actor.m_146907_() - city.cz();
			if (dx * dx + dz * dz > (long) city.radius() * city.radius())
				return "alvidor.law.err.surrender_in_town";
			// Only a guard with a town gives the town's cages. For a player judge, the beacon
			// search below runs only when the guard has no town.
			cage = freeCage(CageRegistry.cagesInRadius(level, city.cx(), city.cz(), city.radius(), false));
		} else if (judge.isPlayer()) {
			TerritoryData data = TerritoryData.get(level);
			for (UUID owner : data.beaconOwners()) {
				BlockPos beacon = data.beaconOf(owner);
				if (beacon == null || !Polity.of(level, owner).equals(judge)) continue;
				// Each of the judge's beacons is tried in turn within 64 blocks. The first one
				// with a free cage wins.
				cage = freeCage(CageRegistry.cagesInRadius(level, beacon.m_123341_(), beacon.m_123343_(), 64.0, false));
				if (cage != null) break;
			}
		}
		if (cage == null) return "alvidor.law.err.no_cage";
		/* Whoever is hunting you for this law stops targeting you. */
		for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, actor.m_20191_().m_82400_(48.0),
				mob -> mob.m_5448_() == actor && LawAuthority.ofNpc(level, mob).equals(law)))
			m.m_6710_(null);
		/* Knock out: put the limbs into shock and sync them to the client. */
		KenshiCharacter ch = KenshiCharacter.of(actor);
		LimbHealthData limbs = ch.limbs();
		limbs.triggerShock(SURRENDER_KO_SEC);
		// The shocked limbs are saved first, then sent, so the client shows the knockout state the
		// server holds.
		ch.saveLimbs(limbs);
		KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> actor),
				new PlayerLimbSyncPacket(limbs.toNbt(), -1));
		actor.m_5661_(net.minecraft.network.chat.Component.m_237115_("alvidor.law.surrendered"), false);
		return null;
	}

	/** First cage on a list that is neither occupied nor a camp cage. */
	@org.jetbrains.annotations.Nullable
	private static CageBlockEntity freeCage(java.util.List<CageBlockEntity> cages) {
		for (CageBlockEntity c : cages) if (!c.isOccupied() && !c.isCampCage()) return c;
		return null;
	}

	/**
	 * The nearest living, free guard of {@code judge}'s law within 8 blocks
	 * that can see you; guard-slot citizens and owned NPCs count too.
	 */
	@org.jetbrains.annotations.Nullable
	private static KenshiMobBase guardNear(ServerPlayer actor, PolityRef judge) {
		ServerLevel level = actor.m_284548_();
		// The inflated box is a cube. The squared-distance test of 64 trims it to a true 8-block
		// sphere, and the mob must also see you. Of those left, the nearest by squared distance is
		// returned.
		return level.m_6443_(KenshiMobBase.class, actor.m_20191_().m_82400_(8.0),
				m -> m.m_6084_() && !m.isDown() && !m.isImprisoned()
						&& (m.brain().role() == com.alvidor.entity.npc.BehaviorRole.GUARD
						|| m.brain().guardSlot() >= 0 && CityCitizenDirector.isGuardSlot(m.brain().guardSlot())
						|| m.getOwnerUUID().isPresent())
						&& m.m_20280_(actor) <= 64 && m.m_142582_(actor)
						&& LawAuthority.ofNpc(level, m).equals(judge.law()))
				.stream().min(java.util.Comparator.comparingDouble(m -> m.m_20280_(actor))).orElse(null);
	}

	/** May you pay this judge in person? Near its beacon (player polities) or one of its guards. */
	private static boolean canPay(ServerPlayer actor, PolityRef judge) {
		ServerLevel level = actor.m_284548_();
		TerritoryData data = TerritoryData.get(level);
		if (judge.isPlayer()) for (UUID owner : data.beaconOwners()) {
			BlockPos beacon = data.beaconOf(owner);
			// A squared block distance of 36 means within 6 blocks of a beacon owned by the
			// judge's polity.
			if (beacon != null && beacon.m_123331_(actor.m_20183_()) <= 36
					&& Polity.of(level, owner).equals(judge)) return true;
		}
		// Player polities can also be paid through a guard when no beacon is in reach.
		return guardNear(actor, judge) != null;
	}

	/**
	 * Push the reader a picture: the book or your cases ({@code entries}) and
	 * its context. One snapshot serves every view.
	 */
	public static void send(ServerPlayer actor, PolityRef judge, boolean cases, boolean openLand) {
		ServerLevel level = actor.m_284548_();
		PolityRef me = Polity.of(actor);
		PlayerFactionData factions = PlayerFactionData.get(level);

		net.minecraft.nbt.CompoundTag out = new net.minecraft.nbt.CompoundTag();
		out.m_128359_("key", judge.key());
		out.m_128379_("cases", cases);
		out.m_128379_("openLand", openLand);
		/* The judge's display name, and the game time for the countdowns. */
		out.m_128359_("name", judge.isNone() ? "" : Polity.name(level, judge));
		out.m_128356_("now", level.m_46467_());
		// own decides three things: whether disabled statutes show, whether the rank masks are
		// sent, and whether edit or leader can be true.
		boolean own = me.equals(judge);
		out.m_128379_("own", own);
		// pvpBlocked is the inverse of harmAllowed for this judge and player.
		out.m_128379_("pvpBlocked", !LawCourt.harmAllowed(level, judge, actor));
		/* Editing needs your own book and the laws right, decided here. The rank
		 * rights masks ride along only on your own book. */
		out.m_128379_("edit", own && factions.may(actor.m_20148_(), PlayerFactionData.Right.LAWS));
		out.m_128379_("leader", own && factions.isLeader(actor.m_20148_()));
		// Here me equals judge, so me.player() is the faction whose masks are sent.
		if (own) {
			out.m_128405_("officer", factions.rightsMask(me.player(), PlayerFactionData.Rank.OFFICER));
			out.m_128405_("member", factions.rightsMask(me.player(), PlayerFactionData.Rank.MEMBER));
		}

		net.minecraft.nbt.ListTag entries = new net.minecraft.nbt.ListTag();
		if (cases) {
			CrimeData crime = CrimeData.get(level);
			/* The active jail ransom first, then every open case. */
			LawAuthority sentence = crime.activeSentence(actor.m_20148_(), level.m_46467_());
			int ransom = crime.ransom(actor.m_20148_(), sentence, level.m_46467_());
			if (ransom > 0) {
				net.minecraft.nbt.CompoundTag line = new net.minecraft.nbt.CompoundTag();
				line.m_128359_("authority", sentence.key());
				line.m_128359_("name", sentence.displayName(level).getString());
				line.m_128359_("title", "alvidor.law.ransom");
				line.m_128405_("debt", ransom);
				// due is the remaining game ticks, clamped at 0 once the time has passed.
				line.m_128356_("due", Math.max(0, crime.jailedUntil(actor.m_20148_()) - level.m_46467_()));
				line.m_128379_("ransom", true);
				line.m_128359_("stage", "ransom");
				entries.add(line);
			}
			// add returns false for a judge already seen. That puts each judge's total debt on
			// only its first case line with a debt.
			java.util.HashSet<String> presented = new java.util.HashSet<>();
			for (LawBook.Case entry : LawBook.get(level).of(actor.m_20148_())) {
				// Closed cases are never listed.
				if (entry.stage == LawBook.Stage.DONE) continue;
				net.minecraft.nbt.CompoundTag line = new net.minecraft.nbt.CompoundTag();
				line.m_128359_("authority", entry.judge);
				line.m_128359_("name", Polity.name(level, PolityRef.parse(entry.judge)));
				line.m_128359_("title", entry.title);
				line.m_128359_("stage", entry.stage.name().toLowerCase(java.util.Locale.ROOT));
				line.m_128405_("amount", entry.debt);
				/* The judge's total debt, once, on its first case line with a debt. */
				if (entry.debt > 0 && presented.add(entry.judge))
					line.m_128405_("debt", LawBook.get(level).owed(actor.m_20148_(),
							PolityRef.parse(entry.judge)));
				line.m_128356_("due", Math.max(0, entry.dueAt - level.m_46467_()));
				entries.add(line);
			}
		} else {
			/* The code; at a place, the statutes enforced there. */
			LawCodes codes = LawCodes.get(level);
			long now = level.m_46467_();
			/* The enforced version of a statute rides beside the written one where
			 * the two differ. */
			java.util.HashMap<String, Statute> effective = new java.util.HashMap<>();
			// Keyed by id. If two enforced statutes share an id, the later one wins.
			for (Statute statute : codes.enforced(judge, now)) effective.put(statute.id, statute);
			boolean onLand = LawCourt.onLandOf(level, judge, actor);
			// A place is only looked up for a LAND request. Without one, the whole written code is
			// shown.
			String place = openLand ? LawCourt.placeKeyAt(level, actor.m_146903_(), actor.m_146907_()) : null;
			java.util.List<Statute> shown = place != null
					? codes.enforcedAt(level, judge, place, now) : codes.code(judge);
			for (Statute statute : shown) {
				/* Disabled statutes are shown only in your own book. */
				if (!own && !statute.enabled) continue;
				net.minecraft.nbt.CompoundTag tag = forClient(level, statute);
				// The two are compared by reference. A statute missing from the enforced map falls
				// back to itself and so gets no effective entry.
				Statute live = effective.getOrDefault(statute.id, statute);
				if (live != statute) tag.m_128365_("effective", forClient(level, live));
				/* Whether it applies to you here, decided on the server. */
				tag.m_128379_("matches", !actor.m_7500_() && !actor.m_5833_()
						&& live.active(now) && live.hasState()
						&& LawCourt.applies(level, live, judge, actor, onLand)
						&& LawSubject.matches(level, live, actor, null, judge));
				entries.add(tag);
			}
		}
		out.m_128365_("entries", entries);

		KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> actor), new Snapshot(out));
	}

	/** A copy of the statute with its polity arguments as client keys. */
	private static net.minecraft.nbt.CompoundTag forClient(ServerLevel level, Statute statute) {
		Statute copy = statute.copy();
		polityArgs(copy, arg -> Polity.fromStoreKey(level, arg).key());
		return copy.save();
	}

	/** Rewrite every POLITY argument in place (the token keywords stay). */
	private static void polityArgs(Statute statute, java.util.function.UnaryOperator<String> map) {
		for (List<Cond> group : statute.groups) for (Cond cond : group) {
			// The enemy and player keywords are not polity keys, so they pass through unchanged.
			// Arguments are replaced in place.
			if (cond.kind.arg == Cond.Arg.POLITY && !cond.arg.equals(Cond.POLITY_ENEMY) && !cond.arg.equals(Cond.POLITY_PLAYER))
				cond.arg = map.apply(cond.arg);
		}
	}

	/** S2C: the lawbook snapshot for the screen. */
	public record Snapshot(CompoundTag data) {
		static void encode(Snapshot pkt, FriendlyByteBuf buf) {
			buf.m_130079_(pkt.data);
		}

		static Snapshot decode(FriendlyByteBuf buf) {
			return new Snapshot(buf.m_130260_());
		}

		static void handle(Snapshot pkt, Supplier<NetworkEvent.Context> supplier) {
			// The screen is only reached through onClient, on the client side.
			KenshiPackets.onClient(supplier, () -> com.alvidor.client.ui.law.LawScreen.receive(pkt.data));
		}
	}
}
