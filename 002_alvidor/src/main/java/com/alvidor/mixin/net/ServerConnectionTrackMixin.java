/*
 * Gives each server game packet listener its own ViewerNet through NetTracker.Viewer. The
 * ViewerNet is created on first access and then kept in the field, which nothing here resets.
 */
package com.alvidor.mixin.net;

import com.alvidor.network.track.NetTracker;
import com.alvidor.network.track.ViewerNet;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerConnectionTrackMixin implements NetTracker.Viewer {

    /**
     * Null until alvidor$net() is first called.
     */
    @Unique
    private ViewerNet alvidor$net;

    @Override
    public ViewerNet alvidor$net() {
        if (alvidor$net == null) alvidor$net = new ViewerNet();
        return alvidor$net;
    }
}
