/*
 * Exercises TSObject's settings, logs, encryption, driver choice, connections, groups and exit
 * prompt, each test on its own object. A setting index that has a database uses a tslconfig table
 * made on first use, and an index beyond the databases falls back to tslConfig.ini in the working
 * directory. Database effects are checked through separate connections from TestSupport. Calls
 * that show a dialog run on another thread while the test thread answers them with
 * TestSupport.answer.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.concurrent.CompletableFuture;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, logging, encryption and connections of TSObject. */
class TSObjectTest {

    @TempDir
    File dir;

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static int count(String db, String sql) throws Exception {
        try (Connection c = TestSupport.connect(db); ResultSet r = c.createStatement().executeQuery(sql)) {
            r.next();
            return r.getInt(1);
        }
    }

    @Test
    void settingsLiveInTheirTableMadeOnFirstUse() throws Throwable {
        TSObject tso = TestSupport.tso(TestSupport.freshDatabase("tsl_settings"));
        // A key that has never been set reads as an empty string, not null.
        assertEquals("", tso.getValue(0, "config~greeting"));
        // The apostrophe checks that a quote in the value is stored intact.
        tso.setValue(0, "config~greeting", "it's here");
        assertEquals("it's here", tso.getValue(0, "config~greeting"));
        tso.setValue(0, "config~greeting", "changed");
        assertEquals("changed", tso.getValue(0, "config~greeting"));
        // Setting the same key twice updates its row, so only one row exists.
        assertEquals(1, count("tsl_settings", "select count(*) from tslconfig"));
        tso.removeValue(0, "config~greeting");
        assertEquals("", tso.getValue(0, "config~greeting"));
    }

    @Test
    void anIndexOutsideTheDatabasesUsesTslConfigIni() throws Throwable {
        // The file is deleted so that the test starts without earlier entries; a TSObject(1) has
        // only index 0, so index 5 goes to the file.
        new File("tslConfig.ini").delete();
        TSObject tso = new TSObject(1);
        tso.setValue(5, "report~title", "Sales");
        assertEquals("Sales", tso.getValue(5, "report~title"));
        assertEquals("", tso.getValue(5, "report~missing"));
        // The part of the key before the tilde becomes the ini section, here [report].
        assertTrue(Files.readString(new File("tslConfig.ini").toPath()).contains("[report]"));
    }

    @Test
    void logsGoToDatedFilesAndReadBackUntilCleared() throws Exception {
        TSObject tso = new TSObject();
        // The trailing slash is needed because the log path is joined directly to the folder
        // names.
        tso.setlogPath(dir.getPath() + "/");
        tso.logThis(0, "full", "started");
        tso.logThis(0, "error", "broke\ndetails");
        String date = TSUtils.getCurrentDate(0);
        // Logs go under year/month folders; for example, the date 2026-12-08 gives substrings 2026
        // and 12, so the folder is 2026/12.
        File folder = new File(dir, date.substring(0, 4) + "/" + date.substring(5, 7));
        // Each file is named after the log type and the date, such as full_2026-12-08.log.
        assertTrue(Files.readString(new File(folder, "full_" + date + ".log").toPath()).contains("started"));
        assertTrue(Files.readString(new File(folder, "error_" + date + ".log").toPath()).contains("broke"));
        // errors counts error entries per context, and only context 0 was used here.
        assertEquals(1, tso.errors[0]);
        // The context log puts the given header after START LOG and keeps only the first line of
        // an error, prefixed ERROR:, while the error details keep both lines.
        assertEquals("START LOG\nH\nstarted\nERROR:broke\nEND LOG.", tso.getContextLog(0, "H\n"));
        assertEquals("START ERROR LOG\nbroke\ndetails\nEND ERROR LOG.", tso.getErrorDetails(0));

        // the hidden context keeps its own log
        tso.logThis(tso.getHiddenService(), "error", "hidden");
        // The hidden context has its own error count and error log, separate from context 0.
        assertEquals(1, tso.errors[tso.getHiddenService()]);
        assertEquals("START ERROR LOG\nhidden\nEND ERROR LOG.", tso.getErrorDetails(tso.getHiddenService()));

        // clearLogs resets the count and empties both in-memory logs of context 0.
        tso.clearLogs(0);
        assertEquals(0, tso.errors[0]);
        assertEquals("START LOG\nEND LOG.", tso.getContextLog(0, ""));
        assertEquals("START ERROR LOG\nEND ERROR LOG.", tso.getErrorDetails(0));

        // a log file that cannot be written still leaves the entry in the logs held in memory
        tso.setlogPath(Files.createFile(new File(dir, "not-a-folder").toPath()) + "/");
        tso.logThis(0, "error", "unwritten");
        assertEquals("START ERROR LOG\nunwritten\nEND ERROR LOG.", tso.getErrorDetails(0));
    }

    @Test
    void logToDBWritesARowIntoLogStage() throws Exception {
        // The shipped schema supplies the log_stage table.
        TestSupport.schema(TestSupport.freshDatabase("tsl_logdb"));
        TSObject tso = TestSupport.tso("tsl_logdb");
        // A connection for index 0 is opened before logToDB writes.
        tso.getConnection(0);
        tso.logToDB("audit", "user signed in", "10.0.0.5", "desk-1");
        try (Connection c = TestSupport.connect("tsl_logdb");
             ResultSet r = c.createStatement().executeQuery("select name, log_value, logging_ip, logged_by, logging_device from log_stage")) {
            assertTrue(r.next());
            assertEquals("audit", r.getString(1));
            assertEquals("user signed in", r.getString(2));
            assertEquals("10.0.0.5", r.getString(3));
            // logged_by gets the application name, not one of the arguments.
            assertEquals(TestSupport.APP, r.getString(4));
            assertEquals("desk-1", r.getString(5));
        }
    }

    @Test
    void encryptionRoundTripsOnlyWithItsKeyAndForApprovedApplications() {
        // encrypt and decrypt are static yet follow the application name set on any instance, so
        // the name acts as shared state.
        TSObject tso = new TSObject();
        tso.setAppName(TestSupport.APP);
        String secret = TSObject.encrypt("pay day", "key-1");
        assertNotEquals("pay day", secret);
        assertEquals("pay day", TSObject.decrypt(secret, "key-1"));
        // A wrong key returns different text rather than throwing.
        assertNotEquals("pay day", TSObject.decrypt(secret, "key-2"));
        assertEquals("pay day", TSObject.decrypt(TSObject.encrypt("pay day", ""), ""));
        // keys are cut to their first 11 characters
        assertEquals("pay day", TSObject.decrypt(TSObject.encrypt("pay day", "abcdefghijk-one"), "abcdefghijk-two"));
        tso.setAppName("Some Other App");
        try {
            assertEquals("function not authorised for this context", TSObject.encrypt("pay day", "key-1"));
            assertEquals("function not authorised for this context", TSObject.decrypt(secret, "key-1"));
        } finally {
            // The approved name is restored even on failure, because the other tests encrypt with
            // it.
            tso.setAppName(TestSupport.APP);
        }
    }

    @Test
    void theDriverAndTheHostFollowTheUrl() {
        TSObject tso = new TSObject(1);
        tso.setDBName(0, "sales");
        // Each row holds the URL, the expected driver class and the expected host. MySQL drops the
        // port, SQL Server keeps the instance name, Pervasive keeps the port, Firebird and unknown
        // schemes give an empty host, and an unknown scheme gives the text DB SQL NOT DEFINED.
        String[][] cases = {
            {"jdbc:mysql://dbhost:3306/sales", "com.mysql.jdbc.Driver", "dbhost"},
            {"jdbc:sqlserver://dbhost\\inst;databaseName=sales;integratedSecurity=false", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "dbhost\\inst"},
            {"jdbc:pervasive://dbhost:1583/sales", "com.pervasive.jdbc.v2.Driver", "dbhost:1583"},
            {"jdbc:firebirdsql://dbhost/sales", "org.firebirdsql.jdbc.FBDriver", ""},
            {"jdbc:other://dbhost/sales", "DB SQL NOT DEFINED", ""}};
        for (String[] c : cases) {
            tso.setDBUrl(0, c[0]);
            assertEquals(c[1], tso.getDatabaseDriver(0), c[0]);
            assertEquals(c[2], tso.getDBHost(0), c[0]);
        }
    }

    @Test
    void connectionsAreKeptClosedTogetherAndAFailedOneIsLogged() throws Exception {
        // slot 0 is never opened, and closing all still closes slot 1
        TSObject tso = TestSupport.tso("tsl_connect", TestSupport.freshDatabase("tsl_connect"));
        Connection c = tso.getConnection(1);
        // A second call for the same slot returns the same cached Connection.
        assertSame(c, tso.getConnection(1));
        tso.closeAllConnections();
        assertTrue(c.isClosed());

        // Only slot 2 is configured, and it names a database that does not exist.
        TSObject three = new TSObject(3);
        three.setDBUrl(2, TestSupport.url("tsl_no_such_database"));
        three.setDBUsername(2, TestSupport.USER);
        three.setDBPassword(2, TestSupport.PASS);
        // The failed connection gives null rather than an exception, and the error is counted
        // under context 0.
        assertNull(three.getConnection(2));
        assertEquals(1, three.errors[0]);
    }

    @Test
    void agentGroupsAndTheExitQuestion() throws Exception {
        TSObject tso = new TSObject();
        tso.setAppName(TestSupport.APP);
        tso.addGroup(3);
        assertTrue(tso.isGroupMember(3));
        assertFalse(tso.isGroupMember(4));
        tso.clearGroups();
        assertFalse(tso.isGroupMember(3));

        // confirmExit blocks on a modal question, so it runs off the test thread; answer returns
        // the message and clicks the option.
        CompletableFuture<Boolean> yes = CompletableFuture.supplyAsync(() -> tso.confirmExit(null));
        assertEquals("Are you sure you want to exit " + TestSupport.APP + "?", TestSupport.answer(JOptionPane.YES_OPTION));
        assertTrue(yes.get());
        CompletableFuture<Boolean> no = CompletableFuture.supplyAsync(() -> tso.confirmExit(null));
        TestSupport.answer(JOptionPane.NO_OPTION);
        assertFalse(no.get());
    }
}
