package com.sydatro.gui;

import com.l2fprod.common.swing.plaf.wrap.Wrapper;
import com.sydatro.log.LoggingContext;
import com.sydatro.util.ReflectUtil;
import com.sydatro.util.UnlimitedPoolExecutor;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuBar;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.IconUIResource;

/**
 * Centralized reference for look-and-feel of application.
 */
public class LookAndFeel  {

  /**
   * Set once by the first initialize call and never cleared, so later calls return at once. Both
   * initialize overloads are synchronized on the class, which guards this flag.
   */
  private static boolean initialized = false;
  
  /**
   *  True if version 1.5 VM
   */
  public final static boolean IS_1_5 = isVersion("1.5");
  
  /**
   *  True if version 1.6 VM
   */
  public final static boolean IS_1_6 = isVersion("1.6");

  /**
   *  True if not a version 1.5 VM
   */
  public final static boolean IS_AFTER_1_5 = !IS_1_5;

  /**
   *  True if Macintosh environment
   */
  public final static boolean IS_MAC = System.getProperty("os.name").startsWith("Mac OS");
  
  /**
   *  True if Windows environment
   */
  public final static boolean IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");

  /**
   *  True if GUI should use large font sizes.
   */
  public final static boolean IS_LARGE_FONT_MODE;
  
  /**
   * Becomes false only on Mac, and only if all three Apple properties were set without a
   * SecurityException. Callers read it through eachWindowHasMenuBar().
   */
  private static boolean eachWindowHasMenuBar = true;
  
  static {
    //
    //  Determine if large font size is set (this can be set with the
    //    'large.font.mode' system property).
    //
    boolean largeFontMode = false;
    // Reading a system property can throw SecurityException under a security manager. Large-font
    // mode then stays off.
    try {
      largeFontMode = "true".equalsIgnoreCase(System.getProperty("large.font.mode"));
    }
    catch (SecurityException se) {
      // pass
    }
    IS_LARGE_FONT_MODE = largeFontMode;
  }
  
  private LookAndFeel() {
  }

  /**
   * Determines if the Java version matches the indicated parameter.
   * @param v  something like "1.6".
   */
  private static boolean isVersion(String v) {
    // A prefix match, so "1.5.0_22" counts as "1.5". Throws if "java.version" is unset.
    return System.getProperty("java.version").startsWith(v);
  }

  public static boolean eachWindowHasMenuBar() {
    return eachWindowHasMenuBar;
  }
  
  /**
   * Returns null on any failure: class not loadable, no such public field, or an instance field
   * read with a null target. Callers treat null as "library not present".
   */
  private static Object getConstant(String className, String fieldName) {
    try {
      Field field = ReflectUtil.getClassForName(className).getField(fieldName);
      return field.get(null);
    }
    catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Picks public methods by name and argument count only; parameter types are never compared. If
   * invoking one overload throws, the next overload with the same name and count is tried. A null
   * result means every try failed, or the method returned void or null.
   */
  private static Object callStaticMethod(String className, String methodName, Object ... args) {
    int argsLength = args == null ? 0 : args.length;
    try {
      Class<?> clz = ReflectUtil.getClassForName(className);
      Method[] methods = clz.getMethods();
      for (Method m : methods) {
        if (m.getName().equals(methodName)) {
          Class<?>[] pTypes = m.getParameterTypes();
          if (pTypes.length == argsLength) {
            //
            //  Method found.
            //
            try {
              return m.invoke(null, args);
            }
            catch (Exception e2) {
              // pass
            }
          }
        }
      }
      return null;
    }
    catch (Exception e) {
      return null;
    }
  }

  /**
   * Instantiates by name, so the class need not be on the compile classpath. The "ClassLoader"
   * default is the loader UIDefaults uses to find UI delegate classes, so delegates resolve
   * through this class's loader.
   */
  private static void setLookAndFeel(String className) throws Exception {
    UIManager.setLookAndFeel((javax.swing.LookAndFeel) ReflectUtil.getClassForName(className).newInstance());
    UIManager.getLookAndFeelDefaults().put("ClassLoader", LookAndFeel.class.getClassLoader());
  }
    
  /**
   * Returns the Plastic XP class name, or null if com.jgoodies.looks.Options cannot be loaded. The
   * option setters are best-effort, and their failures are silently ignored.
   */
  private static String initializeJGoodies() {
    Object constant = getConstant("com.jgoodies.looks.Options", "PLASTICXP_NAME");
    if (!(constant instanceof String)) {
      return null;
    }
    String jgoodiesLAF = (String) constant;
    //
    //  JGoodies look-and-feel available, so do setup.
    //
    callStaticMethod("com.jgoodies.looks.Options", "setUseSystemFonts", Boolean.TRUE);
    callStaticMethod("com.jgoodies.looks.Options", "setDefaultIconSize",  new Dimension(18, 18));
    callStaticMethod("com.jgoodies.looks.Options", "setPopupDropShadowEnabled", Boolean.TRUE);
        
    //
    //  Set visualTheme with reflection, in case the jgoodies libraries are unavailable
    //  in the runtime environment.
    //   PlasticLookAndFeel.setPlasticTheme(new Silver())
    //
    try {
      // If the theme cannot be set, only a stack trace is printed. The look-and-feel name is still
      // returned.
      Class<?> clz = ReflectUtil.getClassForName("com.jgoodies.looks.plastic.theme.Silver");
      callStaticMethod("com.jgoodies.looks.plastic.PlasticLookAndFeel", "setPlasticTheme", clz.newInstance());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return jgoodiesLAF;
  }
  
  /**
   * Does nothing when HeaderStyle cannot be loaded. When it can, both arguments must be non-null.
   */
  public static void applyJGoodiesHeaderStyleBoth(JMenuBar menu, JToolBar toolBar) {
    Object headerStyleBoth = getConstant("com.jgoodies.looks.HeaderStyle", "BOTH");
    if (headerStyleBoth != null) {
      menu.putClientProperty("jgoodies.headerStyle", headerStyleBoth);
      toolBar.putClientProperty("jgoodies.headerStyle", headerStyleBoth);
    }
  }

  public static void applyJGoodiesHeaderStyleSingle(JComponent comp) {
    Object headerStyleSingle = getConstant("com.jgoodies.looks.HeaderStyle", "SINGLE");
    if (headerStyleSingle != null) {
      comp.putClientProperty("jgoodies.headerStyle", headerStyleSingle);
    }
  }
  
  /**
   *  Initializes look-and-feel.  Only the first call has any effect.
   */
  public static synchronized void initialize() {
    initialize(null);
  }
    
  /**
   *  Initializes look-and-feel.  Only the first call has any effect.
   * 
   *  @param  lookAndFeelClassName  look-and-feel class name to use, overriding defaults
   */
  public static synchronized void initialize(String lookAndFeelClassName) {
    
    if (initialized) {
      return;
    }
    // Set before any setup work runs, so an initialization that fails partway is never retried.
    initialized = true;
    
    LoggingContext log = LoggingContext.Factory.create(LookAndFeel.class);
    log.debugCall("initialize");
    log.info("initialize: WINDOWS=" + IS_WINDOWS + ", MAC=" + IS_MAC);

    try {
      System.setProperty("sun.awt.noerasebackground", "true");
    }
    catch (SecurityException skip) {
      // pass
    }
    
    
    if (IS_MAC) {
      //
      //  Macintosh setup.  Macintosh has its own concept of a default
      //  look-and-feel, so do not set lookAndFeelClassName by default, 
      //  although it may be set if a custom look-and-feel is desired.
      //
      try {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.showGrowBox", "true");
        System.setProperty("apple.awt.brushMetalLook", "true");
        eachWindowHasMenuBar = false;
      }
      catch (SecurityException se) {
        log.info("initialize: unable to optimize menu bar placement");
      }
      if (lookAndFeelClassName != null) {
        try {
          setLookAndFeel(lookAndFeelClassName);
        }
        catch (Exception e) {
          log.info("initialize: unable to use look-and-feel '" + lookAndFeelClassName + "': " + e);
        }
      }
    }

    // On Windows the order is: the explicit class name, then JGoodies, then the system
    // look-and-feel. Only the last step's failure reaches the outer catch.
    if (IS_WINDOWS) {
      try {
        boolean lookAndFeelInitialized = false;
        //
        //  Preload graphics configurations in the background.
        //
        bgLoadGraphicsConfigurations();
        if (lookAndFeelClassName != null) {
          try {
            setLookAndFeel(lookAndFeelClassName);
            lookAndFeelInitialized = true;
          }
          catch (Exception e) {
            log.info("initialize: unable to use look-and-feel '" + lookAndFeelClassName + "': " + e);
          }
        }
        if (!lookAndFeelInitialized) {
          String lnf = initializeJGoodies();
          if (lnf != null) {
            try {
              setLookAndFeel(lnf);
              // If /images/Question.png is missing, constructing the ImageIcon fails and the catch
              // below runs. lookAndFeelInitialized then stays false, and the system look-and-feel
              // replaces the Plastic one that was just set.
              UIManager.getLookAndFeelDefaults().put("OptionPane.questionIcon", new IconUIResource(new ImageIcon(LookAndFeel.class.getResource("/images/Question.png"))));
              lookAndFeelInitialized = true;
            }
            catch (Exception e) {
              log.info("initialize: unable to initialize JGoodies look-and-feel", e);
            }
          }
          else {
            log.info("initialize: unable to locate JGoodies look-and-feel");
          }
        }
        if (lookAndFeelInitialized == false) {
          //
          //  Default Windows look-and-feel
          //
          setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          // Makes mnemonic underlines always visible rather than only while Alt is held.
          callStaticMethod("com.sun.java.swing.plaf.windows.WindowsLookAndFeel", "setMnemonicHidden", Boolean.FALSE);
        }
        // UIManager.put writes developer defaults, which take precedence over look-and-feel
        // defaults. In large-font mode, useLargeFonts sets TextArea instead.
        if (!IS_LARGE_FONT_MODE) {
          //  Use the text field font for text areas.
          UIManager.put("TextArea.font", UIManager.getFont("TextField.font"));
        }
      }
      catch (Exception e) {
        //
        //  Critical failure - look-and-feel now in doubt.
        //
        log.info("initialize: possible problems initializing system look-and-feel",e);
      }
    }
    
    
    else if (!IS_MAC && !IS_WINDOWS) { 
      //
      //  Other platforms: use the given look-and-feel class name if set,
      //  otherwise JGoodies if available.
      //
      boolean lookAndFeelInitialized = false;
      if (lookAndFeelClassName != null) {
        try {
          setLookAndFeel(lookAndFeelClassName);
          lookAndFeelInitialized = true;
        }
        catch (Exception e) {
          log.info("initialize: unable to use look-and-feel '" + lookAndFeelClassName + "': " + e);
        }
      }
      // This branch has no system look-and-feel fallback. If both attempts fail, whatever
      // look-and-feel UIManager already had stays in place.
      if (!lookAndFeelInitialized) {
        String lnf = initializeJGoodies();
        if (lnf != null) {
          try {
            setLookAndFeel(lnf);
            UIManager.getLookAndFeelDefaults().put("OptionPane.questionIcon", new IconUIResource(new ImageIcon(LookAndFeel.class.getResource("/images/Question.png"))));
            lookAndFeelInitialized = true;
          }
          catch (Exception e) {
            log.info("initialize: unable to initialize JGoodies look-and-feel", e);
          }
        }
        else {
          log.info("initialize: unable to locate JGoodies look-and-feel");
        }
      }
    }
        
    
    if (!AntialiasingUtil.isAntialiasingAutoHandled()) {
      Wrapper.wrap();
    }

    log.info("initialize: using " + UIManager.getLookAndFeel().getClass().getName());
    
    //
    //  If tool tip dismiss delay has already been set to a value more than 30 seconds,
    //  then leave it alone, otherwise set to 30 seconds.
    //
    int delaySetting = ToolTipManager.sharedInstance().getDismissDelay();
    // Never shortens the delay: a 4000 ms default becomes 30000, while 60000 stays 60000.
    delaySetting = Math.max(30000, delaySetting);
    ToolTipManager.sharedInstance().setDismissDelay(delaySetting);
    
    //
    //  Bind ALT+DOWN and SPACE in "ComboBox.ancestorInputMap" to the combo box
    //  popup actions.
    //
    InputMap comboBoxMap = (InputMap) UIManager.get("ComboBox.ancestorInputMap");
    // Some look-and-feels do not define this map. The bindings go into the shared map, so they
    // reach every combo box using it.
    if (comboBoxMap != null) {
      comboBoxMap.put(KeyStroke.getKeyStroke("alt DOWN"), "togglePopup"); 
      comboBoxMap.put(KeyStroke.getKeyStroke("alt KP_DOWN"), "togglePopup"); 
      comboBoxMap.put(KeyStroke.getKeyStroke("SPACE"), "spacePopup"); 
    }
    
    // Runs last because it writes into the current look-and-feel's defaults. Installing another
    // look-and-feel afterwards discards these fonts.
    if (IS_LARGE_FONT_MODE) {
      useLargeFonts();
    }
  }
  
  
  private static void useLargeFonts() {
    // One plain 14-point Dialog font object is shared by every key below.
    Font largeFont = new Font("Dialog", Font.PLAIN, 14);
    String[] keys = {
        "Button", "CheckBox", "CheckBoxMenuItem", "ComboBox", "EditorPane", 
        "Label", "List", "Menu","MenuBar", "MenuItem", 
        "OptionPane", "Panel", "PasswordField", "PopupMenu", "ProgressBar", 
        "RadioButton", "RadioButtonMenuItem", "ScrollPane", "Spinner", "TabbedPane", 
        "Table", "TableHeader", "TextArea", "TextField", "TextPane", 
        "TitledBorder", "ToggleButton", "ToolBar", "ToolTip", "Tree", 
        "Viewport",
    };
    for (String key : keys) {
      UIManager.getLookAndFeelDefaults().put(key + ".font", largeFont);
    }
  }

  /**
   *  In a background thread, initialize graphics device configurations for all devices.
   *  This can be turned off by setting System property "disable.gc.preload" to "true". 
   */
  static void bgLoadGraphicsConfigurations() {
    // Only "true" (any case) disables the preload. If reading the property throws
    // SecurityException, the preload still runs.
    try {
      String disableGcPreloadProp = System.getProperty("disable.gc.preload");
      if ("true".equalsIgnoreCase(disableGcPreloadProp)) {
        //
        //  Graphics configuration preload disabled.
        //
        return;
      }
    }
    catch (SecurityException se) {
      // continue
    }
    UnlimitedPoolExecutor.getInstance().execute(new Runnable() {
      public void run() {
        // -1 marks "priority never read", so the finally block leaves the priority alone.
        // Otherwise the original priority is restored, because the pool thread may be reused.
        int oldPriority = -1;
        try {
          try {
            oldPriority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
          }
          catch (Throwable t) {
            // pass
          }
          loadGraphicsConfigurations();
        }
        finally {
          if (oldPriority >= 0) {
            Thread.currentThread().setPriority(oldPriority);
          }
        }
      }
    });
  }

  /**
   *  Force load of graphics configurations for all devices and log the elapsed time.
   */
  static void loadGraphicsConfigurations() {
    long t = System.currentTimeMillis();
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] devices = ge.getScreenDevices();
    int pixels = 0;
    int deviceCount = 0;
    int configCount = 0;
    for (GraphicsDevice device : devices) {
      GraphicsConfiguration defaultConfig = device.getDefaultConfiguration();
      Rectangle bounds = defaultConfig.getBounds();
      GraphicsConfiguration[] configs = device.getConfigurations();
      configCount += configs.length;
      deviceCount += 1;
      // Only each device's default configuration is measured. For example, one 1920x1080 screen
      // gives 2073600 pixels, logged as megapixels=2.0736.
      pixels += bounds.width * bounds.height;
    }
    LoggingContext log = LoggingContext.Factory.create(LookAndFeel.class);
    // Logged in seconds: 250 ms gives 0.25.
    double elapsed = 0.001 * (System.currentTimeMillis() - t);
    log.info("loadGraphicsConfigurations:" +
        " elapsed=" + elapsed +
        " devices=" + deviceCount +
        " configs=" + configCount + 
        " megapixels=" + (pixels * 1.0E-6));
  }
}
