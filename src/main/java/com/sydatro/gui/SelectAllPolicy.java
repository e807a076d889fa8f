/*
 * Makes AWT and Swing text fields select all their text when they gain permanent focus, and clear
 * the selection when they lose it. A single shared FocusPolicy handles focus events and changes to
 * the "editable" and "enabled" properties. The addPolicy overloads reduce combo boxes and spinners
 * to their editor components, and only text components actually get the listeners. Every selection
 * change is posted to the event queue rather than applied inside the listener.
 */
package com.sydatro.gui;

import com.sydatro.log.LoggingContext;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextComponent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.text.JTextComponent;

public class SelectAllPolicy
{
  private static final LoggingContext log = LoggingContext.Factory.create(SelectAllPolicy.class);
  
  private static class FocusPolicy implements FocusListener, PropertyChangeListener
  {
    FocusPolicy()
    {
    }
    
    public void focusGained(FocusEvent event)
    {
      // Temporary focus changes are ignored, so a transient loss leaves the current selection
      // untouched.
      if (event.isTemporary())
        return;

      selectAll(event.getComponent());
    }

    public void focusLost(FocusEvent event)
    {
      if (event.isTemporary())
        return;

      unselectAll(event.getComponent());
    }

    public void propertyChange(PropertyChangeEvent e)
    {
      // Only a new value of exactly FALSE clears the selection; TRUE or any other value selects
      // all. For example, setEditable(true) selects all the text even when the field has no focus,
      // though selectAll still skips disabled components.
      if (e.getNewValue() == Boolean.FALSE)
        unselectAll((Component)e.getSource());
      else
        selectAll((Component)e.getSource());
    }

    private void selectAll(final Component component)
    {
      // Disabled components are never selected, while unselectAll has no such check and clears
      // them regardless.
      if (!component.isEnabled())
        return;
      
      if (component instanceof JTextComponent)
      {
        final JTextComponent text = (JTextComponent)component;
        // Runs in a later event-queue pass, after the current focus or property event has
        // finished.
        EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              // A Swing text component without a caret is skipped. Exceptions from selectAll are
              // logged at debug level and swallowed, so a failure never reaches the event queue.
              if (text.getCaret() != null)
              {
                try
                {
                  text.selectAll();
                }
                catch (Exception e)
                {
                  log.debug("Exception occurred on SelectAllPolicy", e); //$NON-NLS-1$
                }
              }
            }
          });
      }
      else if (component instanceof TextComponent)
      {
        final TextComponent textComponent = (TextComponent)component;
        EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              try
              {
                textComponent.selectAll();
              }
              catch (Exception e)
              {
                log.debug("Exception occurred on SelectAllPolicy", e); //$NON-NLS-1$
              }
            }
          });
      }
    }

    private void unselectAll(Component component)
    {
      if (component instanceof JTextComponent)
      {
        final JTextComponent text = (JTextComponent)component;
        EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              // select(0, 0) collapses the selection to the start of the text; the caret guard
              // matches the one in selectAll.
              if (text.getCaret() != null)
                text.select(0, 0);
            }
          });
      }
      else if (component instanceof TextComponent)
      {
        final TextComponent textComponent = (TextComponent)component;
        EventQueue.invokeLater(new Runnable()
          {
            public void run()
            {
              textComponent.select(0, 0);
            }
          });
      }
    }
  }

  /**
   * One instance serves every component, so removePolicy can remove it from any component by
   * identity.
   */
  private static FocusPolicy _focusPolicy = new FocusPolicy();

  private SelectAllPolicy()
  {
  }

  public static void addPolicy(TextComponent component)
  {
    addPolicy((Component)component);
  }

  public static void addPolicy(JTextComponent component)
  {
    addPolicy((Component)component);
  }

  public static void addPolicy(JComboBox box)
  {
    // A combo box without an editor gets nothing, and an editor component that is not a text
    // component is filtered out further down.
    if (box.getEditor() != null)
      addPolicy(box.getEditor().getEditorComponent());
  }

  public static void addPolicy(JSpinner spinner)
  {
    JComponent editor = spinner.getEditor();
    // For the standard editor the inner text field is hooked. Any other editor is passed on as it
    // is and only gains the policy if it is itself a text component.
    if (editor instanceof JSpinner.DefaultEditor)
    {
      addPolicy(((JSpinner.DefaultEditor) editor).getTextField());
    }
    else
    {
      addPolicy(editor);
    }
  }

  private static void addPolicy(Component component)
  {
    // Null is ignored, and any component that is not a text component is silently skipped.
    if (component == null)
      return;
    
    if (component instanceof TextComponent || component instanceof JTextComponent)
    {
      component.addFocusListener(_focusPolicy);
      component.addPropertyChangeListener("editable", _focusPolicy); //$NON-NLS-1$
      component.addPropertyChangeListener("enabled", _focusPolicy); //$NON-NLS-1$
    }
  }

  public static void removePolicy(Component component)
  {
    // There is no type check here; removing a listener that was never added leaves the component
    // unchanged.
    component.removeFocusListener(_focusPolicy);
    component.removePropertyChangeListener("editable", _focusPolicy); //$NON-NLS-1$
    component.removePropertyChangeListener("enabled", _focusPolicy); //$NON-NLS-1$
  }
}
