package com.alvidor.mixin.world;

import com.alvidor.diag.ChunkTicketProbe;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Диагностика: для каждого добавляемого тикета типа {@code f_9449_} сообщает в
 * {@link ChunkTicketProbe}, поднимает ли он уровень чанка, вместе с номером тика сервера.
 *
 * require=0 — диагностике промах инъекции не страшен.
 */
@Mixin(DistanceManager.class)
public abstract class DistanceManagerUnknownProbeMixin {

    @Shadow
    protected abstract ChunkHolder m_7316_(long chunkPos);

    @Inject(method = "addTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V",
            at = @At("HEAD"), require = 0)
    private <T> void alvidor$unknownProbe(TicketType<T> type, ChunkPos pos, int level, T value, CallbackInfo ci) {
        // Other ticket types return here before any chunk lookup.
        if (type != TicketType.f_9449_) return;
        // The lookup happens at HEAD, so h reflects the state before this ticket is added.
        ChunkHolder h = m_7316_(pos.m_45588_());
        // Тикет поднимает чанк, если его уровень ниже текущего (меньше уровень = ближе к тикающему),
        // либо если чанка ещё нет.
        boolean raises = h == null || h.m_140093_() > level;
        // With no running server the tick number is reported as 0.
        ChunkTicketProbe.unknownTicket(raises,
                ServerLifecycleHooks.getCurrentServer() == null ? 0L
                        : ServerLifecycleHooks.getCurrentServer().m_129921_());
    }
}
