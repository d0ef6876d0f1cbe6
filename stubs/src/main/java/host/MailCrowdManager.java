// Stand-in for the host application: Crowd's mail manager, sending through the host's SMTP server.
package host;

import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.mail.server.SMTPMailServer;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailCrowdManager implements MailManager {

    private final SMTPMailServer server;
    private final String from;
    private final Session session;

    public MailCrowdManager(SMTPMailServer server, String from) {
        this.server = server;
        this.from = from;
        Properties props = new Properties();
        props.put("mail.smtp.host", server.getHostname());
        props.put("mail.smtp.port", server.getPort());
        // Authentication is always on and no TLS property is set, whereas Crowd's mail manager
        // takes these from its configured SMTP server.
        props.put("mail.smtp.auth", "true");
        this.session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(server.getUsername(), server.getPassword());
            }
        });
    }

    @Override
    public void sendPlainTextEmail(InternetAddress emailAddress, String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.addRecipient(Message.RecipientType.TO, emailAddress);
            message.setSubject(subject, StandardCharsets.UTF_8.name());
            message.setText(body, StandardCharsets.UTF_8.name());
            Transport.send(message);
        } catch (MessagingException e) {
            throw new IllegalStateException("Mail to " + emailAddress + " via " + server.getName() + " failed", e);
        }
    }

    @Override
    public void sendPlainTextEmail(jakarta.mail.internet.InternetAddress emailAddress, String subject, String body) {
        try {
            sendPlainTextEmail(new InternetAddress(emailAddress.toString()), subject, body);
        } catch (MessagingException e) {
            throw new IllegalStateException("Bad address " + emailAddress, e);
        }
    }
}
