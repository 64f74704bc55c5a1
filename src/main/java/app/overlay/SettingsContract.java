package app.overlay;

import b.f.g.s0;

/**
 * Marker interface with no members of its own.
 */
public interface SettingsContract extends s0 {
}
