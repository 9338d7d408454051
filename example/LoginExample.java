import zenviren.common.LoginFrame;
import zenviren.common.TSObject;

/**
 * What a calling program does: a TSObject for its MariaDB database and the agent login dialog
 * given MySQL versions of its SQL strings. Run it from the project folder after `mvn package`:
 * java -cp "target/zenviren-common-1.0-SNAPSHOT.jar:target/lib/*" example/LoginExample.java
 */
public class LoginExample {
    public static void main(String[] args) {
        TSObject tso = new TSObject(1);
        tso.setAppName("MTS Desktop");
        tso.setDBName(0, "tsltest");
        tso.setDBUrl(0, "jdbc:mysql://localhost:3306/tsltest");
        tso.setDBUsername(0, "tsl");
        tso.setDBPassword(0, "tslpass");

        LoginFrame login = new LoginFrame(tso);
        login.setDisplayDBURL(tso.getDBHost(0) + "->" + tso.getDBName(0));
        login.setGetDBUIDAttempt1(tso.getGetDDBUIDAttempt1());
        login.setGetDBUIDAttempt2(tso.getGetDDBUIDAttempt2());
        login.setCreateAttempt2DBUID(tso.getCreateAttempt2DDBUID());
        login.setCreateAttempt2SP(tso.getCreateAttempt2SP());
        login.setGetDateToday(tso.getGetDateToday());
        login.setGetDateDiff(new String[]{"select datediff('", "', '", "') * -1 as diffDays"});
        login.setGetAgentPassword(new String[]{"select tsPassword from tsagent where Username = '", "'"});
        login.setGetInitialAdminUsername("select 'admin' as Username");
        login.setCreateMyAgentTable(new String[]{
            "create table tsagent (Username varchar(50) primary key, tsPassword varchar(250))",
            "insert into tsagent (Username, tsPassword) values ('admin', '')"});
        login.setWrongPasswordMessage("Sorry, that password is wrong.");
        login.setFailedConnectionMessage("Sorry, I can't reach the database.");
        login.setVisible(true);
    }
}
