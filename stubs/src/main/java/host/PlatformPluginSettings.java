// Stand-in for the host application: SAL plug-in settings held in memory.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** One global settings store; values are stored and handed out as copies, as SAL does. */
public class PlatformPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return copy(values.get(key));
    }

    @Override
    public Object put(String key, Object value) {
        if (key == null) {
            throw new IllegalArgumentException("key must not be null");
        }
        if (value == null) {
            return copy(values.remove(key));
        }
        return copy(values.put(key, copy(value)));
    }

    private static Object copy(Object value) {
        if (value == null || value instanceof String) {
            return value;
        }
        if (value instanceof Properties) {
            Properties copy = new Properties();
            copy.putAll((Properties) value);
            return copy;
        }
        // Only the container type is checked: list elements and map entries are copied as they
        // are, although SAL's contract limits them to strings.
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        if (value instanceof Map) {
            return new HashMap<>((Map<?, ?>) value);
        }
        throw new IllegalArgumentException("Plugin settings take String, List, Map or Properties, not "
                + value.getClass().getName());
    }
}
