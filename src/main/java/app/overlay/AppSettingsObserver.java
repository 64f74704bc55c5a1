package app.overlay;

import b.f.g.s0;

/**
 * Marker type that only takes s0 under a name in this package.
 */
public interface AppSettingsObserver extends s0 {
}
