package com.l2fprod.common.swing.plaf.wrap;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.ReflectUtil;

import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.ComponentUI;

/**
 * <pre>
 * Wrapper enables some behavior before and after UI calls,
 * such as painting. <br>
 * 
 * This is done by plugging in a Behavior and automatic UI
 * discovery and wrapper installation.
 * </pre>
 */
public final class Wrapper implements UIConstants {

    public static Border wrap(Border wrapped) {
        return new WrapBorder(wrapped);
    }

    public static void wrap() {
        wrap(new AntiAliasingBehavior());
    }

    /**
     * The constructor rewrites the UIManager entries at once. The instance is then stored under a
     * package key so that getWrapper and WrapBorder can find it.
     */
    public static void wrap(Behavior behavior) {
        UIManager.put(WRAPPER_KEY, new Wrapper(behavior));
    }

    public static Wrapper getWrapper() {
        return (Wrapper) UIManager.get(WRAPPER_KEY);
    }

    private Behavior behavior;
    private UIDefaults wrappedDefaults;

    private static final LoggingContext log = LoggingContext.Factory.create(Wrapper.class);

    /**
     * initialize runs before behavior is assigned; getBehavior falls back to NULL_BEHAVIOR while
     * behavior is null.
     */
    private Wrapper(Behavior behavior) {
        this.initialize();
        this.behavior = behavior;
    }

    Behavior getBehavior() {
        if (behavior == null) {
            return Behavior.NULL_BEHAVIOR;
        }
        return behavior;
    }

    ComponentUI createUI(JComponent c) {
        return wrappedDefaults.getUI(c);
    }

    /**
     * A fresh Object key, so no string key in UIManager can collide with it.
     */
    static final Object WRAPPER_KEY = new Object();

    /**
     * <pre>
     * Initialize the Wrapper instance -- remembers the current UI classes
     * in the wrapped defaults and installs the matching wrapper UI classes
     * in the UIManager.
     * </pre>
     */
    private void initialize() {
        
        this.wrappedDefaults = new UIDefaults();
        // UIDefaults.getUI reads this entry to load the remembered UI classes with this package's
        // loader.
        this.wrappedDefaults.put("ClassLoader", Wrapper.class.getClassLoader());
        
        int length = ALL_UIS.length;
        for (int i = 0; i < length; i++) {
            Object uiClass = UIManager.get(ALL_UIS[i]);

            // an entry that already names a wrapper class must not be wrapped
            // again, so if found such an entry, force a null then re-read it
            if (uiClass instanceof String) {
                String uiClassString = (String) uiClass;
                if (uiClassString.startsWith("com.l2fprod.common.swing.plaf.wrap.Wrap")) {
                    // A null put removes the override, so the re-read gives the look and feel's
                    // own class.
                    UIManager.put(ALL_UIS[i], null);
                    uiClass = UIManager.get(ALL_UIS[i]);
                }
            }
            
            if (uiClass != null) {
                // UIManager now names the wrapper, while wrappedDefaults keeps the original class
                // that createUI uses to build the real delegate.
                UIManager.put(ALL_UIS[i], this.getWrapperUIClass(ALL_UIS[i], uiClass));
                this.wrappedDefaults.put(ALL_UIS[i], uiClass);
            }
        }
    }

    /**
     * <pre>
     * Get the wrapper UI class name for uiName -- locates the Wrap
     * class for the compatible UI name
     * @param uiName the UI name to be wrapped
     * @param nonWrappedUIClass the current UI class entry
     * @return the wrapper class name, or nonWrappedUIClass if the UI is not
     * wrapped or no wrapper class is found.
     * </pre>
     */
    private Object getWrapperUIClass(String uiName, Object nonWrappedUIClass) {
        try {
            boolean needWrap = UIConstants.Helper.needWrap(uiName);
            if (!needWrap) {
                return nonWrappedUIClass;
            }
            // For example, ToolBarSeparatorUI resolves to
            // com.l2fprod.common.swing.plaf.wrap.WrapSeparatorUI.
            String compatibleClass = UIConstants.Helper.getCompatible(uiName);
            String wrapperClassName = "com.l2fprod.common.swing.plaf.wrap.Wrap" + compatibleClass;
            Class wrapperClass = ReflectUtil.getClassForName(wrapperClassName);
            return wrapperClass.getName();
        } catch (ClassNotFoundException e) {
            // A missing wrapper class leaves that UI unwrapped instead of stopping initialization.
            log.warn("getWrapperUIClass: unable to locate class for " + uiName, e);
            return nonWrappedUIClass;
        }
    }

}
