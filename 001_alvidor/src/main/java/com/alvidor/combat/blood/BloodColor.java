/*
 * Four blood colours, each with a lowercase string id.
 */
package com.alvidor.combat.blood;

public enum BloodColor {
    RED("red"),
    BLACK("black"),
    GREEN("green"),
    WHITE("white");

    public final String id;

    BloodColor(String id) {
        this.id = id;
    }
}
