// Stand-in for a host class (Minecraft/Forge/Mojang), written from the mod's callers: only the members the mod uses, with plain bodies.
package net.minecraft.gametest.framework;

@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
public @interface GameTest {
    java.lang.String m_177046_() default "";
    int m_177042_() default 0;
    java.lang.String m_177043_() default "";
    java.lang.String template() default "";
    int timeoutTicks() default 0;
    java.lang.String batch() default "";
}
