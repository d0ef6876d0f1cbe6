// Stand-in for the host application: the TemplateRenderer, a Velocity 2 engine over classpath templates.
package host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Renders Velocity templates loaded from the classpath and read as UTF-8, copying any non-null map
 * into a fresh context, then merging into the writer and flushing it.
 */
public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine;

    public VelocityTemplateRenderer() {
        Properties properties = new Properties();
        properties.setProperty(RuntimeConstants.RESOURCE_LOADERS, "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        properties.setProperty(RuntimeConstants.INPUT_ENCODING, StandardCharsets.UTF_8.name());
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        // Template names are classpath paths written from the root ("/templates/x.vm").
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        Template template = engine.getTemplate(name, StandardCharsets.UTF_8.name());
        VelocityContext velocityContext = new VelocityContext();
        if (context != null) {
            context.forEach(velocityContext::put);
        }
        template.merge(velocityContext, writer);
        writer.flush();
    }
}
