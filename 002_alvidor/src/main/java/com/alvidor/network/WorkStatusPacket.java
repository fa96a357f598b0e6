/*
 * Reports to a player what each member of their city work squads is doing. sendTo walks the
 * player's squads on the server, keeps only CITY squads with the WORK role, and keeps only members
 * that are loaded KenshiMobBase city workers. It sorts each into one of three states with
 * WorkDispatch and the mob's active work task. encode and decode carry the entries, and handle
 * gives them to ClientWorkStatus on the client.
 */
package com.alvidor.network;

import com.alvidor.client.gui.ClientWorkStatus;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.SquadAiConfig;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * S2C 스냅샷: 플레이어의 도시 작업반 멤버별 현재 작업 상태.
 */
public final class WorkStatusPacket {

	/** kind: 0=작업 배치가 구동하지 않음, 1=활성 태스크 수행 중,
	 *  2=구동되지만 활성 태스크 없음. name=엔티티 이름.
	 *  job=활성 태스크 종류 ordinal(kind 1일 때만), 아니면 -1. */
	public record Entry(UUID id, String name, byte kind, int job) {}

	/**
	 * One entry per qualifying squad member, in the order the squads and their members were
	 * walked.
	 */
	public final List<Entry> entries;

	public WorkStatusPacket(List<Entry> entries) {
		this.entries = entries;
	}

	public static void encode(WorkStatusPacket pkt, FriendlyByteBuf buf) {
		buf.m_130130_(pkt.entries.size());
		for (Entry e : pkt.entries) {
			buf.m_130077_(e.id());
			// Names are cut to 32 characters before writing, so they fit the 32 limit that decode
			// reads with; a 40-character name arrives as its first 32.
			buf.m_130072_(e.name().length() > 32 ? e.name().substring(0, 32) : e.name(), 32);
			buf.writeByte(e.kind());
			buf.m_130130_(e.job());
		}
	}

	public static WorkStatusPacket decode(FriendlyByteBuf buf) {
		int count = buf.m_130242_();
		List<Entry> out = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// The arguments are read left to right: id, name, kind, job, the same order encode
			// writes them.
			out.add(new Entry(buf.m_130259_(), buf.m_130136_(32), buf.readByte(), buf.m_130242_()));
		}
		return new WorkStatusPacket(out);
	}

	public static void handle(WorkStatusPacket pkt, Supplier<NetworkEvent.Context> ctx) {
		KenshiPackets.onClient(ctx, () -> ClientWorkStatus.accept(pkt));
	}

	/**
	 * {@code sp}의 도시 작업(WORK) 분대 멤버 중 도시 워커인 몹의 상태를 모아
	 * {@code sp}에게 전송한다.
	 */
	public static void sendTo(ServerPlayer sp) {
		ServerLevel level = sp.m_284548_();
		UUID owner = sp.m_20148_();
		List<Entry> out = new ArrayList<>();
		for (Squad squad : PlayerSquadData.get(level).getSquads(owner)) {
			if (squad.getCategory() != Squad.Category.CITY
					|| squad.getCityRole() != Squad.CityRole.WORK) continue;
			for (UUID id : squad.getMembers()) {
				// Members that are not loaded in this level, are not KenshiMobBase, or are not
				// city workers are skipped and get no entry.
				if (!(level.m_8791_(id) instanceof KenshiMobBase mob)
						|| !SquadAiConfig.isCityWorker(mob, level)) continue;
				byte kind;
				// job stays -1 unless a task is active, so kinds 0 and 2 always carry -1.
				int job = -1;
				// kind 0 means WorkDispatch is not driving the mob; otherwise the active task
				// decides between 1 (a task running) and 2 (driven but idle).
				if (!WorkDispatch.isDriven(mob, level)) {
					kind = 0;
				} else {
					WorkPlan.WorkTask active = mob.work.peekActive(level);
					if (active != null) {
						kind = 1;
						job = active.kind().ordinal();
					} else {
						kind = 2;
					}
				}
				out.add(new Entry(id, mob.m_7755_().getString(), kind, job));
			}
		}
		KenshiPackets.CHANNEL.send(
				PacketDistributor.PLAYER.with(() -> sp),
				new WorkStatusPacket(out));
	}
}
