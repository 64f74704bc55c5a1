package app.overlay;

import b.f.g.s0;

/**
 * Marker type that gives s0 a name within this package.
 */
public interface RenderResultListener extends s0 {
}
