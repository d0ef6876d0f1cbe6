// Stand-in for the Atlassian host API: reads the one uploaded file of the current multipart request.
package com.atlassian.xwork;

import com.atlassian.core.filters.ServletContextThreadLocal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

public final class FileUploadUtils {

    private FileUploadUtils() {
    }

    /** The first chosen file of the current request; its file is null when no file was chosen. */
    public static UploadedFile getSingleUploadedFile() {
        HttpServletRequest request = ServletContextThreadLocal.getRequest();
        String contentType = request == null ? null : request.getContentType();
        if (contentType == null || !contentType.startsWith("multipart/")) {
            return new UploadedFile(null);
        }
        try {
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() == null || part.getSubmittedFileName().isEmpty()) {
                    continue;
                }
                File file = File.createTempFile("upload", ".tmp");
                file.deleteOnExit();
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                return new UploadedFile(file);
            }
            return new UploadedFile(null);
        } catch (IOException | ServletException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static class UploadedFile {
        private final File file;

        public UploadedFile(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }
    }
}
