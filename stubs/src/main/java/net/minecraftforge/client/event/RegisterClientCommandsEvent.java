// Stand-in for Forge's RegisterClientCommandsEvent (host class; no registry serves Forge): hands the client's command dispatcher to the mod.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public RegisterClientCommandsEvent() {}

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
}
