/*
 * Builds a Swing panel with a single-selection list, a text console and two initially disabled
 * buttons, then hands the panel to a Wlprinter created on a background thread. The getters expose
 * those components so other code can fill the list, write to the console and enable or use the
 * buttons.
 */
package ch.vellatia.wlprinter;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;

public class WlprinterPanel extends JPanel {

    /**
     * Assigned only by the thread started in the constructor, so it stays null until that thread's
     * Wlprinter constructor returns; nothing in this class reads it.
     */
    private Wlprinter wlPrinter;
    private JTextPane console;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JButton leftButton;
    private JList printerList;
    private JButton rightButton;

    /**
     * initComponents runs first, so every component exists before Wlprinter receives the panel,
     * and building Wlprinter on its own thread lets the constructor return without waiting for it.
     */
    public WlprinterPanel(final String serverUrl, final int waitTime) {
        initComponents();
        new Thread() {

            @Override
            public void run() {
                wlPrinter = new Wlprinter(WlprinterPanel.this, serverUrl, waitTime);
            }
        }.start();
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        printerList = new JList();
        jScrollPane2 = new JScrollPane();
        console = new JTextPane();
        leftButton = new JButton();
        rightButton = new JButton();

        // At most one list entry can be selected at a time.
        printerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane1.setViewportView(printerList);

        console.setText("Start...");
        jScrollPane2.setViewportView(console);

        // Nothing in this class enables either button, so that is left to code that obtains them
        // through getButtons.
        leftButton.setEnabled(false);
  
        rightButton.setEnabled(false);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The two scroll panes share a column with a preferred width of 380 and can grow. The
        // 128-wide buttons sit at the right with a 64-pixel gap after them.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(jScrollPane2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
                            .addComponent(jScrollPane1, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE))
                        .addContainerGap())
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(leftButton, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(rightButton, GroupLayout.PREFERRED_SIZE, 128, GroupLayout.PREFERRED_SIZE)
                        .addGap(64, 64, 64))))
        );
        // The list (preferred height 137) sits above the console (117), and both can grow. The
        // buttons share a baseline row, with 18 pixels above it and 19 below.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 137, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 117, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(rightButton)
                    .addComponent(leftButton))
                .addGap(19, 19, 19))
        );
   }

    public JTextPane getConsole() {
        return console;
    }

    public JList getPrinterList() {
        return printerList;
    }

    /**
     * Each call builds a new array, left button first. The elements are the panel's own buttons,
     * so changes to them show in the panel.
     */
    public JButton[] getButtons() {
        return new JButton[]{leftButton, rightButton};
    }
}
