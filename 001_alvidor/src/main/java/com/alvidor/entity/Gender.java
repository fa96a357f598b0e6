/*
 * Gender values an entity can hold, with NONE for having no gender.
 */
package com.alvidor.entity;

public enum Gender {
    MALE,
    FEMALE,
    NONE
}
