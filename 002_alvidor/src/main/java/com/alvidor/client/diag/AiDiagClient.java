package com.alvidor.client.diag;

import com.alvidor.network.AiDiagPacket;
import com.alvidor.network.AiDiagRequestPacket;
import com.alvidor.network.KenshiPackets;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Клиентская сторона шторки осмотра (см. {@link AiDiagPacket})
 *
 * <p>Раз в секунду шлётся {@link AiDiagRequestPacket} с интересующим id, сервер в ответ
 * присылает актуальный срез.
 */
@OnlyIn(Dist.CLIENT)
public final class AiDiagClient {

    private AiDiagClient() {
    }

    /** Интервал автообновления шторки. */
    private static final long PULSE_MS = 1000L;

    /** Последний принятый срез "системы" и осмотр; может быть null до первого ответа. */
    private static volatile AiDiagPacket systems;
    private static volatile AiDiagPacket inspect;

    /** Кого мы сейчас осматриваем; -1 = осмотр выключен. */
    private static int inspectedId = -1;

    private static long systemsPulseMs;
    private static long inspectPulseMs;

    /** Принят входящий срез с сервера: 1 = системы, 2 = осмотр. */
    public static void accept(AiDiagPacket pkt) {
        // Any other kind is dropped.
        if (pkt.kind == 1) {
            systems = pkt;
        } else if (pkt.kind == 2) {
            inspect = pkt;
        }
    }

    public static AiDiagPacket systems() {
        return systems;
    }

    public static AiDiagPacket inspection() {
        return inspect;
    }

    public static int inspectedId() {
        return inspectedId;
    }

    /** Пульс "расскажи про системы" - не чаще раза в {@link #PULSE_MS}. */
    public static void pulseSystems() {
        long now = System.currentTimeMillis();
        // The pulse time starts at 0, so the first call always sends.
        if (now - systemsPulseMs < PULSE_MS) {
            return;
        }
        systemsPulseMs = now;
        KenshiPackets.CHANNEL.sendToServer(new AiDiagRequestPacket((byte) 1, 0));
    }

    /** Перецепиться на другого нпс. -1 выключает осмотр. */
    public static void inspect(int entityId) {
        inspectedId = entityId;
        inspect = null;
        // Zeroing the pulse time makes the next pulseInspect send at once instead of waiting up to
        // a second, and clearing inspect keeps the previous NPC's slice from being shown.
        inspectPulseMs = 0;
    }

    /** Пульс "расскажи про нпс id" - не чаще раза в {@link #PULSE_MS}. */
    public static void pulseInspect() {
        // A negative id means inspection is off, and nothing is sent.
        if (inspectedId < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - inspectPulseMs < PULSE_MS) {
            return;
        }
        inspectPulseMs = now;
        KenshiPackets.CHANNEL.sendToServer(new AiDiagRequestPacket((byte) 2, inspectedId));
    }

    /** Ушли из шторки: попросить сервер прекратить рассылку. */
    public static void stop(boolean systemsWindow) {
        if (systemsWindow) {
            systems = null;
        } else {
            inspectedId = -1;
            inspect = null;
        }
        // Kind 0 goes out from either window, whichever one is being closed.
        KenshiPackets.CHANNEL.sendToServer(new AiDiagRequestPacket((byte) 0, 0));
    }
}
