/*
 * Holds the state an application needs to work against one or more JDBC databases kept in parallel
 * arrays by slot index: URLs, credentials, lazily opened connections, per-context logs and error
 * counts, plus a static list of application names allowed to use encrypt and decrypt.
 * Configuration lives as name/value rows in "tsl"-prefixed tables, or in tslConfig.ini when the
 * slot index lies outside the configured databases. Licensing encrypts with Blowfish keyed by the
 * database unique ID that getDDBUID resolves and caches, stores license rows in tslbase and reads
 * them back for feature checks, expiry and display. Email goes out through JavaMail using SMTP
 * settings from the config table. Several methods temporarily swap primaryIndex, so calls from
 * different threads on one instance share that field.
 */
package zenviren.common;

import com.zennobex.client.spcrypt.NativeCheckSerial;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.ini4j.Wini;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Base64;

public class TSObject {

    /**
     * Shared by encrypt and decrypt, so text from one can be read back by the other only with the
     * same key and this same mode and padding.
     */
    private static final String algorithm = "Blowfish/CBC/PKCS5Padding";
    /**
     * The bytes of this string are the CBC initialisation vector; Blowfish works on 8-byte blocks,
     * so it must stay 8 bytes long or cipher.init rejects it. Because it never changes, equal
     * plaintext under an equal key gives equal ciphertext, which the tslbase lookups rely on.
     */
    private static final String vector = "00000000";
    /**
     * Batch that runs the unique-ID procedure with an output parameter and selects the result as a
     * column named DDBUID; getGetDDBUIDAttempt1 and getGetDDBUIDAttempt2 build the same text for
     * jdbc:sqlserver URLs.
     */
    public static final String GETDDBUID_SQL20XX = "DECLARE @DBUIDVar varchar(50)\n" +
            "EXEC SystemProcedure_DoNotDelete\n" +
            "@DDBUID = @DDBUIDVar OUTPUT\n" +
            "SELECT @DDBUIDVar as DDBUID";

    /**
     * Single-statement form of the same procedure call; the procedure created by
     * getCreateAttempt2SP for jdbc:mysql selects the ID as a result row.
     */
    public static final String GETDDBUID_MYSQL = "CALL SystemProcedure_DoNotDelete";

    //this variable holds the log file location for each context instance divided by the "/"
    private String logPath = "Logs/";
    //this array variable holds separate logs for separate contexts of the same application
    private String[] contextLog = new String[0];
    //this array variable holds separate Error logs for separate contexts of the same application
    private String[] errorDetails = new String[0];
    //this array variable holds separate log counters for separate contexts of the same application
    public int[] errors = new int[0];
    //this array variable holds separate database names for separate contexts (databases) of the same application
    private String[] dbName = new String[0];
    //these variables hold a definition for the database the application will connect to.
    private static String appName = "";
    /**
     * Plain text set by the caller; unlike appName it is per instance and plays no part in the
     * approval check.
     */
    private String appVersion = "";
    /**
     * The three credential and URL arrays share one length, fixed by the constructor, and every
     * index-taking accessor indexes them directly.
     */
    private String[] dbUsername = null;
    private String[] dbPassword = null;
    private String[] DBUrl = null;
    /**
     * Updated by daysRemaining on every expiry check and otherwise only through setLicenseValid.
     */
    private boolean licenseValid = false;
    /**
     * One slot per database; a null slot is opened on demand by getConnection, while several
     * license and logging methods read the slots directly and so need the connection opened first.
     */
    private Connection[] conn = null;
    /**
     * Shared by both SAX handlers: startElement records the element and attribute name so the
     * following characters callback knows which license entry its text belongs to.
     */
    private String currentAttributeName;
    private String currentElement;
    /**
     * Built by MySaxTextHandler during getFileLicenseDetails and returned from it; InstallLicense
     * clears it and sets a corruption notice when the archive does not hold exactly one entry.
     */
    private String licenseTextDetails = "";
    /**
     * Cached database unique ID; empty makes getDDBUID look it up. The license methods use this
     * field directly as the encryption key, so it must be resolved or set before they are called.
     */
    private String DDBUID = "";
    private String Agent = "";
    /**
     * Group IDs for the current user; duplicates are kept and membership is a plain contains
     * check.
     */
    private List<Integer> groupsID = new ArrayList();
    //applications allowed to use encrypt/decrypt
    private static DefaultListModel approvedApps = new DefaultListModel<>();

    /**
     * licenseIndex picks the slot whose connection holds tslbase and the unique-ID procedure.
     */
    public int getLicenseIndex() {
        return licenseIndex;
    }

    /**
     * Fallback key used by encrypt and decrypt whenever the caller passes a blank key, and the key
     * used to decrypt the stored SMTP password in the shorter emailThisOut overload.
     */
    private static String getEncryptionKey() {
        return "PLACEHOLDER";
    }

    /**
     * The value is not range checked; it must lie within the slot count set by the constructor
     * because the license code indexes DBUrl and conn with it directly.
     */
    public void setLicenseIndex(int licenseIndex) {
        this.licenseIndex = licenseIndex;
    }

    /**
     * Returns the live list, so caller changes show up in isGroupMember until clearGroups swaps in
     * a new list.
     */
    public List<Integer> getGroupsID() {
        return groupsID;
    }

    /**
     * Slot used by the overloads without an index and by logToDB; getValue, setValue and
     * emailThisOut change it briefly and then put the old value back.
     */
    public int getPrimaryIndex() {
        return primaryIndex;
    }

    public void setPrimaryIndex(int primaryIndex) {
        this.primaryIndex = primaryIndex;
    }

    /**
     * Number of database slots, fixed when the instance was constructed.
     */
    public int getIndexCount() {
        return DBUrl.length;
    }

    //initial constructor
    public TSObject() {
        // A single slot, so index 0 is the only database this constructor supports.
        int NoOfDatabases = 1;
        dbUsername = new String[NoOfDatabases];
        dbPassword = new String[NoOfDatabases];
        dbName = new String[NoOfDatabases];
        DBUrl = new String[NoOfDatabases];
        conn = new Connection[NoOfDatabases];

        // Passes the field's starting value 1, sizing the log arrays to 2: slot 0 for the service
        // and slot 1 as the hidden context.
        setSupportedServices(supportedServices);

        // Slots start as empty strings rather than null so the startsWith checks on URLs match no
        // prefix instead of failing.
        dbUsername[0] = "";
        dbPassword[0] = "";
        dbName[0] = "";
        DBUrl[0] = "";
        conn[0] = null;

        // Fills the static approved-application list and gathers host IPs, MACs and hostname for
        // log rows.
        populateComponents();
    }

    // overload with number of databases the service works on.
    public TSObject(int NoOfDatabases) {
        // Counts below 1 are raised to 1 so slot 0 exists, which getConnection and logThis fall
        // back to for out-of-range indexes.
        if (NoOfDatabases < 1) {
            NoOfDatabases = 1;
        }
        dbUsername = new String[NoOfDatabases];
        dbPassword = new String[NoOfDatabases];
        dbName = new String[NoOfDatabases];
        DBUrl = new String[NoOfDatabases];
        conn = new Connection[NoOfDatabases];

        setSupportedServices(supportedServices);

        // Each slot gets the same empty defaults as the single-database constructor.
        for (int d = 0; d < NoOfDatabases; d++) {
            dbUsername[d] = "";
            dbPassword[d] = "";
            dbName[d] = "";
            DBUrl[d] = "";
            conn[d] = null;
        }
        // Runs last, after every array is sized, so its error logging can write into the log
        // arrays.
        populateComponents();
    }

    /**
     * Rebuilds the static approved-application list, which every instance shares, then walks every
     * network interface to build comma lists of IP and MAC addresses and runs the hostname
     * command; logToDB writes these values into each log row.
     */
    private void populateComponents() {
        // Emptying the list first keeps repeated construction from adding each name again.
        approvedApps.removeAllElements();
        approvedApps.addElement("MTS Automation");
        approvedApps.addElement("MTS Desktop");
        approvedApps.addElement("Pastel Add Ons");
        approvedApps.addElement("Timecon Add-On Modules");
        approvedApps.addElement("IQplus Extension");
        approvedApps.addElement("The Academy App");
        approvedApps.addElement("SNET Service");
        approvedApps.addElement("SNET Desktop");
        approvedApps.addElement("Truestore License Manager");
        approvedApps.addElement("MTS API");
        approvedApps.addElement("Oilcheck");
        approvedApps.addElement("MTS WEB");
        approvedApps.addElement("HSTEWS");
        approvedApps.addElement("Property Manager");
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface n = (NetworkInterface) e.nextElement();
                Enumeration eei = n.getInetAddresses();
                while (eei.hasMoreElements()) {
                    StringBuilder sb = new StringBuilder();
                    InetAddress i = (InetAddress) eei.nextElement();
                    // Skips an address already present in the comma list, so an address seen on
                    // several interfaces is recorded once.
                    if (!hostIP.contains(i.getHostAddress())) {
                        hostIP = TSUtils.appendPaddedDelimeter(hostIP, i.getHostAddress(), "", ",");
                    }
                    // getHardwareAddress returns null for interfaces without a hardware address or
                    // when it cannot be read, so the MAC step is skipped for those.
                    byte[] ib = NetworkInterface.getByInetAddress(i).getHardwareAddress();
                    if (ib != null) {
                        for (int c = 0; c < ib.length; c++) {
                            // Each byte becomes two uppercase hex digits with a dash between
                            // bytes; for example bytes 0x0A and 0x1B give 0A-1B, and %X prints a
                            // negative byte such as -1 as FF.
                            sb.append(String.format("%02X%s", ib[c], (c < ib.length - 1) ? "-" : ""));
                        }
                        if (!hostMAC.contains(sb.toString())) {
                            hostMAC = TSUtils.appendPaddedDelimeter(hostMAC, sb.toString(), "", ",");
                        }
                    }
                }
            }
            Runtime r = Runtime.getRuntime();

            // Runs the external hostname command and keeps only the first line of its output; if
            // the command prints nothing, readLine returns null and hostName becomes null.
            Process p = r.exec("hostname");
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            hostName = br.readLine();
        } catch (SocketException ex) {
            // Any failure is logged and leaves the host values with whatever was collected before
            // it.
            Logger.getLogger(TSObject.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TSObject.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            Logger.getLogger(TSObject.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Compares the static appName with the approved list, so setAppName must be called with an
     * approved name before encrypt or decrypt return anything but the refusal text.
     */
    private static boolean isAppApproved() {
        return approvedApps.contains(getAppName());
    }

    /**
     * In-memory license rows, built by MySaxResultSetHandler when the license slot has no
     * connection and read by getInstalledLicenseDetails in that case.
     */
    private LicenseKey[] licenseKeys;

    public LicenseKey[] getLicenseKeys() {
        return licenseKeys;
    }


    public void setLicenseKeys(LicenseKey[] licenseKeys) {
        this.licenseKeys = licenseKeys;
    }

    public String getDBHost(int Index) {
        if (DBUrl[Index].startsWith("jdbc:mysql")) {
            return DBUrl[Index].replace("jdbc:mysql://", "").replace(":3306", "").replace("/" + getDBName(Index), "");
        } else if (DBUrl[Index].startsWith("jdbc:pervasive")) {
            return DBUrl[Index].replace("jdbc:pervasive://", "").replace("/" + getDBName(Index), "");
        } else if (DBUrl[Index].startsWith("jdbc:sqlserver")) {
            return DBUrl[Index].replace("jdbc:sqlserver://", "").replace(";databaseName=", "\\").replace(";integratedSecurity=false", "").replace("\\" + getDBName(Index), "");
        } else {
            return "";
        }
    }

    //the default database connection is referenced by index 0
    private int primaryIndex = 0;

    /**
     * Defaults to slot 0, so license data lives in the primary database unless changed.
     */
    private int licenseIndex = 0;

    /**
     * Each close failure is logged and the loop goes on; the slots are not reset to null, so later
     * getConnection calls return these same, now closed, objects instead of opening new ones.
     */
    public void closeAllConnections() {
        for (Connection c : conn) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(TSObject.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Compares the license's ValidTill text with the database's date text using String.compareTo,
     * so the result is a character difference, not a day count: if the strings first differ where
     * ValidTill has '3' and today has '1', the result is 2. Both strings must share the same
     * year-month-day layout for the sign to be meaningful. The result stays -999 when no row comes
     * back, no license is installed or anything throws.
     */
    private int daysRemaining() {
        int daysLeft = -999;
        try {
            // Reads the license slot's connection directly, so it must already have been opened,
            // for example by getDDBUID.
            PreparedStatement stmt = conn[licenseIndex].prepareStatement(getGetDateToday());
            ResultSet results = stmt.executeQuery();
            String validTill = getInstalledLicenseAttribute("ValidTill");
            if (results.next() && !validTill.equals("No License Installed!")) {
                daysLeft = validTill.compareTo(results.getString("datetoday"));
            }
            results.close();
            stmt.close();
        } catch (Throwable e) {
            logThis(0, "error", ExceptionUtils.getStackTrace(e));
        }
        // Refreshes licenseValid, so isLicenseValid reports the result of the latest check.
        licenseValid = daysLeft >= 0;
        return daysLeft;
    }

    public boolean isActiveToday() {
        // Queries the database on each call instead of using the cached licenseValid flag.
        return daysRemaining() >= 0;
    }

    /**
     * Encrypted form of the unique ID; getInstalledLicenseDetails decrypts it with a blank key,
     * and so with the fallback key, when no license connection exists.
     */
    private String DBUID = "";
    private String AgentEPassword;

    public String getDBUID() {
        return DBUID;
    }

    public void setDBUID(String DBUID) {
        this.DBUID = DBUID;
    }

    public String getAgentEPassword() {
        return AgentEPassword;
    }

    public void setAgentEPassword(String AgentEPassword) {
        this.AgentEPassword = AgentEPassword;
    }

    /**
     * Writes into whichever slot primaryIndex selects at the time of the call.
     */
    public void setDBUsername(String incomingUsername) {
        dbUsername[getPrimaryIndex()] = incomingUsername;
    }

    public void setDBUsername(int userIdx, String incomingUsername) {
        dbUsername[userIdx] = incomingUsername;
    }

    public String getDBUsername() {
        return dbUsername[getPrimaryIndex()];
    }

    public String getDBUsername(int userIdx) {
        return dbUsername[userIdx];
    }

    /**
     * An instance setter that writes a static field, so it changes the name for every instance and
     * for the approval check used by encrypt and decrypt.
     */
    public void setAppName(String incomingAppName) {
        appName = incomingAppName;
    }

    public static String getAppName() {
        return appName;
    }

    public void setAppVersion(String incomingAppVersion) {
        appVersion = incomingAppVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setDBPassword(String incomingPassword) {
        dbPassword[getPrimaryIndex()] = incomingPassword;
    }

    public void setDBPassword(int passIdx, String incomingPassword) {
        dbPassword[passIdx] = incomingPassword;
    }

    public String getDBPassword(int passIdx) {
        return dbPassword[passIdx];
    }

    public void setDBUrl(String incomingDBUrl) {
        DBUrl[getPrimaryIndex()] = incomingDBUrl;
    }

    public void setDBUrl(int urlIdx, String incomingDBUrl) {
        DBUrl[urlIdx] = incomingDBUrl;
    }

    //this reserves an array index for a hidden context to store logs and errors
    private int supportedServices = 1;

    /**
     * The hidden context is the last log slot, one past the supported services.
     */
    public int getHiddenService() {
        return supportedServices;
    }

    /**
     * Reallocates the three log arrays with one extra slot and discards everything already logged;
     * for example 3 gives slots 0 to 3, with slot 3 as the hidden context.
     */
    public void setSupportedServices(int supportedServices) {
        this.supportedServices = supportedServices;

        contextLog = new String[supportedServices + 1];
        errorDetails = new String[supportedServices + 1];
        errors = new int[supportedServices + 1];

        for (int s = 0; s <= supportedServices; s++) {
            contextLog[s] = "";
            errorDetails[s] = "";
            errors[s] = 0;
        }
    }

    public String getDBUrl() {
        return DBUrl[primaryIndex];
    }

    public String getDBUrl(int urlIdx) {
        return DBUrl[urlIdx];
    }

    /**
     * Setting a value here makes getDDBUID return it without any database or native lookup.
     */
    public void setDDBUID(String incomingDBUID) {
        DDBUID = incomingDBUID;
    }

    /**
     * Returns the cached ID or resolves it once. A config value read from slot 99 picks the
     * source: with 1 the ID comes from the native helper on Windows, otherwise from the unique-ID
     * procedure in the license database, which is created with a fresh database-generated ID when
     * calling it fails. Every failure is logged and the method may still return an empty string.
     */
    public String getDDBUID() {
        if (DDBUID.isEmpty()) {
            boolean getFromDisk = false;
            try {
                // Index 99 lies beyond the slots of any instance built with fewer than 100
                // databases, so getValue reads tslConfig.ini; if the file or key is missing, the
                // value stays false and the database path is taken.
                getFromDisk = getValue(99, "config~nondbconfig").equals("1");
            } catch (Throwable ex) {
                Logger.getLogger(TSObject.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (getFromDisk) {
                Properties prop = System.getProperties();
                // On other systems nothing is set here and the result stays empty.
                if (prop.getProperty("os.name").startsWith("Windows")) {
                    NativeCheckSerial ncs = new NativeCheckSerial();
                    // Concatenates the serial number and computer ID returned by the native
                    // helper.
                    DDBUID = ncs.getSerialNumber() + ncs.getComputerID();
                }
            } else {
                ResultSet results = null;
                Statement stmt = null;
                try {
                    // This first call only probes whether the procedure exists; the result used
                    // comes from the second call further down.
                    stmt = getConnection(licenseIndex).createStatement();
                    results = stmt.executeQuery(TSObject.this.getGetDDBUIDAttempt2());
                } catch (Throwable smalle) {
                    try {
                        // Asks the database for a new unique value and wraps it in a CREATE
                        // PROCEDURE text, so later calls return it; for jdbc:mysql the statement
                        // becomes create procedure SystemProcedure_DoNotDelete() begin select
                        // '<id>' as ddbuid; end;.
                        results = stmt.executeQuery(TSObject.this.getCreateAttempt2DDBUID());
                        if (results.next()) {
                            Statement stmt2 = getConnection(licenseIndex).createStatement();
                            String newID = results.getString("new_id");
                            stmt2.execute(TSObject.this.getCreateAttempt2SP()[0] + newID + TSObject.this.getCreateAttempt2SP()[1]);
                            // Commits only when auto-commit is off so the new procedure persists.
                            if (!getConnection(licenseIndex).getAutoCommit()) {
                                getConnection(licenseIndex).commit();
                            }
                            stmt2.close();
                        }
                    } catch (Throwable e) {
                        logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                    }
                    // The original probe failure is logged after the recovery attempt, whether
                    // that succeeded or not.
                    logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(smalle));
                }

                try {
                    // Re-executing on the same statement closes its previous result set; a blank
                    // ID triggers one retry with the second query.
                    results = stmt.executeQuery(getGetDDBUIDAttempt1());
                    if (results.next()) {
                        // A null column makes trim throw, which sends control to the catch below
                        // where a new procedure is attempted.
                        String ddbuid = results.getString("DDBUID").trim();
                        if (ddbuid.isEmpty()) {
                            results = stmt.executeQuery(TSObject.this.getGetDDBUIDAttempt2());
                            if (results.next()) {
                                TSObject.this.setDDBUID(results.getString("DDBUID").trim());
                            }
                        } else {
                            TSObject.this.setDDBUID(ddbuid);

                            // Only for jdbc:pervasive URLs is the stored ID shifted before being
                            // cached.
                            if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
                                //on pervasive databases the DDBUID is shifted by a hop count derived from the company name
                                try {
                                    // A soundex code is a letter followed by three digits; the
                                    // query adds the first two digits, so a code such as R163
                                    // gives 1 + 6 = 7 hops, which TSUtils.stepMove applies to the
                                    // raw ID.
                                    results = stmt.executeQuery("select cast(substring(soundex(coName),2,1) as int)+ cast(substring(soundex(coName),3,1) as int) hops from LedgerParameters");
                                    if (results.next()) {
                                        TSObject.this.setDDBUID(TSUtils.stepMove(ddbuid, results.getInt("hops")));
                                    }
                                } catch (Throwable e) {
                                    logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                                }
                            } else if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
                            }
                        }
                    }
                    // Reached only when every step above succeeded; a failure anywhere jumps to
                    // the catch instead.
                    results.close();
                    stmt.close();
                } catch (Throwable e) {
                    logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                    try {
                        // Same creation as in the first recovery, but the new ID is then read back
                        // through a second statement and cached here directly.
                        results = stmt.executeQuery(TSObject.this.getCreateAttempt2DDBUID());
                        if (results.next()) {
                            Statement stmt2 = getConnection(licenseIndex).createStatement();
                            String newID = results.getString("new_id");
                            stmt2.execute(TSObject.this.getCreateAttempt2SP()[0] + newID + TSObject.this.getCreateAttempt2SP()[1]);
                            ResultSet results2 = stmt2.executeQuery(TSObject.this.getGetDDBUIDAttempt2());
                            if (results2.next()) {
                                TSObject.this.setDDBUID(results2.getString("DDBUID").trim());
                            } else {
                                // Shown whatever the agent type, so a service process also raises
                                // this dialog when the ID cannot be read back.
                                JOptionPane.showMessageDialog(null, "Sorry, I can't log you in.\nI am unable to retrieve this Database's Unique ID", getAppName(), JOptionPane.WARNING_MESSAGE);
                            }
                            results2.close();
                            stmt2.close();
                        }
                        results.close();
                        stmt.close();
                    } catch (Throwable ee) {
                        logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(ee));
                    }
                    logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                }
            }
        }
        // Empty when every path failed, which leaves the encryption helpers to use their fallback
        // key.
        return DDBUID;
    }

    public void setAgent(String incomingAgent) {
        Agent = incomingAgent;
    }

    public String getAgent() {
        return Agent;
    }

    /**
     * Adding the same ID twice keeps both entries; isGroupMember only checks presence.
     */
    public void addGroup(Integer groupID) {
        groupsID.add(groupID);
    }

    public boolean isGroupMember(Integer groupID) {
        return groupsID.contains(groupID);
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getGroupsID keeps
     * its old contents.
     */
    public void clearGroups() {
        groupsID = new ArrayList();
    }

    /**
     * Maps the URL prefix to a driver class name; for an unknown prefix the returned text is not a
     * class, so Class.forName in getConnection throws, the error is logged and the slot stays
     * null.
     */
    public String getDatabaseDriver(int driverIdx) {
        if (DBUrl[driverIdx].startsWith("jdbc:mysql")) {
            return "com.mysql.jdbc.Driver";
        } else if (DBUrl[driverIdx].startsWith("jdbc:sqlserver")) {
            return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (DBUrl[driverIdx].startsWith("jdbc:pervasive")) {
            return "com.pervasive.jdbc.v2.Driver";
        } else if (DBUrl[driverIdx].startsWith("jdbc:firebirdsql")) {
            return "org.firebirdsql.jdbc.FBDriver";
        } else {
            return "DB SQL NOT DEFINED";
        }
    }

    public void setLicenseValid(boolean incomingLicenseValid) {
        licenseValid = incomingLicenseValid;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }

    public void setConnection(int connIdx, Connection incomingConn) {
        conn[connIdx] = incomingConn;
    }

    /**
     * An index at or above the slot count falls back to slot 0, so index 5 on a two-slot instance
     * uses slot 0; a negative index is not remapped and throws. A slot that fails to open stays
     * null and is retried on the next call.
     */
    public Connection getConnection(int connIdx) throws Exception {
        if (connIdx >= conn.length) {
            connIdx = 0;
        }
        if (conn[connIdx] == null) {
            try {
                // Loading the driver class lets older drivers register themselves with
                // DriverManager before getConnection.
                Class.forName(getDatabaseDriver(connIdx)).newInstance();
                conn[connIdx] = DriverManager.getConnection(getDBUrl(connIdx), getDBUsername(connIdx), getDBPassword(connIdx));
            } catch (Throwable e) {
                logThis(connIdx, "error", ExceptionUtils.getStackTrace(e));
            }
        }
        return conn[connIdx];
    }

    public void setDBName(int dBIdx, String incomingDBName) {
        // Rewrites the /oldname path segment of the stored URL, so setDBUrl must run first; for
        // example /olddb becomes /newdb. URLs that carry the name as ;databaseName= have no such
        // segment, so only the stored name changes.
        DBUrl[dBIdx] = DBUrl[dBIdx].replace("/" + dbName[dBIdx], "/" + incomingDBName);
        dbName[dBIdx] = incomingDBName;
    }

    public String getDBName(int dbIDx) {
        return dbName[dbIDx];
    }

    /**
     * The final branch is reached only when conn is null; both constructors assign it, so every
     * other prefix gets the plain call form.
     */
    public String getGetDDBUIDAttempt1() {
        if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
            return "DECLARE @DDBUIDVar varchar(50)\n"
                    + "EXEC SystemProcedure_DoNotDelete\n"
                    + "@DDBUID = @DDBUIDVar OUTPUT\n"
                    + "SELECT @DDBUIDVar as DDBUID\n";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
            return "call SystemProcedure_DoNotDelete()";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
            return "call SystemProcedure_DoNotDelete()";
        } else if (this.conn != null) {
            return "call SystemProcedure_DoNotDelete()";
        } else {
            return "DB SQL NOT DEFINED";
        }
    }

    /**
     * Produces the same text as getGetDDBUIDAttempt1 for each prefix; getDDBUID uses it as the
     * first probe and as the retry when the first call returns a blank ID.
     */
    public String getGetDDBUIDAttempt2() {
        if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
            return "DECLARE @DDBUIDVar varchar(50)\n"
                    + "EXEC SystemProcedure_DoNotDelete\n"
                    + "@DDBUID = @DDBUIDVar OUTPUT\n"
                    + "SELECT @DDBUIDVar as DDBUID\n";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
            return "call SystemProcedure_DoNotDelete()";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
            return "call SystemProcedure_DoNotDelete()";
        } else if (this.conn != null) {
            return "call SystemProcedure_DoNotDelete()";
        } else {
            return "DB SQL NOT DEFINED";
        }
    }

    /**
     * Each form returns the current date in a column named datetoday; style 120 cut to 10
     * characters gives year-month-day text, matching what daysRemaining compares ValidTill
     * against.
     */
    public String getGetDateToday() {
        if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
            return "select convert(varchar(10),getDate(),120) as datetoday";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
            return "select current_date() as datetoday";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
            return "select curdate() as datetoday";
        } else {
            return "DB SQL NOT DEFINED";
        }
    }

    /**
     * Prefix joined directly in front of the log name in logThis, so it must end with a separator
     * and contain a directory part, as the default Logs/ does; otherwise getParentFile returns
     * null there.
     */
    public void setlogPath(String path) {
        this.logPath = path;
    }

    /**
     * Drives the dialogs in emailThisOut: application asks before sending and shows the result,
     * service sends silently; any other value means mail is never sent, because the confirmation
     * stays unanswered and the service test fails.
     */
    private String agentType = "service";

    private String getAgentType() {
        return agentType;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }


    private String companyName = "";

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * The generated value comes back in a column named new_id, which getDDBUID reads.
     */
    public String getCreateAttempt2DDBUID() {
        if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
            return "select uuid() as new_id";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
            return "select newid() as new_id";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
            return "select newid() as new_id";
        } else {
            return "DB SQL NOT DEFINED";
        }
    }

    /**
     * Returns the procedure text split around the new ID: getDDBUID joins element 0, the ID and
     * element 1. Unknown prefixes give text that fails when executed, which getDDBUID logs.
     */
    public String[] getCreateAttempt2SP() {
        String[] tmpStringArray = new String[2];
        if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
            tmpStringArray[0] = "create procedure SystemProcedure_DoNotDelete() begin select '";
            tmpStringArray[1] = "' as ddbuid; end;";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
            tmpStringArray[0] = "create procedure SystemProcedure_DoNotDelete @DDBUID varchar(50) OUTPUT with encryption as begin set @DDBUID = (select '";
            tmpStringArray[1] = "'); end;";
        } else if (DBUrl[licenseIndex].startsWith("jdbc:pervasive")) {
            tmpStringArray[0] = "create procedure SystemProcedure_DoNotDelete() returns (ddbuid varchar(50)); begin select '";
            tmpStringArray[1] = "'; end;";
        } else {
            tmpStringArray[0] = "DB SQL NOT DEFINED";
            tmpStringArray[1] = "";
        }
        return tmpStringArray;
    }

    public String emailThisOut(int dbidx, int serviceID, String emailTo, String emailSubject, String emailBody, String attachmentFile) throws Throwable {
        // Uses the smtpuser value as both sender and login and decrypts the stored password with
        // the fallback key, so it must have been encrypted with that key and the application must
        // be approved, otherwise the refusal or error text becomes the password.
        return emailThisOut(dbidx, serviceID, getValue(dbidx, "config~smtpuser"), getValue(dbidx, "config~smtpuser"), decrypt(getValue(dbidx, "config~smtppassword"), getEncryptionKey()), emailTo, emailSubject, emailBody, attachmentFile);
    }
    /**
     * Result text of the last send; SMTPAuthenticator also writes into it when building
     * credentials fails.
     */
    private String finalEmailMessage = "";

    /**
     * Normalises the recipient list, asks for confirmation in application mode, then builds and
     * sends a multipart message with optional attachments and optional CC, optionally stores a
     * copy in an IMAP folder, and returns a status text. Only config~enableemailalerts set to 1
     * lets mail go out; otherwise the result is empty.
     */
    public String emailThisOut(int dbidx, int serviceID, String from, String user, String password, String emailTo, String emailSubject, String emailBody, String attachmentFile) throws Throwable {
        finalEmailMessage = "";
        // Semicolons become commas first so both separators are split and de-duplicated the same
        // way.
        emailTo = emailTo.replace(";", ",");
        emailTo = removeDuplicates(emailTo);
        int sendmail = -1;
        // sendmail stays -1 unless this dialog runs, which only happens in application mode with
        // alerts enabled.
        if (getAgentType().equalsIgnoreCase("application") && getValue(dbidx, "config~enableemailalerts").equals("1")) {
            sendmail = JOptionPane.showConfirmDialog(null, "Do you want to send this email ?\nFROM: " + from + "\nTO: " + emailTo + "\nSUBJECT: " + emailSubject + "\nBODY: " + emailBody + (attachmentFile.isEmpty() ? "" : "\nATTACHMENT(S): " + attachmentFile), "Email System Notice - " + getAppName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        }

        // In application mode only a YES answer sends; for example answering NO returns an empty
        // result and skips the closing dialog as well.
        if (getValue(dbidx, "config~enableemailalerts").equals("1") && (sendmail == JOptionPane.YES_OPTION || getAgentType().equalsIgnoreCase("service"))) {
            if (!emailTo.contains("@")) {
                finalEmailMessage = "There is no valid email address to send to !";
            } else if (from.contains("@")) {
                try {
                    try {
                        Properties props = new Properties();
                        props.setProperty("mail.smtp.host", getValue(dbidx, "config~smtphost"));
                        if (props.getProperty("mail.smtp.host").isEmpty()) {
                            // Returns early without the result dialogs when no host is configured.
                            return "Mail Server Host not defined!";
                        }
                        // TLS in the config turns on STARTTLS; without a configured port JavaMail
                        // uses its default.
                        if (getValue(dbidx, "config~smtpprotocol").equals("TLS")) {
                            props.put("mail.smtp.starttls.enable", "true");
                        }
                        if (!getValue(dbidx, "config~smtpport").isEmpty()) {
                            props.put("mail.smtp.port", getValue(dbidx, "config~smtpport"));
                        }
                        Session session = null;
                        if (getValue(dbidx, "config~smtpauth").equals("1")) {
                            props.setProperty("mail.smtp.auth", "true");
                            int tempIdx = primaryIndex;
                            primaryIndex = dbidx;
                            Authenticator auth = new SMTPAuthenticator(user, password.isEmpty() ? "" : password);
                            primaryIndex = tempIdx;
                            session = Session.getInstance(props, auth);
                        } else {
                            props.setProperty("mail.smtp.auth", "false");
                            session = Session.getInstance(props);
                        }
                        MimeMessage message = new MimeMessage(session);
                        message.setSubject(emailSubject);
                        message.setFrom(new InternetAddress(from));
                        message.setSentDate(new Date());
                        // Entries are split on commas; empty ones, such as those from a trailing
                        // comma, get no address object.
                        if (emailTo.contains(",")) {
                            String[] emails = emailTo.split(",");
                            InternetAddress[] addressTo = new InternetAddress[emails.length];
                            for (int i = 0; i < emails.length; i++) {
                                if (!emails[i].isEmpty()) {
                                    addressTo[i] = new InternetAddress(emails[i]);
                                }
                            }
                            message.setRecipients(Message.RecipientType.TO, addressTo);
                        } else {
                            if (!emailTo.isEmpty()) {
                                message.setRecipient(Message.RecipientType.TO, new InternetAddress(emailTo));
                            }
                        }
                        if (!getValue(dbidx, "config~smtpalwayscc").isEmpty()) {
                            // Takes a single address, so the configured CC must be one address.
                            message.setRecipient(Message.RecipientType.CC, new InternetAddress(getValue(dbidx, "config~smtpalwayscc")));
                        }
                        MimeBodyPart mbp1 = new MimeBodyPart();
                        mbp1.setText(emailBody);
                        Multipart mp = new MimeMultipart();
                        mp.addBodyPart(mbp1);
                        if (!attachmentFile.isEmpty()) {
                            // Each comma-separated path becomes its own part named after the file,
                            // following the text body part.
                            if (attachmentFile.contains(",")) {
                                for (String aFile : attachmentFile.split(",")) {
                                    MimeBodyPart mbp2 = new MimeBodyPart();
                                    FileDataSource fds = new FileDataSource(aFile);
                                    mbp2.setDataHandler(new DataHandler(fds));
                                    mbp2.setFileName(fds.getName());
                                    mp.addBodyPart(mbp2);
                                }
                            } else {
                                MimeBodyPart mbp2 = new MimeBodyPart();
                                FileDataSource fds = new FileDataSource(attachmentFile);
                                mbp2.setDataHandler(new DataHandler(fds));
                                mbp2.setFileName(fds.getName());
                                mp.addBodyPart(mbp2);
                            }
                        }
                        message.setContent(mp);

                        Transport transport = session.getTransport("smtps");
                        // The static send opens its own connection using the session the message
                        // was built with.
                        Transport.send(message);
                        transport.close();

                        // The send is logged to the full log, and the first line of the logged
                        // text becomes the status message.
                        finalEmailMessage = logThis(serviceID, "full", "emailed:" + emailSubject + " to: " + emailTo).split("\n")[0];

                        if (getValue(dbidx, "config~savemailinsent").equals("1")) {
                            // The copy uses the SMTP host as the IMAP host with the same
                            // credentials; a missing folder is logged and the store is closed on
                            // both paths.
                            Store store = session.getStore("imap");
                            store.connect(getValue(dbidx, "config~smtphost"), user, password);
                            Folder folder = store.getFolder(getValue(dbidx, "config~imapsentfolder"));
                            if (folder.exists()) {
                                try {
                                    folder.open(Folder.READ_WRITE);
                                    folder.appendMessages(new Message[]{message});
                                    message.setFlag(Flags.Flag.RECENT, true);
                                    finalEmailMessage += "\nand saved a copy in your " + getValue(dbidx, "config~imapsentfolder") + " folder.";
                                } catch (Exception e) {
                                    logThis(dbidx, "error", "Error saving message to " + getValue(dbidx, "config~imapsentfolder") + " folder " + ExceptionUtils.getStackTrace(e));
                                } finally {
                                    store.close();
                                }

                            } else {
                                logThis(dbidx, "error", "The folder " + getValue(dbidx, "config~imapsentfolder") + " does not exist!");
                                store.close();
                            }
                        }
                        // In application mode the result is shown here after a successful send.
                        if (getAgentType().equalsIgnoreCase("application")) {
                            JOptionPane.showMessageDialog(null, finalEmailMessage, "Email System Notice - " + getAppName(), JOptionPane.INFORMATION_MESSAGE);
                        }
                    } catch (Throwable e) {
                        //a text is already set when the mail went out and only saving it failed
                        finalEmailMessage = (finalEmailMessage.isEmpty() ? "" : finalEmailMessage + "\n") + logThis(serviceID, "error", ExceptionUtils.getStackTrace(e)).split("\n")[0];
                    }
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                finalEmailMessage = "There is no valid from email address !";
            }
        }
        // Reached only when the user confirmed, so a declined send shows nothing.
        if (getAgentType().equalsIgnoreCase("application") && getValue(dbidx, "config~enableemailalerts").equals("1") && sendmail == JOptionPane.YES_OPTION) {
            JOptionPane.showMessageDialog(null, finalEmailMessage, "Email System Notice - " + getAppName(), JOptionPane.INFORMATION_MESSAGE);
        }
        return finalEmailMessage;
    }

    /**
     * Padding the list and the entry with commas matches whole entries, so a@x still counts as new
     * when the list holds ba@x.
     */
    private String removeDuplicates(String list) {
        String uniqueList = "";
        for (String s : list.split(",")) {
            if (!("," + uniqueList + ",").contains("," + s + ",")) {
                uniqueList = TSUtils.appendPaddedDelimeter(uniqueList, s, "", ",");
            }
        }
        return uniqueList;
    }

    /**
     * Hands the stored user and password to JavaMail when the session asks for authentication.
     */
    private class SMTPAuthenticator extends javax.mail.Authenticator {

        private String username = "";
        private String password = "";

        public SMTPAuthenticator(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            try {
                return new PasswordAuthentication(username, password);
            } catch (Throwable e) {
                // Logs to the hidden context and replaces the enclosing instance's status message
                // with the logged text.
                finalEmailMessage = logThis(supportedServices, "error", ExceptionUtils.getStackTrace(e));
                return new PasswordAuthentication(username, password);
            }
        }
    }

    /**
     * Comma list of local addresses collected at construction and written into each log_stage row.
     */
    private String hostIP = "";

    public String getHostIP() {
        return hostIP;
    }

    private String hostName = "";

    public String getHostName() {
        return hostName;
    }

    /**
     * Comma list of dash-separated MAC addresses collected at construction.
     */
    private String hostMAC = "";

    /**
     * Writes a row into log_stage on the primary slot's connection, which must already be open
     * since it is read directly. Failures are logged to file through logThis rather than back into
     * the database, so a broken log table does not recurse.
     */
    public String logToDB(String logFilenamePrefix, String incomingLog, String IP, String device) {
        String logTime = TSUtils.getTimeNow(0, 0);
        if (logFilenamePrefix.equals("full")) {
            System.out.println(logTime + " " + incomingLog);
        }
        if (logFilenamePrefix.equalsIgnoreCase("error")) {
            // For example an error stack trace also produces a full row whose value is ERROR: plus
            // its first line.
            logToDB("full", "ERROR:" + incomingLog.split("\n")[0], IP, device);
        }
        try {
            PreparedStatement stmt = conn[primaryIndex].prepareStatement("insert into log_stage(guid,log_time,name,hostname,logging_ip,logging_mac,log_value,logged_by,logging_device) values (?,?,?,?,?,?,?,?,?)");
            // A UUID without dashes is 32 characters, the same width as the guid column of the
            // config tables.
            stmt.setString(1, UUID.randomUUID().toString().replace("-", ""));
            stmt.setString(2, TSUtils.getCurrentDate(0) + " " + TSUtils.getTimeNow(0, 0));
            stmt.setString(3, logFilenamePrefix);
            stmt.setString(4, hostName);
            stmt.setString(5, IP);
            stmt.setString(6, hostMAC);
            stmt.setString(7, incomingLog);
            stmt.setString(8, appName);
            stmt.setString(9, device);
            stmt.execute();
            stmt.close();
        } catch (Throwable e) {
            logThis(0, "error", ExceptionUtils.getStackTrace(e));
        }
        return incomingLog;
    }

    /**
     * Appends the text to the in-memory log of the given context and to a dated file, and returns
     * the text unchanged so callers can chain on it, as emailThisOut does with split.
     */
    public String logThis(int serviceID, String logFilenamePrefix, String incomingLog) {
        PrintWriter log = null;
        String logTime = TSUtils.getTimeNow(0, 0);
        if (logFilenamePrefix.equals("full")) {
            System.out.println(logTime + " " + incomingLog);
        }
        if (logFilenamePrefix.equalsIgnoreCase("error")) {
            // Indexes beyond the arrays fold into slot 0; for example service 7 with arrays of
            // length 2 writes to slot 0. A negative index is not remapped and throws.
            errorDetails[serviceID < errorDetails.length ? serviceID : 0] += incomingLog + "\n";
            // The recursive full call also prints the first line to the console, adds it to the
            // context log and writes it to the full log file.
            logThis(serviceID < errorDetails.length ? serviceID : 0, "full", "ERROR:" + incomingLog.split("\n")[0]);
            errors[serviceID < errors.length ? serviceID : 0] += 1;
        } else {
            contextLog[serviceID < contextLog.length ? serviceID : 0] += incomingLog + "\n";
        }
        logFilenamePrefix = logPath + logFilenamePrefix;
        // Builds prefix_date.log and then moves it into year and month folders under the log
        // folder, taking characters 0 to 3 as the year and 5 to 6 as the month, so the date text
        // must be laid out year-separator-month; with the default path and prefix error the file
        // lands in Logs/<year>/<month>/.
        File file = new File(logFilenamePrefix + "_" + TSUtils.getCurrentDate(0) + ".log");
        //logs are kept in year/month sub folders
        File parentFolder = new File(file.getParentFile().getAbsolutePath() + File.separator + TSUtils.getCurrentDate(0).substring(0, 4) + File.separator + TSUtils.getCurrentDate(0).substring(5, 7));
        String actualFolder = parentFolder.getAbsolutePath();
        file = new File(actualFolder + File.separator + file.getName());
        // Creates the year and month folders on first use of a new month.
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }
        try {
            FileWriter logFile;
            if (file.exists()) {
                logFile = new FileWriter(actualFolder + "/" + file.getName(), true);
            } else {
                logFile = new FileWriter(actualFolder + "/" + file.getName());
            }
            // If opening the file fails, log stays null and only the file line is skipped; the
            // memory log was already updated above.
            log = new PrintWriter(logFile.append(""));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (log != null) {
            log.println(logTime + " " + incomingLog);
            log.close();
        }
        return incomingLog;
    }

    /**
     * The header is inserted as given, so the caller supplies any line break after it.
     */
    public String getContextLog(int serviceIndex, String header) {
        return "START LOG\n" + header + contextLog[serviceIndex] + "END LOG.";
    }

    public String getErrorDetails(int serviceIndex) {
        return "START ERROR LOG\n" + errorDetails[serviceIndex] + "END ERROR LOG.";
    }

    /**
     * Resets one context's text, error count and error details; other contexts keep theirs.
     */
    public void clearLogs(int serviceIndex) {
        contextLog[serviceIndex] = "";
        errors[serviceIndex] = 0;
        errorDetails[serviceIndex] = "";
    }

    /**
     * Looks up the row whose column B equals the attribute name encrypted with DDBUID and decrypts
     * its column D; this works because the fixed IV makes that encryption give the same text each
     * time. An SQL error creates the table and reports no license; any other error returns an
     * empty string.
     */
    public String getInstalledLicenseAttribute(String attribute) {
        String attributeValue = "";
        try {
            Statement stmt = conn[licenseIndex].createStatement();
            ResultSet results = stmt.executeQuery("select D from tslbase where B = '" + encrypt(attribute, DDBUID) + "'");
            if (results.next()) {
                attributeValue = decrypt(results.getString("D"), DDBUID);
            } else {
                attributeValue = "No License Installed!";
            }
            results.close();
            stmt.close();
        } catch (SQLException se) {
            attributeValue = "No License Installed!";
            createLicenseTable();
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(se));
        } catch (Throwable e) {
            logThis(supportedServices, "error", ExceptionUtils.getStackTrace(e));
        }
        return attributeValue;
    }

    /**
     * Counts rows whose column D equals the encrypted feature name; exactly one match means
     * enabled, so zero or duplicate rows both give false.
     */
    public boolean isFeatureEnabled(String feature) {
        boolean featureEnabled = false;
        try {
            Statement stmt = conn[licenseIndex].createStatement();
            ResultSet results = stmt.executeQuery("select count(A) as recsCounted from tslbase where D = '" + encrypt(feature, DDBUID) + "'");
            if (results.next()) {
                featureEnabled = results.getInt("recsCounted") == 1;
            } else {
                featureEnabled = false;
            }
            results.close();
            stmt.close();
        } catch (SQLException se) {
            featureEnabled = false;
            createLicenseTable();
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(se));
        } catch (Throwable e) {
            logThis(supportedServices, "error", ExceptionUtils.getStackTrace(e));
        }
        return featureEnabled;
    }

    //Reads the ini file if the index does not refer to a configured database

    /**
     * Obtain status flag, dbUID etc. from a tsl table. The key value pair is formated : 'table~configname'.
     * E.g. config~istaskrunning
     *
     * @param configName key value
     * @return string value of parameter to read
     */
    private String getValue(String configName) throws Throwable {
        // The name splits on the tilde, so config~smtphost reads name smtphost from table
        // tslconfig. A missing row gives an empty string, and a failed query creates the table and
        // also gives an empty string; a failure while creating the table propagates.
        String configValue = null;
        if (primaryIndex >= 0 && primaryIndex < DBUrl.length) {
            try {
                Statement stmt = getConnection(primaryIndex).createStatement();
                ResultSet results = stmt.executeQuery("select value from tsl" + configName.split("~")[0] + " where name = '" + configName.split("~")[1] + "'");
                if (results.next()) {
                    configValue = results.getString("value");
                } else {
                    configValue = "";
                }
                results.close();
                stmt.close();
            } catch (Throwable e) {
                //config table probably does not exist, so it holds no value yet
                logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                createConfigTable(configName.split("~")[0]);
                configValue = "";
            }
        } else {
            //read it from disk
            String filename = "tslConfig.ini";
            try {
                Wini ini = new Wini(new File(filename));
                // For slots outside the database range the part before the tilde is the ini
                // section and the part after it is the key in tslConfig.ini in the working
                // directory; a missing key gives an empty string, while a missing or unreadable
                // file rethrows.
                configValue = ini.get(configName.split("~")[0], configName.split("~")[1], String.class);
                if (configValue == null) {
                    configValue = "";
                }
            } catch (Throwable e) {
                logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                throw e;
            }
        }
        return configValue;
    }

    /**
     * Points primaryIndex at the given slot for the private read and then restores it; for example
     * index 99 on a one-slot instance reads tslConfig.ini.
     */
    public String getValue(int incomingDbIdx, String configName) throws Throwable {
        int tempIdx = primaryIndex;
        primaryIndex = incomingDbIdx;
        String strToReturn = getValue(configName);
        primaryIndex = tempIdx;
        return strToReturn;
    }

    /**
     * Uses getConnection, so an out-of-range index deletes from slot 0 and there is no ini branch;
     * errors are logged rather than thrown.
     */
    public void removeValue(int incomingDbIdx, String configName) throws Throwable {
        try {
            Statement stmt = getConnection(incomingDbIdx).createStatement();
            stmt.execute("delete from tsl" + configName.split("~")[0] + " where name = '" + configName.split("~")[1] + "'");
            stmt.close();
        } catch (Throwable e) {
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Set status flag, dbUID etc. in a tsl table. The key value pair is formated : 'table~configname'.
     * E.g. config~istaskrunning
     *
     * @param incomingDbIdx
     * @param configName
     * @param configValue
     */
    public void setValue(int incomingDbIdx, String configName, String configValue) throws Throwable {
        // Same slot swap as getValue, so the private setter writes to the database or to
        // tslConfig.ini depending on the slot.
        int tempIdx = primaryIndex;
        primaryIndex = incomingDbIdx;
        setValue(configName, configValue);
        primaryIndex = tempIdx;
    }

    private void setValue(String configName, String configValue) throws Throwable {
        Statement stmt = null;
        ResultSet results = null;
        // Null and the text null in any letter case are both stored as an empty string.
        if (configValue == null || configValue.equalsIgnoreCase("null")) {
            configValue = "";
        }
        if (primaryIndex >= 0 && primaryIndex < DBUrl.length) {
            try {
                stmt = getConnection(primaryIndex).createStatement();
                results = stmt.executeQuery("select value from tsl" + configName.split("~")[0] + " where name = '" + configName.split("~")[1] + "'");
                // Updates an existing name and otherwise inserts a new row with a fresh guid;
                // single quotes in the value are doubled before being embedded.
                if (results.next()) {
                    stmt.execute("update tsl" + configName.split("~")[0] + " set value = '" + configValue.replace("'", "''") + "' where name = '" + configName.split("~")[1] + "'");
                } else {
                    stmt.execute("insert into tsl" + configName.split("~")[0] + " (guid,name,value) values ('" + UUID.randomUUID().toString().replace("-", "") + "','" + configName.split("~")[1] + "','" + configValue.replace("'", "''") + "')");
                }
            } catch (Throwable e) {
                //config table probably does not exist
                logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                createConfigTable(configName.split("~")[0]);
                //try to insert again in case this was an insert that failed
                try {
                    // Reuses the statement from the failed attempt; if this insert fails too, its
                    // exception reaches the caller.
                    stmt.execute("insert into tsl" + configName.split("~")[0] + " (guid,name,value) values ('" + UUID.randomUUID().toString().replace("-", "") + "','" + configName.split("~")[1] + "','" + configValue.replace("'", "''") + "')");
                } catch (Throwable e2) {
                    throw e2;
                }
            }
        } else {
            //write it to disk
            String filename = "tslConfig.ini";
            try {
                File f = new File(filename);
                // The ini file is created empty when missing so Wini can load it before the key is
                // put and stored back.
                if (!f.exists()) {
                    f.createNewFile();
                }
                Wini ini = new Wini(new File(filename));
                ini.put(configName.split("~")[0], configName.split("~")[1], configValue);
                ini.store();
            } catch (Throwable e) {
                logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
            }
        }
        if (results != null) {
            results.close();
        }
        if (stmt != null) {
            stmt.close();
        }
    }

    /**
     * Builds the tsl table for the given prefix on the primary slot's connection, read directly,
     * so getValue or setValue must already have opened it. jdbc:pervasive tables hold values of up
     * to 255 characters, the others 2048; other prefixes get no table.
     */
    private void createConfigTable(String name) throws SQLException {
        try {
            Statement stmt = conn[primaryIndex].createStatement();
            if (DBUrl[primaryIndex].startsWith("jdbc:sqlserver")) {
                stmt.execute("CREATE TABLE tsl" + name.split("~")[0] + "(guid varchar(32) PRIMARY KEY NOT NULL,name varchar(128) NULL,value varchar(2048) NULL) ");
            } else if (DBUrl[primaryIndex].startsWith("jdbc:mysql")) {
                stmt.execute("CREATE TABLE tsl" + name.split("~")[0] + "(guid varchar(32) NOT NULL,name varchar(128) NULL,value varchar(2048) NULL, PRIMARY KEY (guid)) ");
            } else if (DBUrl[primaryIndex].startsWith("jdbc:pervasive")) {
                stmt.execute("CREATE TABLE tsl" + name.split("~")[0] + "(guid varchar(32) NOT NULL,name varchar(128) NULL,value varchar(255) NULL, PRIMARY KEY (guid)) ");
            }
            stmt.close();
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Encrypts the string data passed in using the Key also passed in.
     *
     * @param data    String
     * @param encryKey String
     * @return String - The String return value if encrypted successfully,
     * otherwise null is returned; a notice is returned when the application is not approved.
     */
    public static String encrypt(String data, String encryKey) {
        // Returns Base64 ciphertext, null when the cipher fails, or the refusal text when the
        // application is not approved.
        String retVal = null;

        if (isAppApproved()) {
            // Keys longer than 11 characters are cut to their first 11, so a 36-character ID uses
            // only its leading 11, and two IDs sharing those 11 encrypt the same; blank keys are
            // replaced by the fallback key.
            if (encryKey.length() > 11) {
                encryKey = encryKey.substring(0, 11);
            } else if (encryKey.trim().isEmpty()) {
                encryKey = getEncryptionKey();
            }

            try {

                // Key and data bytes come from the platform default charset, so encrypt and
                // decrypt must run with matching default charsets to round-trip.
                SecretKeySpec skeySpec = new SecretKeySpec(encryKey.getBytes(), "Blowfish");
                IvParameterSpec ivPSpec = new IvParameterSpec(vector.getBytes());
                // The MIME encoder breaks lines every 76 characters, which the MIME decoder in
                // decrypt skips.
                Base64.Encoder encoder = Base64.getMimeEncoder();

                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivPSpec);
                // PKCS5 pads to a multiple of 8 bytes: 5 input bytes give 8 bytes, or 12 Base64
                // characters, and 8 input bytes give 16 bytes, or 24 characters.
                byte[] encrypted = cipher.doFinal(data.getBytes());
                retVal = encoder.encodeToString(encrypted);

            } catch (Exception ex) {

                System.out.println("Error encrypting:");
                ex.printStackTrace();
                retVal = null;
            } catch (Throwable e) {
            }
        } else {
            return "function not authorised for this context";
        }

        return retVal;
    }

    /**
     * decrypts the string data passed in using the Key also passed in.
     *
     * @param data    String
     * @param encryKey String
     * @return String - The String return value if decrypted successfully,
     * "Error decrypting." on bad padding, otherwise null; a notice is returned when the application is not approved.
     */
    public static String decrypt(String data, String encryKey) {
        // Mirrors encrypt: same approval gate, key trimming and fallback, IV and mode, so only
        // text encrypted with the same trimmed key comes back intact.
        String retVal = null;

        if (isAppApproved()) {
            if (encryKey.length() > 11) {
                encryKey = encryKey.substring(0, 11);
            } else if (encryKey.trim().isEmpty()) {
                encryKey = getEncryptionKey();
            }

            try {
                SecretKeySpec skeySpec = new SecretKeySpec(encryKey.getBytes(), "Blowfish");
                IvParameterSpec ivPSpec = new IvParameterSpec(vector.getBytes());

                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivPSpec);
                Base64.Decoder decoder = Base64.getMimeDecoder();
                // A wrong key usually fails the padding check and yields the text Error
                // decrypting., which getInstalledLicenseDetails looks for; any other exception,
                // such as invalid Base64 or null input, yields null.
                byte[] decrypted = cipher.doFinal(decoder.decode(data));
                retVal = new String(decrypted);

            } catch (BadPaddingException bpe) {
                retVal = "Error decrypting.";
                bpe.printStackTrace();
            } catch (Exception ex) {
                retVal = "Error decrypting.";
                ex.printStackTrace();
                retVal = null;
            } catch (Throwable e) {
            }
        } else {
            return "function not authorised for this context";
        }

        return retVal;
    }

    /**
     * Creates tslbase with an identity key and nine text columns A to I; A to D hold the license
     * file's order, name, description and value, and H is used for sorting in
     * getInstalledLicenseDetails. The last branch covers every URL that is neither jdbc:sqlserver
     * nor jdbc:mysql.
     */
    private void createLicenseTable() {
        try {
            Statement stmt = getConnection(licenseIndex).createStatement();
            if (DBUrl[licenseIndex].startsWith("jdbc:sqlserver")) {
                stmt.execute("CREATE TABLE tslbase(id int IDENTITY(1,1),A VARCHAR(250),B VARCHAR(250),C VARCHAR(250),D VARCHAR(250),E VARCHAR(250),F VARCHAR(250),G VARCHAR(250),H VARCHAR(250),I VARCHAR(250),PRIMARY KEY (id))");
            } else if (DBUrl[licenseIndex].startsWith("jdbc:mysql")) {
                stmt.execute("CREATE TABLE tslbase(id int NOT NULL AUTO_INCREMENT,A VARCHAR(250),B VARCHAR(250),C VARCHAR(250),D VARCHAR(250),E VARCHAR(250),F VARCHAR(250),G VARCHAR(250),H VARCHAR(250),I VARCHAR(250),PRIMARY KEY (id))");
            } else {
                stmt.execute("CREATE TABLE tslbase(id IDENTITY DEFAULT '0',A VARCHAR(250),B VARCHAR(250),C VARCHAR(250),D VARCHAR(250),E VARCHAR(250),F VARCHAR(250),G VARCHAR(250),H VARCHAR(250),I VARCHAR(250),PRIMARY KEY (id))");
            }
            // Commits only when auto-commit is off so the new table persists.
            if (!getConnection(licenseIndex).getAutoCommit()) {
                getConnection(licenseIndex).commit();
            }
            stmt.close();
        } catch (Throwable e) {
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Clears tslbase, opens the license archive with a password derived from DDBUID, requires
     * exactly one entry, extracts it to the temp folder and parses it with the handler that stores
     * rows, then deletes the extracted file. It reads the DDBUID field directly, so getDDBUID must
     * have run first, unlike getFileLicenseDetails which calls it.
     */
    public boolean InstallLicense(String filename) {
        boolean successful = true;
        try {
            // Without a license connection nothing is cleared here, and the parse below fills
            // licenseKeys in memory instead.
            if (getConnection(licenseIndex) != null) {
                try {
                    Statement stmt = getConnection(licenseIndex).createStatement();
                    stmt.execute("delete from tslbase");
                    stmt.close();
                } catch (SQLException se) {
                    // A failed delete creates the table and leaves the result successful.
                    createLicenseTable();
                    se.printStackTrace();
                } catch (Throwable e) {
                    successful = false;
                    e.printStackTrace();
                }
            } else {
                System.out.println("Clear tslbase");
            }
        } catch (Exception e) {
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
        }
        licenseTextDetails = "";
        String extractedFilename = "";

        try {
            // Initiate ZipFile object with the path/name of the zip file.
            ZipFile zipFile = new ZipFile(filename);

            // If zip file is password protected then set the password
            if (zipFile.isEncrypted()) {
                // The password is the first 8 characters of DDBUID encrypted with itself; any
                // successful encryption gives at least 12 Base64 characters, so the cut has room,
                // while a null result throws and the install reports failure.
                zipFile.setPassword(encrypt(DDBUID, DDBUID).substring(0, 8));
            }

            // Get a list of FileHeader. FileHeader is the header information for all the
            // files in the ZipFile
            List fileHeaderList = zipFile.getFileHeaders();

            // loop through the FileHeaders
            if (fileHeaderList.size() == 1) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                    // Extract the file to the specified destination
                    Properties prop = System.getProperties();
                    extractedFilename = prop.getProperty("java.io.tmpdir") + File.separator;
                    zipFile.extractFile(fileHeader, extractedFilename);
                    extractedFilename = extractedFilename + fileHeader.getFileName();
                }

                SAXParserFactory factory = SAXParserFactory.newInstance();
                // External entities and external DTD loading are turned off so the parser does not
                // fetch files referenced from the license XML.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = factory.newSAXParser();
                InputSource xmlStream = new InputSource(new FileReader(extractedFilename));
                // The system ID gives the parser the extracted file's location as the base for
                // relative references.
                xmlStream.setSystemId("file://" + new File(extractedFilename));
                saxParser.parse(xmlStream, new MySaxResultSetHandler());
            } else {
                successful = false;
                licenseTextDetails = "The license file seems corrupt. Please re-download it.";
            }
        } catch (Throwable e) {
            successful = false;
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
        }
        File xmlFile = new File(extractedFilename);
        xmlFile.delete();
        return successful;
    }

    /**
     * Same extraction as InstallLicense but calls getDDBUID, which may query the database, and
     * parses with the display handler; any failure returns the corruption notice instead of
     * partial text.
     */
    public String getFileLicenseDetails(String filename) {
        licenseTextDetails = "";
        String extractedFilename = "";

        try {
            // Initiate ZipFile object with the path/name of the zip file.
            ZipFile zipFile = new ZipFile(filename);

            // If zip file is password protected then set the password
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(encrypt(getDDBUID(), getDDBUID()).substring(0, 8));
            }

            // Get a list of FileHeader. FileHeader is the header information for all the
            // files in the ZipFile
            List fileHeaderList = zipFile.getFileHeaders();

            // loop through the FileHeaders
            if (fileHeaderList.size() == 1) {
                for (int i = 0; i < fileHeaderList.size(); i++) {
                    FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
                    // Extract the file to the specified destination
                    Properties prop = System.getProperties();
                    extractedFilename = prop.getProperty("java.io.tmpdir") + File.separator;
                    zipFile.extractFile(fileHeader, extractedFilename);
                    extractedFilename = extractedFilename + fileHeader.getFileName();
                }
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                SAXParser saxParser = factory.newSAXParser();
                InputSource xmlStream = new InputSource(new FileReader(extractedFilename));
                xmlStream.setSystemId("file://" + new File(extractedFilename));
                saxParser.parse(xmlStream, new MySaxTextHandler());
            } else {
                licenseTextDetails = "The license file seems corrupt. Please re-download it.";
            }
        } catch (Throwable e) {
            licenseTextDetails = "The license file seems corrupt. Please re-download it.";
            logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
        }
        File xmlFile = new File(extractedFilename);
        xmlFile.delete();
        return licenseTextDetails;
    }

    /**
     * Builds readable text from LICENSE elements as they are parsed, skipping the LDBUID entry. A
     * description shorter than 11 characters gets two tabs and a longer one gets one, so for
     * example Users (5 characters) is followed by two tabs; the value is then decrypted, or shown
     * as Enabled for names starting with Feature.
     */
    class MySaxTextHandler extends DefaultHandler {

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentElement = qName;
            // The name is decrypted for every element; for an element without this attribute
            // decrypt fails and gives null, which the short-circuit on the element name keeps from
            // being used.
            currentAttributeName = decrypt(attributes.getValue("AttributeName"), DDBUID);
            if (currentElement.equals("LICENSE") && !currentAttributeName.equals("LDBUID")) {
                String descr = decrypt(attributes.getValue("AttributeDescription"), DDBUID);
                licenseTextDetails += descr;
                if (descr.length() < 11) {
                    licenseTextDetails += "\t\t";
                } else {
                    licenseTextDetails += "\t";
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = "";
        }

        public void characters(char[] chars, int start, int length) throws SAXException {
            if (currentElement.equals("LICENSE") && !currentAttributeName.equals("LDBUID")) {
                if (currentAttributeName.startsWith("Feature")) {
                    licenseTextDetails += "Enabled\n";
                } else {
                    licenseTextDetails += decrypt(new String(chars, start, length), DDBUID) + "\n";
                }
            }
        }
    }

    /**
     * Copies LICENSE elements still encrypted: with a license connection each one becomes a
     * tslbase row, and without one the four lists collect the attributes and text and the
     * licenseKeys array is rebuilt from them. Decryption happens only later, in
     * getInstalledLicenseDetails.
     */
    class MySaxResultSetHandler extends DefaultHandler {
        DefaultListModel licenseA = new DefaultListModel();
        DefaultListModel licenseB = new DefaultListModel();
        DefaultListModel licenseC = new DefaultListModel();
        DefaultListModel licenseD = new DefaultListModel();
        String licenseOrder = null;
        String licenseName = null;
        String licenseDescr = null;

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            currentElement = qName;
            if (currentElement.equals("LICENSE")) {
                String order = attributes.getValue("AttributeOrder");
                String name = attributes.getValue("AttributeName");
                String descr = attributes.getValue("AttributeDescription");
                // The attributes are held until the characters callback, which writes the row once
                // the element's text is known.
                if (conn[licenseIndex] != null) {
                    licenseOrder = order;
                    licenseName = name;
                    licenseDescr = descr;
                } else {
                    licenseA.addElement(order);
                    licenseB.addElement(name);
                    licenseC.addElement(descr);
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            currentElement = "";
        }

        public void characters(char[] chars, int start, int length) throws SAXException {
            if (currentElement.equals("LICENSE")) {
                if (conn[licenseIndex] == null) {
                    licenseD.addElement(new String(chars, start, length));
                }
                if (conn[licenseIndex] != null) {
                    try {
                        PreparedStatement insertStmt = conn[licenseIndex].prepareStatement("insert into tslbase (A,B,C,D) values (?,?,?,?)");
                        insertStmt.setString(1, licenseOrder);
                        insertStmt.setString(2, licenseName);
                        insertStmt.setString(3, licenseDescr);
                        insertStmt.setString(4, new String(chars, start, length));
                        insertStmt.execute();
                        insertStmt.close();
                        if (!conn[licenseIndex].getAutoCommit()) {
                            conn[licenseIndex].commit();
                        }
                    } catch (Throwable e) {
                        logThis(getPrimaryIndex(), "error", ExceptionUtils.getStackTrace(e));
                    }

                } else {
                    // Rebuilt from all collected entries on each text event, so after the third
                    // LICENSE element the array holds 3 keys.
                    licenseKeys = new LicenseKey[licenseA.getSize()];
                    //consume the license keys into objects held in memory
                    for (int l = 0; l < licenseKeys.length; l++) {
                        LicenseKey lKey = new LicenseKey();
                        lKey.setA(licenseA.get(l).toString());
                        lKey.setB(licenseB.get(l).toString());
                        lKey.setC(licenseC.get(l).toString());
                        lKey.setD(licenseD.get(l).toString());
                        licenseKeys[l] = lKey;
                    }
                }
            }
        }
    }

    /**
     * Returns tab-aligned license text, with plain attributes first and features after them. From
     * the database it decrypts the order column into H so the rows can be sorted, reads and
     * formats them, then clears H; without a connection it decrypts the in-memory keys. Any
     * decryption failure anywhere replaces the whole result with a read error.
     */
    public String getInstalledLicenseDetails() {
        String details = "";
        //if this is a database connected we expect conn to have an value
        if (conn[licenseIndex] != null) {
            try {
                Statement stmt = conn[licenseIndex].createStatement();
                ResultSet results;
                //populate column H with the decrypted A column so that we can order by it
                results = stmt.executeQuery("select A from tslbase where B <> '" + encrypt("LDBUID", DDBUID) + "'");
                while (results.next()) {
                    String orderByE  = results.getString("A");
                    String orderByD = decrypt(results.getString("A"), DDBUID);
                    // Rows are matched by their encrypted order value, so rows sharing one order
                    // get the same H. H is text, so the ORDER BY sorts as text, putting 10 before
                    // 2.
                    PreparedStatement updateStmt = conn[licenseIndex].prepareStatement("update tslbase set H = ? where A = ?");
                    updateStmt.setString(1, orderByD);
                    updateStmt.setString(2, orderByE);
                    updateStmt.execute();
                    updateStmt.close();
                }
                results = conn[licenseIndex].createStatement().executeQuery("select A,B,C,D from tslbase where B <> '" + encrypt("LDBUID", DDBUID) + "' order by H");
                String[] licenseDetails = new String[4];
                String topPart = "";
                String featurePart = "";
                int attribCount = 0;
                while (results.next()) {
                    attribCount++;
                    licenseDetails[0] = decrypt(results.getString("A"), DDBUID);
                    licenseDetails[1] = decrypt(results.getString("B"), DDBUID);
                    licenseDetails[2] = decrypt(results.getString("C"), DDBUID);
                    licenseDetails[3] = decrypt(results.getString("D"), DDBUID);
                    if (licenseDetails[1].startsWith("Feature")) {
                        // Descriptions under 11 characters get two tabs before the value so the
                        // columns line up.
                        if (licenseDetails[2].length() < 11) {
                            featurePart += licenseDetails[2] + "\t\tEnabled\n";
                        } else {
                            featurePart += licenseDetails[2] + "\tEnabled\n";
                        }
                    } else if (licenseDetails[1].equalsIgnoreCase("LDBUID")) {
                    } else {
                        if (licenseDetails[2].length() < 11) {
                            topPart += licenseDetails[2] + "\t\t" + licenseDetails[3] + "\n";
                        } else {
                            topPart += licenseDetails[2] + "\t" + licenseDetails[3] + "\n";
                        }
                    }
                }
                details = topPart + featurePart;
                //clear the cached order values
                conn[licenseIndex].createStatement().execute("update tslbase set H = ''");
                // A table that exists but holds only the LDBUID row or no rows reports no license.
                if (attribCount == 0) {
                    details = "No License is installed";
                }
                results.close();
                stmt.close();
            } catch (SQLException se) {
                // An SQL error is taken to mean the table is missing: it is created and no license
                // is reported.
                createLicenseTable();
                details = "No License is installed";
            } catch (Throwable e) {
                details = "Error Reading License Details.";
            }
        } else {
            //get details from memory
            DDBUID = decrypt(DBUID, "");
            if (licenseKeys == null) {
                licenseKeys = new LicenseKey[0];
            }
            for (LicenseKey licenseKey : licenseKeys) {
                String thisKey = decrypt(licenseKey.getB(), DDBUID);
                // Matches the exact name Feature, unlike the database path's startsWith; inside
                // that case the name is 7 characters long, so the two-tab form is used.
                switch (thisKey) {
                    case "LDBUID":
                        break;
                    case "Feature":
                        if (thisKey.length() < 11) {
                            details += decrypt(licenseKey.getC(), DDBUID) + "\t\tEnabled\n";
                        } else {
                            details += decrypt(licenseKey.getC(), DDBUID) + "\tEnabled\n";
                        }
                        break;
                    default:
                        if (thisKey.length() < 11) {
                            details += decrypt(licenseKey.getC(), DDBUID) + "\t\t" + decrypt(licenseKey.getD(), DDBUID) + "\n";
                        } else {
                            details += decrypt(licenseKey.getC(), DDBUID) + "\t" + decrypt(licenseKey.getD(), DDBUID) + "\n";
                        }
                        break;
                }
            }
        }
        // One failed field anywhere turns the whole result into the read error.
        if (details.contains("Error decrypting")) {
            details = "Error Reading License Details.";
        }
        return details;
    }

    /**
     * Allows log out or exit on main form to occur by choosing dialog option
     */
    public boolean confirmExit(JFrame mw) {
        // Only YES returns true; NO or closing the dialog returns false.
        return JOptionPane.showConfirmDialog(mw,
                "Are you sure you want to exit " + appName + "?", "Exit " + appName,
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
