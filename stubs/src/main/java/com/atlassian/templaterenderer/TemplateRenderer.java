// Stand-in for the Atlassian host API (atlassian-template-renderer): only the members this plug-in calls.
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {

    /** Renders the classpath template (e.g. "/templates/x.vm") with the context into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
