/*
 * Records selected AWT events into an in-memory list while enabled, and packs that list into a
 * compressed blob that can later be turned back into readable text. fixAccessibleContext receives
 * each event and turns mouse, key, window and status events into ComponentPath records describing
 * the target's ancestry. It also watches a focused component's value, so that a change is recorded
 * when focus moves or a related window event arrives. deflate drains the list under the class
 * lock, writing every record against a shared string and timestamp cache and raw-deflating the
 * bytes. inflate undoes both steps with a cache seeded from the same default context.
 */
package com.sydatro.gui;

import com.sydatro.log.LoggingContext;
import com.sydatro.util.IOUtil;
import com.sydatro.util.StringUtil;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.accessibility.Accessible;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Utilities to aid in debugging unreproducable UI problems. Logs summaries of various AWT events to
 * a buffer within the process, from which they can be retrieved.
 *
 */
public class AccessibleContextUtil {

   private static final LoggingContext log = LoggingContext.Factory.create(AccessibleContextUtil.class);

   /**
    * Read by fixAccessibleContext on every event; volatile so a change made on one thread is seen
    * by others; while false nothing is recorded.
    */
   private static volatile boolean enabled = false;

   private AccessibleContextUtil() {
   }

   /**
    * One recorded event: the names along a component's ancestry ordered from root to target, each
    * element's index within its parent, the AWT event id and up to three event-specific integers.
    */
   private static class ComponentPath {

      private final long _timestamp;
      private final String[] _accessibleNames;
      /**
       * Entry 0 is the root and has no parent, so its index stays 0 and is never serialized.
       */
      private final int[] _indicesInParent;
      private final int _id;
      /**
       * Meaning of the args depends on _id: x, y and extended modifiers for mouse events; key code
       * and modifiers for key presses; the char and modifiers for typed keys; the new state for
       * window events.
       */
      private final int _arg1;
      private final int _arg2;
      private final int _arg3;

      ComponentPath(long timestamp, String[] accessibleNames, int[] indicesInParent, int id, int arg1,
            int arg2, int arg3) {
         _timestamp = timestamp;
         _accessibleNames = accessibleNames;
         _indicesInParent = indicesInParent;
         _id = id;
         _arg1 = arg1;
         _arg2 = arg2;
         _arg3 = arg3;
      }

      /**
       * Counts the ancestors first to size the arrays, then fills them from the end backwards so
       * the root lands at index 0, and a non-null extra takes the last slot as a pseudo-child of
       * c. Example: a button in a panel in a frame with extra "x" gives names [frame, panel,
       * button, x]. A null c leaves only the extra, or empty arrays.
       */
      ComponentPath(Component c, String extra, int id, int arg1, int arg2, int arg3) {
         int size = 0;
         Component ptr = c;
         while (ptr != null) {
            ++size;
            ptr = ptr.getParent();
         }
         if (extra != null) {
            ++size;
         }
         _timestamp = System.currentTimeMillis();
         _accessibleNames = new String[size];
         _indicesInParent = new int[size];
         _id = id;
         _arg1 = arg1;
         _arg2 = arg2;
         _arg3 = arg3;
         if (extra != null) {
            // The extra's index in parent stays 0.
            _accessibleNames[--size] = extra;
         }
         ptr = c;
         while (ptr != null) {
            --size;
            // Falls back from the accessible name to the component name to the class name, so no
            // slot filled here is left null.
            String text = null;
            if (ptr instanceof Accessible) {
               text = ptr.getAccessibleContext().getAccessibleName();
            }
            if (text == null) {
               text = ptr.getName();
            }
            if (text == null) {
               text = ptr.getClass().getName();
            }
            _accessibleNames[size] = text;
            Container parent = ptr.getParent();
            if (parent != null) {
               // Identity search starting from the last child; a component not found among its
               // parent's children keeps index 0.
               for (int j = parent.getComponentCount() - 1; j >= 0; --j) {
                  if (parent.getComponent(j) == ptr) {
                     _indicesInParent[size] = j;
                     break;
                  }
               }
            }
            ptr = ptr.getParent();
         }
      }

      /**
       * Object to use as a key for an array of 1 long.
       */
      static final Object TIME_KEY = new byte[0];

      /**
       * Appends this record to out using cache, which is shared by all records of one blob and
       * must be read back in the same order with an equivalent cache. The timestamp is stored as a
       * non-positive delta when it is not earlier than the previous record's, otherwise as an
       * absolute value; the slot starts at Long.MAX_VALUE, so the first record takes the absolute
       * branch. Example: previous 1000 and current 1250 write -250.
       */
      void write(Map<Object, Object> cache, OutputStream out) throws IOException {
         long[] lastTimestamp = (long[]) cache.get(TIME_KEY);
         if (lastTimestamp == null) {
            lastTimestamp = new long[] { Long.MAX_VALUE };
            cache.put(TIME_KEY, lastTimestamp);
         }
         if (_timestamp >= lastTimestamp[0]) {
            IOUtil.writePackedLong(out, lastTimestamp[0] - _timestamp);
         } else {
            IOUtil.writePackedLong(out, _timestamp);
         }
         lastTimestamp[0] = _timestamp;
         // Packs the name count and the number of trailing args into one value: names*3, plus 2
         // when arg3 is set, or plus 1 when only arg2 is set. Example: 4 names with arg3 non-zero
         // give 14, which read splits into 14/3=4 names and 14%3=2 extra args.
         int arrayLength = _accessibleNames.length * 3;
         if (_arg3 != 0) {
            arrayLength += 2;
         } else if (_arg2 != 0) {
            arrayLength += 1;
         }
         IOUtil.writePackedUnsignedInt(out, arrayLength);
         for (int j = 0; j < _accessibleNames.length; ++j) {
            String text = _accessibleNames[j];
            // A name already in the cache is written as its positive key; a new one gets key
            // size+1, which is written negated and followed by the string, so read learns the same
            // key. Keys start at 1, so a negative value always marks a new string.
            Integer key = (Integer) cache.get(text);
            if (key == null) {
               cache.put(text, key = cache.size() + 1);
               IOUtil.writePackedInt(out, -key.intValue());
               IOUtil.writePackedString(out, text);
            } else {
               IOUtil.writePackedInt(out, key.intValue());
            }
            // The root's index is skipped, matching read.
            if (j > 0) {
               IOUtil.writePackedUnsignedInt(out, _indicesInParent[j]);
            }
         }
         // id and arg1 are always written; arg2 is written whenever either later arg is set, so
         // arg3 always follows it at a fixed position.
         IOUtil.writePackedInt(out, _id);
         IOUtil.writePackedInt(out, _arg1);
         if (_arg2 != 0 || _arg3 != 0) {
            IOUtil.writePackedInt(out, _arg2);
            if (_arg3 != 0) {
               IOUtil.writePackedInt(out, _arg3);
            }
         }
      }

      /**
       * Inverse of write: here cache maps integer keys to strings, the reverse of the writer's
       * map, and it holds the same timestamp slot. Non-positive timestamps are deltas: previous
       * 1000 and a stored -250 give 1000-(-250)=1250.
       */
      static ComponentPath read(Map<Object, Object> cache, InputStream in) throws IOException {
         long[] lastTimestamp = (long[]) cache.get(TIME_KEY);
         if (lastTimestamp == null) {
            lastTimestamp = new long[] { Long.MAX_VALUE };
            cache.put(TIME_KEY, lastTimestamp);
         }
         long timestamp = IOUtil.readPackedLong(in);
         if (timestamp <= 0) {
            timestamp = lastTimestamp[0] - timestamp;
         }
         lastTimestamp[0] = timestamp;
         int arrayLength = IOUtil.readPackedUnsignedInt(in);
         // Splits the packed length back into the name count and the number of trailing args (0, 1
         // or 2).
         int extras = arrayLength % 3;
         arrayLength /= 3;
         String[] accessibleNames = new String[arrayLength];
         int[] indicesInParent = new int[arrayLength];
         for (int j = 0; j < accessibleNames.length; ++j) {
            int key = IOUtil.readPackedInt(in);
            String name;
            if (key < 0) { // read new string from stream.
               name = IOUtil.readPackedString(in);
               cache.put(-key, name);
            } else { // read string from cache.
               name = (String) cache.get(key);
            }
            accessibleNames[j] = name;
            if (j > 0) {
               indicesInParent[j] = IOUtil.readPackedUnsignedInt(in);
            }
         }
         int id = IOUtil.readPackedInt(in);
         int arg1 = IOUtil.readPackedInt(in);
         int arg2 = 0;
         int arg3 = 0;
         if (extras > 0) {
            arg2 = IOUtil.readPackedInt(in);
            if (extras > 1) {
               arg3 = IOUtil.readPackedInt(in);
            }
         }
         return new ComponentPath(timestamp, accessibleNames, indicesInParent, id, arg1, arg2, arg3);
      }

      /**
       * @return the component path as escaped, slash-separated names with their indices in parent.
       */
      public String getAccessibleNames() {
         // Prefixes each element with '/', and all but the root with its index and '='. Inside a
         // name, backslash, slash and equals get a backslash before them and a newline becomes \n.
         // The scan runs from the end so insertions don't shift characters still to be visited.
         // Example: root "Frame" and child 2 named "a/b" give /Frame/2=a\/b.
         StringBuilder ret = new StringBuilder();
         for (int j = 0; j < _accessibleNames.length; ++j) {
            ret.append('/');
            if (j > 0) {
               ret.append(_indicesInParent[j]).append('=');
            }
            int begin = ret.length();
            ret.append(_accessibleNames[j]);
            for (int k = ret.length() - 1; k >= begin; --k) {
               char c = ret.charAt(k);
               if (c == '\\' || c == '/' || c == '=') {
                  ret.insert(k, '\\');
               }
               if (c == '\n') {
                  ret.replace(k, k + 1, "\\n");
               }
            }
         }
         return ret.toString();
      }

      /**
       * @return the event and its arguments formatted for human consumption.
       */
      public String getEvent() {
         // Takes a readable event name from the paramString of a throwaway event built with the
         // stored id and args, falling back to the numeric id. It then lays out the name and the
         // three args in columns padded to 14, 19, 24 and 29 characters, followed by any extra
         // text.
         String name = String.valueOf(_id);
         String extra = "";
         if (_id >= MouseEvent.MOUSE_FIRST && _id <= MouseEvent.MOUSE_LAST) {
            name = new MouseEvent(new JPanel(), _id, 0, 0, 0, 0, 0, false).paramString();
            if (_arg3 != 0) {
               extra = " " + MouseEvent.getModifiersExText(_arg3);
            }
         } else if (_id >= FocusEvent.FOCUS_FIRST && _id <= FocusEvent.FOCUS_LAST) {
            name = new FocusEvent(new JPanel(), _id).paramString();
         } else if (_id == KeyEvent.KEY_PRESSED) {
            // The key text and modifier text go into the extra column after the raw numbers.
            name = new KeyEvent(new JPanel(), _id, 0, _arg2, _arg1, '\0').paramString();
            extra = " " + KeyEvent.getKeyText(_arg1);
            if (_arg2 != 0) {
               extra += " (" + KeyEvent.getModifiersExText(_arg2) + ")";
            }
         } else if (_id == KeyEvent.KEY_TYPED) {
            name = new KeyEvent(new JPanel(), _id, 0, _arg2, KeyEvent.VK_UNDEFINED, (char) _arg1).paramString();
            // Control characters are shown in caret notation by adding 64, so 3 prints as ^C;
            // characters above 126 get no extra text.
            if /* control character */(_arg1 < 32) {
               extra = " ^" + (char) (64 + _arg1);
            } else if /* printable */(_arg1 <= 126) {
               extra = " '" + ((char) _arg1) + '\'';
            }
         } else if (_id == WindowEvent.WINDOW_CLOSED) {
            name = "WINDOW_CLOSED";
         } else if (_id == WindowEvent.WINDOW_STATE_CHANGED) {
            name = "WINDOW_STATE_CHANGED";
         } else if (_id == AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED) {
            name = "ADJUSTMENT_VALUE_CHANGED";
         } else if (_id == ApplicationEvent.STATUS_EVENT) {
            name = "STATUS_EVENT";
         }
         // paramString lists details after a comma, so keep only the event name.
         int i = name.indexOf(',');
         if (i > 0) {
            name = name.substring(0, i);
         }
         StringBuilder ret = new StringBuilder();
         ret.append(name);
         // Padding only fills short values, so a long name or arg pushes later columns right
         // instead of being cut.
         while (ret.length() < 14) {
            ret.append(' ');
         }
         ret.append(' ');
         ret.append(_arg1);
         while (ret.length() < 19) {
            ret.append(' ');
         }
         ret.append(' ');
         ret.append(_arg2);
         while (ret.length() < 24) {
            ret.append(' ');
         }
         ret.append(' ');
         ret.append(_arg3);
         if (extra.length() > 0) {
            while (ret.length() < 29) {
               ret.append(' ');
            }
            ret.append(extra);
         }
         return ret.toString();
      }

      public long getTimestamp() {
         return _timestamp;
      }

      /**
       * @return timestamp, component path and event formatted for human consumption.
       */
      public String toString() {
         StringBuilder ret = new StringBuilder();
         ret.append(StringUtil.milliToISOString(getTimestamp())).append(' ').append(getAccessibleNames())
               .append("/ ").append(getEvent());
         return ret.toString();
      }
   }

   /**
    * Records waiting for deflate; guarded by the class lock through add and deflate.
    */
   private static final ArrayList<ComponentPath> pending = new ArrayList<ComponentPath>();

   /**
    * Returns a snapshot of a component's user-editable value, or null for other component types,
    * which keeps those components from becoming the change target.
    */
   private static String getValue(Component component) {
      String value = null;
      if (component instanceof JTextComponent) {
         value = ((JTextComponent) component).getText();
      } else if (component instanceof JComboBox) {
         Object selItem = ((JComboBox) component).getSelectedItem();
         value = selItem == null ? null : selItem.toString();
      } else if (component instanceof AbstractButton) {
         AbstractButton ab = (AbstractButton) component;
         if (ab.getModel() != null) {
            value = ab.isSelected() ? "selected" : "not selected";
         }
      }
      else if (component instanceof BigNumberEditor) {
         value = ((BigNumberEditor) component).getText();
      }
      return value;
   }

   /**
    * Focused component whose value is watched, and its value when it was registered; both are
    * touched only inside synchronized static methods.
    */
   private static Component changeTarget;
   private static String changeTargetValue;

   private synchronized static Component getChangeTarget() {
      return changeTarget;
   }

   /**
    * Takes the new focus owner, or null to drop the current one. Before switching, it compares the
    * old target's current value with the saved one and records any change under
    * ADJUSTMENT_VALUE_CHANGED, truncated to 200 characters and stored as the path's extra. The new
    * target is kept only if it has a value.
    */
   private synchronized static void setChangeTarget(Component value) {
      if (changeTarget == value) { // already the registered target.
         return;
      }
      if (changeTarget != null) {
         String newValue = getValue(changeTarget);
         if (newValue != null && !newValue.equals(changeTargetValue)) {
            newValue = newValue.substring(0, Math.min(200, newValue.length()));
            add(new ComponentPath(changeTarget, newValue, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, 0, 0, 0));
         }
         changeTarget = null;
         changeTargetValue = null;
      }
      if (value != null) {
         String newValue = getValue(value);
         if (newValue != null) {
            changeTarget = value;
            changeTargetValue = newValue;
         }
      }
   }

   /**
    * Synchronized on the class like deflate, so records added while a blob is being built wait
    * until pending has been cleared.
    */
   private synchronized static void add(ComponentPath cp) {
      pending.add(cp);
   }

   public static void setEnabled(boolean on) {
      enabled = on;
   }

   /**
    * Entry point for each event; does nothing unless enabled. It builds at most one record per
    * event, chosen by id, and adds it at the end; focus-gained and window-activated events only
    * update the change target.
    */
   public static void fixAccessibleContext(AWTEvent e) {
      if (!enabled) {
         return;
      }

      int id = e.getID();
      ComponentPath cp = null;
      switch (id) {
      case MouseEvent.MOUSE_CLICKED:
      case MouseEvent.MOUSE_PRESSED:
      case MouseEvent.MOUSE_RELEASED: {
         MouseEvent me = (MouseEvent) e;
         // Mouse events arrive on the component that received them. The loop descends to the
         // deepest visible child under the point, turning x and y into that child's coordinates at
         // each step. The first child in index order that contains the point wins.
         Component target = me.getComponent();
         int x = me.getX();
         int y = me.getY();
         boolean descend;
         do {
            descend = false;
            if (target instanceof Container) {
               Container container = (Container) target;
               int count = container.getComponentCount();
               for (int j = 0; j < count; ++j) {
                  Component child = container.getComponent(j);
                  if (child.isVisible() && child.contains(x - child.getX(), y - child.getY())) {
                     target = child;
                     x -= target.getX();
                     y -= target.getY();
                     descend = true;
                     break;
                  }
               }
            }
         } while (descend == true);
         String extra = null;
         // For a table or tree, the clicked cell value or node text becomes the extra path
         // element; a click outside any row, column or node leaves it null.
         if (target instanceof JTable) {
            JTable table = (JTable) target;
            Point p = new Point(x, y);
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);
            if (row >= 0 && col >= 0) {
               Object obj = table.getModel().getValueAt(row, col);
               extra = obj == null ? "null" : obj.toString();
            }
         } else if (target instanceof JTree) {
            JTree tree = (JTree) target;
            TreePath tp = tree.getPathForLocation(x, y);
            if (tp != null) {
               extra = null;
               Object item = tp.getLastPathComponent();
               if (item instanceof DefaultMutableTreeNode) {
                  item = ((DefaultMutableTreeNode) item).getUserObject();
               }
               if (item instanceof HierarchicalTreeNode) {
                  extra = ((HierarchicalTreeNode) item).getNameFragment().getText();
               } else {
                  extra = String.valueOf(item);
               }
            }
         }
         // x and y here are local to the final target, not to the event's source.
         cp = new ComponentPath(target, extra, id, x, y, me.getModifiersEx());
      }
         break;
      case WindowEvent.WINDOW_ACTIVATED:
         // Activation only ends a pending value change; no record is made.
         checkChangeTarget((WindowEvent) e);
         break;
      case WindowEvent.WINDOW_CLOSED:
      case WindowEvent.WINDOW_STATE_CHANGED: {
         WindowEvent we = (WindowEvent) e;
         cp = new ComponentPath(we.getWindow(), null, id, we.getNewState(), 0, 0);
         checkChangeTarget(we);
         // Looks for a static field named newFocusOwner on the focus manager's class and its
         // superclasses. It clears the field when it points at a component in the window from this
         // event, or at one with no window ancestor. A missing field moves the search to the
         // superclass; any other failure ends it without logging.
         Class<?> clazz = KeyboardFocusManager.getCurrentKeyboardFocusManager().getClass();
         while (clazz != null) {
            try {
               Field field = clazz.getDeclaredField("newFocusOwner");
               field.setAccessible(true);
               Object value = field.get(null);
               if (value instanceof Component) {
                  Component component = (Component) value;
                  Window ancestor = SwingUtilities.getWindowAncestor(component);
                  if (ancestor == null || ancestor == we.getWindow()) {
                     log.debug("fixAccessibleContext: JDK bug is pinning closed window in memory, applying workaround");
                     field.set(null, null);
                  }
               }
               break; // succeeded
            } catch (NoSuchFieldException ex) {
               clazz = clazz.getSuperclass();
            } catch (Exception ex) {
               // swallow (we cannot put anything useful to the log)
               break;
            }
         }
      }
         break;
      case KeyEvent.KEY_TYPED:
      case KeyEvent.KEY_PRESSED: {
         KeyEvent ke = (KeyEvent) e;
         // Key presses store the key code and typed keys the character, both as arg1 with
         // modifiers as arg2; the path is that of the current focus owner, not the event source.
         int keycode = id == KeyEvent.KEY_PRESSED ? ke.getKeyCode() : (int) ke.getKeyChar();
         cp = new ComponentPath(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner(), null, id,
               keycode, ke.getModifiersEx(), 0);
      }
         break;
      case FocusEvent.FOCUS_GAINED:
         // Gaining focus ends the old target, recording any change, and starts watching the new
         // one.
         setChangeTarget(((FocusEvent) e).getComponent());
         break;
      case FocusEvent.FOCUS_LOST:
         break;
      case ApplicationEvent.STATUS_EVENT:
         ApplicationEvent ae = (ApplicationEvent) e;
         // Status events whose source is not a component get a path holding only their details.
         Component source = ae.getSource() instanceof Component ? (Component) ae.getSource() : null;
         cp = new ComponentPath(source, ae.getDetails(), id, 0, 0, 0);
         break;
      default:
         break;
      }
      if (cp != null) {
         add(cp);
      }
   }

   /**
    * Ends the watched value change when UIUtil.getWindowAncestor returns no window for the target,
    * or when walking up the chain of ancestor windows reaches the event's window.
    */
   private static void checkChangeTarget(WindowEvent e) {
      Window source = e.getWindow();
      Window cw = UIUtil.getWindowAncestor(getChangeTarget());
      if (cw == null) {
         setChangeTarget(null);
         return;
      }
      while (cw != null) {
         if (cw == source) {
            setChangeTarget(null);
            return;
         }
         cw = UIUtil.getWindowAncestor(cw);
      }
   }

   /**
    * Exposes ByteArrayOutputStream's protected buffer and count so the bytes can be compressed
    * without copying them first.
    */
   private static class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {

      DirectAccessByteArrayOutputStream() {
         super(2048);
      }

      byte[] deflate() {
         // Sizes the output as the input plus a tenth plus 32 bytes and deflates with nowrap,
         // giving raw deflate data that inflate reads with nowrap too. A result that exactly fills
         // the buffer may be truncated, so compression is redone with twice the size.
         int length = count + count / 10 + 32;
         for (;;) {
            Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
            // Reads the stream's own buf field; the local buf is declared only after this line.
            deflater.setInput(buf, 0, count);
            deflater.finish();
            byte[] buf = new byte[length];
            int newcount = deflater.deflate(buf);
            if (newcount != length) {
               byte[] ret = new byte[newcount];
               System.arraycopy(buf, 0, ret, 0, newcount);
               return ret;
            } else {
               length *= 2;
            }
         }
      }
   }

   /** Some common stuff to seed the cache with for smaller output. */
   private static final Map<Object, Object> DEFAULT_WRITE_CONTEXT = new HashMap<Object, Object>();

   static {
      // Keys run from 1 in insertion order, each Swing class name getting size+1, so writer and
      // reader derive the same numbers; changing or reordering entries makes blobs written with
      // the old table decode wrongly.
      DEFAULT_WRITE_CONTEXT.put("null.layeredPane", 1);
      DEFAULT_WRITE_CONTEXT.put("###overrideRedirect###", 2);
      final String[] CN = { "Button", "CheckBox", "CheckBoxMenuItem", "ComboBox", "Component", "DesktopPane", "Dialog",
            "EditorPane", "Frame", "Label", "LayeredPane", "List", "Menu", "MenuBar", "MenuItem", "OptionPane",
            "Panel", "PopupMenu", "ProgressBar", "RadioButton", "RadioButtonMenuItem", "RootPane", "ScrollBar",
            "ScrollPane", "Separator", "Slider", "Spinner", "SplitPane", "TabbedPane", "Table", "TextArea",
            "TextField", "TextPane", "ToggleButton", "ToolBar", "ToolTip", "Tree", "Viewport", "Window" };
      for (String component : CN) {
         DEFAULT_WRITE_CONTEXT.put("javax.swing.J" + component, 1 + DEFAULT_WRITE_CONTEXT.size());
      }
   }

   /**
    * Drains all pending records into one compressed blob, or returns null if none are pending.
    * Each call starts from a fresh copy of the default context, so inflate can decode each blob on
    * its own. The list is cleared only after every record has been written.
    */
   public synchronized static byte[] deflate() {
      try {
         if (pending.isEmpty()) {
            return null;
         }
         DirectAccessByteArrayOutputStream toDeflate = new DirectAccessByteArrayOutputStream();
         Map<Object, Object> compactor = new HashMap<Object, Object>(DEFAULT_WRITE_CONTEXT);
         IOUtil.writePackedUnsignedInt(toDeflate, pending.size());
         for (ComponentPath cp : pending) {
            cp.write(compactor, toDeflate);
         }
         pending.clear();
         return toDeflate.deflate();
      } catch (IOException iocce) {
         // Writes go to an in-memory stream, so an IOException here is unexpected and is rethrown
         // unchecked.
         throw new RuntimeException("unexpected", iocce);
      } 
   }

   /**
    * Turns a blob from deflate back into text. Each record becomes a line with its time and event,
    * preceded by a line with its component path whenever that path differs from the previous
    * record's. The output buffer starts at four times the input size and is doubled and the
    * inflate retried while the result comes back completely full.
    */
   public static String inflate(byte[] data) {
      int length = data.length * 4;
      byte[] block;
      int newcount;
      for (;;) {
         block = new byte[length];
         Inflater inflater = new Inflater(true);
         inflater.setInput(data);
         try {
            newcount = inflater.inflate(block);
         } catch (DataFormatException dfe) {
            throw new IllegalArgumentException("unexpected", dfe);
         }
         if (newcount != length) {
            break;
         }
         length *= 2;
      }
      StringBuilder ret = new StringBuilder();
      ByteArrayInputStream bis = new ByteArrayInputStream(block, 0, newcount);
      try {
         int count = IOUtil.readPackedUnsignedInt(bis);
         Map<Object, Object> compactor = new HashMap<Object, Object>();
         // reading looks strings up by key, so seed with the default context inverted.
         for (Map.Entry<Object, Object> entry : DEFAULT_WRITE_CONTEXT.entrySet()) {
            compactor.put(entry.getValue(), entry.getKey());
         }
         String lastAccessibleNames = "";
         for (int j = 0; j < count; ++j) {
            ComponentPath cp = ComponentPath.read(compactor, bis);
            String accessibleNames = cp.getAccessibleNames();
            if (!accessibleNames.equals(lastAccessibleNames)) {
               ret.append(accessibleNames).append('\n');
               lastAccessibleNames = accessibleNames;
            }
            ret.append(StringUtil.milliToISOString(cp.getTimestamp())).append(' ').append(cp.getEvent()).append('\n');
         }
      } catch (IOException iocce) {
         throw new RuntimeException("unexpected", iocce);
      }
      return ret.toString();
   }
}
