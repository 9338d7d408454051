/*
 * Shows a Swing login window that checks an agent name and password against a database, then
 * checks the installed license before closing. The host must call the setters to supply every SQL
 * text, SQL fragment and message before the window opens, since populateComponents and the login
 * handler read these fields. The login handler uses one Statement for all its steps: it makes sure
 * a database unique ID exists (creating one when a lookup query fails), stores that ID in the
 * shared TSObject, uses it as the key to decrypt the stored password, and then compares the
 * license expiry with the database's current date. If the password query throws an SQLException,
 * the code treats it as a first run and may create the agent table for the initial administrator.
 */
package zenviren.common;

import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class LoginFrame extends javax.swing.JFrame {
    /**
     * SQL statements and user messages supplied by the host through the setters. Each starts as an
     * empty string, so any query run before its setter is called is executed with empty text.
     */
    private String 
            displayDBURL = "",
            failedConnectionMessage = "",
            getDBUIDAttempt1 = "",
            getDBUIDAttempt2 = "",
            createAttempt2DBUID = "",
            getDateToday = "",
            wrongPasswordMessage = "",
            getInitialAdminUsername = ""
            ;
    /**
     * SQL fragments that the login handler joins around a runtime value. createAttempt2SP and
     * getAgentPassword need at least two parts and getDateDiff needs three. createMyAgentTable may
     * hold any number of complete statements, which run in array order. The default empty arrays
     * throw ArrayIndexOutOfBoundsException when indexed. The surrounding catch blocks absorb that
     * exception, so the step is skipped.
     */
    private String[] 
            createMyAgentTable = new String[0],
            createAttempt2SP = new String[0],
            getAgentPassword = new String[0],
            getDateDiff = new String[0]
            ;

    /**
     * Session state shared with the rest of the program: the login handler writes the agent and
     * the database unique ID here and reads connection 0 and the license attributes from it.
     */
    private TSObject tso;
    private UIManager.LookAndFeelInfo[] looks;

    private JButton jBtnCancel;
    private JButton jBtnLogin;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPasswordField jPwdPassword;
    private JTextField jTxtAgent;
    private JTextField jTxtDatabase;

    /** Creates new form LoginFrame
     */
    public LoginFrame(TSObject incomingTSO) {
        tso = incomingTSO;
        // Sets the Looks of the Frame
        try {
            looks = UIManager.getInstalledLookAndFeels();
            // Takes the fourth installed look-and-feel. If fewer than four are installed, the
            // index exception is caught below and Swing keeps its current look-and-feel.
            String feel = looks[3].getClassName();
            UIManager.setLookAndFeel(feel);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	    // Initializes all Components of the Interface
        initComponents();

    }
    
    /**
     * Text shown in the read-only Database field. It is copied into the field only when the window
     * opens, so it must be set before setVisible.
     */
    public void setDisplayDBURL(String incomingDisplayDBURL) {
        displayDBURL = incomingDisplayDBURL;
    }

    /**
     * Shown when no Statement can be created on connection 0. In that case login stops at once.
     */
    public void setFailedConnectionMessage(String incomingFailedConnectionMessage) {
        failedConnectionMessage = incomingFailedConnectionMessage;
    }
    
    /**
     * First query for the database unique ID. It must return a column named DDBUID. A blank value
     * makes the handler fall back to getDBUIDAttempt2.
     */
    public void setGetDBUIDAttempt1(String incomingGetDBUIDAttempt1) {
        getDBUIDAttempt1 = incomingGetDBUIDAttempt1;
    }
    
    /**
     * Second query for the unique ID, also read through a DDBUID column. The login handler also
     * runs it first as a probe, and if it throws, the handler creates the ID.
     */
    public void setGetDBUIDAttempt2(String incomingGetDBUIDAttempt2) {
        getDBUIDAttempt2 = incomingGetDBUIDAttempt2;
    }

    /**
     * Query returning a column named datetoday. Only its first 10 characters are passed into the
     * date-difference query.
     */
    public void setGetDateToday(String incomingGetDateToday) {
        getDateToday = incomingGetDateToday;
    }

    /**
     * Three fragments placed around today's date and the license's ValidTill attribute. The joined
     * query must return an integer column named diffDays.
     */
    public void setGetDateDiff(String[] incomingGetDateDiff) {
        getDateDiff = incomingGetDateDiff;
    }
    
    /**
     * Query returning a column named new_id. That value is placed between the two createAttempt2SP
     * fragments.
     */
    public void setCreateAttempt2DBUID(String incomingCreateAttempt2DBUID) {
        createAttempt2DBUID = incomingCreateAttempt2DBUID;
    }
    
    public void setWrongPasswordMessage(String incomingWrongPasswordMessage) {
        wrongPasswordMessage = incomingWrongPasswordMessage;
    }
    
    /**
     * Complete statements run in order on first initialization. The first one that throws stops
     * the loop and shows the failure message.
     */
    public void setCreateMyAgentTable(String[] incomingCreateMyAgentTable) {
        createMyAgentTable = incomingCreateMyAgentTable;
    }
    
    public void setCreateAttempt2SP(String[] incomingCreateAttempt2SP) {
        createAttempt2SP = incomingCreateAttempt2SP;
    }
    
    /**
     * Two fragments placed around the agent name with its quotes doubled. The joined query must
     * return a tsPassword column.
     */
    public void setGetAgentPassword(String[] incomingGetAgentPassword) {
        getAgentPassword = incomingGetAgentPassword;
    }
    
    /**
     * Query returning a Username column that names the initial administrator for first-run setup.
     */
    public void setGetInitialAdminUsername(String incomingGetInitialAdminUsername) {
        getInitialAdminUsername = incomingGetInitialAdminUsername;
    }
    
    /**
     * Runs when the window opens, so the setters and the TSObject state are already in place.
     * Focus goes to the agent field when no agent is stored, otherwise to the password field, so
     * the user can type straight away.
     */
    private void populateComponents() {
        jTxtAgent.setText(tso.getAgent());
        if (jTxtAgent.getText().trim().isEmpty()) {
            jTxtAgent.requestFocus();
        } else {
            jPwdPassword.requestFocus();
        }
        setTitle(TSObject.getAppName());
        jTxtDatabase.setText(displayDBURL);
        
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        jTxtAgent = new javax.swing.JTextField();
        jPwdPassword = new javax.swing.JPasswordField();
        jLabel3 = new javax.swing.JLabel();
        jBtnLogin = new javax.swing.JButton();
        jBtnCancel = new javax.swing.JButton();
        jLabel4 = new javax.swing.JLabel();
        jTxtDatabase = new javax.swing.JTextField();

        // Closing the window from its title bar ends the whole JVM. Cancel and a successful login
        // only call dispose.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        // Filling the fields is deferred to windowOpened so that values set through the setters
        // after construction are still shown.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowOpened(java.awt.event.WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/zenviren/images/login.png"))); // NOI18N
        jLabel1.setText("jLabel1");

        jLabel2.setText("Agent");

        // This action listener does nothing. Enter in the agent field triggers login only through
        // the key listener below, so login runs once per key press.
        jTxtAgent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTxtAgentActionPerformed(evt);
            }
        });
        jTxtAgent.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTxtAgentKeyPressed(evt);
            }
        });

        jPwdPassword.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jPwdPasswordKeyPressed(evt);
            }
        });

        jLabel3.setText("Password");

        jBtnLogin.setText("Login");
        jBtnLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnLoginActionPerformed(evt);
            }
        });

        jBtnCancel.setText("Cancel");
        jBtnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBtnCancelActionPerformed(evt);
            }
        });

        jLabel4.setText("Database");

        // Disabled because it only displays the database location. The login code never reads it.
        jTxtDatabase.setEnabled(false);

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGap(0, 0, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                        .addComponent(jLabel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 436, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                            .addGap(36, 36, 36)
                            .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addComponent(jLabel4)
                                    .addGap(18, 18, 18)
                                    .addComponent(jTxtDatabase))
                                .addGroup(jPanel1Layout.createSequentialGroup()
                                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                            .addComponent(jLabel3)
                                            .addGap(18, 18, 18))
                                        .addGroup(jPanel1Layout.createSequentialGroup()
                                            .addComponent(jLabel2)
                                            .addGap(12, 12, 12)))
                                    .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                        .addComponent(jTxtAgent)
                                        .addComponent(jPwdPassword, javax.swing.GroupLayout.PREFERRED_SIZE, 302, javax.swing.GroupLayout.PREFERRED_SIZE))))
                            .addContainerGap()))
                .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                    .addComponent(jBtnLogin)
                    .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(jBtnCancel))))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(jLabel1, javax.swing.GroupLayout.PREFERRED_SIZE, 78, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(jTxtAgent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jPwdPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(jTxtDatabase, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jBtnCancel)
                    .addComponent(jBtnLogin))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );

        // Fixed window size. A null argument to setLocationRelativeTo centres the window on the
        // screen.
        setSize(new java.awt.Dimension(472, 254));
        setLocationRelativeTo(null);
    }// </editor-fold>

    private void jBtnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        // Closes only this frame. Unlike the title-bar close, it does not end the application.
        dispose();
    }

    /**
     * Runs the whole login sequence in order on one Statement: unique ID check or creation, unique
     * ID lookup, password check, license check, and first-run setup if the password query throws
     * an SQLException. It ignores evt, so the key handlers can pass null. All failures are printed
     * or shown in dialogs and never thrown to the caller.
     */
    private void jBtnLoginActionPerformed(java.awt.event.ActionEvent evt) {
        // Stores the trimmed agent name before any query runs. The license code later relies on
        // this value being in the shared TSObject.
        tso.setAgent(jTxtAgent.getText().trim());
        Statement stmt=null;
        ResultSet results=null, results2=null;
        
        try {
            // A null stmt after a failure here means no Statement could be created, so the catch
            // block stops the login. A non-null stmt means only the probe query failed.
            stmt = tso.getConnection(0).createStatement();
            // Probe for the second unique ID source. Its result set is replaced at the next step,
            // so only whether it throws matters.
            results = stmt.executeQuery(getDBUIDAttempt2);
        } catch (Throwable smalle) {
            if (stmt == null) {
                JOptionPane.showMessageDialog(this,failedConnectionMessage,TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);
                smalle.printStackTrace();
                return;
            }
            try {
                // Asks the database for a new ID, then runs the joined createAttempt2SP statement
                // on a separate Statement. For example, parts A and B with new_id X give A + X +
                // B. Any error is printed, and login continues with the unique ID lookup.
                results = stmt.executeQuery(createAttempt2DBUID);
                if (results.next()) {
                    Statement stmt2 = tso.getConnection(0).createStatement();
                    String newID = results.getString("new_id");
                    stmt2.execute(createAttempt2SP[0] + newID + createAttempt2SP[1]);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            smalle.printStackTrace();
        }
        
        try {
            // Prefers the first unique ID source. A row with a blank DDBUID falls back to the
            // second source, and no row at all leaves the TSObject's ID unchanged.
            results = stmt.executeQuery(getDBUIDAttempt1);
            if (results.next()) {
                String dbuid = results.getString("DDBUID").trim();
                if (dbuid.isEmpty()) {
                    results = stmt.executeQuery(getDBUIDAttempt2);
                    if (results.next()) {
                        tso.setDDBUID(results.getString("DDBUID").trim());
                    }
                } else {
                    tso.setDDBUID(dbuid);
                }
            }
        } catch (Throwable e) {
            // If the lookup throws, the code creates the ID as in the probe step and then reads it
            // back through stmt2. A second Statement is used here to run the read-back in sequence
            // after the creation statement.
            try {
                results = stmt.executeQuery(createAttempt2DBUID);
                if (results.next()) {
                    Statement stmt2 = tso.getConnection(0).createStatement();
                    String newID = results.getString("new_id");
                    stmt2.execute(createAttempt2SP[0] + newID + createAttempt2SP[1]);
                    results2 = stmt2.executeQuery(getDBUIDAttempt2);
                    if (results2.next()) {
                        tso.setDDBUID(results2.getString("DDBUID").trim());
                    } else {
                        // Only a warning is shown here. Execution still continues to the password
                        // check, which then decrypts using whatever unique ID the TSObject holds.
                        JOptionPane.showMessageDialog(this,"Sorry, I can't log you in.\nI am unable to retrieve this Database's Unique ID",TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);
                    }
                }
            } catch (Throwable ee) {
 		    ee.printStackTrace();
            }
            e.printStackTrace();
        }
        
        try {
            // quotes are doubled so the agent name cannot break out of the SQL string literal
            String agentName = jTxtAgent.getText().trim().replace("'", "''");
            System.out.println(getAgentPassword[0] + agentName + getAgentPassword[1]);
            results = stmt.executeQuery(getAgentPassword[0] + agentName + getAgentPassword[1]);
            // No row means the agent has no account. A row with a null or empty tsPassword is
            // rejected before any decryption is tried.
            if (results.next()) {
                if (results.getString("tsPassword")==null || results.getString("tsPassword").isEmpty()) {
                    JOptionPane.showMessageDialog(this,"Empty passwords are not allowed. Please set a valid password.",TSObject.getAppName(),JOptionPane.INFORMATION_MESSAGE);
                } else {
                    // Decrypts the stored password using the database unique ID as the key. It
                    // then compares the result with the typed password converted to upper case, so
                    // the typed password matches the stored one regardless of its letter case.
                    if (TSObject.decrypt(results.getString("tsPassword"),tso.getDDBUID()).equals(jPwdPassword.getText().toUpperCase())) {
                        tso.setAgent(jTxtAgent.getText().trim());
                        
                        // evaluate how many are the days left before the license expires
                        results = stmt.executeQuery(getDateToday);
                        // reply starts as NO_OPTION, so a license window opens straight away only
                        // when one of the yes/no dialogs below returns YES.
                        int diffDays = 0, reply = JOptionPane.NO_OPTION;
                        
                        if (results.next()) {
                            String datetoday = "";
                            // Keeps only the first 10 characters of the database's date value, so
                            // a longer value such as a timestamp is reduced to its leading 10
                            // characters before it goes into the date-difference query.
                            if (results.getString("datetoday").length()>10) {
                                datetoday = results.getString("datetoday").substring(0, 10);
                            } else {
                                datetoday = results.getString("datetoday");
                            }
                            
                            // When no license is installed, -999 is used as a marker instead of a
                            // day count. If getDateToday returns no row, diffDays stays 0 and the
                            // handler shows the expires-today warning.
                            if (!tso.getInstalledLicenseAttribute("LDBUID").equals("No License Installed!")) {
                                results2 = tso.getConnection(0).createStatement().executeQuery(getDateDiff[0] + datetoday + getDateDiff[1] + tso.getInstalledLicenseAttribute("ValidTill") + getDateDiff[2]);
                                if (results2.next()) {
                                    diffDays = results2.getInt("diffDays");
                                }
                            } else {
                                diffDays = -999;
                            }
                        }
                        
                        // For example, -5 gives "expired 5 days ago" with a yes/no prompt, 0 gives
                        // a warning that the license expires today, and 12 gives "expires in 12
                        // days". Values of 31 or more show nothing.
                        if (diffDays == -999) {reply = JOptionPane.showConfirmDialog(this,"There is no license installed. Talk to your vendor for a license.\nIf this is your first time running this program, you are entitled to a free 1 month license.\nDo you want to install a new license now?",TSObject.getAppName(),JOptionPane.YES_NO_OPTION);} 
                        else if (diffDays == 0) {JOptionPane.showMessageDialog(this,"The currently installed license expires today.",TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);} 
                        else if (diffDays < 0) {String s = "The currently installed license expired " + (diffDays * -1) + " days ago.\nDo you want to install a new license now?";reply = JOptionPane.showConfirmDialog(this,s,TSObject.getAppName(),JOptionPane.YES_NO_OPTION);} 
                        else if (diffDays < 31) {String s = "The currently installed license expires in " + diffDays + " days.";JOptionPane.showMessageDialog(this,s,TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);}
                        // The login frame stays open while the license window is shown. It closes
                        // only when TSObject reports a valid license, and otherwise the user is
                        // asked whether to open the license window.
                        if (reply == JOptionPane.YES_OPTION) {
                            LicenseWindow lw = new LicenseWindow(tso);
                            lw.setVisible(true);
                        } else if (tso.isLicenseValid()) {
                            this.dispose();
                        } else {
                            reply = JOptionPane.showConfirmDialog(this,"Sorry, I can't log you in.\nIndications seem like you don't have a valid license. Ask your system administrator for assistance.\nWould you like to View/Edit the license information?",TSObject.getAppName(),JOptionPane.YES_NO_OPTION);
                            if (reply == JOptionPane.YES_OPTION) {
                                LicenseWindow lw = new LicenseWindow(tso);
                                lw.setVisible(true);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(this,wrongPasswordMessage,TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);
                    }
                }
            } else {
                JOptionPane.showMessageDialog(this,"Sorry, I can't log you in.\nPlease confirm from your System\'s Administrator that your account is enabled for this interface.",TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);
            }
        } catch(SQLException se) {
            String InitialAdmin = "";
            se.printStackTrace();

            try {
                results = stmt.executeQuery(getInitialAdminUsername);
                if (results.next()) {
                    InitialAdmin = results.getString("Username").trim();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Compares the typed agent name with the administrator name ignoring case. Every other
            // name gets the account-not-enabled warning.
            if ((jTxtAgent.getText().trim().equalsIgnoreCase(InitialAdmin))) {
                JOptionPane.showMessageDialog(this,"Your system will now initialize for first login.",TSObject.getAppName(),JOptionPane.INFORMATION_MESSAGE);
                try {
                    for (int i = 0;i < createMyAgentTable.length;i++) {
                        stmt.execute(createMyAgentTable[i]);
                    }
                    // Closes stmt after the table statements succeed. The close at the end of the
                    // method runs again afterwards, and under JDBC, closing a Statement that is
                    // already closed has no effect.
                    stmt.close();
                } catch (Throwable e) {
                    JOptionPane.showMessageDialog(this,"Sorry, initialization was not successful.\nPlease contact your vendor for assistance.",TSObject.getAppName(),JOptionPane.INFORMATION_MESSAGE);
                    e.printStackTrace();
                    // Returns early on a failed initialization, so the close at the end of the
                    // method is skipped.
                    return;
                }

                String s = "Initialization successful. Now set the password for " + InitialAdmin + ".";
                JOptionPane.showMessageDialog(this,s,TSObject.getAppName(),JOptionPane.INFORMATION_MESSAGE);
                // Stores the administrator name as the agent. The window stays open so the user
                // can continue from there.
                tso.setAgent(InitialAdmin);
            } else {
                JOptionPane.showMessageDialog(this,"Sorry, I can\'t log you in.\nPlease confirm from your System\'s Administrator that your account is enabled for this interface.",TSObject.getAppName(),JOptionPane.WARNING_MESSAGE);
            }
            se.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs on every path that reaches the end of the method, so the shared Statement is closed
        // whether or not login succeeded.
        try {
            stmt.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Enter in the agent field starts login with a null event, which the login handler ignores.
     */
    private void jTxtAgentKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            jBtnLoginActionPerformed(null);
        }
    }

    /**
     * Enter in the password field also starts login, so the user can log in without clicking the
     * Login button.
     */
    private void jPwdPasswordKeyPressed(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode()==KeyEvent.VK_ENTER) {
            jBtnLoginActionPerformed(null);
        }
    }

    private void jTxtAgentActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Fills the fields once the window is first shown, after the host has had the chance to call
     * the setters.
     */
    private void formWindowOpened(java.awt.event.WindowEvent evt) {
        populateComponents();
    }

    }
