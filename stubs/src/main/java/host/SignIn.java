// Stand-in for the host's sign-in: checks a name and password against the in-memory directory and
// sets the signed-in user of the current request. Not a real authentication service.
package host;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class SignIn {

    /** The session attribute holding the signed-in user's name. */
    public static final String SESSION_USER = "host.signed-in-user";

    private SignIn() {
    }

    /** The user's name when the password is right and the account active, else null. */
    public static String authenticate(String username, String password) {
        if (username == null || password == null) {
            return null;
        }
        try {
            User user = Services.get(CrowdService.class).authenticate(username, password);
            return user == null ? null : user.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /** The name carried by an HTTP Basic header, when its password is right. */
    public static String basic(String authorization) {
        String pair = credentials(authorization);
        int colon = pair == null ? -1 : pair.indexOf(':');
        return colon < 0 ? null : authenticate(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** The "name:password" of an HTTP Basic header, or null for another header. */
    static String credentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    }

    public static void enter(String username) {
        AuthenticatedUserThreadLocal.set(username == null ? null : Services.get(UserAccessor.class).getUserByName(username));
    }

    public static void leave() {
        AuthenticatedUserThreadLocal.set(null);
    }

    public static boolean isAdmin() {
        UserManager userManager = Services.get(UserManager.class);
        UserKey key = userManager.getRemoteUserKey();
        return key != null && userManager.isAdmin(key);
    }
}
