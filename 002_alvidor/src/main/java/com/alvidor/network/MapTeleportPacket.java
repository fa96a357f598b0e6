/*
 * Carries a clicked map column (x, z) from client to server as two plain ints. On the server
 * thread the handler checks the sender's rights and refuses columns outside the world border. It
 * then asks for the chunk holding the column, takes the heightmap top, lets Ground.near settle on
 * a height and moves the player there. Refusals and successes are both logged with the player's
 * name.
 */
package com.alvidor.network;

import com.alvidor.AlviDor;
import com.alvidor.knowledge.PlayerKnowledge;
import com.alvidor.util.Ground;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.network.NetworkEvent;

/** C→S: телепорт на клик по админ-карте. Право ПЕРЕПРОВЕРЯЕМ на сервере: левел 2
 *  И режим админ-карты. Телепорт разрешён только в пределах границы мира;
 *  высоту точки подбирает {@link Ground#near}. */
public final class MapTeleportPacket {
    public final int x, z;

    public MapTeleportPacket(int x, int z) {
        this.x = x;
        this.z = z;
    }

    /**
     * The field order here, x then z, must match the two reads in decode.
     */
    public static void encode(MapTeleportPacket m, FriendlyByteBuf buf) {
        buf.writeInt(m.x);
        buf.writeInt(m.z);
    }

    public static MapTeleportPacket decode(FriendlyByteBuf buf) {
        return new MapTeleportPacket(buf.readInt(), buf.readInt());
    }

    public static void handle(MapTeleportPacket m, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sp = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // A null sender leaves no player to move, so the work does nothing.
            if (sp == null) return;
            ServerLevel level = sp.m_20194_().m_129783_();
            boolean allowed = sp.m_20310_(2)
                && PlayerKnowledge.get(level).adminMap(sp.m_20148_());
            if (!allowed) {
                AlviDor.LOGGER.warn("[AdminMap] {} запросил перенос в {},{} без прав — отказано",
                    sp.m_36316_().getName(), m.x, m.z);
                return;
            }
            // за границу мира не переносим
            if (!level.m_6857_().m_156093_(m.x, m.z)) return;
            // Block coordinates become chunk coordinates by an arithmetic shift, which floors: x =
            // 31 gives chunk 1, x = -17 gives chunk -2.
            level.m_6325_(m.x >> 4, m.z >> 4);
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m.x, m.z);
            int y = Ground.near(level, m.x, top, m.z);
            // The +0.5 puts the player in the middle of the clicked block rather than on its
            // corner.
            sp.m_8999_(level, m.x + 0.5, y, m.z + 0.5, sp.m_146908_(), sp.m_146909_());
            AlviDor.LOGGER.warn("[AdminMap] {} перенесён картой в {},{},{}",
                sp.m_36316_().getName(), m.x, y, m.z);
        });
        ctx.get().setPacketHandled(true);
    }
}
