package zenviren.common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** MariaDB, settings and Swing helpers shared by the tests. */
final class TestSupport {
    static final String USER = "tsl";
    static final String PASS = "tslpass";
    static final String APP = "Truestore License Manager";

    static String url(String db) {
        return "jdbc:mysql://localhost:3306/" + db;
    }

    static Connection connect(String db) throws Exception {
        return DriverManager.getConnection(url(db), USER, PASS);
    }

    /** Drops and creates the database, so each test starts without tables or procedures. */
    static String freshDatabase(String db) throws Exception {
        try (Connection c = connect(""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + db);
            s.execute("CREATE DATABASE " + db);
        }
        return db;
    }

    /** Makes the tables of the shipped MariaDB schema. */
    static void schema(String db) throws Exception {
        String sql = new String(TestSupport.class.getResourceAsStream("/zenviren/sql/mariadb.sql").readAllBytes());
        try (Connection c = connect(db); Statement s = c.createStatement()) {
            for (String statement : sql.split(";")) {
                if (!statement.isBlank()) {
                    s.execute(statement);
                }
            }
        }
    }

    /** A TSObject for the given databases, set up as a calling program does. */
    static TSObject tso(String... dbs) {
        TSObject tso = new TSObject(dbs.length);
        tso.setAppName(APP);
        for (int d = 0; d < dbs.length; d++) {
            tso.setDBName(d, dbs[d]);
            tso.setDBUrl(d, url(dbs[d]));
            tso.setDBUsername(d, USER);
            tso.setDBPassword(d, PASS);
        }
        return tso;
    }

    /** The tslConfig.ini that the license manager reads from the working directory. */
    static void writeIni(String db) throws Exception {
        new TSObject().setAppName(APP);
        try (FileWriter w = new FileWriter(new File("tslConfig.ini"))) {
            w.write("[db1]\nname = " + db + "\nhost = " + url(db) + "\nuser = " + USER
                    + "\npass = " + TSObject.encrypt(PASS, "") + "\n");
        }
    }

    /**
     * A zip holding one XML file of LICENSE elements (order, name, description, value), each part
     * encrypted with the given key.
     */
    static File licenseZip(File zip, String key, String[]... entries) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<LICENSES>\n");
        for (String[] e : entries) {
            xml.append("<LICENSE AttributeOrder=\"").append(TSObject.encrypt(e[0], key))
                    .append("\" AttributeName=\"").append(TSObject.encrypt(e[1], key))
                    .append("\" AttributeDescription=\"").append(TSObject.encrypt(e[2], key))
                    .append("\">").append(TSObject.encrypt(e[3], key)).append("</LICENSE>\n");
        }
        xml.append("</LICENSES>\n");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("license.xml"));
            out.write(xml.toString().getBytes());
        }
        return zip;
    }

    /** Picks the file in the next file chooser dialog. */
    static void choose(File file) throws Exception {
        JDialog d = (JDialog) window(w -> w instanceof JDialog && find((JDialog) w, JFileChooser.class) != null);
        JFileChooser chooser = find(d, JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /** Waits for a showing window that the predicate accepts. */
    static Window window(Predicate<Window> which) throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such window showed");
    }

    @SuppressWarnings("unchecked")
    static <T extends Window> T window(Class<T> type) throws Exception {
        return (T) window(type::isInstance);
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Answers the next option pane with the given value and returns its message. */
    static String answer(Object value) throws Exception {
        JDialog d = (JDialog) window(w -> w instanceof JDialog && find((JDialog) w, JOptionPane.class) != null);
        JOptionPane pane = find(d, JOptionPane.class);
        String message = String.valueOf(pane.getMessage());
        SwingUtilities.invokeAndWait(() -> pane.setValue(value));
        for (int i = 0; i < 100 && d.isShowing(); i++) {
            Thread.sleep(50);
        }
        return message;
    }

    static String answerOk() throws Exception {
        return answer(JOptionPane.OK_OPTION);
    }

    /** Runs the action on the Swing event thread without waiting, as a button click does. */
    static void click(Runnable action) {
        SwingUtilities.invokeLater(action);
    }

    /** Waits until the event thread has handled everything queued so far. */
    static void settle() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
    }
}
