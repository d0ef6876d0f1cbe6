/*
 * Serves a per-user CSV export that a background job writes into the JVM temp directory, finishing
 * with a ".done" marker file. A request whose check parameter contains "true" only polls, getting
 * 200 once the marker exists and 204 before. Any other request gets 404 until both files exist,
 * then the CSV is streamed as an attachment and both files are deleted, so each finished export
 * downloads once.
 */
package com.lanvirio.usermanagement.servlet;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadExportServlet extends HttpServlet {


    private static Logger LOGGER = LoggerFactory.getLogger(com.lanvirio.usermanagement.servlet.DownloadExportServlet.class) ;

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        LOGGER.info("Initiating user list download process.");

    // A null remote user becomes an empty string, so the path is export_.csv rather than
    // export_null.csv.
    String username = StringUtils.defaultString(request.getRemoteUser());

    File exportFile = new File(System.getProperty("java.io.tmpdir"), "export_" + username + ".csv");
    // The marker path is the CSV path plus ".done", for example export_u1.csv.done, and must match
    // the name the export job creates.
    File doneMarker = new File(exportFile.getAbsolutePath() + ".done");

    String isCheck = request.getParameter("check");

    // containsIgnoreCase matches substrings, so values such as "TRUE" or "istrue" also select the
    // polling branch.
    if (StringUtils.isNoneBlank(isCheck) && StringUtils.containsIgnoreCase(isCheck, "true")) {
        if (doneMarker.exists()) {
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
        return;
    }

    // The CSV already exists while rows are still being written; only the marker shows the job has
    // finished.
    if (!exportFile.exists() || !doneMarker.exists()) {
        // The export file hasn't been completely written yet. Return appropriate status.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        response.getWriter().write("Export not ready yet. Please try again later.");
        return;
    }

    response.setContentType("text/csv");
    response.setHeader("Content-Disposition", "attachment; filename=CrowdUserList.csv");
    // This asks a proxy such as nginx not to buffer the stream, and the next three headers keep
    // clients from caching one user's export.
    response.setHeader("X-Accel-Buffering", "no");
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);

    try (OutputStream out = response.getOutputStream()) {
        Files.copy(exportFile.toPath(), out);
        out.flush();
        LOGGER.info("Export file successfully sent to user: {}", username);
    } catch (IOException e) {
        LOGGER.error("Error sending export file for user: {}", username, e);
        // Once streamed bytes have committed the response, the status can no longer change, so
        // only a log entry remains.
        if (!response.isCommitted()) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Failed to download file.");
        }
    } finally {
        // Both files are removed even when copying failed, so a failed download needs a fresh
        // export.
        boolean deletedFile = exportFile.delete();
        boolean deletedMarker = doneMarker.delete();
        LOGGER.debug("Cleanup - export file deleted: {}, marker deleted: {}", deletedFile, deletedMarker);
    }
}



}
