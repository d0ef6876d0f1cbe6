// Stand-in for the host application: Crowd's i18n helper. The host has no text bundle, so a key reads as itself.
package host;

import com.atlassian.crowd.util.I18nHelper;

public class PlatformI18nHelper implements I18nHelper {

    @Override
    public String getText(String key) {
        return key;
    }
}
