/*
 * Exercises DialogUtil's three dialog modalities against a real JFrame. A globally modal dialog is
 * a modal JDialog. A parent-modal one is not modal, but swaps in a visible glass pane on the
 * parent while shown and restores the old one when closed. A parent-modal blocking call waits on a
 * worker thread for the choice, with the parent disabled. pressOption closes dialogs by setting
 * the JOptionPane value on the event thread, and each test disposes every window in finally.
 */
package com.sydatro.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

public class DialogUtilTest {

    @Test(timeout = 20000)
    public void dialogsAreParentModalBlockingOrGloballyModal() throws Exception {
        // Assume skips the test, rather than failing it, on a headless JVM, where a JFrame cannot
        // be created.
        Assume.assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
        final JFrame parent = new JFrame("parent");
        // The blocking call runs on its own thread because it returns only after a choice, which
        // this thread must make.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            final Component inParent = parent.getContentPane();
            assertTrue(DialogUtil.fetchDialog(inParent, "m", "t", JOptionPane.PLAIN_MESSAGE,
                    ModalityDialog.GLOBALLY_MODAL).isModal());

            // Parent modal: not a JDialog-modal dialog; the parent's input is trapped by a glass pane.
            ModalityDialog parentModal = DialogUtil.fetchDialog(inParent, "m", "t", JOptionPane.PLAIN_MESSAGE,
                    ModalityDialog.PARENT_MODAL);
            assertFalse(parentModal.isModal());
            Component glassPane = parent.getGlassPane();
            parentModal.show();
            // Showing the dialog installs a different glass pane on the parent, and the next
            // assert requires it to be visible.
            assertNotSame(glassPane, parent.getGlassPane());
            assertTrue(parent.getGlassPane().isVisible());
            pressOption(parentModal, JOptionPane.OK_OPTION);
            assertFalse(parentModal.isVisible());
            // After closing, the parent gets back the exact glass pane it had before.
            assertSame(glassPane, parent.getGlassPane());

            // Parent-modal blocking: the caller waits for the choice while the parent is disabled.
            final Object[] options = { "Buy", "Sell" };
            Future<Integer> choice = worker.submit(new Callable<Integer>() {
                public Integer call() {
                    return DialogUtil.showParentModalOptionDialog(inParent, "Side?", "Order",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                }
            });
            ParentModalBlockingDialog blocking = null;
            // Polls every 20 ms until the blocking dialog becomes visible. The 20 s test timeout
            // bounds the wait if it never appears.
            while (blocking == null) {
                Thread.sleep(20);
                for (Window w : Window.getWindows()) {
                    if (w instanceof ParentModalBlockingDialog && w.isVisible()) {
                        blocking = (ParentModalBlockingDialog) w;
                    }
                }
            }
            // While the dialog waits, the parent is disabled and the worker's call has not
            // returned.
            assertFalse(parent.isEnabled());
            assertFalse(choice.isDone());
            pressOption(blocking, options[1]);
            // Pressing options[1], "Sell", must return index 1 within 10 s, and the parent is
            // re-enabled afterwards.
            assertEquals(Integer.valueOf(1), choice.get(10, TimeUnit.SECONDS));
            assertTrue(parent.isEnabled());
        } finally {
            // Every window is hidden and disposed, including dialogs left open by a failed assert,
            // so later tests start clean.
            for (Window w : Window.getWindows()) {
                w.setVisible(false);
                w.dispose();
            }
            // shutdownNow interrupts the worker if it is still blocked in the dialog call.
            worker.shutdownNow();
        }
    }

    @Test(timeout = 20000)
    public void secondParentModalDialogIsShownWhileTheFirstIsOpen() throws Exception {
        // Checks that two parent-modal dialogs can be open on the same parent, and that closing
        // the later one leaves the parent blocked by the earlier one.
        Assume.assumeFalse("needs a display (run under xvfb-run)", GraphicsEnvironment.isHeadless());
        final JFrame parent = new JFrame("parent");
        try {
            final Component inParent = parent.getContentPane();
            ModalityDialog first = DialogUtil.fetchDialog(inParent, "m", "t", JOptionPane.PLAIN_MESSAGE,
                    ModalityDialog.PARENT_MODAL);
            ModalityDialog second = DialogUtil.fetchDialog(inParent, "m2", "t2", JOptionPane.PLAIN_MESSAGE,
                    ModalityDialog.PARENT_MODAL);
            first.show();
            // The second show must work while the first dialog still holds the parent's glass
            // pane.
            second.show();
            assertTrue(second.isVisible());
            pressOption(second, JOptionPane.OK_OPTION);
            // The glass pane stays visible because the first dialog is still open.
            assertTrue(parent.getGlassPane().isVisible());
        } finally {
            for (Window w : Window.getWindows()) {
                w.setVisible(false);
                w.dispose();
            }
        }
    }

    /** Sets the option pane's value on the event thread, as its button would. */
    private static void pressOption(final Window dialog, final Object value) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Setting the value stands in for a button press. The dialog is expected to close
                // in response, as the asserts after each call check.
                UIUtil.findDescendant(dialog, JOptionPane.class).setValue(value);
            }
        });
    }
}
