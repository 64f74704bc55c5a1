package app.overlay;

import b.f.g.s0;

/**
 * Marker type that only extends s0.
 */
public interface ScreenCallback extends s0 {}
