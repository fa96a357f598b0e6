package com.alvidor.dialog;

/** Something a player can open a {@link DialogTree} on. */
public interface IDialogable {
    /**
     * Tree to show when a player opens dialog.
     */
    DialogTree getDialogTree();

    /**
     * Name shown for this speaker.
     */
    String getDialogDisplayName();
}
