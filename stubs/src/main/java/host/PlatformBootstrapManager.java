// Stand-in for the host application: Confluence's bootstrap manager, naming the local home folder.
package host;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.nio.file.Path;

public class PlatformBootstrapManager implements BootstrapManager {

    private final Path localHome;

    public PlatformBootstrapManager(Path localHome) {
        this.localHome = localHome;
    }

    @Override
    public File getLocalHome() {
        return localHome.toFile();
    }
}
