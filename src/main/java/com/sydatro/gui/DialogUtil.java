package com.sydatro.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Utility methods to display dialogs.
 */
public class DialogUtil {
    /**
     * The default title in the title bar of
     * information dialogs.
     */
    public static final String DEFAULT_INFORMATION_TITLE = "Information";
    /**
     * The default title in the title bar of JOptionPane
     * dialogs with the WARNING_MESSAGE style.
     */
    public static final String DEFAULT_WARNING_TITLE = "Notice";
    /**
     * The default title in the title bar of JOptionPane
     * dialogs with the ERROR_MESSAGE style.
     */
    public static final String DEFAULT_ERROR_TITLE = "Error";
    /**
     * The default title in the title bar of JOptionPane
     * dialogs with the QUESTION_MESSAGE style.
     */
    public static final String DEFAULT_INPUT_TITLE = "Input";
    /**
     * The default title in the title bar of confirmation dialogs.
     */
    public static final String DEFAULT_CONFIRMATION_TITLE = "Confirm";

    /**
     * Static helpers only; not instantiated.
     */
    private DialogUtil() {
    } // constructor
    
    /**
     * Uses PLAIN_MESSAGE, so information dialogs show no message icon, and modality 1, the value
     * every overload without a modality argument passes.
     */
    public static void info( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_INFORMATION_TITLE, JOptionPane.PLAIN_MESSAGE,
                false, 1 );
    } // info()
    public static void info( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.PLAIN_MESSAGE,
                false, 1 );
    } // info()
    public static void info( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.PLAIN_MESSAGE, false, modality );
    } // info()
    /**
     * The queue variants post the dialog to the event queue with invokeLater and return at once;
     * it appears after the events already queued.
     */
    public static void queueInfo( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_INFORMATION_TITLE, JOptionPane.PLAIN_MESSAGE,
                true, 1 );
    } // queueInfo()
    public static void queueInfo( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.PLAIN_MESSAGE,
                true, 1 );
    } // queueInfo()
    public static void queueInfo( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.PLAIN_MESSAGE, true, modality );
    } // queueInfo()

    //////////////////////////  warn  //////////////////////////

    public static void warn( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_WARNING_TITLE, JOptionPane.WARNING_MESSAGE,
                false, 1 );
    } // warn()
    public static void warn( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.WARNING_MESSAGE,
                false, 1 );
    } // warn()
    public static void warn( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.WARNING_MESSAGE, false, modality );
    } // warn()
    public static void queueWarn( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_WARNING_TITLE, JOptionPane.WARNING_MESSAGE,
                true, 1 );
    } // queueWarn()
    public static void queueWarn( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.WARNING_MESSAGE,
                true, 1 );
    } // queueWarn()
    public static void queueWarn( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.WARNING_MESSAGE, true, modality );
    } // queueWarn()

    //////////////////////////  error  //////////////////////////

    public static void error( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_ERROR_TITLE, JOptionPane.ERROR_MESSAGE,
                false, 1 );
    } // error()
    public static void error( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.ERROR_MESSAGE,
                false, 1 );
    } // error()
    public static void error( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.ERROR_MESSAGE, false, modality );
    } // error()
    public static void queueError( final Component parentComponent, final Object message ) {
        display( parentComponent, message, DEFAULT_ERROR_TITLE, JOptionPane.ERROR_MESSAGE,
                true, 1 );
    } // queueError()
    public static void queueError( final Component parentComponent, final Object message, final String title ) {
        display( parentComponent, message, title, JOptionPane.ERROR_MESSAGE,
                true, 1 );
    } // queueError()
    public static void queueError( final Component parentComponent, final Object message, final String title,
            final int modality ) {
        display( parentComponent, message, title, JOptionPane.ERROR_MESSAGE, true, modality );
    } // queueError()

    //////////////////////////  support methods  //////////////////////////

    public static ModalityDialog fetchDialog( final Component parentComponent, final Object message, final String title, 
            final int messageType, final int modality ) {
        // Builds, packs and positions the dialog without showing it; the pane has only the default
        // option button and no icon.
        final JOptionPane pane = new JOptionPane( message, messageType,
                JOptionPane.DEFAULT_OPTION, null, null, null );
        final ModalityDialog dialog = DialogUtil.createDialog( pane, parentComponent, title, modality );
        pane.selectInitialValue();
        dialog.pack();
        // Replaces the position that setLocationRelativeTo gave in createDialog.
        UIUtil.centerOnComponent( dialog, parentComponent );
        return dialog;
    } // fetchDialog()

    static private void display( final Component parentComponent, final Object message, final String title, 
            final int messageType, final boolean queue, final int modality ) {
        // The deferred task calls back with queue false, so it shows the dialog instead of
        // queueing it again.
        if ( queue ) {
            SwingUtilities.invokeLater( new Runnable() {public void run() {
                DialogUtil.display( parentComponent, message, title, messageType, false, modality );
            }} );
            return ;
        } // if
        final JDialog dialog = fetchDialog( parentComponent, message, title, messageType, modality );
        dialog.show();
    } // display()

    public static void displayStringInputDialog( final Component parentComponent, final Object message,
            final InputCallback callback ) {
        // Null selection values give a free text field; the callback receives the entered String,
        // and is not called on cancel.
        DialogUtil.displayInputDialog( parentComponent, message, DEFAULT_INPUT_TITLE,
                JOptionPane.QUESTION_MESSAGE, null, null, null, 1, callback);
    } // displayStringInputDialog()

    public static void displayConfirmationDialog( final Component parentComponent, final Object message,
            final InputCallback callback ) {
        // With no options array the callback receives the Integer OK_OPTION or CANCEL_OPTION;
        // closing the window reports nothing.
        displayOptionDialog( parentComponent, message, DEFAULT_CONFIRMATION_TITLE,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                callback );
    } // displayConfirmationDialog()

    public static void displayOptionDialog( final Component parentComponent, final Object message,
            final String title, final int optionType, final int messageType, final InputCallback callback )
            throws HeadlessException {
        displayOptionDialog( parentComponent, message, title, optionType, messageType,
                null, null, null, 1, callback );
    } // displayOptionDialog()

    public static void displayOptionDialog( final Component parentComponent, final Object message,
            final String title, final int optionType, final int messageType,
            final Icon icon, final Object[] options, final Object initialValue, final InputCallback callback )
            throws HeadlessException {
        displayOptionDialog( parentComponent, message, title, optionType, messageType,
                icon, options, initialValue, 1, callback );
    } // displayOptionDialog()

    /**
     * Not called when the dialog closes without a usable value.
     */
    public interface InputCallback {
        /**
         * Inputs received from dialog, variable types according to specific dialogs
         * that uses this interface
         */
        void inputReceived( Object input );
    }

    /**
     * The result is delivered through the callback when the dialog is hidden, not returned.
     */
    public static void displayInputDialog( final Component parentComponent, final Object message,
            final String title, final int messageType, final Icon icon, final Object[] selectionValues,
            final Object initialSelectionValue, final int modality, final InputCallback callback )
            throws HeadlessException {
        final JOptionPane pane = new JOptionPane( message, messageType,
                JOptionPane.OK_CANCEL_OPTION, icon, null, null );
        pane.setWantsInput( true );
        pane.setSelectionValues( selectionValues );
        pane.setInitialSelectionValue( initialSelectionValue );
        // Takes the component orientation of the parent, or of the shared root frame when there is
        // no parent, so right-to-left layouts match.
        pane.setComponentOrientation( ( parentComponent == null ? JOptionPane.getRootFrame()
                : parentComponent ).getComponentOrientation() );
        final ModalityDialog dialog = createDialog( pane, parentComponent, title, modality );
        // Requests focus for the initial value before the dialog is shown.
        pane.selectInitialValue();

        //
        // hide callback
        //
        dialog.setHideCallback( new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if ( callback == null ) {
                    return ;
                } // if
                final Object selectedValue = pane.getInputValue();
                // Null or UNINITIALIZED_VALUE means no input was committed, for example after
                // Cancel or closing the window, so the callback is skipped.
                if ( ( selectedValue == null ) || ( selectedValue == JOptionPane.UNINITIALIZED_VALUE) ) {
                    return ;
                } // if
                callback.inputReceived( selectedValue );
            } // actionPerformed()
        } );
        dialog.show();
    } // displayInputDialog()

    /**
     * The chosen option reaches the callback as an index into options, or as the Integer option
     * constant when options is null.
     */
    public static void displayOptionDialog( final Component parentComponent, final Object message,
            final String title, final int optionType, final int messageType,
            final Icon icon, final Object[] options, final Object initialValue, 
            final int modality, final InputCallback callback )
            throws HeadlessException {
        final JOptionPane pane = new JOptionPane( message, messageType,
                optionType, icon, options, initialValue ) {
            // Left empty, so requests to focus the initial value do nothing for this pane.
            public void selectInitialValue() {
            }
        };
        pane.setComponentOrientation( ( parentComponent == null ? JOptionPane.getRootFrame() :
                    parentComponent ).getComponentOrientation() );
        final ModalityDialog dialog = createDialog( pane, parentComponent, title, modality );

        //
        // Without a parent, center on the screen of the most recent frame
        //
        if ( parentComponent == null ) {
            // Packed first so centering uses the final dialog size; with a parent the position
            // from createDialog stands.
            dialog.pack();
            UIUtil.centerOnMostRecentFrameScreen( dialog );
        } // if

        dialog.setHideCallback( new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if ( callback == null ) {
                    return ;
                } // if
                // Null after the window was closed without a choice, since windowClosing in
                // createDialog sets it.
                final Object selectedValue = pane.getValue();
                if ( selectedValue == null ) {
                    return ;
                } // if
                // Without an options array the value is an Integer option constant such as
                // OK_OPTION; any other value is dropped.
                if ( options == null ) {
                    if ( selectedValue instanceof Integer ) {
                        callback.inputReceived( selectedValue );
                    } // if
                    return ;
                } // if
                final int n = options.length;
                // Maps the chosen object to its index; a value equal to no option reaches no
                // callback. Example: options {"Yes", "No"} with "No" chosen gives 1.
                for ( int i = 0; i < n; ++i ) {
                    if ( options[ i ].equals( selectedValue ) ) {
                        callback.inputReceived( i );
                        return ;
                    } // if
                } // for
            } // actionPerformed()
        } );
        dialog.show();
    } // displayOptionDialog()

    /**
     * Brings up a globally modal option dialog and waits until it is closed.
     * <p>
     * This method returns an integer indicating the option selected by
     * the user.
     *
     * @param parentComponent the parent component of the dialog; may be null
     * @param message       the <code>Object</code> to display
     * @return the index of the selected option, the selected option type if
     *         <code>options</code> is null, or <code>JOptionPane.CLOSED_OPTION</code>
     * @exception HeadlessException if GraphicsEnvironment.isHeadless() returns true
     * @see java.awt.GraphicsEnvironment#isHeadless
     */
    public static int showGloballyModalOptionDialog( final Component parentComponent,
            final Object message, final String title, final int optionType, final int messageType,
            final Icon icon, final Object[] options, final Object initialValue ) throws HeadlessException {
        return showModalOptionDialog( parentComponent, message, title, optionType, messageType, icon,
                options, initialValue, 2 );
    } // showGloballyModalOptionDialog()

    public static int showParentModalOptionDialog( final Component parentComponent, final Object message,
            final String title, final int optionType,
            final int messageType,
            final Icon icon, final Object[] options, final Object initialValue )
            throws HeadlessException {
        return showModalOptionDialog( parentComponent, message, title, optionType, messageType, icon,
                options, initialValue, 3 );
    } // showParentModalOptionDialog()

    /**
     * Blocking variant: the result is read after setVisible returns, which relies on the modality
     * passed in, 2 or 3 from the public callers, making that call wait until the dialog closes.
     */
    private static int showModalOptionDialog( final Component parentComponent,
            final Object message, final String title, final int optionType,
            final int messageType,
            final Icon icon, final Object[] options, final Object initialValue, final int modality )
            throws HeadlessException {
        final JOptionPane pane = new JOptionPane( message, messageType,
                optionType, icon, options, initialValue ) {
            public void selectInitialValue() {
            }
        };
        pane.setComponentOrientation( ( parentComponent == null ? JOptionPane.getRootFrame() :
                    parentComponent ).getComponentOrientation() );
        final JDialog dialog = createDialog( pane, parentComponent, title, modality );

        //
        // Without a parent, center on the screen of the most recent frame
        //
        if ( parentComponent == null ) {
            dialog.pack();
            UIUtil.centerOnMostRecentFrameScreen( dialog );
        } // if

        dialog.setVisible(true);
        // Same mapping as the callback version, but every unusable value becomes CLOSED_OPTION
        // instead of being dropped.
        final Object selectedValue = pane.getValue();
        if ( selectedValue == null ) {
            // Null means the window was closed without pressing a button.
            return JOptionPane.CLOSED_OPTION;
        } // if
        if ( options == null ) {
            if ( selectedValue instanceof Integer ) {
                return ( (Integer)selectedValue ).intValue();
            } // if
            return JOptionPane.CLOSED_OPTION;
        } // if
        final int n = options.length;
        for ( int i = 0; i < n; ++i ) {
            if ( options[ i ].equals( selectedValue ) ) {
                return i;
            } // if
        } // for
        // The value matched no option.
        return JOptionPane.CLOSED_OPTION;
    } // showModalOptionDialog()

    /**
     * Brings up a globally modal dialog, with the specified icon, where the initial
     * choice is determined by the <code>initialSelectionValue</code> and
     * where the user can input a selection.
     *
     * @param parentComponent the parent component of the dialog; may be null
     * @param message       the <code>Object</code> to display
     * @param title         the <code>String</code> to display in the
     *                      dialog title bar
     * @param messageType   the type of message to be displayed:
     *                      <code>ERROR_MESSAGE</code>,
     *                      <code>INFORMATION_MESSAGE</code>,
     *                      <code>WARNING_MESSAGE</code>,
     *                      <code>QUESTION_MESSAGE</code>,
     *                      or <code>PLAIN_MESSAGE</code>
     * @param icon          the <code>Icon</code> to display in the
     *                      dialog
     * @param selectionValues an array of <code>Object</code>s that
     *				gives the possible selections
     * @param initialSelectionValue the value used to
     *		initialize the input field
     * @return user's input, or <code>null</code> meaning the user
     *		canceled the input
     *
     * @exception HeadlessException if
     *   <code>GraphicsEnvironment.isHeadless</code> returns 
     *   <code>true</code>
     * @see java.awt.GraphicsEnvironment#isHeadless
     */
    public static Object showGloballyModalInputDialog( final Component parentComponent, final Object message,
			final String title, final int messageType, final Icon icon, 
                        final Object[] selectionValues, final Object initialSelectionValue )
                        throws HeadlessException {
        return showModalInputDialog( parentComponent, message, title, messageType, icon,
                selectionValues, initialSelectionValue, 2 );
    } // showGloballyModalInputDialog()

    /**
     * Brings up a parent modal dialog, with the specified icon, where the initial
     * choice is determined by the <code>initialSelectionValue</code> and
     * where the user can input a selection.
     *
     * @param parentComponent the parent component of the dialog; may be null
     * @param message       the <code>Object</code> to display
     * @param title         the <code>String</code> to display in the
     *                      dialog title bar
     * @param messageType   the type of message to be displayed:
     *                      <code>ERROR_MESSAGE</code>,
     *                      <code>INFORMATION_MESSAGE</code>,
     *                      <code>WARNING_MESSAGE</code>,
     *                      <code>QUESTION_MESSAGE</code>,
     *                      or <code>PLAIN_MESSAGE</code>
     * @param icon          the <code>Icon</code> to display in the
     *                      dialog
     * @param selectionValues an array of <code>Object</code>s that
     *				gives the possible selections
     * @param initialSelectionValue the value used to
     *		initialize the input field
     * @return user's input, or <code>null</code> meaning the user
     *		canceled the input
     *
     * @exception HeadlessException if
     *   <code>GraphicsEnvironment.isHeadless</code> returns 
     *   <code>true</code>
     * @see java.awt.GraphicsEnvironment#isHeadless
     */
    public static Object showParentModalInputDialog( final Component parentComponent, final Object message,
			final String title, final int messageType, final Icon icon, final Object[] selectionValues, final Object initialSelectionValue )
                        throws HeadlessException {
        return showModalInputDialog( parentComponent, message, title, messageType, icon,
                selectionValues, initialSelectionValue, 3 );
    } // showParentModalInputDialog()

    private static Object showModalInputDialog( final Component parentComponent, final Object message,
			final String title, final int messageType, final Icon icon, final Object[] selectionValues, final Object initialSelectionValue, final int modality )
                        throws HeadlessException {
        // Always OK/Cancel with input enabled; non-null selection values replace the free text
        // field with a choice among those values.
        final JOptionPane pane = new JOptionPane( message, messageType,
                JOptionPane.OK_CANCEL_OPTION, icon, null, null );

	pane.setWantsInput(true);
        pane.setSelectionValues(selectionValues);
        pane.setInitialSelectionValue(initialSelectionValue);
	pane.setComponentOrientation( ( parentComponent == null ?
		    JOptionPane.getRootFrame() : parentComponent).getComponentOrientation());

        final JDialog dialog = createDialog( pane, parentComponent, title, modality );

        pane.selectInitialValue();
	dialog.setVisible(true);
	final Object inputValue = pane.getInputValue();

	// Cancel and close leave the input value uninitialized; callers see that as null, matching the
	// documented cancel result.
	if (inputValue == JOptionPane.UNINITIALIZED_VALUE)
	    return null;
	return inputValue;
    } // showModalInputDialog()

    /**
     * Creates a dialog containing the given option pane. The window decoration
     * style is determined from the pane's message type.
     *
     * @param pane the option pane to display
     * @param parentComponent the parent <code>Component</code> for
     *		the dialog
     * @param title   the title text for the dialog's title bar
     * @param modality the modality for the dialog
     * @return a new dialog containing the pane
     */
    public static ModalityDialog createDialog( final JOptionPane pane, final Component parentComponent,
            final String title, final int modality ) {
        // Derives the decoration style from the pane's message type.
        return createDialog( pane, parentComponent, title, styleFromMessageType(pane.getMessageType()),
                modality );
    } // createDialog()

    /**
     * Unknown message types fall back to the plain style, the same as PLAIN_MESSAGE.
     */
    private static int styleFromMessageType( final int messageType ) {
        switch (messageType) {
        case JOptionPane.ERROR_MESSAGE:
            return JRootPane.ERROR_DIALOG;
        case JOptionPane.QUESTION_MESSAGE:
            return JRootPane.QUESTION_DIALOG;
        case JOptionPane.WARNING_MESSAGE:
            return JRootPane.WARNING_DIALOG;
        case JOptionPane.INFORMATION_MESSAGE:
            return JRootPane.INFORMATION_DIALOG;
        case JOptionPane.PLAIN_MESSAGE:
        default:
            return JRootPane.PLAIN_DIALOG;
        }
    } // styleFromMessageType()

    private static ModalityDialog createDialog( final JOptionPane content, final Component parentComponent,
            final String title, final int style, final int modality ) throws HeadlessException {
	// Closing through the window frame disposes the dialog rather than only hiding it.
	final ModalityDialog dialog = ModalityDialog.create( parentComponent, title, modality );
	dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
	final Container contentPane = dialog.getContentPane();
	contentPane.setLayout(new BorderLayout());
	contentPane.add(content, BorderLayout.CENTER);
	dialog.setResizable( false );
	// When the look and feel draws its own decorations, the native frame is removed and the root
	// pane draws one in the message-type style; otherwise the native frame stays and the style is
	// unused.
	if ( JDialog.isDefaultLookAndFeelDecorated() ) {
	    final boolean supportsWindowDecorations = 
		UIManager.getLookAndFeel().getSupportsWindowDecorations();
	    if (supportsWindowDecorations) {
		dialog.setUndecorated(true);
                content.getRootPane().setWindowDecorationStyle( style );
	    } // if
	} // if
        // Packed so setLocationRelativeTo uses the real size; a null parent centers the dialog on
        // the screen.
        dialog.pack();
        dialog.setLocationRelativeTo( parentComponent );
	final WindowAdapter adapter = new WindowAdapter() {
	    private boolean gotFocus = false;
	    public void windowClosing( final WindowEvent event ) {
		// Marks a close without a choice; the property listener ignores null, so DISPOSE_ON_CLOSE
		// does the closing and callers read null as closed.
		content.setValue(null);
	    } // windowClosing()
	    public void windowGainedFocus( final WindowEvent e ) {
		//
		// Once window gets focus, set initial focus
		if ( ! gotFocus ) {
		    content.selectInitialValue();
		    gotFocus = true;
		} // if
	    } // windowGainedFocus()
	};
	dialog.addWindowListener(adapter);
	dialog.addComponentListener( new ComponentAdapter() {
		// Resetting on every showing discards a value from an earlier showing; the property
		// listener ignores UNINITIALIZED_VALUE, so the reset itself does not close the dialog.
		public void componentShown(ComponentEvent ce) {
		    //
		    // reset value to ensure closing works properly
		    //
		    content.setValue(JOptionPane.UNINITIALIZED_VALUE);
		} // componentShown()
	    } );
	        
	// Any real selection while the dialog is visible hides and disposes it, which is what lets
	// setVisible(true) return in the blocking variants.
	content.addPropertyChangeListener( new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
		    //
		    // Let the defaultCloseOperation handle the closing
		    // if the user closed the window without selecting a button
		    // (newValue = null in that case).  Otherwise, close the dialog.
		    if ( dialog.isVisible() && event.getSource() == content  &&
			 event.getPropertyName().equals(JOptionPane.VALUE_PROPERTY) &&
			 event.getNewValue() != null && event.getNewValue() != JOptionPane.UNINITIALIZED_VALUE ) {
			dialog.setVisible(false);
			dialog.dispose();
		    } // if
		} // propertyChange()
	    } );
	return dialog;
    } // createDialog()

} // DialogUtil
