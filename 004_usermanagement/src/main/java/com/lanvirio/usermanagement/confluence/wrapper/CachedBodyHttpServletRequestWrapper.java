package com.lanvirio.usermanagement.confluence.wrapper;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps a copy of the request body taken when it is wrapped; each getInputStream or getReader
 * call starts again at the beginning of that copy, as in RestReadingServletRequest.
 */
public class CachedBodyHttpServletRequestWrapper extends RestReadingServletRequest {

    public CachedBodyHttpServletRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
    }
}
