package app.overlay;

import b.f.g.s0;

import com.dalnonia.dalnonia.ScreenInfoProto$ScreenText;

/**
 * hasScreenText tells whether the ScreenText field is set.
 */
public interface ScreenTextOrBuilder extends
        s0 {

    boolean hasScreenText();

    ScreenInfoProto$ScreenText getScreenText();
}
