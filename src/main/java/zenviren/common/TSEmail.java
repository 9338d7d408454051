/*
 * Builds and sends a MIME email over SMTP from the values set on an instance, then optionally
 * appends a copy to an IMAP folder on the same host. send() makes one pass: it normalises and
 * de-duplicates the To list, asks for confirmation when prompts are on, builds session properties
 * and recipients, attaches files, and sends. Every outcome is written into finalEmailMessage,
 * which send() returns and toString() reads back. The inner authenticator is not static, so it can
 * write to that same field. getDomainSettings reads per-domain server settings into a map keyed by
 * the int constants.
 */
package zenviren.common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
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
import javax.swing.JOptionPane;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class TSEmail {
    /**
     * Keys for the map that getDomainSettings returns; every value in that map is the column's
     * text, including the port.
     */
    public static final int HOST = 0;
    public static final int PORT = 1;
    public static final int PROTOCOL = 2;
    public static final int IMAP_SENT_FOLDER =3;
    public static final int SAVE_IN_SENT_REQUIRED =4;    
    
    private String from = "";
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from=from; }

    private String emailTo = "";
    public String getEmailTo() { return emailTo; }
    public void setEmailTo(String emailTo) { this.emailTo=emailTo; }
    
    private String cc="";
    public String getCc() { return cc; }
    public void setCc(String cc) { this.cc=cc; }

    private String bcc="";
    public String getBcc() { return bcc; }
    public void setBcc(String bcc) { this.bcc=bcc; }

    private String subject = "";
    public String getSubject() { return subject; }
    public void setSubject(String subject) { this.subject=subject; }

    private String body = "";
    public String getBody() { return body; }
    public void setBody(String body) { this.body=body; }

    private String attachments = "";
    public String getAttachments() { return attachments; }
    public void setAttachments(String attachments) { this.attachments=attachments; }

    private String host = "";
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }

    private String protocol = "SMTP";
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }

    private int port = 25;
    public int getPort() { return port; }
    public void setPort(int port) { this.port = port; }

    private String user = "";
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }

    private String pass = "";
    public String getPass() { return pass; }
    public void setPass(String pass) { this.pass = pass; }

    private boolean authenticationRequired = true;
    public boolean authenticationIsRequired() { return authenticationRequired; }
    public void setAuthenticationRequired(boolean authenticationRequired) { this.authenticationRequired = authenticationRequired; }

    private boolean saveInSentRequired = false;
    public boolean isSaveInSentRequired() { return saveInSentRequired; }
    public void setSaveInSentRequired(boolean saveInSentRequired) { this.saveInSentRequired = saveInSentRequired; }

    private String imapSentFolderName = "Sent";
    public String getImapSentFolderName() { return imapSentFolderName; }
    public void setImapSentFolderName(String imapSentFolderName) { this.imapSentFolderName = imapSentFolderName; }
    
    /**
     * Result text of the last send() call, or of an authentication error; toString() returns it.
     */
    private String finalEmailMessage = "";

    /**
     * Returns a status text that is also kept for toString(). With displayPrompts false the text
     * is short ("sent", "sent and saved", one with "but failed to save in", or "failed"), so callers
     * can match on it.
     */
    public String send(boolean displayPrompts) {
        // Cleared first, so a text left by an earlier call is never taken as this call's result.
        finalEmailMessage = "";
        // Semicolons become commas so both separators are split and de-duplicated alike, e.g.
        // "a@x;a@x" becomes "a@x,a@x" and then "a@x".
        emailTo = emailTo.replace(";", ",");
        emailTo = removeDuplicates(emailTo); //remove any duplicates
        // Stays -1 when no prompt is shown; only YES_OPTION or the no-prompt path goes on to
        // send.
        int sendmail = -1; 

        // The dialog shows the already cleaned To list, so the user confirms the recipients that
        // will actually be used.
        if (displayPrompts) {
            sendmail = JOptionPane.showConfirmDialog(null, "Do you want to send this email ?\nFROM: "+from+"\nTO: "+
                                       emailTo+"\nSUBJECT: "+subject+ "\nBODY: "+body+(attachments.isEmpty()?"":"\nATTACHMENT(S): "+attachments),
                                       "Email System Notice - "+TSObject.getAppName(),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
        }
           
        // A declined or closed prompt skips sending, leaving the text empty; with prompts on, an
        // empty notice dialog is still shown at the end.
        if (sendmail==JOptionPane.YES_OPTION || !displayPrompts) {
            // Only the presence of "@" is checked here; any other malformed address fails later
            // when InternetAddress is built and lands in the Throwable handler.
            if (!emailTo.contains("@")) {
                finalEmailMessage="There is no valid email address to send to !";
            } else if (!from.contains("@")) {
                finalEmailMessage="There is no valid from email address !";
            } else {
                try {
                    try {
                        Properties props= new Properties();
                        if (host.isEmpty()) {
                            // Returns early without setting finalEmailMessage or showing the final
                            // dialog, so toString() still gives an empty text.
                            return "Mail Server Host not defined!";
                        } else {
                            props.setProperty("mail.smtp.host", host);
                        }
                        
                        // The IMAP STARTTLS and socket factory settings go into the same
                        // Properties, so the later IMAP store for the sent copy uses them too.
                        if (protocol.equals("TLS")) {
                            props.put("mail.smtp.starttls.enable", "true");
                            props.put("mail.imap.starttls.enable", "true");
                            props.setProperty("ssl.SocketFactory.provider", "zenviren.common.ExchangeSSLSocketFactory");
                            props.setProperty("mail.imap.socketFactory.class", "zenviren.common.ExchangeSSLSocketFactory");
                        }
                        
                        // A port of 0 leaves mail.smtp.port unset, so the mail library's default
                        // SMTP port applies.
                        if (port!=0) {
                            props.put("mail.smtp.port", port+"");
                        }
                       
                        Session session = null;  //construct the credentials
                        // With authentication on, the session asks SMTPAuthenticator for the user
                        // and pass held by this instance.
                        if (authenticationRequired) {
                            props.setProperty("mail.smtp.auth", "true");
                            Authenticator auth= new SMTPAuthenticator(user, pass);
                            session = Session.getInstance(props, auth);
                        } else {
                            props.setProperty("mail.smtp.auth", "false");
                            session = Session.getInstance(props);
                        }

                        //message contents and recipients
                        MimeMessage message = new MimeMessage(session);
                        message.setSubject(subject);
                        message.setFrom(new InternetAddress(from));
                        message.setSentDate(new Date());

                        // Each comma-separated entry becomes one TO address; a single address
                        // without a comma uses setRecipient instead.
                        if (emailTo.contains(",")) {
                            String[] emails = emailTo.split(",");
                            InternetAddress[] addressTo = new InternetAddress[emails.length]; 
                            for(int i = 0; i < emails.length; i++) {
                                if (!emails[i].isEmpty())
                                    addressTo[i] = new InternetAddress(emails[i]);
                            }
                            message.setRecipients(Message.RecipientType.TO, addressTo );
                        } else if (!emailTo.isEmpty()) {
                            message.setRecipient(Message.RecipientType.TO, new InternetAddress(emailTo));
                        }
                        
                        // StringTokenizer skips empty tokens, so "a@x,,b@x" gives a CC array of
                        // two addresses.
                        if (!cc.isEmpty()) {
                            if (cc.contains(",")) {
                                StringTokenizer st = new StringTokenizer(cc, ",");
                                InternetAddress[] addressCc = new InternetAddress[st.countTokens()]; 
                                int i =0;
                                while(st.hasMoreElements()){
                                    addressCc[i++]= new InternetAddress(st.nextElement().toString());
                                }
                                message.setRecipients(Message.RecipientType.CC, addressCc );
                            } else {
                                message.setRecipient(Message.RecipientType.CC, new InternetAddress(cc));
                            }
                        }

                        if (!bcc.isEmpty()) {
                            if (bcc.contains(",")) {
                                StringTokenizer st = new StringTokenizer(bcc, ",");
                                InternetAddress[] addressBcc = new InternetAddress[st.countTokens()]; 
                                int i =0;
                                while(st.hasMoreElements()){
                                    addressBcc[i++]= new InternetAddress(st.nextElement().toString());
                                }
                                message.setRecipients(Message.RecipientType.BCC, addressBcc );
                            } else {
                                message.setRecipient(Message.RecipientType.BCC, new InternetAddress(bcc));
                            }
                        }

                        // The body is always the first part, and each attachment is added after it
                        // as its own part.
                        MimeBodyPart mbp1 = new MimeBodyPart();
                        mbp1.setText(body);
                        Multipart mp = new MimeMultipart();
                        mp.addBodyPart(mbp1);
                        if (!attachments.isEmpty()) {
                            if (attachments.contains(",")) {
                                // Each entry is taken as a file path; the part's file name is the
                                // last path element reported by FileDataSource.
                                for (String aFile : attachments.split(",")) {
                                    MimeBodyPart mbp2 = new MimeBodyPart();
                                    FileDataSource fds = new FileDataSource(aFile);
                                    mbp2.setDataHandler(new DataHandler(fds));
                                    mbp2.setFileName(fds.getName());
                                    mp.addBodyPart(mbp2);
                                }                            
                            } else {
                                MimeBodyPart mbp2 = new MimeBodyPart();
                                FileDataSource fds = new FileDataSource(attachments);
                                mbp2.setDataHandler(new DataHandler(fds));
                                mbp2.setFileName(fds.getName());
                                mp.addBodyPart(mbp2);
                            }
                        }
                        
                        message.setContent(mp);
                        Transport transport = session.getTransport("smtps");
                        Transport.send(message);
                        transport.close();
                        
                        // The short "sent" text is the prefix that the later save results are
                        // appended to.
                        if (displayPrompts) {
                            finalEmailMessage= "Emailed : "+subject+" to: "+emailTo;
                        } else {
                            finalEmailMessage="sent";
                        }
                        
                        // The IMAP store connects to the SMTP host with the same user and pass,
                        // after the mail has already gone out.
                        if (saveInSentRequired) {
                            Store store = session.getStore("imap"); 
                            store.connect(host, user, pass);
                            Folder folder = store.getFolder(imapSentFolderName);
                            if (folder.exists()) {
                                try {
                                    // Any failure opening or appending is caught here, so the mail
                                    // still counts as sent; the store is closed either way.
                                    folder.open(Folder.READ_WRITE);
                                    folder.appendMessages(new Message[]{message});
                                    message.setFlag(Flags.Flag.RECENT, true);
                                    if (displayPrompts) {
                                        finalEmailMessage=finalEmailMessage+"\nand saved a copy in your "+imapSentFolderName+" folder.";
                                    } else {
                                        finalEmailMessage=finalEmailMessage+" and saved";
                                    }
                                } catch (Exception e) {
                                    if (displayPrompts) {
                                        finalEmailMessage=finalEmailMessage+"\nbut failed to save in "+imapSentFolderName;
                                        // Only the first line of the stack trace, i.e. the
                                        // exception's own description, is added to the prompt
                                        // text.
                                        finalEmailMessage=finalEmailMessage+"\n"+ExceptionUtils.getStackTrace(e).split("\n")[0];
                                    } else {
                                        finalEmailMessage=finalEmailMessage+" but failed to save in "+imapSentFolderName;
                                    }
                                } finally {
                                    store.close();
                                }
                            } else {
                                if (displayPrompts) {
                                    finalEmailMessage=finalEmailMessage+"\n";
                                } else {
                                    finalEmailMessage=finalEmailMessage+" ";
                                }
                                // With prompts off the result reads "sent but failed to save in
                                // Sent because the folder does not exist!" for the default folder
                                // name.
                                finalEmailMessage=finalEmailMessage+"but failed to save in "+imapSentFolderName+" because the folder does not exist!";
                                store.close();
                            }
                        }
                    } catch (Throwable e) {
                        // a text is already set when the mail went out and only saving it failed
                        if (displayPrompts) {
                            // Example: when store.connect fails after sending with prompts on, the
                            // text becomes "Emailed : ..." followed by the save failure line and
                            // the first line of the trace.
                            finalEmailMessage= (finalEmailMessage.isEmpty()?"":finalEmailMessage+"\nbut failed to save in "+imapSentFolderName+"\n")+ExceptionUtils.getStackTrace(e).split("\n")[0];
                        } else {
                            // Example: with prompts off, a failure before sending gives "failed",
                            // while a failure while connecting the store after sending gives "sent
                            // but failed to save in Sent".
                            finalEmailMessage= finalEmailMessage.isEmpty()?"failed":finalEmailMessage+" but failed to save in "+imapSentFolderName;
                        }
                        e.printStackTrace();
                    }
                } catch (Throwable e) {
                    throw e;
                }
                    
            }
        }

        // This notice comes after all paths except the missing-host return.
        if (displayPrompts) {
            JOptionPane.showMessageDialog(null, finalEmailMessage,"Email System Notice - "+TSObject.getAppName(), JOptionPane.INFORMATION_MESSAGE);
        }
        
        return finalEmailMessage;
    }
    
    /**
     * Only the first matching row is read; when there is no row or the query throws, the map comes
     * back empty, and the error is logged through TSObject on the same connection.
     */
    public Map<Integer,String> getDomainSettings(Connection conn, String domain) {
        Map<Integer,String> settings = new HashMap<Integer, String>();
        // try-with-resources closes the statement on every path, including when the query throws.
        try (PreparedStatement stmt = conn.prepareStatement("select host, port, protocol, sent_mail_folder, save_required from email_smtp_setting where email_domain = ?")) {
            stmt.setString(1, domain);
            ResultSet results = stmt.executeQuery();
            if (results.next()) {
                settings.put(HOST,results.getString("host"));
                settings.put(PORT,results.getString("port"));
                settings.put(PROTOCOL,results.getString("protocol"));
                settings.put(IMAP_SENT_FOLDER,results.getString("sent_mail_folder"));
                settings.put(SAVE_IN_SENT_REQUIRED,results.getString("save_required"));
            }
            results.close();
            stmt.close();
        } catch(Exception e) {
            TSObject tso = new TSObject();
            tso.setConnection(0,conn);
            tso.logToDB("error",ExceptionUtils.getStackTrace(e),tso.getHostIP(),"");
        }
        return settings;
    }
    
    /**
     * SMTPAuthenticator Class to handle authentication
     * through an SMTP session
     */
    private class SMTPAuthenticator extends javax.mail.Authenticator
    {
        private String username = "";
        private String password = "";

        public SMTPAuthenticator(String username, String password) {
            this.username=username;
            this.password=password;
        }

        /**
         * Called by the mail session when the server asks for credentials; on error it writes into
         * the enclosing instance's finalEmailMessage and still returns the stored pair.
         */
        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            try {
                return new PasswordAuthentication(username, password);
            } catch (Throwable e) {
                finalEmailMessage = ExceptionUtils.getStackTrace(e).split("\n")[0];
                return new PasswordAuthentication(username, password);
            }
        }
    }//SMTPAuthenticator class
    
    private String removeDuplicates(String list) {
        String uniqueList = "";
        for (String s : list.split(",")) {
            if (!(","+uniqueList+",").contains(","+s+",")) {
                uniqueList = TSUtils.appendPaddedDelimeter(uniqueList,s,"",",");
            }
        }
        return uniqueList;
    }
    
    @Override
    public String toString() {
        return finalEmailMessage;
    }

}
