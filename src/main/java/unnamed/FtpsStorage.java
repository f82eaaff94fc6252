package unnamed;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.IOException;

/**
 * An FTP server over TLS (explicit, AUTH TLS), with the data connections protected too.
 */
public class FtpsStorage extends FtpStorage {

    @Override
    public String getType() {
        return "ftps";
    }

    @Override
    public FTPClient createClient() {
        return new FTPSClient(false);
    }

    @Override
    public void onLogin(FTPClient client) throws IOException {
        ((FTPSClient) client).execPBSZ(0);
        ((FTPSClient) client).execPROT("P");
    }
}
