package com.alvidor.entity;

/** A mob's gender; {@link #NONE} for mobs without one. */
public enum Gender { MALE, FEMALE, NONE }
