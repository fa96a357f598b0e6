/*
 * Sends three lists of block positions from server to client, where handle passes them to
 * DamageDebugOverlay.set on the client only. Each list travels as a count followed by that many
 * positions, in the order breaches, cracks, city damage.
 */
package com.alvidor.network;

import com.alvidor.client.gui.DamageDebugOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** S2C debug payload: block-damage and city-damage positions, handed to
 *  {@link DamageDebugOverlay} on the client. */
public final class DamageDebugPacket {

	public final List<BlockPos> breaches;
	public final List<BlockPos> cracks;
	public final List<BlockPos> cityDamage;

	public DamageDebugPacket(List<BlockPos> breaches, List<BlockPos> cracks, List<BlockPos> cityDamage) {
		this.breaches = breaches;
		this.cracks = cracks;
		this.cityDamage = cityDamage;
	}

	private static void writeList(FriendlyByteBuf buf, List<BlockPos> list) {
		buf.m_130130_(list.size());
		for (BlockPos p : list) buf.m_130064_(p);
	}

	private static List<BlockPos> readList(FriendlyByteBuf buf) {
		int n = buf.m_130242_();
		List<BlockPos> list = new ArrayList<>(n);
		// The list is presized from the count read just above.
		for (int i = 0; i < n; i++) list.add(buf.m_130135_());
		return list;
	}

	public static void encode(DamageDebugPacket pkt, FriendlyByteBuf buf) {
		// The order of these writes fixes the order decode must read.
		writeList(buf, pkt.breaches);
		writeList(buf, pkt.cracks);
		writeList(buf, pkt.cityDamage);
	}

	public static DamageDebugPacket decode(FriendlyByteBuf buf) {
		// Java evaluates arguments left to right, so the three reads fill breaches, cracks and
		// cityDamage in the same order encode wrote them.
		return new DamageDebugPacket(readList(buf), readList(buf), readList(buf));
	}

	public static void handle(DamageDebugPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
			() -> () -> DamageDebugOverlay.set(pkt.breaches, pkt.cracks, pkt.cityDamage)));
		ctx.get().setPacketHandled(true);
	}
}
