/*
 * Drives LicenseWindow through its main method, each test against a freshly created database named
 * in tslConfig.ini. Buttons are pressed by field name, and file choosers and message dialogs are
 * answered through TestSupport. The tests check the database and ID labels, the preview messages
 * for unreadable and foreign license files, and installing a foreign license into tslbase. They
 * also cover writing the ID to a text file, and how a missing ini opens DBCredentials and the next
 * start uses what that form saves.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseWindowTest {

    @TempDir
    File dir;

    private static LicenseWindow start(String db) throws Exception {
        // The ini must point at the new database before main runs, since main reads its settings
        // at startup.
        TestSupport.writeIni(TestSupport.freshDatabase(db));
        LicenseWindow.main(new String[0]);
        LicenseWindow w = TestSupport.window(LicenseWindow.class);
        // Settling before returning lets the window fill its labels before callers read them.
        TestSupport.settle();
        return w;
    }

    private static void press(LicenseWindow w, String button) throws Exception {
        JButton b = TestSupport.field(w, button);
        TestSupport.click(b::doClick);
    }

    private File notAZip() throws Exception {
        File f = new File(dir, "broken.tsl");
        // Plain text, so reading it as a license archive fails.
        Files.writeString(f.toPath(), "not a license");
        return f;
    }

    /** A license whose values are encrypted for another database, so no check here accepts it. */
    private File otherDatabasesLicense() throws Exception {
        return TestSupport.licenseZip(new File(dir, "other.tsl"), "another-db-id",
                new String[]{"1", "Company", "Licensed To", "Test Co"},
                new String[]{"2", "ValidTill", "Valid Till", "2000-01-01"});
    }

    @Test
    void startShowsTheLicenseDatabaseItsIdAndNoLicenseInRed() throws Exception {
        LicenseWindow w = start("tsl_start");
        try {
            assertEquals("localhost->tsl_start", TestSupport.<JLabel>field(w, "jLblLicenseDatabase").getText());
            String id = TestSupport.<JLabel>field(w, "jLblDBUID").getText();
            // The label shows the database ID encrypted with the empty key; decrypting it gives
            // back the database's DDBUID.
            assertEquals(TestSupport.tso("tsl_start").getDDBUID(), TSObject.decrypt(id, ""));
            JTextArea current = TestSupport.field(w, "jTxtCurrentLicenseDetails");
            assertEquals("No License is installed", current.getText());
            // A missing license is shown in red.
            assertEquals(Color.RED, current.getDisabledTextColor());
        } finally {
            w.dispose();
        }
    }

    @Test
    void previewTellsACorruptFileFromOneForAnotherDatabase() throws Exception {
        LicenseWindow w = start("tsl_preview");
        try {
            JTextArea preview = TestSupport.field(w, "jTxtNewLicenseDetails");
            press(w, "jBtnChooseLicenseFile");
            TestSupport.choose(notAZip());
            // The preview is filled after the choice, so the test settles before reading it.
            TestSupport.settle();
            assertEquals("The license file seems corrupt. Please re-download it.", preview.getText());

            press(w, "jBtnChooseLicenseFile");
            TestSupport.choose(otherDatabasesLicense());
            TestSupport.settle();
            assertTrue(preview.getText().startsWith("I couldn't verify that this license is for this database."));
        } finally {
            w.dispose();
        }
    }

    @Test
    void installWarnsWithoutAFileFailsOnABadOneAndStoresAnotherDatabasesLicenseAsInvalid() throws Exception {
        LicenseWindow w = start("tsl_install");
        try {
            press(w, "jBtnInstallLicense");
            // With no file chosen, install only warns.
            assertEquals("Please select a license file in the option above.", TestSupport.answerOk());

            press(w, "jBtnChooseLicenseFile");
            TestSupport.choose(notAZip());
            press(w, "jBtnInstallLicense");
            assertTrue(TestSupport.answerOk().startsWith("The license failed to install!"));

            press(w, "jBtnChooseLicenseFile");
            TestSupport.choose(otherDatabasesLicense());
            press(w, "jBtnInstallLicense");
            // A license for another database still installs; the two rows counted below match the
            // two value rows in that license.
            assertTrue(TestSupport.answerOk().startsWith("Congratulations. The license installed successfully."));
            TestSupport.settle();
            try (Connection c = TestSupport.connect("tsl_install");
                 ResultSet rows = c.createStatement().executeQuery("select count(*) from tslbase")) {
                rows.next();
                assertEquals(2, rows.getInt(1));
            }
            JTextArea current = TestSupport.field(w, "jTxtCurrentLicenseDetails");
            // Its values cannot be read for this database, so the current details show an error in
            // red, and the file field is cleared after installing.
            assertEquals("Error Reading License Details.", current.getText());
            assertEquals(Color.RED, current.getDisabledTextColor());
            assertEquals("", TestSupport.<JTextField>field(w, "jTxtLicenseFile").getText());
        } finally {
            w.dispose();
        }
    }

    @Test
    void exportWritesTheIdToATextFile() throws Exception {
        LicenseWindow w = start("tsl_export");
        try {
            press(w, "jBtnExportDBUID");
            TestSupport.choose(new File(dir, "dbid"));
            // ".txt" is added to the chosen name "dbid", and the file holds the label text
            // followed by a newline.
            assertTrue(TestSupport.answerOk().endsWith("dbid.txt has been written successfully."));
            String id = TestSupport.<JLabel>field(w, "jLblDBUID").getText();
            assertEquals(id + "\n", Files.readString(new File(dir, "dbid.txt").toPath()));
        } finally {
            w.dispose();
        }
    }

    @Test
    void withoutSettingsTheCredentialsFormOpensAndTheNextStartUsesWhatItSaves() throws Exception {
        TestSupport.freshDatabase("tsl_credentials");
        // With no ini, main opens the credentials form as well as a LicenseWindow; that window is
        // disposed at once.
        new File("tslConfig.ini").delete();
        LicenseWindow.main(new String[0]);
        DBCredentials form = TestSupport.window(DBCredentials.class);
        TestSupport.window(LicenseWindow.class).dispose();
        TestSupport.<JTextField>field(form, "jTxtName").setText("tsl_credentials");
        // The host field takes a full JDBC URL; the label later shows "localhost", taken from it.
        TestSupport.<JTextField>field(form, "jTxtHost").setText(TestSupport.url("tsl_credentials"));
        TestSupport.<JTextField>field(form, "jTxtUser").setText(TestSupport.USER);
        TestSupport.<JPasswordField>field(form, "jPwdPass").setText(TestSupport.PASS);
        TestSupport.click(TestSupport.<JButton>field(form, "jBtnSave")::doClick);
        TestSupport.settle();
        // A successful save closes the form.
        assertFalse(form.isDisplayable());

        // This second start reads the ini that the form just wrote.
        LicenseWindow.main(new String[0]);
        LicenseWindow w = TestSupport.window(LicenseWindow.class);
        try {
            TestSupport.settle();
            assertEquals("localhost->tsl_credentials", TestSupport.<JLabel>field(w, "jLblLicenseDatabase").getText());
            assertEquals("No License is installed", TestSupport.<JTextArea>field(w, "jTxtCurrentLicenseDetails").getText());
        } finally {
            w.dispose();
        }
    }
}
