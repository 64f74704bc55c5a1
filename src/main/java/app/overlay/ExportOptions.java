package app.overlay;

import b.f.g.s0;

/**
 * Adds no members of its own; it exists only to extend s0 within this package.
 */
public interface ExportOptions extends s0 {
}
