package app.overlay;

import b.f.g.s0;

/**
 * Marker type for preview options; it adds nothing to s0.
 */
interface PreviewOption extends s0 {
}
