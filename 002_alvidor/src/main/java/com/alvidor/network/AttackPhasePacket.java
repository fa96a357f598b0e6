/*
 * Broadcasts a living entity's attack phase to clients. On the client work queue the entity is
 * looked up in the client level and KenshiAnimEngine is driven: phases 0 and 3 resolve an
 * AttackMove from the clip name and speed, 1 releases and 2 cancels. When the entity is the local
 * player, a release or cancel is also reported to ClientAttackGate. A missing level, or an id that
 * is not a LivingEntity, ends the task with no effect.
 */
package com.alvidor.network;

import com.alvidor.client.anim.KenshiAnimEngine;
import com.alvidor.client.event.ClientAttackGate;
import com.alvidor.combat.swing.AttackMove;
import com.alvidor.combat.swing.AttackMoves;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Бродкаст фазы удара (S2C): клиент находит {@link AttackMove} по клипу
 * ({@link AttackMoves#byClip}) и проигрывает его через {@link KenshiAnimEngine}.
 *
 * <p>Скорость передаётся одним байтом, умноженной на 20.</p>
 */
public final class AttackPhasePacket {

    /** фаза: 0 - замах, 1 - отпускание, 2 - отмена, 3 - удар сразу */
    final int entityId;
    final byte phase;
    final String clip;
    final byte speed; // скорость * 20

    public AttackPhasePacket(int entityId, byte phase, String clip) {
        this(entityId, phase, clip, 1f);
    }

    public AttackPhasePacket(int entityId, byte phase, String clip, float speed) {
        // Speed is scaled by 20 and rounded into one byte, and handle divides by 20 again. For
        // example, 1.0 goes out as 20 and 0.8 as 16. The byte holds up to 127, which is a speed of
        // 6.35.
        this(entityId, phase, clip, (byte) Math.round(speed * 20f));
    }

    private AttackPhasePacket(int entityId, byte phase, String clip, byte speed) {
        this.entityId = entityId;
        this.phase = phase;
        this.clip = clip;
        this.speed = speed;
    }

    public static void encode(AttackPhasePacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.entityId);
        buf.writeByte(p.phase);
        // This 64-character limit has to match the one decode passes when reading the clip back.
        buf.m_130072_(p.clip, 64);
        buf.writeByte(p.speed);
    }

    public static AttackPhasePacket decode(FriendlyByteBuf buf) {
        return new AttackPhasePacket(buf.m_130242_(), buf.readByte(),
                buf.m_130136_(64), buf.readByte());
    }

    public static void handle(AttackPhasePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            if (level == null) return;
            Entity e = level.m_6815_(p.entityId);
            if (!(e instanceof LivingEntity le)) return;
            switch (p.phase) {
                case 0, 3 -> {
                    // Phases 0 and 3 share this path and differ only in the flag, which is true
                    // for 0 and false for 3. If byClip finds no move for the clip, nothing plays.
                    AttackMove move = AttackMoves.byClip(le, p.clip, p.speed / 20f);
                    if (move != null) KenshiAnimEngine.beginAttack(le, move, p.phase == 0);
                }
                case 1 -> {
                    KenshiAnimEngine.releaseAttack(le);
                    // Only the local player's own release reaches ClientAttackGate; other entities
                    // get just the animation change.
                    if (le == Minecraft.m_91087_().f_91074_) ClientAttackGate.serverReleased();
                }
                case 2 -> {
                    KenshiAnimEngine.cancelAttack(le);
                    if (le == Minecraft.m_91087_().f_91074_) ClientAttackGate.serverCancelled();
                }
                default -> { /* неизвестная фаза - игнорируем */ }
            }
        }));
        ctx.get().setPacketHandled(true);
    }
}
