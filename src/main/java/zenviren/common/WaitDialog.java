/*
 * Shows a borderless, centred dialog with a loading icon and a message as soon as it is
 * constructed; setMessage changes the text and resizes the dialog, and stop() disposes it, so each
 * caller must call stop().
 */
package zenviren.common;

import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class WaitDialog {
    private JDialog dialog = new JDialog();
    private JLabel jLblDisplayText = new JLabel("Please wait...");
    
    public WaitDialog(String msg) {
        // An empty msg keeps the default "Please wait..." text.
        if (!msg.isEmpty())
            jLblDisplayText.setText(msg);
        jLblDisplayText.setIcon(new ImageIcon(getClass().getResource("/zenviren/images/loading.gif")));
        jLblDisplayText.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLblDisplayText.setFont(new Font("Tahoma", Font.BOLD, 11));
        
        dialog.add(jLblDisplayText);
        dialog.setUndecorated(true);
        dialog.pack();
        // Partial opacity is applied only when the OS name contains "Windows".
        if (System.getProperty("os.name").contains("Windows")) {
            dialog.setOpacity(0.40f);
        }
        initComponents();
        dialog.setVisible(true);
    }
    
    public void setMessage(String msg) {
         if (!msg.isEmpty())
            jLblDisplayText.setText(msg);
         // Repacking fits the dialog to the new text length.
         dialog.pack();
    }
    
    private void initComponents() {
        dialog.setLocationRelativeTo(null);
    }
    
    public void stop() {dialog.dispose();}
    
}
