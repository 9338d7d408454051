/*
 * Provides a Swing window for managing the license of a database. It shows the installed license,
 * lets the user choose and install a .tsl license file, and can export the database unique ID to a
 * file. main applies the Nimbus look and feel, then on the event thread populateTSO builds the
 * shared TSObject from stored connection settings before the window is constructed. Every handler
 * reads and updates that one static TSObject, so it must exist before any window is created.
 * Validity is shown by colouring the read-only current-details text black or red.
 */
package zenviren.common;

import java.awt.Color;
import java.io.File;
import java.sql.ResultSet;

import javax.swing.GroupLayout;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.filechooser.FileFilter;

/**
 * Frame whose constructor takes the TSObject that supplies the database names, license text and
 * validity flag shown in it.
 */
public class LicenseWindow extends javax.swing.JFrame {

    /**
     * Static, so main and populateTSO can fill it before any window exists; each constructor call
     * overwrites it, so every open window shares the most recently passed object.
     */
    private static TSObject tso = null;

    /** Creates new form LicenseWindow */
    public LicenseWindow(TSObject p_tso) {
        // Assigns the static field, not a per-window copy, so creating a second window replaces
        // the object used by the first.
        tso = p_tso;
        // Must run before populateComponents, which writes into the labels and text areas created
        // here; in the other order those fields are still null.
        initComponents();
        populateComponents();
    }

    private void populateComponents() {

        // Uses the shared logo so this frame matches the application's other windows.
        this.setIconImage(TSUtils.getLogoIcon().getImage());

        // jLblLicenseDatabase
        jLblLicenseDatabase.setText(tso.getDBHost(tso.getLicenseIndex()) + "->" + tso.getDBName(tso.getLicenseIndex()));

        // jLblDBUID
        jLblDBUID.setText(TSObject.encrypt(tso.getDDBUID(), ""));

        // jTxtCurrentLicenseDetails
        jTxtCurrentLicenseDetails.setText(tso.getInstalledLicenseDetails());
        // The details area is disabled, so its disabled-text colour is the colour the user
        // actually sees: black for a valid license, red otherwise.
        if (tso.isLicenseValid()) {
            jTxtCurrentLicenseDetails.setDisabledTextColor(Color.BLACK);
        } else {
            jTxtCurrentLicenseDetails.setDisabledTextColor(Color.RED);
        }

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every component first; the layout groups below refer to all of them, so none may
        // be added to a group before it is constructed here.
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTxtCurrentLicenseDetails = new javax.swing.JTextArea();
        jPanel2 = new javax.swing.JPanel();
        jTxtLicenseFile = new javax.swing.JTextField();
        jBtnChooseLicenseFile = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jBtnInstallLicense = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        jScrollPane2 = new javax.swing.JScrollPane();
        jTxtNewLicenseDetails = new javax.swing.JTextArea();
        jPanel4 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jLblDBUID = new javax.swing.JLabel();
        jBtnExportDBUID = new javax.swing.JButton();
        jLabel3 = new javax.swing.JLabel();
        jLblLicenseDatabase = new javax.swing.JLabel();
        jBtnExit = new javax.swing.JButton();

        // Closing disposes only this frame rather than exiting the JVM, the same effect as the
        // Close button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("License Window");

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Current License Details"));

        jTxtCurrentLicenseDetails.setColumns(20);
        jTxtCurrentLicenseDetails.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
        jTxtCurrentLicenseDetails.setRows(5);
        // Disabled to make the area read-only, which is why populateComponents and the install
        // handler set the disabled-text colour instead of the foreground.
        jTxtCurrentLicenseDetails.setEnabled(false);
        jScrollPane1.setViewportView(jTxtCurrentLicenseDetails);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1)
                .addContainerGap())
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Install New License"));

        // Disabled so the path can only be set by the file chooser handler; the install handler
        // reads this text and treats empty as "no file chosen".
        jTxtLicenseFile.setEnabled(false);

        jBtnChooseLicenseFile.setText("Select License File");
        // Each button listener only forwards to a private handler method further down.
        jBtnChooseLicenseFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnChooseLicenseFileActionPerformed(evt);
            }
        });

        jLabel1.setText("License File");

        jBtnInstallLicense.setText("Install License");
        jBtnInstallLicense.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnInstallLicenseActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // One row holds the label, a 499-pixel path field, a stretchable gap and the chooser
        // button; the install button sits on a second row, pushed right by a gap of zero minimum
        // and unlimited maximum.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jTxtLicenseFile, GroupLayout.PREFERRED_SIZE, 499, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jBtnChooseLicenseFile))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(jBtnInstallLicense)))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTxtLicenseFile, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jBtnChooseLicenseFile)
                    .addComponent(jLabel1))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jBtnInstallLicense)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("New License Details"));
        // Gives the new-details panel a preferred 359 by 244 size, although the top-level layout
        // fixes its width at 371.
        jPanel3.setPreferredSize(new java.awt.Dimension(359, 244));

        jTxtNewLicenseDetails.setColumns(20);
        jTxtNewLicenseDetails.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 10));
        jTxtNewLicenseDetails.setRows(5);
        jTxtNewLicenseDetails.setEnabled(false);
        jScrollPane2.setViewportView(jTxtNewLicenseDetails);

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 337, Short.MAX_VALUE)
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 198, Short.MAX_VALUE)
                .addContainerGap())
        );

        jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Database Unique ID"));

        jLabel2.setText("Your Database Unique ID is :");

        jLblDBUID.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
        jLblDBUID.setForeground(new java.awt.Color(0, 0, 255));
        // The "..." placeholder is replaced by populateComponents with a value from
        // TSObject.encrypt of the database unique ID.
        jLblDBUID.setText("...");

        jBtnExportDBUID.setText("Export To File");
        jBtnExportDBUID.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnExportDBUIDActionPerformed(evt);
            }
        });

        jLabel3.setText("License Database :");

        jLblLicenseDatabase.setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 14));
        jLblLicenseDatabase.setForeground(new java.awt.Color(0, 0, 255));
        // Placeholder replaced by populateComponents with the license database host and name
        // joined by "->".
        jLblLicenseDatabase.setText("...");

        jBtnExit.setText("Close");
        jBtnExit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnExitActionPerformed(evt);
            }
        });

        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLblDBUID, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jBtnExportDBUID))
                    .addGroup(jPanel4Layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLblLicenseDatabase, GroupLayout.PREFERRED_SIZE, 497, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jBtnExit)))
                .addContainerGap())
        );
        jPanel4Layout.setVerticalGroup(
            jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel4Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jLblLicenseDatabase)
                    .addComponent(jBtnExit))
                .addGap(4, 4, 4)
                .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jLblDBUID)
                    .addComponent(jBtnExportDBUID)
                    )
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Stacks the ID panel at the top, then the current and new details panels side by side
        // (new details fixed at 371 wide), then the install panel at the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel4, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, 371, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Fixed 793 by 512 size; passing null to setLocationRelativeTo centres the frame on the
        // screen.
        setSize(new java.awt.Dimension(793, 512));
        setLocationRelativeTo(null);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Lets the user pick a license file, then previews its details in the new-details area without
     * installing anything.
     */
    private void jBtnChooseLicenseFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnChooseLicenseFileActionPerformed

        JFileChooser getFile = new JFileChooser();
        // JFileChooser falls back to a file's parent folder, so after a first choice the dialog
        // reopens in the folder of the previously selected file.
        getFile.setCurrentDirectory(new File(jTxtLicenseFile.getText()));
        FileFilter tslFileFilter = new TSLFileFilter();
        getFile.addChoosableFileFilter(tslFileFilter);
        // Removes the "All files" option so the .tsl filter is the only one offered.
        getFile.setAcceptAllFileFilterUsed(false);
        getFile.setDialogTitle("Select True Store License File");
        getFile.setFileFilter(tslFileFilter);
        // Cancelling or closing the dialog leaves both the path field and the preview unchanged.
        if (getFile.showOpenDialog(jBtnChooseLicenseFile) == JFileChooser.APPROVE_OPTION) {
            File file = getFile.getSelectedFile();

            // A directory selection is ignored, so the path field only ever holds a file path.
            if (!file.isDirectory()) {

                jTxtLicenseFile.setText(file.getAbsolutePath());
                // The absolute path is stored in the field first, so Install uses exactly the file
                // previewed here.
                String licenseText = tso.getFileLicenseDetails(file.getAbsolutePath());
                // Check if valid
                if (licenseText.contains("Error")) {
                    // The check is a case-sensitive substring match, so any text containing
                    // "Error" anywhere is replaced by this message.
                    licenseText = "I couldn't verify that this license is for this database.\nPlease contact your vendor for further assistance";
                }
                jTxtNewLicenseDetails.setText(licenseText);
            }

        }

        // After the dialog is done the frame is left always on top, whichever branch above was
        // taken.
        LicenseWindow.this.setAlwaysOnTop(false);
        getFile.setVisible(true);
        LicenseWindow.this.setAlwaysOnTop(true);

    }//GEN-LAST:event_jBtnChooseLicenseFileActionPerformed

    private void jBtnExitActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnExitActionPerformed
        // Releases only this frame; other windows of the application stay open.
        this.dispose();
    }//GEN-LAST:event_jBtnExitActionPerformed

    /**
     * Saves the text shown in the ID label, i.e. the value produced by TSObject.encrypt in
     * populateComponents, to a file chosen by the user.
     */
    private void jBtnExportDBUIDActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnExportDBUIDActionPerformed
        JFileChooser getFile = new JFileChooser();
        getFile.setAcceptAllFileFilterUsed(true);
        getFile.setDialogTitle("Select Export Filename");
        getFile.setVisible(true);
        // Nothing is written when the user cancels the save dialog.
        if (getFile.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            TSUtils.fileString(this, jLblDBUID.getText(), getFile.getSelectedFile().getAbsolutePath(), "txt", true);
        }

    }//GEN-LAST:event_jBtnExportDBUIDActionPerformed

    /**
     * Installs the chosen file through the shared TSObject, then reloads the current details and
     * recomputes license validity against the database's date.
     */
    private void jBtnInstallLicenseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBtnInstallLicenseActionPerformed
        // The path field is empty until a file has been chosen, and is emptied again after each
        // successful install.
        if (jTxtLicenseFile.getText().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please select a license file in the option above.", TSObject.getAppName(), JOptionPane.WARNING_MESSAGE);
        } else {
            if (tso.InstallLicense(jTxtLicenseFile.getText())) {
                JOptionPane.showMessageDialog(this, "Congratulations. The license installed successfully.\nYou may need to Exit and Log In to experience the new license priviledges.", TSObject.getAppName(), JOptionPane.INFORMATION_MESSAGE);
                jTxtNewLicenseDetails.setText("");
                jTxtCurrentLicenseDetails.setText(tso.getInstalledLicenseDetails());
                // Reset to invalid first so that a failed query, a missing row or an exception
                // below all leave the license marked invalid.
                tso.setLicenseValid(false);
                try {
                    // Reads today's date from the database on connection 0 instead of the local
                    // clock, using the query text the TSObject supplies.
                    ResultSet results = tso.getConnection(0).createStatement().executeQuery(tso.getGetDateToday());
                    // If the query returns no row, validity stays false.
                    if (results.next()) {
                        // Valid only if the installed license's LDBUID equals this database's
                        // unique ID and ValidTill sorts after the database date; compareTo is
                        // lexical, so equal strings give 0 and count as expired, and order matches
                        // time order only when both strings use the same fixed-width layout.
                        tso.setLicenseValid(tso.getInstalledLicenseAttribute("LDBUID").equals(tso.getDDBUID())
                                && tso.getInstalledLicenseAttribute("ValidTill").compareTo(results.getString("datetoday")) > 0);
                    }
                } catch (Throwable e) {
                    // Any failure, including a missing license attribute, is printed and leaves
                    // the validity flag at its reset value.
                    e.printStackTrace();
                }
                // Repeats the colouring rule from populateComponents so the refreshed details show
                // the recomputed state.
                if (tso.isLicenseValid()) {
                    jTxtCurrentLicenseDetails.setDisabledTextColor(Color.BLACK);
                } else {
                    jTxtCurrentLicenseDetails.setDisabledTextColor(Color.RED);
                }
                // Clearing the path means pressing Install again shows the "select a file" warning
                // instead of reinstalling.
                jTxtLicenseFile.setText("");
            } else {
                // On failure the path and preview are kept, so the user can retry without choosing
                // the file again.
                JOptionPane.showMessageDialog(this, "The license failed to install!\nPlease contact your vendor for further assistance.", TSObject.getAppName(), JOptionPane.WARNING_MESSAGE);
            }
        }
    }//GEN-LAST:event_jBtnInstallLicenseActionPerformed

// <editor-fold defaultstate="collapsed" desc=" True Store License file filter ">
    /* 
    Set a file filter so that only True Store License files will be found
     */
    class TSLFileFilter extends FileFilter {

        //Accept all directories and true store license files
        public boolean accept(File f) {
            // Directories must pass the filter or the user could not navigate into folders.
            if (f.isDirectory()) {
                return true;
            }

            String fileName = f.getName();
            // endsWith is case-sensitive, so a file named with an upper-case ".TSL" extension is
            // hidden.
            return (fileName.endsWith(".tsl"));
        }

        //The description of this filter
        public String getDescription() {
            // Text shown in the chooser's file-type list.
            return "True Store License File";
        }
    }
// </editor-fold>

    private static void populateTSO() {

        // Builds the shared TSObject for standalone use, filling connection slot 0 from stored
        // values read with getValue(99, key).
        try{
            // Replaces whatever object the static field held before.
            tso = new TSObject(1);
            tso.setAppName("Truestore License Manager");
            tso.setDBName(0, tso.getValue(99, "db1~name"));
            tso.setDBUrl(0, tso.getValue(99, "db1~host"));
            tso.setDBUsername(0, tso.getValue(99, "db1~user"));
            // The stored password is kept in encrypted form and decrypted before being handed to
            // the connection settings.
            tso.setDBPassword(0, TSObject.decrypt(tso.getValue(99, "db1~pass"), ""));
        }catch(Throwable th){
            // On any failure the credentials window opens and the stack trace is logged; the
            // method still returns normally, so main goes on to create the license window as well.
            DBCredentials dbc = new DBCredentials();
            dbc.setVisible(true);
            tso.logThis(0, "error", org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(th));
        }

    }


	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		//<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
		/* If Nimbus is not available, stay with the default look and feel.
		 */
		try {
			// Takes the first installed look and feel named Nimbus; if none exists the loop ends
			// and the default stays in place.
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			// Each look-and-feel failure is only logged at SEVERE level; startup continues with
			// the default look.
			java.util.logging.Logger.getLogger(LicenseWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(LicenseWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(LicenseWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(LicenseWindow.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}
		//</editor-fold>

		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {
			// Runs on the event dispatch thread, as Swing components require.
			public void run() {
						// Must come before the constructor, which reads the database names and
						// license details from the static TSObject that this call fills.
						populateTSO();
                        new LicenseWindow(tso).setVisible(true);
			
			}
		});
	}
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBtnChooseLicenseFile;
    private javax.swing.JButton jBtnExit;
    private javax.swing.JButton jBtnExportDBUID;
    private javax.swing.JButton jBtnInstallLicense;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    /**
     * Holds the text that the export handler writes to file.
     */
    private javax.swing.JLabel jLblDBUID;
    private javax.swing.JLabel jLblLicenseDatabase;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    /**
     * Shows the installed license text; its disabled-text colour signals whether that license is
     * valid.
     */
    private javax.swing.JTextArea jTxtCurrentLicenseDetails;
    /**
     * Written only by the chooser handler and cleared after a successful install; the install
     * handler reads it as the file to install.
     */
    private javax.swing.JTextField jTxtLicenseFile;
    /**
     * Preview of the chosen file's details, cleared once that file is installed.
     */
    private javax.swing.JTextArea jTxtNewLicenseDetails;
    // End of variables declaration//GEN-END:variables
}
