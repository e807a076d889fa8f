package com.l2fprod.common.swing.plaf.wrap;

import java.util.Set;
import java.util.TreeSet;

/**
 * UIConstants - Internal interface to hold UI names and a couple of convenience
 * methods.
 */
public interface UIConstants {

    /* UI names -- do not forget to update them in the ALL_UIS array below */
    /**
     * Each value is both a UIManager key and, after the Wrap prefix in this package, the name of
     * the wrapper class looked for, so changing a value changes both.
     */
    String BUTTON_UI =        "ButtonUI";
    String CHECKBOXMENUITEM_UI ="CheckBoxMenuItemUI";
    String CHECKBOX_UI =      "CheckBoxUI";
    String COLORCHOOSER_UI =  "ColorChooserUI";
    /**
     * ComboBoxUI, OptionPaneUI and SpinnerUI are not in ALL_UIS, so Wrapper.initialize never
     * visits them; they are also the names in noWrapping.
     */
    String COMBOBOX_UI =      "ComboBoxUI";
    String DESKTOPICON_UI =   "DesktopIconUI";
    String DESKTOPPANE_UI =   "DesktopPaneUI";
    String EDITORPANE_UI =    "EditorPaneUI"; 
    String FILECHOOSER_UI =   "FileChooserUI"; 
    String FORMATTEDTEXTFIELD_UI = "FormattedTextFieldUI"; 
    String INTERNALFRAME_UI = "InternalFrameUI"; 
    String LABEL_UI =         "LabelUI"; 
    String LIST_UI =          "ListUI"; 
    String MENUBAR_UI =       "MenuBarUI"; 
    String MENUITEM_UI =      "MenuItemUI"; 
    String MENU_UI =          "MenuUI"; 
    String OPTIONPANE_UI =    "OptionPaneUI"; 
    String PANEL_UI =         "PanelUI"; 
    String PASSWORDFIELD_UI = "PasswordFieldUI"; 
    String POPUPMENU_UI =     "PopupMenuUI";
    String PROGRESSBAR_UI =   "ProgressBarUI"; 
    String RADIOBUTTON_MENUITEM_UI = "RadioButtonMenuItemUI"; 
    String RADIOBUTTON_UI =   "RadioButtonUI"; 
    String ROOTPANE_UI =      "RootPaneUI"; 
    String SCROLLBAR_UI =     "ScrollBarUI"; 
    String SCROLLPANE_UI =    "ScrollPaneUI"; 
    String SEPARATOR_UI =     "SeparatorUI"; 
    String SLIDER_UI =        "SliderUI"; 
    String SPINNER_UI =       "SpinnerUI"; 
    String SPLITPANE_UI =     "SplitPaneUI"; 
    String TABBEDPANE_UI =    "TabbedPaneUI";
    String TABLEHEADER_UI =   "TableHeaderUI"; 
    String TABLE_UI =         "TableUI"; 
    String TEXTAREA_UI =      "TextAreaUI";
    String TEXTFIELD_UI =     "TextFieldUI"; 
    String TEXTPANE_UI =      "TextPaneUI"; 
    String TEXT_UI =          "TextUI";
    String TOGGLE_BUTTON_UI = "ToggleButtonUI";
    String TOOLBAR_SEPARATOR_UI = "ToolBarSeparatorUI"; 
    String TOOLBAR_UI =       "ToolBarUI"; 
    String TOOLTIP_UI =       "ToolTipUI";
    String TREE_UI =          "TreeUI";
    String VIEWPORT_UI =      "ViewportUI";
    
    /* the list of all the UIs */
    String[] ALL_UIS = {
            BUTTON_UI,
            CHECKBOXMENUITEM_UI,
            CHECKBOX_UI,
            COLORCHOOSER_UI,
            DESKTOPICON_UI,
            DESKTOPPANE_UI,
            EDITORPANE_UI,
            FILECHOOSER_UI,
            FORMATTEDTEXTFIELD_UI, 
            INTERNALFRAME_UI,
            LABEL_UI,
            LIST_UI,
            MENUBAR_UI,
            MENUITEM_UI,
            MENU_UI,
            PANEL_UI,
            PASSWORDFIELD_UI,
            POPUPMENU_UI,
            PROGRESSBAR_UI,
            RADIOBUTTON_MENUITEM_UI,
            RADIOBUTTON_UI,
            ROOTPANE_UI,
            SCROLLBAR_UI,
            SCROLLPANE_UI,
            SEPARATOR_UI,
            SLIDER_UI,
            SPLITPANE_UI,
            TABBEDPANE_UI,
            TABLEHEADER_UI,
            TABLE_UI,
            TEXTAREA_UI,
            TEXTFIELD_UI,
            TEXTPANE_UI,
            TEXT_UI,
            TOGGLE_BUTTON_UI,
            TOOLBAR_SEPARATOR_UI,
            TOOLBAR_UI,
            TOOLTIP_UI,
            TREE_UI,
            VIEWPORT_UI,
    };

    /**
     * Static helpers that decide whether a UI name gets wrapped and which wrapper class name it
     * maps to.
     */
    public static class Helper {

        /**
         * <pre>
         * Returns an existing UIClass that is most compatible with the
         * uiClass passed in. For instance, if uiName is
         * ToolBarSeparatorUI, this will return SeparatorUI as the
         * class. Similar case is with PasswordFieldUI i.e TEXTUI.
         * For CheckBoxUI, RadioButtonUI etc, it returns ButtonUI.
         * This makes sure that any and all text components (passwordfieldui,
         * textareaui, textfieldui) work first time with the antialiased text
         * wrapper installed.
         * @param uiName the UIClass to be compared
         * @return the compatible UIClass
         * </pre>
         */
        public static String getCompatible(String uiName) {
            // Unmatched names, including null, come back unchanged. For example, PasswordFieldUI
            // maps to TextUI, so the class looked up is WrapTextUI.
            if (TOOLBAR_SEPARATOR_UI.equals(uiName)) {
                return SEPARATOR_UI;
            } else if (TEXTAREA_UI.equals(uiName)
                    || TEXTFIELD_UI.equals(uiName) || TEXTPANE_UI.equals(uiName)
                    || TEXTAREA_UI.equals(uiName)
                    || PASSWORDFIELD_UI.equals(uiName)
                    || FORMATTEDTEXTFIELD_UI.equals(uiName)
                    || EDITORPANE_UI.equals(uiName)) {
                return TEXT_UI;
            } else if (CHECKBOXMENUITEM_UI.equals(uiName) 
                    || RADIOBUTTON_MENUITEM_UI.equals(uiName)
                    || MENU_UI.equals(uiName)) {
                // Menu variants reuse the menu item wrapper.
                return MENUITEM_UI;
            } else if (CHECKBOX_UI.equals(uiName)
                    || RADIOBUTTON_UI.equals(uiName)
                    || TOGGLE_BUTTON_UI.equals(uiName)) {
                // Check boxes, radio buttons and toggle buttons reuse the button wrapper.
                return BUTTON_UI;
            }
            
            // at this point return the same uiName
            return uiName;
        }
        
        /**
         * This is a TreeSet of Strings, so contains(null) throws NullPointerException; needWrap
         * must be given a non-null name.
         */
        private static final Set noWrapping = new TreeSet();
        static {
            noWrapping.add(COMBOBOX_UI);
            noWrapping.add(SPINNER_UI);
            noWrapping.add(OPTIONPANE_UI);
        }

        /**
         * True for every name outside the three in noWrapping, including names not listed in
         * ALL_UIS.
         */
        public static boolean needWrap(String uiName) {
            return !noWrapping.contains(uiName);
        }


    }
}
