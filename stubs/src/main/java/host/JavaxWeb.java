// Stand-in for the Confluence host's web layer (javax, Jetty ee8 context at /): sets the request
// thread-locals and the signed-in user, serves the host's login endpoints, and runs the plug-in's
// servlets, filters and web actions from its descriptor.
package host;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.ee8.servlet.FilterHolder;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public final class JavaxWeb {

    private JavaxWeb() {
    }

    public static ServletContextHandler context(ApplicationContext spring, Descriptor descriptor, String uploadDir) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        MultipartConfigElement multipart = new MultipartConfigElement(uploadDir);
        context.addFilter(new FilterHolder(new HostFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Descriptor.WebModule module : descriptor.filters) {
            Class<?> type = Class.forName(module.className());
            if (Filter.class.isAssignableFrom(type)) {
                FilterHolder holder = new FilterHolder((Filter) Host.createModule(spring, type));
                for (String pattern : module.urlPatterns()) {
                    context.addFilter(holder, pattern, EnumSet.of(DispatcherType.REQUEST));
                }
            }
        }
        for (Descriptor.WebModule module : descriptor.servlets) {
            Class<?> type = Class.forName(module.className());
            if (HttpServlet.class.isAssignableFrom(type)) {
                ServletHolder holder = new ServletHolder((HttpServlet) Host.createModule(spring, type));
                holder.getRegistration().setMultipartConfig(multipart);
                for (String pattern : module.urlPatterns()) {
                    context.addServlet(holder, "/plugins/servlet" + pattern);
                }
            }
        }
        ServletHolder actions = new ServletHolder(new ActionServlet(spring, descriptor));
        actions.getRegistration().setMultipartConfig(multipart);
        context.addServlet(actions, "*.action");
        context.addServlet(new ServletHolder(new LoginServlet()), "/dologin.action");
        context.addServlet(new ServletHolder(new LoginServlet()), "/rest/tsv/1.0/authenticate");
        context.addServlet(new ServletHolder(new HomeServlet()), "");
        return context;
    }

    /** Sets the request thread-locals and the signed-in user (HTTP Basic or the session). */
    static class HostFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            ServletContextThreadLocal.setRequest(req);
            ServletContextThreadLocal.setResponse((HttpServletResponse) response);
            String user = SignIn.basic(req.getHeader("Authorization"));
            if (user == null && req.getSession(false) != null) {
                user = (String) req.getSession(false).getAttribute(SignIn.SESSION_USER);
            }
            SignIn.enter(user);
            try {
                chain.doFilter(request, response);
            } finally {
                SignIn.leave();
                ServletContextThreadLocal.setRequest(null);
                ServletContextThreadLocal.setResponse(null);
            }
        }
    }

    /** The host's own login: the form at /dologin.action and the JSON endpoint /rest/tsv/1.0/authenticate. */
    static class LoginServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            boolean json = req.getRequestURI().endsWith("/authenticate");
            String user;
            if (json) {
                JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                user = SignIn.authenticate(body.optString("username", null), body.optString("password", null));
            } else {
                user = SignIn.authenticate(req.getParameter("os_username"), req.getParameter("os_password"));
            }
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Incorrect username or password.");
                return;
            }
            req.getSession(true).setAttribute(SignIn.SESSION_USER, user);
            if (json) {
                resp.setContentType("application/json;charset=utf-8");
                resp.getWriter().write(new JSONObject().put("username", user).toString());
            } else {
                String destination = req.getParameter("os_destination");
                resp.sendRedirect(destination == null || destination.isEmpty() ? "/" : destination);
            }
        }
    }

    /** The host's front page: links to the plug-in's pages. */
    static class HomeServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            resp.setContentType("text/html;charset=utf-8");
            resp.getWriter().write("<html><body><h1>Stand-in host</h1><ul>"
                    + "<li><a href=\"/plugins/servlet/usermanagement/bulkusermanagementaction\">Confluence user management</a></li>"
                    + "<li><a href=\"/console/secure/plugins/crowd-usermanagement/bulkusermanagement.action\">Crowd console</a></li>"
                    + "<li><a href=\"/crowd/plugins/servlet/usermanagement/configure\">Crowd pages</a></li></ul>"
                    + "<form method=\"post\" action=\"/dologin.action\">User <input name=\"os_username\"> Password "
                    + "<input type=\"password\" name=\"os_password\"> <button>Log in</button></form></body></html>");
        }
    }

    /** Runs a web action: binds request parameters to setters, calls execute() and renders the result. */
    static class ActionServlet extends HttpServlet {
        private final ApplicationContext spring;
        private final Descriptor descriptor;

        ActionServlet(ApplicationContext spring, Descriptor descriptor) {
            this.spring = spring;
            this.descriptor = descriptor;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            String path = req.getServletPath();
            int slash = path.lastIndexOf('/');
            Descriptor.Action action = descriptor.action(path.substring(0, slash), path.substring(slash + 1, path.length() - ".action".length()));
            if (action == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Only this namespace check guards an action in this stub, while Confluence also runs
            // its action interceptors, such as the XSRF token check, before the action runs.
            if (action.namespace().startsWith("/admin") && !SignIn.isAdmin()) {
                resp.sendError(HttpServletResponse.SC_FORBIDDEN, "You are not permitted to perform this action.");
                return;
            }
            try {
                Object instance = Host.create(spring, Class.forName(action.className()));
                if (instance instanceof ConfluenceActionSupport support) {
                    support.setPermissionManager(Services.get(PermissionManager.class));
                }
                bind(instance, req.getParameterMap());
                // Only execute() is called in this stub, while a Struts action mapping in the host
                // may name another method to run.
                String result = (String) instance.getClass().getMethod("execute").invoke(instance);
                if (result == null || resp.isCommitted()) {
                    return;
                }
                String template = action.results().get(result);
                if (template == null) {
                    resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "No template for result " + result);
                    return;
                }
                Map<String, Object> velocity = new HashMap<>();
                velocity.put("action", instance);
                velocity.put("req", req);
                resp.setContentType("text/html;charset=utf-8");
                Services.get(TemplateRenderer.class).render(template, velocity, resp.getWriter());
            } catch (ReflectiveOperationException e) {
                throw new ServletException(e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    /** Sets each request parameter through the action's setter, converting text to the setter's type. */
    public static void bind(Object target, Map<String, String[]> parameters) {
        for (Map.Entry<String, String[]> parameter : parameters.entrySet()) {
            String name = parameter.getKey();
            if (name.isEmpty()) {
                continue;
            }
            // Only a top-level setter is matched, so a dotted name such as user.name sets nothing
            // here, while the host's OGNL-based binding walks into nested properties.
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    try {
                        Object value = convert(method.getParameterTypes()[0], parameter.getValue());
                        if (value != null) {
                            method.invoke(target, value);
                        }
                    } catch (ReflectiveOperationException | RuntimeException e) {
                        // a value that does not convert is left unset, as the host's parameter binding does
                    }
                    break;
                }
            }
        }
    }

    private static Object convert(Class<?> type, String[] values) {
        String value = values.length == 0 ? null : values[0];
        if (type == String[].class) {
            return values;
        }
        if (value == null) {
            return null;
        }
        if (type == String.class || type == Object.class) {
            return value;
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(value.equals("on") || Boolean.parseBoolean(value));
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value.trim());
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(value.trim());
        }
        if (type == java.util.List.class) {
            return new java.util.ArrayList<>(java.util.Arrays.asList(values));
        }
        // Any other parameter type is left unset in this stub, while the host's type conversion
        // also handles further types such as enums and dates.
        return null;
    }
}
