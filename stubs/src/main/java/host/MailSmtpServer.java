// Stand-in for the host application: the SMTP server configured in the host, the local GreenMail server.
package host;

import com.atlassian.mail.server.SMTPMailServer;

public class MailSmtpServer implements SMTPMailServer {

    private final String name;
    private final String defaultFrom;
    private final String hostname;
    private final int port;
    private final String username;
    private final String password;

    public MailSmtpServer(String name, String defaultFrom, String hostname, int port, String username, String password) {
        this.name = name;
        this.defaultFrom = defaultFrom;
        this.hostname = hostname;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDefaultFrom() {
        return defaultFrom;
    }

    @Override
    public String getHostname() {
        return hostname;
    }

    @Override
    public String getPort() {
        return String.valueOf(port);
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * TLS is never required in this stub, whereas atlassian-mail's SMTP server reports the TLS
     * setting it was configured with.
     */
    @Override
    public boolean isTlsRequired() {
        return false;
    }
}
