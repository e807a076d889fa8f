/*
 * Builds a demo window on the Swing event thread: a row of number widgets, a sortable table in a
 * scroll pane and a stippled pane go into one BorderLayout panel, which a ManagedFrame receives
 * through init, together with a menu bar, before it is shown.
 */
package com.sydatro.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Opens a ManagedFrame with the library's controls: a BigNumberEditor priced in 32nds, a
 * BigNumberLabel, a sortable auto-sized table in a scroll pane with an AutoScrollBar, a stippled
 * StipplerPane and the log-level menu. Closing the frame exits.
 * <pre>xvfb-run -a java -cp target/classes com.sydatro.gui.ControlsExample</pre>
 */
public class ControlsExample {

    public static void main(String[] args) {
        // All component creation runs inside invokeLater because Swing components must be built
        // and used on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LookAndFeel.initialize();

                BigNumberEditor editor=new BigNumberEditor(BigNumberEditor.HORIZONTAL);
                editor.setNumCols(6);
                editor.setImproperFracDenom(32);
                // 101.5 is 101 and 16/32, an exact multiple of 1/32, so it fits the 32nds set just
                // above.
                editor.setDoubleValue(101.5);
                BigNumberLabel label=new BigNumberLabel("1.0842",BigNumberLabel.CENTER,6,40);
                // The image fonts ship without their images, so the numbers draw with a system font.
                Font font=new Font("Monospaced",Font.BOLD,10);
                editor.getNumberRenderer().setFontObject(font);
                label.setFontObject(font);
                JPanel numbers=new JPanel(new FlowLayout(FlowLayout.LEFT));
                numbers.add(editor);
                numbers.add(label);

                JTable table=new JTable(new DefaultTableModel(new Object[][] {
                        {"EUR/USD",1.0842},{"usd/jpy",151.27},{"GBP/USD",1.2641},{"AUD/USD",0.6573}},
                        new Object[] {"Pair","Bid"}));
                TableRowSorter<TableModel> sorter=new TableRowSorter<TableModel>(table.getModel());
                // Both columns get the same comparator; without one, a DefaultTableModel column,
                // whose class is Object, would be sorted as strings.
                sorter.setComparator(0,SortingPolicy.NULL_LESS_THAN_CMP);
                sorter.setComparator(1,SortingPolicy.NULL_LESS_THAN_CMP);
                table.setRowSorter(sorter);
                // With auto-resize off, JTable does not stretch or squeeze columns to the viewport
                // width, so wider columns bring up the horizontal scroll bar allowed below.
                table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
                new TableColumnAutoSizer(table);
                table.setPreferredScrollableViewportSize(UIUtil.dynamicScrollableViewportSize(table,3));
                JScrollPane scroll=new JScrollPane(table,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                        JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                scroll.setVerticalScrollBar(new AutoScrollBar(new JScrollBar(JScrollBar.VERTICAL)));

                StipplerPane stippler=new StipplerPane();
                stippler.getContentPane().add(new JLabel("Market closed"));
                stippler.setStippled(true);
                stippler.setStippleNote("Stippled");

                JPanel content=new JPanel(new BorderLayout());
                content.add(numbers,BorderLayout.NORTH);
                content.add(scroll,BorderLayout.CENTER);
                content.add(stippler,BorderLayout.SOUTH);

                ManagedFrame frame=new ManagedFrame();
                JMenuBar menuBar=new JMenuBar();
                LogLevelMenu logLevelMenu=UIUtil.createLogLevelMenu("Log level");
                // createLogLevelMenu can return null, in which case the frame gets an empty menu
                // bar.
                if (logLevelMenu!=null) {
                    menuBar.add(logLevelMenu);
                }
                frame.setJMenuBar(menuBar);
                frame.setManagingPopupMenu(true);
                frame.init("Controls",content,null);
                frame.setVisible(true);
            }
        });
    }
}
