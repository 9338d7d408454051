/*
 * Tests the upload and download methods of TSUtils against FTP and SFTP servers that run inside
 * the test process and serve folders in a temporary directory. Each test starts a server and, in a
 * finally block, stops it. Uploads are checked byte for byte. Downloads must return the local
 * paths of the fetched files and remove those files from the remote folder. A wrong password gives
 * false or an empty list over FTP, but a RuntimeException over SFTP.
 */
package zenviren.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.UnknownCommandFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File transfer against Apache FtpServer on port 21 and Apache MINA sshd's SFTP on a free port. */
class TransferTest {

    /**
     * JUnit supplies a fresh directory for each test, so the server folders, local copies and host
     * key never carry over between tests.
     */
    @TempDir
    File dir;

    /**
     * Creates the parent folders first, because Files.write fails when they are missing. It
     * replaces any existing file with the same name.
     */
    private File file(File folder, String name, byte[] content) throws Exception {
        folder.mkdirs();
        File f = new File(folder, name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Holds every value from 0 to 255; the cast wraps 128..255 to -128..-1. A transfer that alters
     * any byte, such as a text-mode conversion, fails the exact comparison.
     */
    private static byte[] allByteValues() {
        byte[] b = new byte[256];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) i;
        }
        return b;
    }

    /**
     * Binds the fixed port 21, so the test needs that port free and the right to bind it. The
     * single user has write permission and starts in "agent", so URL paths in the tests resolve
     * below home/agent.
     */
    private FtpServer ftp(File home) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("ftpuser");
        user.setPassword("ftppass");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        // the user logs in to the folder "agent" below the server's root
        new File(home, "agent").mkdirs();
        // Called for each login; it builds a native view of the user's home and then moves into
        // "agent".
        factory.setFileSystem(u -> {
            FileSystemView view = new NativeFileSystemFactory().createFileSystemView(u);
            view.changeWorkingDirectory("agent");
            return view;
        });
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private SshServer sftp(File root) throws Exception {
        // the old BouncyCastle that iText brings is too old for sshd
        System.setProperty("org.apache.sshd.security.provider.BC.enabled", "false");
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        // Port 0 lets the system choose a free port, which is read back with getPort only after
        // start.
        server.setPort(0);
        // The host key is generated into the temp directory and stays there for this test only.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey").toPath()));
        // Accepts only this exact name and password; any other pair fails authentication.
        server.setPasswordAuthenticator((user, pass, session) -> "sftpuser".equals(user) && "sftppass".equals(pass));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // Maps the SFTP root to the given folder, so a URL path such as /up lands in root/up.
        server.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        // SFTP only: the "id" command that commons-vfs2 runs first ends at once as unknown
        server.setCommandFactory(UnknownCommandFactory.INSTANCE);
        server.start();
        return server;
    }

    @Test
    void ftpUploadsIntoNewFoldersAndDownloadsAndClearsAFolder() throws Exception {
        File home = new File(dir, "ftphome");
        home.mkdirs();
        FtpServer server = ftp(home);
        try {
            File upload = file(new File(dir, "local"), "bytes.bin", allByteValues());
            // The folders in/deep do not exist yet, so the upload must create both levels.
            assertTrue(new TSUtils().sendFileToRemoteLocation("ftp://localhost/in/deep", "ftpuser", "ftppass", true, upload.getPath()));
            assertArrayEquals(allByteValues(), Files.readAllBytes(new File(home, "agent/in/deep/bytes.bin").toPath()));

            file(new File(home, "agent/out"), "a.txt", "first".getBytes());
            file(new File(home, "agent/out"), "b.txt", "second".getBytes());
            // a folder cannot be fetched, so it is neither listed nor removed
            new File(home, "agent/out/kept").mkdirs();
            // The trailing slash matters, because the returned paths are compared as this string
            // plus the file name.
            String local = new File(dir, "got").getPath() + "/";
            List<String> got = new TSUtils().getFilesFromRemoteLocation("ftp://localhost/out", "ftpuser", "ftppass", true, local);
            // Sets compare the two names regardless of download order.
            assertEquals(new TreeSet<>(List.of(local + "a.txt", local + "b.txt")), new TreeSet<>(got));
            assertEquals("second", Files.readString(new File(local, "b.txt").toPath()));
            // Only the subfolder is left, which shows that both fetched files were deleted.
            assertArrayEquals(new String[]{"kept"}, new File(home, "agent/out").list());
        } finally {
            server.stop();
        }
    }

    @Test
    void ftpWithAWrongPasswordTransfersNothing() throws Exception {
        File home = new File(dir, "ftphome");
        // The remote file has the same name as the upload, so an overwrite would change its
        // content.
        File remote = file(new File(home, "out"), "a.txt", "kept".getBytes());
        FtpServer server = ftp(home);
        try {
            File upload = file(new File(dir, "local"), "a.txt", "new".getBytes());
            assertFalse(new TSUtils().sendFileToRemoteLocation("ftp://localhost/out", "ftpuser", "wrong", true, upload.getPath()));
            // Over FTP a failed login yields an empty list rather than an exception.
            assertTrue(new TSUtils().getFilesFromRemoteLocation("ftp://localhost/out", "ftpuser", "wrong", true, dir.getPath() + "/").isEmpty());
            assertEquals("kept", Files.readString(remote.toPath()));
        } finally {
            server.stop();
        }
    }

    @Test
    void sftpUploadsAndDownloadsAndClearsAFolder() throws Exception {
        File root = new File(dir, "sftproot");
        root.mkdirs();
        SshServer server = sftp(root);
        String url = "sftp://localhost:" + server.getPort();
        try {
            File upload = file(new File(dir, "local"), "bytes.bin", allByteValues());
            assertTrue(new TSUtils().sendFileToRemoteLocation(url + "/up", "sftpuser", "sftppass", true, upload.getPath()));
            assertArrayEquals(allByteValues(), Files.readAllBytes(new File(root, "up/bytes.bin").toPath()));

            file(new File(root, "down"), "a.txt", "first".getBytes());
            String local = new File(dir, "got").getPath() + "/";
            assertEquals(List.of(local + "a.txt"), new TSUtils().getFilesFromRemoteLocation(url + "/down", "sftpuser", "sftppass", true, local));
            assertEquals("first", Files.readString(new File(local, "a.txt").toPath()));
            // The download emptied the remote folder.
            assertEquals(0, new File(root, "down").list().length);

            // Over SFTP the same wrong password surfaces as a RuntimeException.
            assertThrows(RuntimeException.class,
                    () -> new TSUtils().getFilesFromRemoteLocation(url + "/down", "sftpuser", "wrong", true, local));
        } finally {
            server.stop();
        }
    }
}
