/*
 * Tells clients to play a weapon-draw clip on an entity, including when that entity is the
 * receiving player. The entity is found by network id, and the clip runs through KenshiAnimEngine.
 * When the entity is the local player, attack input is also held back by ClientAttackGate for the
 * same number of ticks.
 */
package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.ClientAttackGate;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C: 엔티티에 무기 뽑기 클립을 재생시킨다. 클라는 로컬 플레이어 본인을
 * 포함해 수신하며 KenshiAnimEngine.beginDraw로 재생한다.
 */
public final class WeaponDrawPacket {
	final int entityId;
	/**
	 * Clip name, capped at 64 in both encode and decode.
	 */
	final String clip;
	final int ticks;               // 재생 길이(틱)

	/**
	 * ticks is the playback length in game ticks; handle converts it to seconds only for the
	 * animation engine.
	 */
	public WeaponDrawPacket(int entityId, String clip, int ticks) {
		this.entityId = entityId;
		this.clip = clip;
		this.ticks = ticks;
	}

	public static void encode(WeaponDrawPacket pkt, FriendlyByteBuf buf) {
		buf.m_130130_(pkt.entityId);
		buf.m_130072_(pkt.clip, 64);
		buf.m_130130_(pkt.ticks);
	}

	public static WeaponDrawPacket decode(FriendlyByteBuf buf) {
		return new WeaponDrawPacket(buf.m_130242_(), buf.m_130136_(64), buf.m_130242_());
	}

	public static void handle(WeaponDrawPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> {
					Minecraft mc = Minecraft.m_91087_();
					// With no f_91073_ there is nothing to look the entity up in, so the packet is
					// dropped.
					if (mc.f_91073_ == null) return;
					Entity entity = mc.f_91073_.m_6815_(pkt.entityId);
					// The id may be unknown on this client or may not belong to a living entity;
					// either way nothing plays.
					if (!(entity instanceof LivingEntity living)) return;
					// At 20 ticks per second, ticks 30 becomes a 1.5 second clip.
					KenshiAnimEngine.beginDraw(living, pkt.clip, pkt.ticks / 20.0f);
					// 로컬 본인이면 클라측 공격 입력도 뽑기 동안 막는다.
					if (living == mc.f_91074_) {
						// The gate takes the raw tick count, so input stays blocked for exactly
						// the length the server sent.
						ClientAttackGate.drawFor(pkt.ticks);
					}
				}));
		ctx.get().setPacketHandled(true);
	}
}
