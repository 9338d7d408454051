/*
 * Sets up LoginFrame the way a calling program does for MariaDB, then types an agent and password,
 * presses Login and answers the dialogs that follow. The tests cover the first login that creates
 * the agent table, an unreachable database, an unknown agent and a wrong password, and the prompt
 * shown when no license is installed.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class LoginFrameTest {

    /**
     * The first statement creates the table and the second seeds admin with an empty password;
     * withAdmin runs only the first and inserts its own admin row.
     */
    private static final String[] CREATE_AGENT_TABLE = {
        "create table tsagent (Username varchar(50) primary key, tsPassword varchar(250))",
        "insert into tsagent (Username, tsPassword) values ('admin', '')"};

    /** The login dialog as a calling program sets it up for MariaDB. */
    private static LoginFrame login(TSObject tso) throws Exception {
        LoginFrame login = new LoginFrame(tso);
        login.setDisplayDBURL(tso.getDBHost(0) + "->" + tso.getDBName(0));
        login.setGetDBUIDAttempt1(tso.getGetDDBUIDAttempt1());
        login.setGetDBUIDAttempt2(tso.getGetDDBUIDAttempt2());
        login.setCreateAttempt2DBUID(tso.getCreateAttempt2DDBUID());
        login.setCreateAttempt2SP(tso.getCreateAttempt2SP());
        login.setGetDateToday(tso.getGetDateToday());
        // Each array holds the SQL around the values spliced in: three pieces around two dates
        // here, and two pieces around the username below.
        login.setGetDateDiff(new String[]{"select datediff('", "', '", "') * -1 as diffDays"});
        login.setGetAgentPassword(new String[]{"select tsPassword from tsagent where Username = '", "'"});
        login.setGetInitialAdminUsername("select 'admin' as Username");
        login.setCreateMyAgentTable(CREATE_AGENT_TABLE);
        login.setWrongPasswordMessage("Wrong password.");
        login.setFailedConnectionMessage("Cannot reach the database.");
        TestSupport.click(() -> login.setVisible(true));
        // the opened window fills its fields, so wait for that before typing into them
        JTextField database = TestSupport.field(login, "jTxtDatabase");
        // Polls for at most 300 × 20 ms = 6 s, then returns even if the field is still empty.
        for (int i = 0; i < 300 && database.getText().isEmpty(); i++) {
            Thread.sleep(20);
        }
        return login;
    }

    private static void enter(LoginFrame login, String agent, String password) throws Exception {
        // Settling first lets any earlier dialog close before new text is typed.
        TestSupport.settle();
        TestSupport.<JTextField>field(login, "jTxtAgent").setText(agent);
        TestSupport.<JPasswordField>field(login, "jPwdPassword").setText(password);
        TestSupport.click(TestSupport.<JButton>field(login, "jBtnLogin")::doClick);
    }

    /** A database whose agent table holds admin with the password SECRET. */
    private static TSObject withAdmin(String db) throws Exception {
        TestSupport.freshDatabase(db);
        TSObject tso = TestSupport.tso(db);
        try (Connection c = TestSupport.connect(db)) {
            c.createStatement().execute(CREATE_AGENT_TABLE[0]);
            PreparedStatement insert = c.prepareStatement("insert into tsagent values ('admin', ?)");
            // The password is encrypted with this database's DDBUID as the key, not the empty key
            // that stored settings use.
            insert.setString(1, TSObject.encrypt("SECRET", tso.getDDBUID()));
            insert.execute();
        }
        return TestSupport.tso(db);
    }

    @Test
    void theInitialAdministratorsFirstLoginMakesTheAgentTable() throws Exception {
        TestSupport.freshDatabase("tsl_login_first");
        LoginFrame login = login(TestSupport.tso("tsl_login_first"));
        try {
            // On a database without tsagent, admin with an empty password sets off initialization;
            // both notices are acknowledged before the table is checked.
            enter(login, "admin", "");
            assertEquals("Your system will now initialize for first login.", TestSupport.answerOk());
            assertEquals("Initialization successful. Now set the password for admin.", TestSupport.answerOk());
            try (Connection c = TestSupport.connect("tsl_login_first");
                 ResultSet rows = c.createStatement().executeQuery("select Username from tsagent")) {
                assertTrue(rows.next());
                assertEquals("admin", rows.getString(1));
            }
        } finally {
            login.dispose();
        }
    }

    @Test
    void aFailedConnectionIsShownToTheAgent() throws Exception {
        // This database is never created, so the connection fails and the configured message is
        // shown.
        LoginFrame login = login(TestSupport.tso("tsl_no_such_database"));
        try {
            enter(login, "admin", "secret");
            assertEquals("Cannot reach the database.", TestSupport.answerOk());
        } finally {
            login.dispose();
        }
    }

    @Test
    void anUnknownAgentAndAWrongPasswordAreTurnedAway() throws Exception {
        LoginFrame login = login(withAdmin("tsl_login_wrong"));
        try {
            enter(login, "bob", "secret");
            // An unknown agent gets a built-in message, not the configured wrong-password text.
            assertTrue(TestSupport.answerOk().contains("your account is enabled for this interface"));
            enter(login, "admin", "guess");
            assertEquals("Wrong password.", TestSupport.answerOk());
        } finally {
            login.dispose();
        }
    }

    @Test
    void withNoLicenseInstalledTheAgentIsAskedAndYesOpensTheLicenseWindow() throws Exception {
        LoginFrame login = login(withAdmin("tsl_login_nolicense"));
        try {
            enter(login, "admin", "secret");
            // Refusing both prompts leaves the login window open.
            String first = TestSupport.answer(JOptionPane.NO_OPTION);
            assertTrue(first.startsWith("There is no license installed."), first);
            String second = TestSupport.answer(JOptionPane.NO_OPTION);
            assertTrue(second.contains("you don't have a valid license"), second);
            assertTrue(login.isShowing());

            enter(login, "admin", "secret");
            TestSupport.answer(JOptionPane.YES_OPTION);
            // Answering yes opens a LicenseWindow, which is disposed so it cannot affect later
            // tests.
            TestSupport.window(LicenseWindow.class).dispose();
        } finally {
            login.dispose();
        }
    }
}
