package com.alvidor.client.model;

/** Pure interface — NO Minecraft imports.
 *  Implemented by CatapultModel. */
public interface CatapultArmedModel {
    void setArmAngle(float angleRad);

    /**
     * Default no-ops, so an implementer only has to provide setArmAngle.
     */
    default void setSlingAngle(float radians) {}

    default void setSledPush(float modelUnitsZ) {}
}
