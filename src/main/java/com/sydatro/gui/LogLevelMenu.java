/*
 * Builds a menu of radio items, one for each logging severity from TRACE to FATAL, that sets and
 * tracks the minimum severity of a runtime logging config. Choosing an item writes its severity to
 * the config. A listener registered in the constructor reselects the matching item whenever the
 * config changes from anywhere. executeDispose disposes the children and unregisters that
 * listener, so the config stops referencing this menu.
 */
package com.sydatro.gui;

import com.sydatro.log.LoggingContext;
import com.sydatro.log.RuntimeLoggingConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Watches config, updating menu as necessary, etc.
 */
public class LogLevelMenu extends DisposableExemptMenu {
    
    private final RuntimeLoggingConfig _config;
    private final RuntimeLoggingConfig.Listener _listener;

    LogLevelMenu(RuntimeLoggingConfig config, String name) {
        super(name);
        _config = config;
        
        // Maps each severity to its item, so the listener can find the one to select.
        final Map items = new HashMap();
        ButtonGroup buttonGroup = new ButtonGroup();
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.TRACE);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.DEBUG);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.INFO);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.NOTICE);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.WARN);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.ERROR);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.CRIT);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.ALERT);
        addLogLevelItem(items, buttonGroup, _config, LoggingContext.FATAL);
        
        _listener = new RuntimeLoggingConfig.Listener() {
            public void configChanged() {
                JMenuItem item = (JMenuItem)items.get(config.getMinimumSeverity());
                // A severity with no item here leaves the current selection as it is.
                if (item != null) {
                    item.setSelected(true);
                }
            }
        };
        _config.addConfigListener(_listener);
    }

    public void executeDispose() {
        DisposablePanel.disposeChildren(this);
        _config.removeConfigListener(_listener);
    }
    
    private void addLogLevelItem(Map items, ButtonGroup buttonGroup, final RuntimeLoggingConfig config, final LoggingContext.Severity severity) {
        // Each item starts selected only if its severity is the same object as the config's
        // minimum severity when the menu is built; the button group then keeps at most one item
        // selected.
        LoggingContext.Severity levelAtMenuLoad = config.getMinimumSeverity();
        JMenuItem item = new JRadioButtonMenuItem(severity.getName(), (levelAtMenuLoad == severity));
        item.setMnemonic(severity.getName().charAt(0));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                config.setMinimumSeverity(severity);
            }
        });
        items.put(severity, item);
        buttonGroup.add(item);
        this.add(item);
    }    
}
