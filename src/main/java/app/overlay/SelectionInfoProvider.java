package app.overlay;

import b.f.g.s0;

import com.dalnonia.dalnonia.ScreenInfoProto$SelectionInfo;

/**
 * Adds a getter for a ScreenInfoProto$SelectionInfo on top of s0.
 */
public interface SelectionInfoProvider extends s0 {

    ScreenInfoProto$SelectionInfo getSelectionInfo();
}
