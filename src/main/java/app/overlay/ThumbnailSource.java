package app.overlay;

import b.f.g.s0;

/**
 * Marker type that adds nothing to s0.
 */
@SuppressWarnings("ALL")
public interface ThumbnailSource extends s0 {
}
