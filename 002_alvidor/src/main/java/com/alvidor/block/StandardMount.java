package com.alvidor.block;

import net.minecraft.util.StringRepresentable;

/** How a placed standard is attached to the world. */
public enum StandardMount implements StringRepresentable {
  /** Standing on the block below. */
  GROUND("ground"),
  /** Hanging on the side of a block. */
  WALL("wall"),
  /** Hanging from the block above. */
  CEILING("ceiling");

  private final String name;
  StandardMount(String name) { this.name = name; }

  /**
   * These lowercase names are the stored values of the "mount" property. Renaming one changes the
   * saved block states.
   */
  @Override public String m_7912_() { return name; }
}
