package com.alvidor.trade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The overworld-anchored shipment book plus the per-polity incoming-goods
 * pools, persisted by shipment id and polity key.
 */
public final class ShipmentBook extends SavedData {
	private static final String KEY = "kenshi_shipments";

	/**
	 * Insertion order is kept, so all(), of(String) and saves list shipments in the order they
	 * were first put.
	 */
	private final Map<UUID, Shipment> byId = new LinkedHashMap<>();
	private final Map<String, List<ItemStack>> incoming = new HashMap<>();

	public static ShipmentBook get(ServerLevel level) {
		return level.m_7654_().m_129783_().m_8895_().m_164861_(
				ShipmentBook::load, ShipmentBook::new, KEY);
	}

	@Nullable public Shipment of(UUID id) { return byId.get(id); }

	/**
	 * Live view; after editing a shipment in place, call touch().
	 */
	public Collection<Shipment> all() { return byId.values(); }

	/**
	 * Linear scan that builds a fresh list on each call; the list is empty when the polity has no
	 * shipments.
	 */
	public List<Shipment> of(String polityKey) {
		List<Shipment> out = new ArrayList<>();
		for (var s : byId.values()) if (s.from.equals(polityKey)) out.add(s);
		return out;
	}

	void put(Shipment s) { byId.put(s.id, s); m_77762_(); }

	/** Removes a shipment; marks dirty only if it was present. */
	void remove(UUID id) { if (byId.remove(id) != null) m_77762_(); }

	/** Marks the book dirty after in-place edits. */
	public void touch() { m_77762_(); }

	/** The incoming-goods pool of a polity (created on demand, persisted). */
	public List<ItemStack> incoming(String polityKey) {
		// Even a plain read creates and keeps an empty pool until trimIncoming removes it.
		return incoming.computeIfAbsent(polityKey, k -> new ArrayList<>());
	}

	public int incomingCount(String polityKey) {
		var l = incoming.get(polityKey);
		int n = 0;
		if (l != null) for (var s : l) n += s.m_41613_();
		return n;
	}

	/** Snapshot of the polity keys that have an incoming pool. */
	Collection<String> incomingKeys() { return List.copyOf(incoming.keySet()); }

	/** Merges the stack into the pool, topping up matching stacks first; no cap. */
	void addIncoming(String polityKey, ItemStack in) {
		var l = incoming(polityKey);
		ItemStack rest = in.m_41777_();
		for (var s : l) {
			if (rest.m_41619_()) break;
			if (ItemStack.m_150942_(s, rest) && s.m_41613_() < s.m_41741_()) {
				int m = Math.min(rest.m_41613_(), s.m_41741_() - s.m_41613_());
				s.m_41769_(m);
				rest.m_41774_(m);
			}
		}
		while (!rest.m_41619_()) {
			int n = Math.min(rest.m_41613_(), rest.m_41741_());
			l.add(rest.m_255036_(n));
			rest.m_41774_(n);
		}
		m_77762_();
	}

	/** Drops emptied stacks from a polity's pool and forgets the pool once it is empty. */
	void trimIncoming(String polityKey) {
		var l = incoming.get(polityKey);
		if (l == null) return;
		l.removeIf(ItemStack::m_41619_);
		if (l.isEmpty()) incoming.remove(polityKey);
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		ListTag list = new ListTag();
		for (var s : byId.values()) list.add(s.save());
		tag.m_128365_("ships", list);
		CompoundTag in = new CompoundTag();
		incoming.forEach((k, v) -> {
			ListTag l = new ListTag();
			for (var s : v) if (!s.m_41619_()) l.add(s.m_41739_(new CompoundTag()));
			// Pools with no non-empty stacks are not written, so they are gone after a reload.
			if (!l.isEmpty()) in.m_128365_(k, l);
		});
		tag.m_128365_("incoming", in);
		return tag;
	}

	public static ShipmentBook load(CompoundTag tag) {
		ShipmentBook b = new ShipmentBook();
		for (var raw : tag.m_128437_("ships", 10)) {
			try {
				var s = Shipment.load((CompoundTag) raw);
				// A later entry with the same id replaces an earlier one.
				b.byId.put(s.id, s);
			} catch (RuntimeException e) {
				// One corrupt/unknown entry must not take the whole book with it.
			}
		}
		CompoundTag in = tag.m_128469_("incoming");
		for (var k : in.m_128431_()) {
			List<ItemStack> l = new ArrayList<>();
			for (var raw : in.m_128437_(k, 10)) {
				ItemStack st = ItemStack.m_41712_((CompoundTag) raw);
				if (!st.m_41619_()) l.add(st);
			}
			// Empty pools are not restored.
			if (!l.isEmpty()) b.incoming.put(k, l);
		}
		return b;
	}
}
