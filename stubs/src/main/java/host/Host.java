// Stand-in for the host application (Confluence and Crowd in one process): creates the host
// services, starts a Spring context over the plug-in, reads its descriptor and serves it on Jetty,
// javax modules at / and jakarta modules at /crowd.
package host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.web.context.HttpContext;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.FullyQualifiedAnnotationBeanNameGenerator;

public final class Host {

    public static final String DESCRIPTOR = "/atlassian-plugin.xml";
    private static final Map<Class<?>, Object> MODULES = new ConcurrentHashMap<>();

    private final Server server;
    private final AnnotationConfigApplicationContext spring;
    private final int port;

    private Host(Server server, AnnotationConfigApplicationContext spring, int port) {
        this.server = server;
        this.spring = spring;
        this.port = port;
    }

    /** Starts the host: `-Dhost.port=8090` (0 takes a free port), `-Dhost.home=target/host-home`. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("host.port", "8090"));
        Host host = start(port, Paths.get(System.getProperty("host.home", "target/host-home")));
        System.out.println("Host serving on http://localhost:" + host.port() + "/ (sign in as admin / admin)");
        host.server.join();
    }

    public static Host start(int port, Path home) throws Exception {
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        Files.createDirectories(home);
        // the log configuration names the host's log files under its home
        System.setProperty("host.home", home.toAbsolutePath().toString());
        PropertyConfigurator.configure(Host.class.getResource("/log4j.properties"));
        DirectoryServices.register();
        UserServices.register();
        PlatformServices.register(port, home);
        Services.put(HttpContext.class, new HttpContext() {
            @Override
            public HttpServletRequest getRequest() {
                return ServletContextThreadLocal.getRequest();
            }

            @Override
            public HttpServletResponse getResponse() {
                return ServletContextThreadLocal.getResponse();
            }
        });
        DirectoryServices.store().setCrowdServerUrl("http://localhost:" + port + "/crowd/");

        Descriptor descriptor = Descriptor.read(DESCRIPTOR);
        ConfluenceActionSupport.i18n = ResourceBundle.getBundle(descriptor.i18nLocation);
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        spring.setBeanNameGenerator(FullyQualifiedAnnotationBeanNameGenerator.INSTANCE);
        spring.scan("com.lanvirio.usermanagement");
        for (String component : descriptor.components) {
            spring.registerBean(component, Class.forName(component));
        }
        // Host services the plug-in's own configuration does not import are offered as beans too.
        spring.addBeanFactoryPostProcessor(Host::offerServices);
        ComponentLocator.setLookup(spring::getBean);
        ContainerManager.setLookup(spring::getBean);
        spring.refresh();

        String uploads = Files.createDirectories(home.resolve("uploads")).toString();
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new ContextHandlerCollection(
                JakartaWeb.context(spring, descriptor, uploads),
                JavaxWeb.context(spring, descriptor, uploads).getCoreContextHandler()));
        server.start();
        return new Host(server, spring, port);
    }

    /**
     * Creates a servlet, filter or action of the plug-in as the plug-in container does: through the
     * greediest constructor that the context's beans satisfy.
     */
    static Object create(ApplicationContext spring, Class<?> type) {
        return spring.getAutowireCapableBeanFactory().createBean(type, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
    }

    /** Creates a servlet or filter of the plug-in's descriptor once; module(type) hands back that instance. */
    static Object createModule(ApplicationContext spring, Class<?> type) {
        Object instance = create(spring, type);
        MODULES.put(type, instance);
        return instance;
    }

    /** The instance of this servlet or filter that serves its module's URLs. */
    public static <T> T module(Class<T> type) {
        return type.cast(MODULES.get(type));
    }

    private static void offerServices(ConfigurableListableBeanFactory beans) {
        for (Map.Entry<Class<?>, Object> service : Services.all().entrySet()) {
            if (beans.getBeanNamesForType(service.getKey(), true, false).length == 0) {
                beans.registerSingleton(service.getKey().getName(), service.getValue());
            }
        }
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://localhost:" + port;
    }

    public AnnotationConfigApplicationContext spring() {
        return spring;
    }

    public void stop() throws Exception {
        server.stop();
        spring.close();
        PlatformServices.stop();
    }
}
