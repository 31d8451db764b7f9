import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad service's manager, which this build doesn't have: it shows no ad and takes
 * the settings only to ignore them. showAtEnd ends the MIDlet, the step that Quit leaves to it.
 */
public class VservManager {
    private MIDlet midlet;

    public VservManager(final MIDlet midlet, final Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtEnd() {
        this.midlet.notifyDestroyed();
    }
}
