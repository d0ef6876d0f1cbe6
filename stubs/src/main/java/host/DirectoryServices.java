// Stand-in for the host application: creates the directory store from the seed and registers the Crowd services on it.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.permission.PermissionManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class DirectoryServices {

    private static final String SEED = "/host/seed.json";

    /** The application names that map to every directory (Crowd's own, and Confluence as a Crowd client). */
    private static final List<String> APPLICATIONS = List.of("crowd", "confluence");

    private static volatile DirectoryStore store;

    private DirectoryServices() {
    }

    /**
     * Creates the store from the seed and registers it with CrowdService, CrowdDirectoryService,
     * DirectoryManager, ApplicationManager, Crowd's PermissionManager and DirectoryInstanceLoader.
     */
    public static void register() {
        DirectoryStore created = new DirectoryStore();
        seed(created);
        store = created;
        Services.put(DirectoryStore.class, created);
        Services.put(CrowdService.class, new CrowdEmbeddedService(created));
        Services.put(CrowdDirectoryService.class, new DirectorySynchronisation(created));
        Services.put(DirectoryManager.class, new CrowdDirectoryManager(created));
        // An unknown application name gives null here, unlike Crowd's ApplicationManager, which
        // throws ApplicationNotFoundException.
        Services.put(ApplicationManager.class, name -> APPLICATIONS.contains(name) ? new AllDirectories(created) : null);
        Services.put(PermissionManager.class, new PermissionManager() {
        });
        Services.put(DirectoryInstanceLoader.class, directory -> new StoreRemoteDirectory(created, directory.getId()));
    }

    /** The store created by {@link #register()}. */
    public static DirectoryStore store() {
        if (store == null) {
            throw new IllegalStateException("DirectoryServices.register() has not run");
        }
        return store;
    }

    private static void seed(DirectoryStore target) {
        try (InputStream in = DirectoryServices.class.getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IllegalStateException("Missing seed " + SEED);
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                long now = System.currentTimeMillis();
                for (JsonElement d : root.getAsJsonArray("directories")) {
                    JsonObject dir = d.getAsJsonObject();
                    long id = dir.get("id").getAsLong();
                    Map<String, String> attributes = new LinkedHashMap<>();
                    if (dir.has("attributes")) {
                        dir.getAsJsonObject("attributes").entrySet().forEach(e -> attributes.put(e.getKey(), e.getValue().getAsString()));
                    }
                    boolean readOnly = dir.has("readOnly") && dir.get("readOnly").getAsBoolean();
                    target.addDirectory(id, dir.get("name").getAsString(), DirectoryType.valueOf(dir.get("type").getAsString()),
                            !dir.has("active") || dir.get("active").getAsBoolean(),
                            readOnly ? EnumSet.noneOf(OperationType.class) : EnumSet.allOf(OperationType.class), attributes);
                    for (JsonElement g : dir.getAsJsonArray("groups")) {
                        target.addGroup(id, g.getAsString());
                    }
                    for (JsonElement u : dir.getAsJsonArray("users")) {
                        JsonObject user = u.getAsJsonObject();
                        String name = user.get("name").getAsString();
                        UserTemplate template = new UserTemplate(name, id);
                        template.setDisplayName(user.get("displayName").getAsString());
                        template.setEmailAddress(user.get("email").getAsString());
                        template.setActive(user.get("active").getAsBoolean());
                        Date created = new Date(now - TimeUnit.DAYS.toMillis(user.get("createdDaysAgo").getAsLong()));
                        target.addUser(id, template, user.has("password") ? user.get("password").getAsString() : null, created);
                        if (user.has("lastLoginDaysAgo")) {
                            long lastLogin = now - TimeUnit.DAYS.toMillis(user.get("lastLoginDaysAgo").getAsLong());
                            target.setUserAttribute(id, name, DirectoryStore.LAST_AUTHENTICATED, String.valueOf(lastLogin));
                        }
                        for (JsonElement g : user.getAsJsonArray("groups")) {
                            target.addMembership(id, name, g.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read seed " + SEED, e);
        } catch (Exception e) {
            throw new IllegalStateException("Bad seed " + SEED + ": " + e.getMessage(), e);
        }
    }

    /** Directory synchronisation: the in-memory store is its own source, so there is nothing to fetch. */
    private static final class DirectorySynchronisation implements CrowdDirectoryService {

        private final DirectoryStore store;

        DirectorySynchronisation(DirectoryStore store) {
            this.store = store;
        }

        @Override
        public Directory findDirectoryById(long directoryId) {
            try {
                return store.directory(directoryId);
            } catch (DirectoryNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean synchroniseDirectory(long directoryId) {
            // No synchronisation takes place: the result only tells whether the directory exists.
            return findDirectoryById(directoryId) != null;
        }
    }

    /** An application mapped to every directory of the store, in order. */
    private static final class AllDirectories implements Application {

        private final DirectoryStore store;

        AllDirectories(DirectoryStore store) {
            this.store = store;
        }

        @Override
        public List<ApplicationDirectoryMapping> getApplicationDirectoryMappings() {
            List<ApplicationDirectoryMapping> mappings = new ArrayList<>();
            for (Directory directory : store.directories()) {
                mappings.add(() -> directory);
            }
            return mappings;
        }
    }

    /** One directory of the store read on its own. */
    private static final class StoreRemoteDirectory implements RemoteDirectory {

        private final DirectoryStore store;
        private final long directoryId;

        StoreRemoteDirectory(DirectoryStore store, long directoryId) {
            this.store = store;
            this.directoryId = directoryId;
        }

        @Override
        public <T> List<T> searchUsers(EntityQuery<T> query) throws OperationFailedException {
            try {
                // Reads the in-memory records directly, where a Crowd RemoteDirectory queries its
                // external source, such as the Crowd server's REST API for a CROWD directory.
                return store.search(directoryId, query);
            } catch (DirectoryNotFoundException e) {
                throw new OperationFailedException(e.getMessage());
            }
        }
    }
}
