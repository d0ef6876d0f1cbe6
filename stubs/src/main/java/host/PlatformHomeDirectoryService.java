// Stand-in for the host application: Crowd's home directory service, naming the local home folder.
package host;

import com.atlassian.crowd.service.HomeDirectoryService;

import java.nio.file.Path;

public class PlatformHomeDirectoryService implements HomeDirectoryService {

    private final Path home;

    public PlatformHomeDirectoryService(Path home) {
        this.home = home;
    }

    /** The home folder; it holds logs/atlassian-crowd.log. */
    @Override
    public String getLocalHome() {
        return home.toString();
    }
}
