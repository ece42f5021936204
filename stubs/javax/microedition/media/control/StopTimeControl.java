// Stands in for the phone's own MMAPI (JSR 135) interface, which the host MicroEmulator 2.0.4 jar
// lacks; it declares only what PlaybackController uses.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface StopTimeControl extends Control {

    void setStopTime(long stopTime);
}
