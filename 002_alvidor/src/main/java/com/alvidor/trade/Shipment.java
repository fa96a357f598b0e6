/*
 * Holds the mutable record of one polity shipment: its kind and lifecycle state, sender and
 * destination keys, cargo, money counters, items to buy, route-danger and insurance fields, and a
 * receipt of result lines. save writes every field into one CompoundTag and load rebuilds it,
 * mapping legacy kinds, the legacy RECALLED state and a legacy wish list onto current fields.
 * addToHold merges stacks into the cargo. ShipmentBook stores these records by id, and its load
 * skips any entry whose Shipment.load throws a RuntimeException.
 */
package com.alvidor.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One shipment of a polity, stored in {@link ShipmentBook}.
 */
public final class Shipment {
	public final UUID id;

	public enum Kind { GIFT, TRADE, ORDER, PURCHASE, HOME }

	/**
	 * done() is true only for SETTLED and LOST, so ON_ROAD and RETURNING shipments still count as
	 * live.
	 */
	public enum State { ON_ROAD, RETURNING, SETTLED, LOST;
		public boolean done() { return this == SETTLED || this == LOST; }
	}

	public Kind kind = Kind.TRADE;
	/** Polity key of the sender. */
	public String from = "";
	/** Owner of the packed stock, when set. */
	@Nullable public UUID stockOwner;
	/** Destination key. */
	public String to = "";
	public long sent;
	public State state = State.ON_ROAD;
	/** Set when the shipment was recalled. */
	public boolean recalled;

	/** Goods carried. */
	public final List<ItemStack> hold = new ArrayList<>();
	public int kats;

	public int earned;
	public int spent;

	/** Stacks the rider was sent to buy. */
	public final List<ItemStack> buy = new ArrayList<>();

	public boolean trusted;
	public int hired;
	/** Carry capacity in slots. */
	public int slots;

	/** Destination's display name. */
	public String toName = "";
	/** Free-text note; empty means none. */
	public String note = "";
	public long oneWay;

	/** Route danger, 0..1 (see {@link RouteDanger}), and the raiding faction's name. */
	public double danger;
	public String raiders = "";
	public boolean pass;
	public boolean insured;
	public int passFee;
	public int insureFee;
	public int insuredValue;
	public int ambushes, lostValue, legsChecked;
	public int upfront;
	public String raidCity = "";
	/** Receipt line types. */
	public static final int SOLD = 0, BOUGHT = 1, MISSED = 2, UNSOLD = 3;
	/** Why an UNSOLD line sold for nothing. */
	public static final int WHY_NONE = 0, WHY_NO_STOCK = 1, WHY_NO_KATS = 2, WHY_NOT_SOLD = 3;
	/**
	 * type takes one of SOLD, BOUGHT, MISSED or UNSOLD, and why takes one of the WHY_ constants.
	 */
	public record Line(int type, ItemStack stack, int kats, int why) {}
	public final List<Line> receipt = new ArrayList<>();

	public Shipment(UUID id) { this.id = id; }

	/**
	 * Counts items rather than stacks, so stacks of 64 and 10 give 74.
	 */
	public int items() {
		int n = 0;
		for (var s : hold) n += s.m_41613_();
		return n;
	}

	/**
	 * Empty stacks in hold and buy are skipped. Receipt lines are written with whatever stack they
	 * hold, and load drops lines whose stack reads back empty. stockOwner is written only when
	 * set, and load reads it only when the key is present.
	 */
	public CompoundTag save() {
		CompoundTag t = new CompoundTag();
		t.m_128362_("id", id);
		t.m_128359_("kind", kind.name());
		t.m_128359_("from", from);
		if (stockOwner != null) t.m_128362_("stockOwner", stockOwner);
		t.m_128359_("to", to);
		t.m_128356_("sent", sent);
		t.m_128359_("state", state.name());
		ListTag h = new ListTag();
		for (var s : hold) if (!s.m_41619_()) h.add(s.m_41739_(new CompoundTag()));
		t.m_128365_("hold", h);
		t.m_128405_("kats", kats);
		t.m_128405_("earned", earned);
		t.m_128405_("spent", spent);
		ListTag bl = new ListTag();
		for (var b : buy) if (!b.m_41619_()) bl.add(b.m_41739_(new CompoundTag()));
		t.m_128365_("buy", bl);
		t.m_128379_("trusted", trusted);
		t.m_128379_("recalled", recalled);
		t.m_128405_("hired", hired);
		t.m_128405_("slots", slots);
		t.m_128359_("toName", toName);
		t.m_128359_("note", note);
		t.m_128356_("oneWay", oneWay);
		t.m_128347_("danger", danger);
		t.m_128359_("raiders", raiders);
		t.m_128379_("pass", pass);
		t.m_128379_("insured", insured);
		t.m_128405_("passFee", passFee);
		t.m_128405_("insureFee", insureFee);
		t.m_128405_("insuredValue", insuredValue);
		t.m_128405_("upfront", upfront);
		t.m_128359_("raidCity", raidCity);
		ListTag rl = new ListTag();
		for (Line l : receipt) {
			CompoundTag c = new CompoundTag();
			c.m_128405_("t", l.type());
			c.m_128365_("s", l.stack().m_41739_(new CompoundTag()));
			c.m_128405_("k", l.kats());
			c.m_128405_("w", l.why());
			rl.add(c);
		}
		t.m_128365_("receipt", rl);
		t.m_128405_("ambushes", ambushes);
		t.m_128405_("lostValue", lostValue);
		// legsChecked is saved under "legs", and load reads that same key, so the two must change
		// together.
		t.m_128405_("legs", legsChecked);
		return t;
	}

	public static Shipment load(CompoundTag t) {
		Shipment s = new Shipment(t.m_128342_("id"));
		// A missing or unknown kind name falls back to TRADE instead of failing the whole entry.
		try { s.kind = Kind.valueOf(t.m_128461_("kind")); } catch (IllegalArgumentException e) { s.kind = Kind.TRADE; }
		if (s.kind == Kind.ORDER || s.kind == Kind.PURCHASE) s.kind = Kind.TRADE; // legacy kinds fold into TRADE
		s.from = t.m_128461_("from");
		if (t.m_128403_("stockOwner")) s.stockOwner = t.m_128342_("stockOwner");
		s.to = t.m_128461_("to");
		s.sent = t.m_128454_("sent");
		String stateName = t.m_128461_("state");
		if ("RECALLED".equals(stateName)) { s.recalled = true; stateName = "RETURNING"; } // legacy state: the trip ends home
		try { s.state = State.valueOf(stateName); }
		catch (IllegalArgumentException e) { s.state = State.LOST; } // an unknown state retires clean
		// Empty stacks read from the tag are dropped, so hold never gains empty entries on load.
		for (var raw : t.m_128437_("hold", 10)) {
			ItemStack st = ItemStack.m_41712_((CompoundTag) raw);
			if (!st.m_41619_()) s.hold.add(st);
		}
		s.kats = t.m_128451_("kats");
		s.earned = t.m_128451_("earned");
		s.spent = t.m_128451_("spent");
		for (var raw : t.m_128437_("buy", 10)) {
			ItemStack b = ItemStack.m_41712_((CompoundTag) raw);
			if (!b.m_41619_()) s.buy.add(b);
		}
		// Each key is parsed as a resource location and looked up in the item registry. Ids
		// resolving to null or to Items.f_41852_ are skipped, and the rest are appended to buy
		// after the stacks read from "buy".
		var w = t.m_128469_("wish"); // legacy wish list: item id -> count
		for (var k : w.m_128431_()) {
			Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(k));
			if (item != null && item != Items.f_41852_)
				s.buy.add(new ItemStack(item, w.m_128451_(k)));
		}
		s.trusted = t.m_128471_("trusted");
		// The |= keeps a recalled flag already set by the legacy RECALLED state, even when the
		// stored boolean is false.
		s.recalled |= t.m_128471_("recalled");
		s.hired = t.m_128451_("hired");
		s.slots = t.m_128451_("slots");
		s.toName = t.m_128461_("toName");
		s.note = t.m_128461_("note");
		s.oneWay = t.m_128454_("oneWay");
		// Older tags without these keys read back as zero, false or empty strings.
		s.danger = t.m_128459_("danger");
		s.raiders = t.m_128461_("raiders");
		s.pass = t.m_128471_("pass");
		s.insured = t.m_128471_("insured");
		s.passFee = t.m_128451_("passFee");
		s.insureFee = t.m_128451_("insureFee");
		s.insuredValue = t.m_128451_("insuredValue");
		s.upfront = t.m_128451_("upfront");
		s.raidCity = t.m_128461_("raidCity");
		// Receipt stacks are read from the nested "s" tag, and the type, kats and why codes come
		// back from the "t", "k" and "w" keys.
		for (var raw : t.m_128437_("receipt", 10)) {
			CompoundTag c = (CompoundTag) raw;
			ItemStack st = ItemStack.m_41712_(c.m_128469_("s"));
			if (!st.m_41619_()) s.receipt.add(new Line(c.m_128451_("t"), st, c.m_128451_("k"), c.m_128451_("w")));
		}
		s.ambushes = t.m_128451_("ambushes");
		s.lostValue = t.m_128451_("lostValue");
		s.legsChecked = t.m_128451_("legs");
		return s;
	}

	/**
	 * Works on a copy, so the caller's stack is left untouched. Matching stacks in the hold are
	 * topped up to their max size first, then the rest is added as new stacks no larger than the
	 * max. With 60 of 64 already held, adding 70 puts 4 on that stack and appends stacks of 64 and
	 * 2. The slots capacity is not checked here.
	 */
	public void addToHold(ItemStack in) {
		ItemStack rest = in.m_41777_();
		for (var s : hold) {
			if (rest.m_41619_()) return;
			if (ItemStack.m_150942_(s, rest) && s.m_41613_() < s.m_41741_()) {
				int m = Math.min(rest.m_41613_(), s.m_41741_() - s.m_41613_());
				s.m_41769_(m);
				rest.m_41774_(m);
			}
		}
		while (!rest.m_41619_()) {
			int n = Math.min(rest.m_41613_(), rest.m_41741_());
			hold.add(rest.m_255036_(n));
			rest.m_41774_(n);
		}
	}
}
