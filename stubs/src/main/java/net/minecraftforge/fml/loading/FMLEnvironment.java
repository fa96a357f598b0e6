// Stand-in for Forge's FMLEnvironment (host class; no registry serves Forge): the physical side and the production flag.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {

    /** System property alvidor.dist = client | dedicated_server (default). */
    public static final Dist dist =
            "client".equalsIgnoreCase(System.getProperty("alvidor.dist", "dedicated_server")) ? Dist.CLIENT
                    : Dist.DEDICATED_SERVER;

    /** A production (SRG) environment unless -Dalvidor.production=false. */
    public static final boolean production = Boolean.parseBoolean(System.getProperty("alvidor.production", "true"));
}
