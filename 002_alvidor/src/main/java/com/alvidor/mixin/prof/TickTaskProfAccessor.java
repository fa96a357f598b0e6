/*
 * Exposes a TickTask's runnable field so ServerTaskProfMixin can pass it to Prof.taskBegin.
 */
package com.alvidor.mixin.prof;

import net.minecraft.server.TickTask;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The task's wrapped runnable. */
@Mixin(TickTask.class)
public interface TickTaskProfAccessor {
    @Accessor("runnable") Runnable alvidor$runnable();
}
