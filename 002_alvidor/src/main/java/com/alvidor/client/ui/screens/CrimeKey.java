package com.alvidor.client.ui.screens;

/** One row of the player's sheet: one authority, one crime-TYPE (any number
    of counts folded). */
record CrimeKey(String auth, String authName, String crime) {}
