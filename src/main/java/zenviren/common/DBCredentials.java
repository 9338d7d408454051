/*
 * A small Swing form that collects a database name, JDBC URL, user and password, and saves them
 * when its button is pressed. Save writes the four values under the "db1~" keys of store 99
 * through a new TSObject, then closes the window. LicenseWindowTest shows the next LicenseWindow
 * start reading these values back. Closing the window any other way stores nothing.
 */
package zenviren.common;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * Form for the license database connection settings that LicenseWindow reads from store 99
 * (tslConfig.ini); the password is kept encrypted with the default key.
 */
public class DBCredentials extends javax.swing.JFrame {

    /** Creates new form DBCredentials */
    public DBCredentials() {
        // initComponents must run before the form is shown, because it creates every component
        // that the layout and the save handler use.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jTxtName = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jTxtHost = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jTxtUser = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        jPwdPass = new javax.swing.JPasswordField();
        jBtnSave = new javax.swing.JButton();

        // Closing disposes only this window and does not end the JVM, so a calling window can stay
        // open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Database Credentials");

        jLabel1.setText("Database Name");
        jLabel2.setText("JDBC URL");
        jLabel3.setText("User");
        jLabel4.setText("Password");

        jBtnSave.setText("Save");
        // This listener is the only route to the save handler, so it is the only place the typed
        // values are written.
        jBtnSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnSaveActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels sit left-aligned in one column and the inputs in a second column; jTxtName's
        // preferred width of 360 sets that column's width, and the trailing alignment puts Save at
        // its right edge.
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jTxtName, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .addComponent(jTxtHost)
                    .addComponent(jTxtUser)
                    .addComponent(jPwdPass)
                    .addComponent(jBtnSave))
                .addContainerGap()
        );
        // Each label shares a baseline with its input, and inputs keep their preferred height; an
        // UNRELATED gap sets Save apart, and the last gap can stretch, so extra height goes below
        // the button.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(jTxtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTxtHost, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jTxtUser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(jPwdPass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jBtnSave)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the window from the layout first; centring with a null parent then uses that
        // size to place it in the middle of the screen.
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Text fields are trimmed before storing, but the password is taken from the field's char
     * array exactly as typed, spaces included.
     */
    private void jBtnSaveActionPerformed(java.awt.event.ActionEvent evt) {
        // Store 99 is outside the configured databases, so these values go to tslConfig.ini.
        try {
            TSObject tso = new TSObject(1);
            // The "db1~" keys are the names the license window reads back on its next start.
            tso.setValue(99, "db1~name", jTxtName.getText().trim());
            tso.setValue(99, "db1~host", jTxtHost.getText().trim());
            tso.setValue(99, "db1~user", jTxtUser.getText().trim());
            tso.setValue(99, "db1~pass", TSObject.encrypt(new String(jPwdPass.getPassword()), ""));
            // dispose is reached only after all four writes succeed; if one throws, the form stays
            // open with its input, and earlier keys may already be written.
            this.dispose();
        } catch (Throwable e) {
            // The failure shows only as a stack trace on standard error; the form gives the user
            // no message.
            e.printStackTrace();
        }
    }

    // Variables declaration
    private javax.swing.JButton jBtnSave;
    /**
     * Tests look these components up by their field names, so renaming a field breaks
     * LicenseWindowTest.
     */
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JPasswordField jPwdPass;
    private javax.swing.JTextField jTxtHost;
    private javax.swing.JTextField jTxtName;
    private javax.swing.JTextField jTxtUser;
    // End of variables declaration
}
