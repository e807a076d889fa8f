/*
 * Keeps every initialized top-level frame in a shared static list, numbers each frame's title by
 * its position in that list, and lets listeners know when the list changes. Each frame stacks
 * three BorderLayout panels above its content, which hold the menu bar, the toolbar and the
 * branding components. A frame must be constructed, then configured, then passed to init, which
 * creates its actions, adds the content, places the window and registers it; dispose undoes each
 * of these steps. Closing goes through the close action, which either hides the frame, disposes it
 * or exits the application, depending on the other registered frames. Frames can also be written
 * to and rebuilt from DOM elements, with default-valued flags left out.
 */
package com.sydatro.gui;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ArrayUtil;
import com.sydatro.util.ShutdownUtil;
import com.sydatro.xml.DOMCustomRecreatable;
import com.sydatro.xml.DOMDecoder;
import com.sydatro.xml.DOMEncoder;
import com.sydatro.xml.DOMPrintable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import org.w3c.dom.Element;

/**
 * A top-level frame kept in an application-wide list of active managed frames.
 * Each managed frame has close, raise, always-on-top and show/hide menu bar
 * actions, which can be offered in a popup menu. The frame title is prefixed
 * with the frame's one-based index in the list and may carry a global suffix.
 */
public class ManagedFrame extends JFrame implements Disposable,
                                                    PopupMenuSource,
                                                    DOMCustomRecreatable {
    /**
     * Used only by closeManagedFrameAncestor, to warn when a component has no managed frame above
     * it.
     */
    private static final LoggingContext log=LoggingContext.Factory.create(ManagedFrame.class);
    

    /**
     * getMatchingContentPane keeps calling getWrappedContent while the current component does not
     * match the requested type, so wrappers can be nested.
     */
    public interface ContentPaneWrapper {
        public Component getWrappedContent();
    }

    public static final String PRIMARY_CONTENT_KEY="primaryContent";
    
    /**
     * Notified of changes in the list of all active ManagedFrame objects.
     */
    
    public interface Listener  {
        /**
         * Called after a frame is added, or after a removal that changed the array, with the array
         * before and after the change. It runs while the ManagedFrame class lock is held.
         */
        public void activeManagedFramesChanged(ManagedFrame[] oldFrames, ManagedFrame[] newFrames);
    }

    /** An array of references to valid, opened, and managed frames. */
    private static ManagedFrame[] activeManagedFrames = new ManagedFrame[0];
    /**
     * The active managed frames, in the order they were added, so the most
     * recently added frame is last.
     */
    private static List<ManagedFrame> activeManagedFramesTopLast = new ArrayList<>();
    /**
     * The listeners to alert when the contents of activeManagedFrames changes.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The amount to offset each new frame from the last. */
    private static final Point lastOffset = new Point();

    /**
     * Created only once a content pane has been set by init and popup management is on. It is
     * disposed and set to null when management is turned off or the frame is disposed.
     */
    private PopupMenuAssembler _popupMenuAssembler;
    /**
     * Consulted by doClose, which cancels the close when it returns false. setContentPane sets it
     * when the pane implements CloseConfirmation, but the pane given to init is added to the outer
     * panel and does not set it.
     */
    private CloseConfirmation _closeConfirmation;
    /**
     * encodeToElement writes disposeOnClose and managingPopupMenu only when they differ from these
     * defaults.
     */
    private static final boolean DEFAULT_DISPOSE_ON_CLOSE=false;
    private boolean _disposeOnClose;
    private static final boolean DEFAULT_MANAGING_POPUP_MENU=false;
    private boolean _managingPopupMenu;
    /**
     * Set as the last step of dispose, so any later setContentPane call throws.
     */
    private boolean _setContentPaneDisallowed;
    /**
     * The component passed to init. It is null before init and after dispose, and popup menus,
     * zoom, encoding and content matching all go through it.
     */
    private Container _initializedContentPane;
    /**
     * Kept in the inner panel rather than the JFrame menu bar slot; getJMenuBar is overridden to
     * return this field.
     */
    private JMenuBar _menuBar;
    private JToolBar _toolBar;
    private Component _topBrandingComponent;
    private Component _westBrandingComponent;
    private Component _eastBrandingComponent;
    /**
     * Layout: the outer panel has the middle panel at NORTH and the content at CENTER. The middle
     * panel has the inner panel at CENTER and branding at NORTH, WEST and EAST. The inner panel
     * has the menu bar at CENTER and the toolbar at SOUTH.
     */
    private final Container _outerPanel;
    private final Container _middlePanel;
    private final Container _innerPanel;
    
    /**
     * Only stored, returned and cleared on dispose; no listeners are attached to it.
     */
    private Window _delegate=null;
    /**
     * setTitle uses these separators to build a title such as "2: Editor - App", and chopTitle
     * uses them to strip it again.
     */
    private static final String PREFIX_GLUE=": ";
    private static final String SUFFIX_GLUE=" - ";
    private static final boolean DEFAULT_RESIZABLE=true;
    
    /**
     * Invoked by doClose when no other frame counts as open. When it is null, the exit runs on a
     * new thread.
     */
    private static Action globalExitAction=null;
    private static String globalTitleSuffix=null;
    private static Image globalIconImage=null;

    /**
     * Package-private so the create and update factories can reach them. They are null until init
     * and again after dispose.
     */
    Action _closeAction;
    Action _toFrontAction;
    AlwaysOnTopAction _alwaysOnTopAction;
    Action _showMenuBarAction;
    Action _hideMenuBarAction;

    /**
     * Installs the outer panel through the root pane directly, which skips the overridden
     * setContentPane and its CloseConfirmation check. The frame is not in the active list until
     * init runs.
     */
    public ManagedFrame() {
        _outerPanel=new JPanel(new BorderLayout());
        _middlePanel=new JPanel(new BorderLayout());
        _innerPanel=new JPanel(new BorderLayout());
        _outerPanel.add(_middlePanel,BorderLayout.NORTH);
        _middlePanel.add(_innerPanel,BorderLayout.CENTER);
        getRootPane().setContentPane(_outerPanel);
        // Both setters are final because they run here, before any subclass constructor.
        // setManagingPopupMenu(false) does nothing on a new frame, since the field already starts
        // false.
        setDisposeOnClose(DEFAULT_DISPOSE_ON_CLOSE);
        setManagingPopupMenu(DEFAULT_MANAGING_POPUP_MENU);
        setResizable(DEFAULT_RESIZABLE);
        if (globalIconImage!=null) {
            setIconImage(globalIconImage);
        }
    }

    @Override
    public synchronized void addWindowListener(WindowListener wl) {
        // Removing first means a listener added twice through this method appears only once, so it
        // is not notified twice per event.
        removeWindowListener(wl);
        super.addWindowListener(wl);
    }
    
    /**
     * Globally sets the action to invoke when the last close action is performed
     * and no more frames are open. If null is passed, the application will exit
     * from a separate thread (to avoid dead-lock scenarios within an action).
     * @param exitAction the global exit action
     */
    public static void setGlobalExitAction(Action exitAction) {
        globalExitAction=exitAction;
    }
    
    /**
     * Globally sets the title suffix for all active managed frames.
     * When setTitle is called, the window name is prepended with its
     * one-based index, followed by a colon and a space. The title suffix,
     * if defined, is appended to the end following a space, a hyphen,
     * another space.
     * 
     * @param suffix the suffix, or null for none
     */
    public static void setGlobalTitleSuffix(String suffix) {
        // Compares by reference first and then with equals, so retitling happens only on a real
        // change. Each setTitle call strips the old suffix through chopTitle and then appends the
        // new one.
        if (globalTitleSuffix!=suffix && (globalTitleSuffix==null || suffix==null || !globalTitleSuffix.equals(suffix))) {
            globalTitleSuffix=suffix;
            for (ManagedFrame frame : getActiveManagedFrames()) {
                frame.setTitle(frame.getTitle());
            }
        }
    }
    
    /**
     * Applied to every frame in the active list, including hidden ones.
     */
    public static void setGlobalCursor(Cursor cursor) {
        ManagedFrame[] allManagedFrames=getActiveManagedFrames();
        for (ManagedFrame frame : allManagedFrames) {
            frame.setCursor(cursor);
        }
    }

    public static Image getGlobalIconImage() {
        return globalIconImage;
    }

    /**
     * Sets the default icon image for new frames. These are constructed
     * with this icon image. Existing frames, however, need to have their
     * icon images set. It is suggested that if the client wishes to set a
     * global icon image, that it sets the global image and then explicitly
     * sets each existing frame use the global icon image (walking through
     * the active managed frames).
     * @param iconImage the icon image for new frames
     */
    public static void setGlobalIconImage(Image iconImage) {
        globalIconImage=iconImage;
    }

    /**
     * Initializes the frame: creates its actions, adds the content pane,
     * places the frame and adds it to the active managed frames.
     * @param title the title of the frame
     * @param contentPane the content pane of the frame
     * @param location the current position of the frame (or null)
     */
    public void init(String title, JComponent contentPane, Point location) {
        // super.setTitle is used because the frame is not active yet. The numbered title is
        // produced later, when addActiveManagedFrame calls setTitle. The actions created next take
        // their names from this raw title.
        super.setTitle(title);
        _closeAction=createCloseAction();
        _toFrontAction=createToFrontAction();
        _alwaysOnTopAction=createAlwaysOnTopAction();
        _showMenuBarAction=createShowMenuBarAction();
        _hideMenuBarAction=createHideMenuBarAction();
        // The window system's close request is routed to the close action, so a CloseConfirmation
        // can veto it and the last-frame exit logic applies.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The action is null after dispose, so a late close event does nothing.
                Action ca=getCloseAction();
                if (ca!=null) {
                    ca.actionPerformed(null);
                }
            }
        });
        // The scale is applied before pack so the packed size reflects it.
        if (contentPane instanceof PreferredSizeScalable) {
            ((PreferredSizeScalable) contentPane).setPreferredSizeScale(ZoomUtility.getDefaultPreferredSizeScale());
        }
        _initializedContentPane=contentPane;
        _outerPanel.add(contentPane,BorderLayout.CENTER);
        // Packing comes before placing because constrainBoundsToScreen works from the packed size.
        pack();
        if (location==null) {
            location=pickLocation();
        }
        setLocation(location);
        UIUtil.constrainBoundsToScreen(this);
        // This is needed because setManagingPopupMenu cannot create the assembler while
        // _initializedContentPane is still null.
        if (isManagingPopupMenu() && _popupMenuAssembler==null) {
            _popupMenuAssembler=createPopupMenuAssembler();
        }
        // Removing first keeps a second init from listing the frame twice. Adding again puts it
        // last, so it gets the highest number.
        removeActiveManagedFrame(this);
        addActiveManagedFrame(this);
    }

    public void dispose() {
        // Makes repeated dispose calls do nothing.
        if (_disposed) {
            return;
        }
        _disposed=true;
        // The frame is taken out of the list before the window is released, so the remaining
        // frames are renumbered and listeners are notified.
        removeActiveManagedFrame(this);
        super.dispose();
        
        // Sends a synthetic focus-lost event to this frame if it was the focused window at this
        // point.
        if (getFocusedManagedFrame()==this) {
            processFocusEvent(new FocusEvent(this,FocusEvent.FOCUS_LOST));
        }

        if (_popupMenuAssembler!=null) {
            _popupMenuAssembler.dispose();
            _popupMenuAssembler=null;
        }
        _delegate=null;
        // Each action is disabled before being dropped, because menus or buttons elsewhere may
        // still hold a reference to it.
        _closeAction.setEnabled(false);
        _closeAction=null;
        _toFrontAction.setEnabled(false);
        _toFrontAction=null;
        _alwaysOnTopAction.setEnabled(false);
        _alwaysOnTopAction=null;
        _showMenuBarAction.setEnabled(false);
        _showMenuBarAction=null;
        _hideMenuBarAction.setEnabled(false);
        _hideMenuBarAction=null;

        DisposablePanel.disposeChildren(this);
        // These setters also remove the bars from the inner panel and reapply the header style.
        setJMenuBar(null);
        setJToolBar(null);
        _initializedContentPane=null;
        _topBrandingComponent=null;
        _westBrandingComponent=null;
        _eastBrandingComponent=null;
        // The replacement pane rejects any later add. It has to be installed before
        // _setContentPaneDisallowed is set, or this call would throw.
        setContentPane(new JPanel(null,false) {
            @Override
            protected void addImpl(Component comp, Object constraints, int index) {
                throw new IllegalStateException("ManagedFrame has already been disposed");
            }
        });
        _setContentPaneDisallowed=true;
    }

    private boolean _disposed;
    
    @Override
    public void setContentPane(Container contentPane) {
        // After dispose this throws IllegalStateException.
        if (_setContentPaneDisallowed) {
            throw new IllegalStateException("ManagedFrame has already been disposed");
        }
        if (contentPane instanceof CloseConfirmation) {
            setCloseConfirmation((CloseConfirmation) contentPane);
        }
        super.setContentPane(contentPane);
    }
    
    /**
     * Replaces any earlier confirmation, including one set by setContentPane. Passing null removes
     * the veto.
     */
    public void setCloseConfirmation(CloseConfirmation closeConfirmation) {
        _closeConfirmation=closeConfirmation;
    }

    public final void setDisposeOnClose(boolean disposeOnClose) {
        _disposeOnClose=disposeOnClose;
    }

    public boolean isDisposeOnClose() {
        return _disposeOnClose;
    }

    public boolean isManagingPopupMenu() {
         return _managingPopupMenu;
    }

    /**
     * Only acts on a real change. Before init the flag is only stored, and init creates the
     * assembler later.
     */
    public final void setManagingPopupMenu(boolean managingPopupMenu) {
        if (_managingPopupMenu!=managingPopupMenu) {
            this._managingPopupMenu=managingPopupMenu;
            if (_initializedContentPane!=null) {
                if (managingPopupMenu) {
                    _popupMenuAssembler=createPopupMenuAssembler();
                } else if (_popupMenuAssembler!=null) {
                    _popupMenuAssembler.dispose();
                    _popupMenuAssembler=null;
                }
            }
        }
    }

    /**
     * A package-private factory for the assembler, built on the initialized content pane.
     */
    PopupMenuAssembler createPopupMenuAssembler() {
        return new PopupMenuAssembler(_initializedContentPane);
    }
    
    Action createCloseAction() {
        Action closeAction=new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                doClose();
            }
        };
        updateCloseAction(closeAction);
        return closeAction;
    }

    /**
     * A CloseConfirmation that returns false stops everything. Otherwise other frames are counted
     * if they are visible or dispose on close; this frame's own state is ignored. For example,
     * with one other frame that is hidden and not dispose-on-close, the count is 0 and the
     * application exits. If any other frame counts, this frame is disposed or only hidden,
     * depending on _disposeOnClose.
     */
    protected void doClose() {
        if (_closeConfirmation!=null && _closeConfirmation.allowsClose(this)==false) {
            return;
        }
        // Count the other frames that are visible or dispose on close:
        int activeFrameCount=0;
        ManagedFrame[] frames=ManagedFrame.getActiveManagedFrames();
        for (int i=frames.length-1; i>=0; i--) {
            if (frames[i]!=this && (frames[i].isVisible() || frames[i].isDisposeOnClose())) {
                ++activeFrameCount;
            }
        }
        if (activeFrameCount>0) {
            if (_disposeOnClose) {
                dispose();
            } else {
                setVisible(false);
            }
        } else {
            if (globalExitAction==null) {
                ShutdownUtil.exitFromNewThread(0);
            } else {
                globalExitAction.actionPerformed(null);
            }
        }
    }

    /**
     * Shortens the current title for use in the various menus.
     * @return a possibly truncated version of the title
     */
    private String getTruncatedTitle() {
        // getTitle includes the number prefix and the suffix, so those count toward the length
        // limit.
        String title=getTitle();
        if (title==null) {
            title="null";
        }
        int maxLength=40;
        int length=title.length();
        // For a 50-character title, the first 37 characters are kept and "..." is appended, giving
        // exactly 40.
        if (length>maxLength) {
            int usableLen=maxLength-3;
            title=title.substring(0,usableLen)+"...";
        }
        return title;
    }
    
    void updateCloseAction(Action closeAction) {
        // The menu name uses the shortened title and the tooltip uses the full one. setTitle calls
        // this again whenever the title changes.
        closeAction.putValue(Action.NAME,"Close \""+getTruncatedTitle()+'"');
        closeAction.putValue(Action.SHORT_DESCRIPTION,"Close the \""+getTitle()+"\" window");
    }

    Action createToFrontAction() {
        Action toFrontAction=new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Shows the frame, restores it if iconified, then brings it to the front.
                setVisible(true);
                setState(JFrame.NORMAL);
                toFront();
            }
        };
        updateToFrontAction(toFrontAction);
        return toFrontAction;
    }

    void updateToFrontAction(Action toFrontAction) {
        toFrontAction.putValue(Action.NAME,"Raise \""+getTruncatedTitle()+'"');
        toFrontAction.putValue(Action.SHORT_DESCRIPTION,"Raise the \""+getTitle()+"\" window");
    }

    AlwaysOnTopAction createAlwaysOnTopAction() {
        return new AlwaysOnTopAction(this);
    }

    /**
     * Hides or shows the menu bar and all three branding components together; the toolbar is left
     * as it is.
     */
    public void setMenuBarVisible(boolean visible) {
        if (_menuBar!=null) {
            _menuBar.setVisible(visible);
        }
        if (_topBrandingComponent!=null) {
            _topBrandingComponent.setVisible(visible);
        }
        if (_westBrandingComponent!=null) {
            _westBrandingComponent.setVisible(visible);
        }
        if (_eastBrandingComponent!=null) {
            _eastBrandingComponent.setVisible(visible);
        }
    }

    Action createShowMenuBarAction() {
        // updatePopupMenu offers either this action or the hide action, based on whether the menu
        // bar is currently visible.
        return new AbstractAction("Show menu bar") {
            public void actionPerformed(ActionEvent e) {
                setMenuBarVisible(true);
            }
        };
    }

    Action createHideMenuBarAction() {
        return new AbstractAction("Hide menu bar") {
            public void actionPerformed(ActionEvent e) {
                setMenuBarVisible(false);
            }
        };
    }

    public Container getInitializedContentPane() {
        return _initializedContentPane;
    }

    public JMenuBar getJMenuBar() {
        return _menuBar;
    }

    /**
     * Replaces any earlier menu bar in the inner panel's centre. The header style is then
     * reapplied, since it depends on whether a toolbar is also present.
     */
    public void setJMenuBar(JMenuBar menuBar) {
        if (_menuBar!=null) {
            _innerPanel.remove(_menuBar);
        }
        _menuBar=menuBar;
        if (_menuBar!=null) {
            _innerPanel.add(_menuBar,BorderLayout.CENTER);
        }
        applyJGoodiesHeaderStyle();
    }

    public JToolBar getJToolBar() {
        return _toolBar;
    }

    /**
     * The toolbar sits below the menu bar in the inner panel, and the header style is recomputed
     * for the new pairing.
     */
    public void setJToolBar(JToolBar toolbar) {
        if (_toolBar!=null) {
            _innerPanel.remove(_toolBar);
        }
        _toolBar=toolbar;
        if (_toolBar!=null) {
            _innerPanel.add(_toolBar,BorderLayout.SOUTH);
        }
        applyJGoodiesHeaderStyle();
    }

    public Component getTopBrandingComponent() {
        return _topBrandingComponent;
    }

    /**
     * Each branding setter removes the previous component from the middle panel before adding the
     * new one, so only one component ever fills each region.
     */
    public void setTopBrandingComponent(Component topBrandingComponent) {
        if (_topBrandingComponent!=null) {
            _middlePanel.remove(_topBrandingComponent);
        }
        _topBrandingComponent=topBrandingComponent;
        if (_topBrandingComponent!=null) {
            _middlePanel.add(_topBrandingComponent,BorderLayout.NORTH);
        }
    }
    
    public Component getWestBrandingComponent() {
        return _westBrandingComponent;
    }

    public void setWestBrandingComponent(Component westBrandingComponent) {
        if (_westBrandingComponent!=null) {
            _middlePanel.remove(_westBrandingComponent);
        }
        _westBrandingComponent=westBrandingComponent;
        if (_westBrandingComponent!=null) {
            _middlePanel.add(_westBrandingComponent,BorderLayout.WEST);
        }
    }
    
    public Component getEastBrandingComponent() {
        return _eastBrandingComponent;
    }

    public void setEastBrandingComponent(Component eastBrandingComponent) {
        if (_eastBrandingComponent!=null) {
            _middlePanel.remove(_eastBrandingComponent);
        }
        _eastBrandingComponent=eastBrandingComponent;
        if (_eastBrandingComponent!=null) {
            _middlePanel.add(_eastBrandingComponent,BorderLayout.EAST);
        }
    }

    /**
     * Checks by identity in the shared array, so its cost grows with the number of frames.
     */
    public boolean isManaged() {
        for (ManagedFrame frame : getActiveManagedFrames()) {
            if (frame==this) {
                return true;
            }
        }
        return false;
    }

    public void setManaged(boolean managed) {
        if (managed==isManaged()) {
            return;
        }
        // Adding through this path appends the frame, so it takes the highest number even if it
        // was listed before.
        if (managed) {
            addActiveManagedFrame(this);
        } else {
            removeActiveManagedFrame(this);
        }
    }

    @Override
    public void setTitle(String title) {
        // Strips any earlier prefix and suffix first, so the decoration is never applied twice.
        // For example, a frame at array index 1 titled "Editor", with suffix "App", becomes "2:
        // Editor - App".
        title=chopTitle(title,false,false);
        ManagedFrame[] allFrames=getActiveManagedFrames();
        for (int f=0; f<allFrames.length; f++) {
            if (allFrames[f]==this) {
                title=(1+f)+PREFIX_GLUE+title;
                break;
            }
        }
        if (globalTitleSuffix!=null) {
            title=title+SUFFIX_GLUE+globalTitleSuffix;
        }
        // Only a real change reaches the window and the action names; the comparison relies on
        // getTitle not being null.
        if (getTitle().equals(title)==false) {
            super.setTitle(title);
            if (_closeAction!=null) {
                updateCloseAction(_closeAction);
            }
            if (_toFrontAction!=null) {
                updateToFrontAction(_toFrontAction);
            }
        }
    }

    public String getTitle(boolean withPrefix, boolean withSuffix) {
        String title=getTitle();
        title=chopTitle(title,withPrefix,withSuffix);
        return title;
    }

    /**
     * A prefix is recognized only when ": " starts at index 1 or 2 and every character before it
     * is a digit, the first not being '0'. So "12: Foo" becomes "Foo", while "0: Foo" and "123:
     * Foo" are kept whole. The suffix is cut off at the first " - ", so "Foo - Bar - App" becomes
     * "Foo".
     */
    private String chopTitle(String title, boolean withPrefix, boolean withSuffix) {
        if (withPrefix==false) {
            int glueLocation=title.indexOf(PREFIX_GLUE);
            if (glueLocation>0 && glueLocation<3) {
                // Then check that all the digits before this position are numbers:
                boolean isNumber=(title.charAt(0)!='0');
                for (int i=0; i<glueLocation && isNumber==true; i++) {
                    isNumber=Character.isDigit(title.charAt(i));
                }
                if (isNumber) {
                    title=title.substring(glueLocation+PREFIX_GLUE.length());
                }
            }
        }
        if (withSuffix==false) {
            int glueLocation=title.indexOf(SUFFIX_GLUE);
            if (glueLocation>=0) {
                title=title.substring(0,glueLocation);
            }
        }
        return title;
    }

    /**
     * Returns the delegate window of this frame, or null if none is set.
     */
    public Window getDelegate() {
        return _delegate;
    }

    /**
     * Sets a delegate window for this frame. No listeners are added to the
     * delegate.
     */
    public void setDelegate(Window delegate) {
        this._delegate=delegate;
    }
    
    // implemented from PopupMenuSource
    public void updatePopupMenu(JPopupMenu menu, MouseEvent mevt) {
        if (menu.getComponentCount()>0) {
            menu.addSeparator();
        }
        AlwaysOnTopAction alwaysOnTopAction=getAlwaysOnTopAction();
        if (alwaysOnTopAction.isEnabled()) {
            menu.add(alwaysOnTopAction.getManagedCheckboxMenuItem());
        }
        if (_menuBar!=null && LookAndFeel.eachWindowHasMenuBar()) {
            menu.add(_menuBar.isVisible()?getHideMenuBarAction():getShowMenuBarAction());
        }
        JMenu zoomMenu=ZoomUtility.createZoomMenu(_initializedContentPane);
        if (zoomMenu!=null) {
            menu.add(zoomMenu);
        }
        menu.add(getCloseAction());
    }
    

    public Action getCloseAction() {
        return _closeAction;
    }

    public Action getHideMenuBarAction() {
        return _hideMenuBarAction;
    }

    public Action getShowMenuBarAction() {
        return _showMenuBarAction;
    }
    
    public Action getToFrontAction() {
        return _toFrontAction;
    }
    
    public AlwaysOnTopAction getAlwaysOnTopAction() {
        return _alwaysOnTopAction;
    }

    /** 
     * Removes the frame from the list of active managed frames.
     */
    public void disconnectFrame() {
        removeActiveManagedFrame(this);
    }

    ////////////////////////////////////////////////////////////////////
    /// Handy methods ///////////////////////////////////////////////////

    private void applyJGoodiesHeaderStyle() {
        // When both bars are present they are styled as a pair. When neither is present, nothing
        // is applied.
        if (_toolBar!=null && _menuBar!=null) {
            LookAndFeel.applyJGoodiesHeaderStyleBoth(_menuBar,_toolBar);
        } else if (_toolBar!=null) {
            LookAndFeel.applyJGoodiesHeaderStyleSingle(_toolBar);
        } else if (_menuBar!=null) {
            LookAndFeel.applyJGoodiesHeaderStyleSingle(_menuBar);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    /// Implemented from DOMCustomRecreatable

    public String defaultElementName() {
        return null;
    }

    private void appendComponent(DOMEncoder encoder, Element element, String key, Component component) {
        // Null or DOMPrintable components are fully encoded. Any other component is written only
        // as an element carrying its class name.
        if (component==null || (component instanceof DOMPrintable)) {
            element.appendChild(encoder.encode(key,component));
        } else {
            Element child=encoder.createElement(key);
            child.setAttribute("class",component.getClass().getName());
            element.appendChild(child);
        }
    }
    
    /**
     * Writes the contents of the ManagedFrame.
     * @param encoder performs the actual encoding
     * @param element the element to fill
     */
    public void encodeToElement(DOMEncoder encoder, Element element) {
        // Written only when false, since decoding falls back to resizable when the element is
        // missing.
        if (!isResizable()) {
            element.appendChild(encoder.encodeBoolean("resizable",isResizable()));
        }
        if (this._managingPopupMenu!=DEFAULT_MANAGING_POPUP_MENU) {
            element.appendChild(encoder.encodeBoolean("managingPopupMenu",_managingPopupMenu));
        }
        if (this._disposeOnClose!=DEFAULT_DISPOSE_ON_CLOSE) {
            element.appendChild(encoder.encodeBoolean("disposeOnClose",_disposeOnClose));
        }
        if (_menuBar!=null) {
            appendComponent(encoder,element,"menuBar",_menuBar);
        }
        if (_toolBar!=null) {
            appendComponent(encoder,element,"toolBar",_toolBar);
        }
        if (_topBrandingComponent!=null) {
            appendComponent(encoder,element,"topBrandingComponent",_topBrandingComponent);
        }
        if (this._eastBrandingComponent!=null) {
            appendComponent(encoder,element,"eastBrandingComponent",_eastBrandingComponent);
        }
        if (this._westBrandingComponent!=null) {
            appendComponent(encoder,element,"westBrandingComponent",_westBrandingComponent);
        }
        // Stored without the number or the suffix, so the decoded frame is renumbered by its new
        // place in the list.
        element.appendChild(encoder.encodeString("title",getTitle(false,false)));
        element.appendChild(encoder.encodeRectangle("bounds",getBounds()));
        // Content pane:
        appendComponent(encoder,element,"contentPane",_initializedContentPane);
        // Items based on the content pane:
        if (_initializedContentPane instanceof PreferredSizeScalable) {
            element.appendChild(encoder.encodeFloat("zoom",((PreferredSizeScalable) _initializedContentPane).getPreferredSizeScale()));
        }
        // All the rest:
        element.appendChild(encoder.encodeBoolean("visible",isVisible()));
        // Either maximized bit is enough. A frame maximized only horizontally is still written as
        // maximized, and is decoded as fully maximized.
        if ((getExtendedState()&JFrame.MAXIMIZED_BOTH)!=0) {
            element.appendChild(encoder.encodeBoolean("maximized",true));
        }
        // Omitted when the action is disabled, and decoding then leaves the state alone.
        if (getAlwaysOnTopAction().isEnabled()) {
            element.appendChild(encoder.encodeBoolean("alwaysOnTop",getAlwaysOnTopAction().isAlwaysOnTop()));
        }
    }
    
    public static ManagedFrame decodeFromElement(DOMDecoder decoder, Element element, DOMDecoder.ElementList itemList) throws Exception {
        ManagedFrame frame=new ManagedFrame();
        // The new frame is registered with the decoder before any child element is decoded.
        decoder.registerDecodingInstance(element,frame);

        // The bars, branding and flags are applied before init. In particular, managingPopupMenu
        // must be set first so that init creates the popup assembler.
        Element menuBarElement=itemList.removeIfPresent("menuBar");
        if (menuBarElement!=null) {
            frame.setJMenuBar((JMenuBar) decoder.decode(menuBarElement));
        }
        Element toolBarElement=itemList.removeIfPresent("toolBar");
        if (toolBarElement!=null) {
            frame.setJToolBar((JToolBar) decoder.decode(toolBarElement));
        }
        Element topBrandingElement=itemList.removeIfPresent("topBrandingComponent");
        if (topBrandingElement!=null) {
            frame.setTopBrandingComponent((Component) decoder.decode(topBrandingElement));
        }
        Element eastBrandingElement=itemList.removeIfPresent("eastBrandingComponent");
        if (eastBrandingElement!=null) {
            frame.setEastBrandingComponent((Component) decoder.decode(eastBrandingElement));
        }
        Element westBrandingElement=itemList.removeIfPresent("westBrandingComponent");
        if (westBrandingElement!=null) {
            frame.setWestBrandingComponent((Component) decoder.decode(westBrandingElement));
        }
        Element disposeOnCloseElement=itemList.removeIfPresent("disposeOnClose");
        if (disposeOnCloseElement!=null) {
            frame.setDisposeOnClose(decoder.decodeBoolean(disposeOnCloseElement));
        }
        Element managingPopupMenuElement=itemList.removeIfPresent("managingPopupMenu");
        if (managingPopupMenuElement==null) {
            // Support earlier file field:
            managingPopupMenuElement=itemList.removeIfPresent("managePopupMenu");
        }
        if (managingPopupMenuElement!=null) {
            frame.setManagingPopupMenu(decoder.decodeBoolean(managingPopupMenuElement));
        }
        Element resizableElement=itemList.removeIfPresent("resizable");
        if (resizableElement!=null) {
            frame.setResizable(decoder.decodeBoolean(resizableElement));
        } else {
            frame.setResizable(DEFAULT_RESIZABLE);
        }
        
        // title, contentPane and bounds are read with remove rather than removeIfPresent; the
        // other entries are optional.
        String title=decoder.decodeString(itemList.remove("title"));
        JComponent contentPane=(JComponent) decoder.decode(itemList.remove("contentPane"));
        // The decoded location is handed to init, so no new location is picked. init packs the
        // frame, so the decoded bounds are applied afterwards.
        Rectangle bounds=decoder.decodeRectangle(itemList.remove("bounds"));
        frame.init(title,contentPane,bounds.getLocation());
        frame.setBounds(bounds);
        UIUtil.constrainBoundsToScreen(frame);
        
        Element zoomElement=itemList.removeIfPresent("zoom");
        if (zoomElement!=null && contentPane instanceof PreferredSizeScalable) {
            ((PreferredSizeScalable) contentPane).setPreferredSizeScale(decoder.decodeFloat(zoomElement));
        }
        // Visibility, maximized state and always-on-top are restored only after init, once the
        // frame is registered and has its bounds.
        Element visibleElement=itemList.removeIfPresent("visible");
        if (visibleElement!=null) {
            frame.setVisible(decoder.decodeBoolean(visibleElement));
        }
        Element maximizedElement=itemList.removeIfPresent("maximized");
        if (maximizedElement!=null && decoder.decodeBoolean(maximizedElement)) {
            frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
        }
        Element alwaysOnTopElement=itemList.removeIfPresent("alwaysOnTop");
        if (alwaysOnTopElement!=null) {
            boolean alwaysOnTop=decoder.decodeBoolean(alwaysOnTopElement);
            // The action is run only when the stored state differs from the current one, so it
            // acts as a one-time toggle.
            if (frame.getAlwaysOnTopAction().isEnabled() && frame.getAlwaysOnTopAction().isAlwaysOnTop()!=alwaysOnTop) {
                frame.getAlwaysOnTopAction().actionPerformed(null);
            }
        }
        return frame;
    }

    ////////////////////////////////////////////////////////////////////
    /// Static methods for ManagedFrames ////////////////////////////////

    /**
     * Returns the managed frame which currently has focus, which may
     * be null.
     */
    public static ManagedFrame getFocusedManagedFrame() {
        // Returns null when the focused window is not a ManagedFrame, or when no window of this
        // application has focus.
        KeyboardFocusManager keyMgr=KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Window focusedWindow=keyMgr.getFocusedWindow();
        if (focusedWindow!=null && focusedWindow instanceof ManagedFrame) {
            return (ManagedFrame) focusedWindow;
        } else {
            return null;
        }
    }

    /**
     * Returns the shared array field itself. Reads are synchronized with add and remove on the
     * class lock.
     */
    public static synchronized ManagedFrame[] getActiveManagedFrames() {
        return activeManagedFrames;
    }

    /**
     * Appends without checking for duplicates, so callers such as init and setManaged check or
     * remove first. Only this frame is retitled, because appending does not change any other
     * frame's index.
     */
    protected static synchronized void addActiveManagedFrame(ManagedFrame frame) {
        ManagedFrame[] oldFrames=activeManagedFrames;
        activeManagedFrames=(ManagedFrame[]) ArrayUtil.add(activeManagedFrames,frame);
        activeManagedFramesTopLast.add(frame);
        frame.setTitle(frame.getTitle());
        fireActiveManagedFramesChanged(oldFrames,activeManagedFrames);
    }

    /**
     * Every remaining frame is retitled, because later indices move down by one. For example, with
     * frames 1, 2 and 3, removing frame 2 turns "3: Log" into "2: Log". Listeners are told only
     * when the array actually changed.
     */
    protected static synchronized void removeActiveManagedFrame(ManagedFrame frame) {
        ManagedFrame[] oldFrames=activeManagedFrames;
        activeManagedFrames=(ManagedFrame[]) ArrayUtil.remove(activeManagedFrames,frame);
        activeManagedFramesTopLast.remove(frame);
        if (oldFrames!=activeManagedFrames) {
            for (int f=activeManagedFrames.length-1; f>=0; f--) {
                ManagedFrame activeFrame=activeManagedFrames[f];
                activeFrame.setTitle(activeFrame.getTitle());
            }
            fireActiveManagedFramesChanged(oldFrames,activeManagedFrames);
        }
    }

    /**
     * Returns the location for the next frame based upon available
     * existing active frames (or the screen size if none).
     */
    private static synchronized Point pickLocation() {
        ManagedFrame lastFocusedFrame=getFocusedManagedFrame();
        boolean frameListEmpty=activeManagedFramesTopLast.isEmpty();
        if (lastFocusedFrame==null && activeManagedFramesTopLast.isEmpty()==false) {
            lastFocusedFrame=activeManagedFramesTopLast.get(activeManagedFramesTopLast.size()-1);
        }
        Rectangle screenBounds;
        if (frameListEmpty==false && lastFocusedFrame!=null) {
            screenBounds=UIUtil.getUsableScreenBounds(lastFocusedFrame.getBounds());
        } else {
            GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
            screenBounds=ge.getMaximumWindowBounds();
        }
        Point location=new Point(screenBounds.x,screenBounds.y);
        // init calls this before adding the frame, so the first frame of an empty list does not
        // advance the offset. It still uses whatever offset remains.
        if (frameListEmpty==false) {
            lastOffset.translate(screenBounds.width/12,screenBounds.height/6);
        }
        if (lastOffset.x>screenBounds.width/2) {
            lastOffset.x=0;
        }
        if (lastOffset.y>screenBounds.height/2) {
            lastOffset.y=0;
        }
        location.translate(lastOffset.x,lastOffset.y);
        return location;
    }
    
    /**
     * Iterates through any components associated with frames where a matching
     * content pane is found.
     * @param <T> the desired content pane type
     * @param contentType the type of content to search for
     * @return a possibly empty collection of matching content panes
     */
    public static synchronized <T> List<T> getMatchingContentPanes(Class<T> contentType) {
        List<T> matches=new ArrayList<T>();
        // Walks from the most recently added frame back to the oldest, so the newest matches come
        // first.
        for (int f=activeManagedFramesTopLast.size()-1; f>=0; f--) {
            ManagedFrame mf=activeManagedFramesTopLast.get(f);
            T managedPane=mf.getMatchingContentPane(contentType);
            if (managedPane!=null) {
                matches.add(managedPane);
            }
        }
        return matches;
    }
    
    /**
     * Returns the matching content pane if possible.
     * @param <T> the type of content pane
     * @param contentType the type of content pane to search for
     * @return the matching pane (which may be a child of the actual pane)
     */
    public <T> T getMatchingContentPane(Class<T> contentType) {
        if (_initializedContentPane==null) {
            return null;
        }
        // First test the container:
        Component content=_initializedContentPane;
        while (contentType.isAssignableFrom(content.getClass())==false &&
                content instanceof ContentPaneWrapper) {
            content=((ContentPaneWrapper) content).getWrappedContent();
            if (content==null) {
                return null;
            }
        }
        if (contentType.isAssignableFrom(content.getClass())) {
            return contentType.cast(content);
        }
        if (content instanceof JScrollPane) {
            Component content2=((JScrollPane) content).getViewport().getView();
            if (content2!=null && contentType.isAssignableFrom(content2.getClass())) {
                return contentType.cast(content2);
            }
        } else if (content instanceof Container && ((Container) content).getComponentCount()==1) {
            Component content2=((Container) content).getComponent(0);
            if (content2!=null && contentType.isAssignableFrom(content2.getClass())) {
                return contentType.cast(content2);
            }
        }
        // Default for no match:
        return null;
    }

    /**
     * Goes through the close action, so a confirmation veto, hiding, disposing or exiting all
     * apply as in doClose.
     */
    public static void closeManagedFrameAncestor(Component component) {
        ManagedFrame mf=getManagedFrameAncestor(component);
        if (mf!=null) {
            mf.getCloseAction().actionPerformed(null);
        } else {
            log.warn("No managed frame ancestor found for component "+component);
        }
    }
    
    /**
     * Follows a popup menu's invoker instead of its parent, so a menu item inside a popup still
     * finds the frame that opened it. Returns null if the chain ends without reaching a frame.
     */
    public static ManagedFrame getManagedFrameAncestor(Component component) {
        Component ancestor=component;
        while (ancestor!=null && (ancestor instanceof ManagedFrame)==false) {
            if (ancestor instanceof JPopupMenu) {
                ancestor=((JPopupMenu) ancestor).getInvoker();
            } else {
                ancestor=ancestor.getParent();
            }
        }
        return (ManagedFrame) ancestor;
    }
    

    /**
     * CopyOnWriteArrayList allows duplicates, so adding the same listener twice gets it notified
     * twice. Adding or removing listeners during a notification does not disturb the loop in
     * progress.
     */
    public static void addManagedFrameListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeManagedFrameListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * A RuntimeException from one listener is printed and does not stop the rest. Because the
     * callers are synchronized static methods, listeners run while holding the ManagedFrame class
     * lock.
     */
    protected static void fireActiveManagedFramesChanged(ManagedFrame[] oldFrames, ManagedFrame[] newFrames) {
        for (Listener listener : listeners) {
            try {
                listener.activeManagedFramesChanged(oldFrames,newFrames);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
    }

}
