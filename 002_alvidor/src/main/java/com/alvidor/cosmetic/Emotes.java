package com.alvidor.cosmetic;

import com.alvidor.client.anim.IdleVariants;

/** The available dances, identified by their index. */
public final class Emotes {
  private Emotes() {}

  /** Animation clip names, indexed by emote id. */
  private static final String[] CLIPS = {
    "dance_gangnam", "dance_samba", "dance_hiphop_a", "dance_maraschino",
    "dance_northern", "dance_swing_a",
  };

  /** Command keys, in the same order as the clips. */
  public static final String[] KEYS = {"gangnam", "samba", "hiphop", "maraschino", "northern", "swing"};

  /**
   * Valid ids are 0 to COUNT-1, which is 0 to 5 for six clips.
   */
  public static final int COUNT = CLIPS.length;

  public static boolean valid(int emote) {
    return emote >= 0 && emote < COUNT;
  }

  /**
   * The {@link IdleVariants} scene slot for an emote, matched by clip name, or {@code -1} if there
   * is none.
   */
  public static int scene(int emote) {
    if (!valid(emote)) return -1;
    // Linear search by exact clip name; the first match wins.
    for (int i = 0; i < IdleVariants.NAMES.length; i++) {
      if (IdleVariants.NAMES[i].equals(CLIPS[emote])) return i;
    }
    return -1;
  }
}
