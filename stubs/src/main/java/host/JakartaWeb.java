// Stand-in for the Crowd host's web layer (jakarta, Jetty ee10 context at /crowd): sets the signed-in
// user and the Struts ActionContext (with a multipart wrapper for uploads), serves Crowd's sign-in
// endpoints and the REST calls that change users of the read-only Crowd directory, and runs the
// plug-in's jakarta servlets and filters from its descriptor.
package host;

import com.atlassian.crowd.exception.MembershipAlreadyExistsException;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.struts2.ActionContext;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.apache.struts2.locale.LocaleProvider;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.json.JSONObject;
import org.springframework.context.ApplicationContext;

public final class JakartaWeb {

    private JakartaWeb() {
    }

    public static ServletContextHandler context(ApplicationContext spring, Descriptor descriptor, String uploadDir) throws Exception {
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/crowd");
        context.addFilter(new FilterHolder(new HostFilter(uploadDir)), "/*", EnumSet.of(DispatcherType.REQUEST));
        for (Descriptor.WebModule module : descriptor.filters) {
            Class<?> type = Class.forName(module.className());
            if (Filter.class.isAssignableFrom(type)) {
                // 001's MoLoginFilter also has a no-argument constructor: Host.create takes the greediest.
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
                for (String pattern : module.urlPatterns()) {
                    context.addServlet(holder, "/plugins/servlet" + pattern);
                }
            }
        }
        context.addServlet(new ServletHolder(new LoginServlet()), "/rest/tsv/1.0/authenticate");
        context.addServlet(new ServletHolder(new LoginServlet()), "/rest/usermanagement/1/authentication");
        context.addServlet(new ServletHolder(new CrowdRestServlet()), "/rest/usermanagement/1/*");
        return context;
    }

    /** Sets the signed-in user (HTTP Basic or the session) and the Struts ActionContext of the request. */
    static class HostFilter implements Filter {
        private final String uploadDir;

        HostFilter(String uploadDir) {
            this.uploadDir = uploadDir;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest req = (HttpServletRequest) request;
            String user = SignIn.basic(req.getHeader("Authorization"));
            if (user == null && req.getSession(false) != null) {
                user = (String) req.getSession(false).getAttribute(SignIn.SESSION_USER);
            }
            SignIn.enter(user);
            PlatformApplicationProperties.CONTEXT.set("/crowd");
            String signedIn = user;
            // As the Crowd host's security layer does, the request names the signed-in user.
            HttpServletRequest actionRequest = user == null ? req : new HttpServletRequestWrapper(req) {
                @Override
                public String getRemoteUser() {
                    return signedIn;
                }
            };
            if (req.getContentType() != null && req.getContentType().startsWith("multipart/form-data")) {
                JakartaMultiPartRequest multiPart = new JakartaMultiPartRequest();
                multiPart.setMaxSize("104857600");
                multiPart.setMaxFiles("16");
                multiPart.setMaxFileSize("104857600");
                multiPart.setMaxSizeOfFiles("104857600");
                multiPart.setMaxStringLength("65536");
                multiPart.setDefaultEncoding("UTF-8");
                actionRequest = new MultiPartRequestWrapper(multiPart, actionRequest, uploadDir, new HostLocale());
            }
            ActionContext.of().withServletRequest(actionRequest).withServletResponse((HttpServletResponse) response).bind();
            try {
                chain.doFilter(actionRequest, response);
            } finally {
                ActionContext.clear();
                PlatformApplicationProperties.CONTEXT.remove();
                SignIn.leave();
            }
        }
    }

    /** The locale of the upload wrapper's messages. */
    static class HostLocale implements LocaleProvider {
        @Override
        public Locale getLocale() {
            return Locale.getDefault();
        }

        @Override
        public boolean isValidLocaleString(String localeStr) {
            return localeStr != null && !localeStr.isBlank();
        }

        @Override
        public boolean isValidLocale(Locale locale) {
            return locale != null;
        }
    }

    /** Crowd's sign-in: JSON at /rest/tsv/1.0/authenticate, an XML password with ?username= at /rest/usermanagement/1/authentication. */
    static class LoginServlet extends HttpServlet {
        private static final Pattern PASSWORD = Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL);

        @Override
        protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String user;
            // Crowd's /rest/usermanagement/1/authentication answers only a caller that signs in as
            // an application and returns the full user entity, while this stub checks no
            // application credentials and returns just the name.
            if (req.getRequestURI().endsWith("/authentication")) {
                Matcher password = PASSWORD.matcher(body);
                user = SignIn.authenticate(req.getParameter("username"), password.find() ? password.group(1) : null);
            } else {
                JSONObject json = new JSONObject(body);
                user = SignIn.authenticate(json.optString("username", null), json.optString("password", null));
            }
            if (user == null) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Incorrect username or password.");
                return;
            }
            // Keeping the user in the session signs the browser in as well, which Crowd's REST
            // authentication resource does not do.
            req.getSession(true).setAttribute(SignIn.SESSION_USER, user);
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(new JSONObject().put("name", user).toString());
        }
    }

    /**
     * Crowd's user-management REST calls that the plug-in makes for the read-only Crowd directory:
     * PUT user (active flag), DELETE user/group/direct, POST group/user/direct. The caller signs in
     * with the directory's application name and password.
     */
    static class CrowdRestServlet extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            DirectoryStore store = DirectoryServices.store();
            if (!applicationSignedIn(store, req.getHeader("Authorization"))) {
                resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            long directoryId = store.crowdDirectoryId();
            String path = req.getPathInfo() == null ? "" : req.getPathInfo();
            try {
                if (path.equals("/user") && req.getMethod().equals("PUT")) {
                    JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    // Crowd's PUT /user takes the whole user in its body and updates all of its
                    // fields, while this stub reads only the active flag and treats a missing flag
                    // as true.
                    store.setActive(directoryId, req.getParameter("username"), body.optBoolean("active", true));
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                } else if (path.equals("/user/group/direct") && req.getMethod().equals("DELETE")) {
                    store.removeMembership(directoryId, req.getParameter("username"), req.getParameter("groupname"));
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                } else if (path.equals("/group/user/direct") && req.getMethod().equals("POST")) {
                    JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                    store.addMembership(directoryId, body.getString("name"), req.getParameter("groupname"));
                    resp.setStatus(HttpServletResponse.SC_CREATED);
                } else {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (MembershipAlreadyExistsException e) {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
            } catch (Exception e) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            }
        }

        private static boolean applicationSignedIn(DirectoryStore store, String authorization) {
            String pair = SignIn.credentials(authorization);
            try {
                java.util.Map<String, String> attributes = store.directory(store.crowdDirectoryId()).getAttributes();
                return pair != null && pair.equals(attributes.get("application.name") + ":" + attributes.get("application.password"));
            } catch (Exception e) {
                return false;
            }
        }
    }
}
