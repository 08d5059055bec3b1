/*
 * Stand-in for the JSR-135 VideoControl, which MicroEmulator 2.0.4 lacks: only the member that the
 * game calls. No player here hands one out, so the game never gets an instance.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {
    void setVisible(boolean visible);
}
