// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface GameTest {
    java.lang.String m_177046_() default "";
    int m_177042_() default 100;
    java.lang.String m_177043_() default "defaultBatch";
    java.lang.String template() default "";
    int timeoutTicks() default 100;
    java.lang.String batch() default "defaultBatch";
    /** The ticks between the template's placing and the test's start. */
    long setupTicks() default 0L;
    /** Whether the test's failure counts against the run. */
    boolean required() default true;
}
