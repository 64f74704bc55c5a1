package app.overlay;

import b.f.g.s0;

/**
 * Marker type over s0 with no members of its own.
 */
public interface ShareListener extends s0 {
}
