package unnamed;

import org.apache.catalina.Wrapper;
import org.apache.catalina.servlets.WebdavServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The FTP, FTPS (explicit TLS, test keystore), SFTP and WebDAV (at /dav/) servers of the tests, on
 * 127.0.0.1 with the user "user" and password "pass", serving a folder. To start one by hand:
 * java -cp ... unnamed.TestServers ftp|ftps|sftp|webdav FOLDER PORT
 */
public final class TestServers {

    /**
     * The port actually bound, which differs from the requested one when 0 was passed.
     */
    public final int port;
    /**
     * Stops the server built by the factory method.
     */
    public final AutoCloseable stop;

    private TestServers(int port, AutoCloseable stop) {
        this.port = port;
        this.stop = stop;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        int port = Integer.parseInt(args[2]);
        // Any first argument other than sftp or webdav starts FTP, with TLS only for "ftps".
        TestServers s = args[0].equals("sftp") ? sftp(folder, port)
                : args[0].equals("webdav") ? webDav(folder, port) : ftp(folder, port, args[0].equals("ftps"));
        System.out.println(args[0] + " server for " + folder + " on 127.0.0.1:" + s.port);
        Thread.currentThread().join();
    }

    public static TestServers ftp(File home, int port, boolean tls) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        if (tls) {
            // The keystore resource is copied to a temp file because the factory takes a File; the
            // copy is deleted when the JVM exits.
            File keystore = File.createTempFile("ftpserver", ".jks");
            keystore.deleteOnExit();
            Files.copy(TestServers.class.getResourceAsStream("/ftpserver.jks"), keystore.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            SslConfigurationFactory ssl = new SslConfigurationFactory();
            ssl.setKeystoreFile(keystore);
            ssl.setKeystorePassword("secret");
            listener.setSslConfiguration(ssl.createSslConfiguration());
        }
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        user.setHomeDirectory(home.getPath());
        // WritePermission lets the user upload, rename and delete, which exercise needs.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        // The bound port is read through the DefaultFtpServer's listener, which matters when 0 was
        // requested.
        return new TestServers(((DefaultFtpServer) server).getListener("default").getPort(), server::stop);
    }

    public static TestServers sftp(File home, int port) throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "pass".equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // VirtualFileSystemFactory roots each session at home, so "/" on the server is the served
        // folder.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        sshd.start();
        return new TestServers(sshd.getPort(), sshd::close);
    }

    public static TestServers webDav(File home, int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Tomcat's base directory is a fresh temp folder, kept apart from the served one.
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        tomcat.getConnector().setPort(port);
        // The address property binds the connector to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        org.apache.catalina.Context dav = tomcat.addContext("/dav", home.getAbsolutePath());
        Wrapper servlet = Tomcat.addServlet(dav, "webdav", new WebdavServlet());
        // readonly false enables the writing methods such as PUT, DELETE, MKCOL and MOVE, and
        // listings true enables folder listings.
        servlet.addInitParameter("readonly", "false");
        servlet.addInitParameter("listings", "true");
        dav.addServletMappingDecoded("/*", "webdav");
        tomcat.start();
        // getLocalPort gives the bound port; closing both stops Tomcat and destroys it.
        return new TestServers(tomcat.getConnector().getLocalPort(), () -> {
            tomcat.stop();
            tomcat.destroy();
        });
    }
}
