// Stand-in for Forge's FMLCommonSetupEvent (host class; no registry serves Forge): common setup, fired on the mod bus.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
