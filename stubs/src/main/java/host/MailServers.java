// Stand-in for the host application: the mail server manager listing the host's SMTP servers.
package host;

import com.atlassian.mail.server.MailServerManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailServers implements MailServerManager {

    private final List<SMTPMailServer> smtpServers = new CopyOnWriteArrayList<>();

    public void add(SMTPMailServer server) {
        smtpServers.add(server);
    }

    @Override
    public List<SMTPMailServer> getSmtpMailServers() {
        return new ArrayList<>(smtpServers);
    }
}
