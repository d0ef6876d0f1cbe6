// Stand-in for the host application: reads the plug-in descriptor (atlassian-plugin.xml) into the
// modules the host serves: servlets, servlet filters, web actions, components and the i18n bundle.
package host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Descriptor {

    /** A servlet or servlet-filter module: its class and the URL patterns it is mapped to. */
    public record WebModule(String key, String className, List<String> urlPatterns) {
    }

    /** A web action: namespace, name, class and the template of each result. */
    public record Action(String namespace, String name, String className, Map<String, String> results) {
    }

    public final List<WebModule> servlets = new ArrayList<>();
    public final List<WebModule> filters = new ArrayList<>();
    public final List<Action> actions = new ArrayList<>();
    public final List<String> components = new ArrayList<>();
    public String i18nLocation;

    public static Descriptor read(String resource) throws Exception {
        Descriptor descriptor = new Descriptor();
        try (InputStream in = Descriptor.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("Plug-in descriptor not found: " + resource);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            for (Element servlet : elements(document.getDocumentElement(), "servlet")) {
                descriptor.servlets.add(webModule(servlet));
            }
            for (Element filter : elements(document.getDocumentElement(), "servlet-filter")) {
                descriptor.filters.add(webModule(filter));
            }
            for (Element component : elements(document.getDocumentElement(), "component")) {
                descriptor.components.add(component.getAttribute("class"));
            }
            for (Element resourceElement : elements(document.getDocumentElement(), "resource")) {
                if ("i18n".equals(resourceElement.getAttribute("type"))) {
                    // When several i18n resources are declared, only the last location is kept,
                    // while the plug-in framework loads every one of them.
                    descriptor.i18nLocation = resourceElement.getAttribute("location");
                }
            }
            for (Element pkg : elements(document.getDocumentElement(), "package")) {
                for (Element action : elements(pkg, "action")) {
                    Map<String, String> results = new LinkedHashMap<>();
                    for (Element result : elements(action, "result")) {
                        // Only each result's name and template text are read; a result's type
                        // attribute is ignored here.
                        results.put(result.getAttribute("name"), result.getTextContent().trim());
                    }
                    descriptor.actions.add(new Action(pkg.getAttribute("namespace"), action.getAttribute("name"),
                            action.getAttribute("class"), results));
                }
            }
        }
        return descriptor;
    }

    public Action action(String namespace, String name) {
        for (Action action : actions) {
            if (action.namespace().equals(namespace) && action.name().equals(name)) {
                return action;
            }
        }
        return null;
    }

    private static WebModule webModule(Element element) {
        List<String> patterns = new ArrayList<>();
        for (Element pattern : elements(element, "url-pattern")) {
            patterns.add(pattern.getTextContent().trim());
        }
        // Init parameters and attributes such as a filter's location or weight are not read,
        // though the plug-in framework applies them.
        return new WebModule(element.getAttribute("key"), element.getAttribute("class"), patterns);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }
}
