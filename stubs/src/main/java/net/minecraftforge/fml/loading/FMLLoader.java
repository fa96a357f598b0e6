// Stand-in for Forge's FMLLoader (host class; no registry serves Forge): the production flag.
package net.minecraftforge.fml.loading;

public class FMLLoader {

    public static boolean isProduction() {
        return FMLEnvironment.production;
    }
}
