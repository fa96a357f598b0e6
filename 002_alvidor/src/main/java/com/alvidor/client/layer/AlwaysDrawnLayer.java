package com.alvidor.client.layer;

/**
 * Marker for render layers that are always drawn.
 */
public interface AlwaysDrawnLayer {
}
