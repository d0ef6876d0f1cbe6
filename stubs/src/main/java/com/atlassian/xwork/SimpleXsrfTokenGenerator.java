// Stand-in for the Atlassian host API: a token kept in the HTTP session, made once per session.
package com.atlassian.xwork;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SimpleXsrfTokenGenerator implements XsrfTokenGenerator {

    private static final String TOKEN_KEY = "atlassian.xsrf.token";

    @Override
    public String generateToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        String token = (String) session.getAttribute(TOKEN_KEY);
        if (token == null) {
            token = UUID.randomUUID().toString();
            session.setAttribute(TOKEN_KEY, token);
        }
        return token;
    }

    /** True when the token is the one kept in the request's session. */
    @Override
    public boolean validateToken(HttpServletRequest request, String token) {
        HttpSession session = request.getSession(false);
        return token != null && session != null && token.equals(session.getAttribute(TOKEN_KEY));
    }
}
