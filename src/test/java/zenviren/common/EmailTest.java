/*
 * Runs TSEmail and TSObject.emailThisOut against a local GreenMail server, with SMTP on a free
 * port and IMAP or IMAPS on 143. Each test calls start first, builds a configured TSEmail, then
 * checks the status string that send returns along with inbox and Sent folder counts. Domain
 * settings are read from a table in a fresh test database, and emailThisOut takes its settings
 * from "config~" values stored in store 1. The server is stopped after every test.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** Mail through GreenMail: SMTP on a free port, IMAP on port 143 where the code looks for it. */
class EmailTest {

    /**
     * JUnit gives each test a new empty directory for files such as attachments.
     */
    @TempDir
    File dir;

    private GreenMail mail;
    private GreenMailUser sender;
    private int smtpPort;

    private void start(String imapProtocol) throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so GreenMail
        // can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            smtpPort = free.getLocalPort();
        }
        mail = new GreenMail(new ServerSetup[]{
            new ServerSetup(smtpPort, "localhost", ServerSetup.PROTOCOL_SMTP),
            new ServerSetup(143, "localhost", imapProtocol)});
        mail.start();
        // The login name and the address are the same, and the password matches what email() sets,
        // so SMTP authentication and IMAP saving both succeed.
        sender = mail.setUser("sender@localhost", "sender@localhost", "secret");
        // Only "Sent" is created; the save test relies on "Missing" not existing.
        mail.getManagers().getImapHostManager().createMailbox(sender, "Sent");
    }

    @AfterEach
    void stop() {
        // Every test calls start, so mail is never null here.
        mail.stop();
    }

    private TSEmail email(String to) {
        TSEmail email = new TSEmail();
        email.setHost("localhost");
        email.setPort(smtpPort);
        email.setUser("sender@localhost");
        email.setPass("secret");
        email.setFrom("sender@localhost");
        email.setEmailTo(to);
        email.setSubject("Report");
        email.setBody("Attached.");
        return email;
    }

    private int inbox(String address) throws Exception {
        GreenMailUser user = mail.getManagers().getUserManager().getUserByEmail(address);
        // An address that GreenMail has no user for has received nothing, so it counts as 0.
        return user == null ? 0 : mail.getManagers().getImapHostManager().getInbox(user).getMessageCount();
    }

    private int sent() throws Exception {
        return mail.getManagers().getImapHostManager().getFolder(sender, "Sent").getMessageCount();
    }

    @Test
    void sendReachesEveryRecipientWithTheAttachment() throws Exception {
        start(ServerSetup.PROTOCOL_IMAP);
        File attachment = new File(dir, "report.txt");
        Files.writeString(attachment.toPath(), "figures");
        // The list repeats a@localhost, and ba@localhost contains it as a substring; the later
        // count of exactly 1 per inbox shows the repeat is sent once and the longer address is
        // kept distinct.
        TSEmail email = email("ba@localhost;a@localhost;b@localhost;a@localhost");
        email.setCc("c@localhost");
        email.setBcc("d@localhost");
        email.setAttachments(attachment.getPath());
        assertEquals("sent", email.send(false));
        for (String to : new String[]{"ba@localhost", "a@localhost", "b@localhost", "c@localhost", "d@localhost"}) {
            assertEquals(1, inbox(to), to);
        }
        GreenMailUser a = mail.getManagers().getUserManager().getUserByEmail("a@localhost");
        MimeMessage got = mail.getManagers().getImapHostManager().getInbox(a).getMessages().get(0).getMimeMessage();
        // Part 0 of the multipart is the text body and part 1 is the attachment, which keeps its
        // file name.
        assertEquals("report.txt", ((Multipart) got.getContent()).getBodyPart(1).getFileName());
    }

    @Test
    void sendSavesInTheSentFolderOnlyWhenItExists() throws Exception {
        start(ServerSetup.PROTOCOL_IMAP);
        TSEmail email = email("a@localhost");
        email.setSaveInSentRequired(true);
        assertEquals("sent and saved", email.send(false));
        assertEquals(1, sent());
        email.setImapSentFolderName("Missing");
        // The first send's copy stays the only one in Sent, because this second save fails and the
        // exact message names the missing folder.
        assertEquals("sent but failed to save in Missing because the folder does not exist!", email.send(false));
    }

    @Test
    void sendRefusesAnAddressWithoutAtAndAnEmptyHost() throws Exception {
        start(ServerSetup.PROTOCOL_IMAP);
        assertEquals("There is no valid email address to send to !", email("nobody").send(false));
        TSEmail noHost = email("a@localhost");
        noHost.setHost("");
        assertEquals("Mail Server Host not defined!", noHost.send(false));
        // Neither refused send reached the server.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    void tlsSavesOverImapsThroughExchangeSSLSocketFactory() throws Exception {
        // GreenMail's bundled keystore serves as the trust store, and the context is made the JVM
        // default before start, so ExchangeSSLSocketFactory trusts the IMAPS server; the default
        // stays changed for later tests in the same JVM.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        start(ServerSetup.PROTOCOL_IMAPS);
        TSEmail email = email("a@localhost");
        email.setProtocol("TLS");
        email.setSaveInSentRequired(true);
        assertEquals("sent and saved", email.send(false));
        assertEquals(1, sent());
    }

    @Test
    void domainSettingsComeFromTheirTable() throws Exception {
        start(ServerSetup.PROTOCOL_IMAP);
        TestSupport.schema(TestSupport.freshDatabase("tsl_domain"));
        try (Connection c = TestSupport.connect("tsl_domain")) {
            // Column order, from the assertions below: domain, host, port, protocol, sent folder,
            // save flag; the port comes back as the string "587".
            c.createStatement().execute("insert into email_smtp_setting values ('example.com', 'mail.example.com', 587, 'TLS', 'Sent Items', '1')");
            Map<Integer, String> settings = new TSEmail().getDomainSettings(c, "example.com");
            assertEquals("mail.example.com", settings.get(TSEmail.HOST));
            assertEquals("587", settings.get(TSEmail.PORT));
            assertEquals("TLS", settings.get(TSEmail.PROTOCOL));
            assertEquals("Sent Items", settings.get(TSEmail.IMAP_SENT_FOLDER));
            assertEquals("1", settings.get(TSEmail.SAVE_IN_SENT_REQUIRED));
            // An unknown domain gives an empty map, not null.
            assertTrue(new TSEmail().getDomainSettings(c, "unknown.com").isEmpty());
        }
    }

    @Test
    void emailThisOutSendsWithTheStoredSettingsUnlessAlertsAreOff() throws Throwable {
        start(ServerSetup.PROTOCOL_IMAP);
        TSObject tso = TestSupport.tso(TestSupport.freshDatabase("tsl_emailout0"), TestSupport.freshDatabase("tsl_emailout1"));
        // The SMTP password is stored encrypted with the empty key, the same way DBCredentials
        // stores its password.
        String[][] settings = {{"smtphost", "localhost"}, {"smtpport", "" + smtpPort}, {"smtpauth", "1"},
            {"smtpuser", "sender@localhost"}, {"smtppassword", TSObject.encrypt("secret", "")},
            {"smtpalwayscc", "boss@localhost"}, {"enableemailalerts", "1"}, {"savemailinsent", "1"},
            {"imapsentfolder", "Sent"}};
        for (String[] s : settings) {
            tso.setValue(1, "config~" + s[0], s[1]);
        }
        String result = tso.emailThisOut(1, 0, "ba@localhost;a@localhost", "Alert", "Body", "");
        // Recipients given with ";" are reported joined by ","; smtpalwayscc adds boss@localhost,
        // checked below.
        assertTrue(result.startsWith("emailed:Alert to: ba@localhost,a@localhost"), result);
        assertTrue(result.endsWith("and saved a copy in your Sent folder."), result);
        assertEquals(1, inbox("ba@localhost"));
        assertEquals(1, inbox("a@localhost"));
        assertEquals(1, inbox("boss@localhost"));
        assertEquals(1, sent());

        tso.setValue(1, "config~enableemailalerts", "0");
        // With alerts turned off, emailThisOut returns "" and nothing is delivered.
        assertEquals("", tso.emailThisOut(1, 0, "b@localhost", "Alert", "Body", ""));
        assertEquals(0, inbox("b@localhost"));
    }
}
