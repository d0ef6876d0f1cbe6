// Stand-in for the host application: SAL web sudo. The host's sign-in is the sudo session.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserRole;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** A request made by a signed-in user counts as a web sudo request; any other is sent to sign in. */
public class PlatformWebSudoManager implements WebSudoManager {

    private final LoginUriProvider loginUriProvider;

    public PlatformWebSudoManager(LoginUriProvider loginUriProvider) {
        this.loginUriProvider = loginUriProvider;
    }

    @Override
    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (AuthenticatedUserThreadLocal.get() == null) {
            throw new WebSudoSessionException("No signed-in session for " + request.getRequestURI());
        }
    }

    @Override
    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        StringBuffer url = request.getRequestURL();
        if (request.getQueryString() != null) {
            url.append('?').append(request.getQueryString());
        }
        try {
            response.sendRedirect(loginUriProvider.getLoginUriForRole(URI.create(url.toString()), UserRole.ADMIN).toASCIIString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
