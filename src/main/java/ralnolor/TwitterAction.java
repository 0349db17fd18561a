package ralnolor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.openide.windows.TopComponent;

/**
 * Provides access to the Ralnolor "Twitter" command. When performed,
 * this action finds, opens and activates the main
 * window.
 */
public class TwitterAction extends AbstractAction {

    public TwitterAction() {
        // The display name comes from the bundle key, so a missing key fails when the action is
        // built.
        super(NbBundle.getMessage(TwitterAction.class, "CTL_TwitterAction"));

        // Load an icon for the action
        putValue(SMALL_ICON, new ImageIcon(Utilities.loadImage(TwitterTopComponent.ICON_PATH, true)));
    }

    /**
     * Opens the window before requesting focus, since a TopComponent that is not open cannot
     * become active. Both calls act on the single instance returned by findInstance.
     */
    public void actionPerformed(ActionEvent evt) {
        TopComponent win = TwitterTopComponent.findInstance();
        win.open();
        win.requestActive();
    }
}
