// Stand-in for the host application: creates and registers the host's platform services.
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.core.ContextPathHolder;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.service.HomeDirectoryService;
import com.atlassian.crowd.util.I18nHelper;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.plugin.DefaultPluginArtifactFactory;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvirio.license.MoLicenseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

/**
 * The host's platform services: settings, scheduler, templates, mail (a GreenMail SMTP server on
 * localhost), licences, home folders. {@link #register(int, Path)} creates them and puts each in
 * {@link Services} under its API interface.
 */
public final class PlatformServices {

    public static final String SMTP_SERVER_NAME = "Local SMTP";
    public static final String CONFLUENCE_MAIL_FROM = "confluence@localhost";
    public static final String CROWD_MAIL_FROM = "crowd@localhost";
    public static final String SMTP_USERNAME = "confluence";
    public static final String SMTP_PASSWORD = "confluence";

    private static GreenMail greenMail;
    private static HostScheduler scheduler;

    private PlatformServices() {
    }

    /**
     * @param port the host's HTTP port (base URL http://localhost:port)
     * @param home the host's home folder: Confluence's local home is home/confluence, Crowd's home/crowd
     */
    public static synchronized void register(int port, Path home) {
        Path confluenceHome = home.resolve("confluence");
        Path crowdHome = home.resolve("crowd");
        createHome(confluenceHome, "atlassian-confluence.log");
        createHome(crowdHome, "atlassian-crowd.log");

        PlatformApplicationProperties applicationProperties = new PlatformApplicationProperties(port);
        Services.put(ApplicationProperties.class, applicationProperties);
        Services.put(ContextPathHolder.class, applicationProperties);
        // The base URL is read once here, with the registering thread's context path, so sign-in
        // links keep that path for every later request, unlike Confluence, where they follow the
        // current base URL.
        LoginUriProvider loginUriProvider = new PlatformLoginUriProvider(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE));
        Services.put(LoginUriProvider.class, loginUriProvider);
        Services.put(WebSudoManager.class, new PlatformWebSudoManager(loginUriProvider));

        PlatformPluginSettings pluginSettings = new PlatformPluginSettings();
        Services.put(PluginSettingsFactory.class, pluginSettings);
        Services.put(PluginSettings.class, pluginSettings.createGlobalSettings());
        Services.put(TransactionTemplate.class, new PlatformTransactionTemplate());

        if (scheduler != null) {
            scheduler.shutdown();
        }
        scheduler = new HostScheduler();
        Services.put(SchedulerService.class, scheduler);
        // PluginScheduler, and below it PluginAccessor, PluginController and ActiveObjects, are
        // anonymous classes with empty bodies that add no methods of their own, unlike the host's
        // real services, which schedule jobs, manage plug-ins and store entities.
        Services.put(PluginScheduler.class, new PluginScheduler() {
        });

        Services.put(TemplateRenderer.class, new VelocityTemplateRenderer());
        Services.put(BootstrapManager.class, new PlatformBootstrapManager(confluenceHome));
        Services.put(HomeDirectoryService.class, new PlatformHomeDirectoryService(crowdHome));
        Services.put(I18nHelper.class, new PlatformI18nHelper());

        Services.put(LicenseHandler.class, new PlatformLicenseHandler());
        Services.put(PluginLicenseManager.class, new HostPluginLicenseManager());
        Services.put(MoLicenseManager.class, new MoLicenseManager());

        Services.put(PluginAccessor.class, new PluginAccessor() {
        });
        Services.put(PluginController.class, new PluginController() {
        });
        Services.put(DefaultPluginArtifactFactory.class, new DefaultPluginArtifactFactory());
        Services.put(ActiveObjects.class, new ActiveObjects() {
        });

        int smtpPort = startGreenMail();
        MailServers mailServers = new MailServers();
        MailSmtpServer smtpServer = new MailSmtpServer(SMTP_SERVER_NAME, CONFLUENCE_MAIL_FROM, "localhost", smtpPort, SMTP_USERNAME, SMTP_PASSWORD);
        mailServers.add(smtpServer);
        Services.put(MailServerManager.class, mailServers);
        Services.put(MailManager.class, new MailCrowdManager(smtpServer, CROWD_MAIL_FROM));
    }

    /** For tests: the SMTP server every host mail goes to (null before register). */
    public static GreenMail greenMail() {
        return greenMail;
    }

    /** Stops the scheduler's jobs and the SMTP server. */
    public static synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdown();
            scheduler = null;
        }
        if (greenMail != null) {
            greenMail.stop();
            greenMail = null;
        }
    }

    private static int startGreenMail() {
        if (greenMail != null) {
            greenMail.stop();
        }
        int smtpPort;
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            smtpPort = socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        greenMail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.start();
        greenMail.setUser(CONFLUENCE_MAIL_FROM, SMTP_USERNAME, SMTP_PASSWORD);
        return smtpPort;
    }

    private static void createHome(Path home, String logFileName) {
        try {
            Path logs = Files.createDirectories(home.resolve("logs"));
            Files.writeString(logs.resolve(logFileName), LocalDateTime.now() + " INFO [host] Host started" + System.lineSeparator(),
                    StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
