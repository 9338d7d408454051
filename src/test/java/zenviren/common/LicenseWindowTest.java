package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

class LicenseWindowTest {

    @Test
    void startShowsTheLicenseDatabaseItsIdAndNoLicenseInRed() throws Exception {
        String db = TestSupport.freshDatabase("tsl_start");
        TestSupport.writeIni(db);
        LicenseWindow.main(new String[0]);
        LicenseWindow w = TestSupport.window(LicenseWindow.class);
        try {
            TestSupport.settle();
            assertEquals("localhost->" + db, TestSupport.<JLabel>field(w, "jLblLicenseDatabase").getText());
            String id = TestSupport.<JLabel>field(w, "jLblDBUID").getText();
            assertEquals(TestSupport.tso(db).getDDBUID(), TSObject.decrypt(id, ""));
            JTextArea current = TestSupport.field(w, "jTxtCurrentLicenseDetails");
            assertEquals("No License is installed", current.getText());
            assertEquals(Color.RED, current.getDisabledTextColor());
        } finally {
            w.dispose();
        }
    }
}
