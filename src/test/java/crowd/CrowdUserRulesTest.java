/*
 * Runs CommonUserUtils.doActionOnUser against the host's directory store and checks which idle
 * users it deactivates, mails, strips of groups and records in the audit log. Each test builds
 * users with back-dated login attributes through createUser, sets the plug-in settings, runs the
 * action once, and then reads directory state, received mail and audit entries. setUp takes a
 * snapshot of every setting and of each existing user's active flag. tearDown deletes the users
 * and groups held in the users and groups fields and restores both snapshots, so a test must
 * register what it creates through user and group.
 */
package crowd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.crowd.model.user.UserTemplate;
import com.lanvirio.usermanagement.confluence.common.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import host.DirectoryServices;
import host.DirectoryStore;
import host.PlatformServices;
import host.TestHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules behind the Crowd licence check, through 001's CommonUserUtils as the host wires it. */
class CrowdUserRulesTest {

    /**
     * Id of the internal directory where the fixtures create users and groups, and where active
     * and the group removal in tearDown look them up.
     */
    static final long DIRECTORY = 1L;

    /**
     * Names a test created. tearDown looks up each user's own directory, so a user added to
     * another directory can be listed here too.
     */
    private final List<String> users = new ArrayList<>();
    private final List<String> groups = new ArrayList<>();
    private Map<String, Object> savedSettings;
    /**
     * Active flag of each user present before the test, keyed as directoryId/name so equal names
     * in different directories stay apart; tearDown only restores users found here.
     */
    private Map<String, Boolean> savedActive;
    private UserManagementPluginSettings settings;
    private CommonUserUtils utils;

    @BeforeEach
    void setUp() {
        utils = TestHost.bean(CommonUserUtils.class);
        settings = TestHost.bean(UserManagementPluginSettings.class);
        savedSettings = TestHost.saveSettings();
        savedActive = new HashMap<>();
        utils.getAllUsers("", false, false, 0L, 0).forEach(u -> savedActive.put(u.getDirectoryId() + "/" + u.getName(), u.isActive()));
        // Baseline for every test: a 1000-day limit for users who signed in and for those who
        // never did, and no mail unless a test turns it on. Tests override only what they check.
        settings.setNumberOfDays(1000);
        settings.setNumberofDaysAfterUserCreation(1000);
        settings.setMailNotification(false);
        settings.setStart_date_lastLoginTime("1970-01-01");
        settings.setEnd_date_lastLoginTime("");
    }

    @AfterEach
    void tearDown() throws Exception {
        DirectoryStore store = DirectoryServices.store();
        for (String user : users) {
            // Looked up by name rather than with DIRECTORY, because i6a-remote lives in the
            // read-only directory.
            store.removeUser(store.user(user).getDirectoryId(), user);
        }
        for (String group : groups) {
            store.removeGroup(DIRECTORY, group);
        }
        // Runs after the deletions, so the test's own users are gone and only users from the
        // snapshot can differ; any user whose flag the action changed is switched back.
        for (UserTemplate u : utils.getAllUsers("", false, false, 0L, 0)) {
            Boolean active = savedActive.get(u.getDirectoryId() + "/" + u.getName());
            if (active != null && active != u.isActive()) {
                store.setActive(u.getDirectoryId(), u.getName(), active);
            }
        }
        // Done last, and also restores the audit logs the test added to.
        TestHost.restoreSettings(savedSettings);
    }

    @Test
    void deactivationWarnsAndDeactivatesOnlyIdleUsersOutsideTheExclusions() throws Exception {
        // Days since last sign-in, against the 1000-day limit: old and twin (1500) and the
        // never-signed-in user are past it, warned (995) is only within the mail period, and
        // recent (10) is well inside. excluded, guarded and chief are past it but are spared by
        // the user list, the excluded group and administrator membership.
        user("i6a-old", 1500L);
        user("i6a-twin", 1500L);
        user("i6a-warned", 995L);
        user("i6a-recent", 10L);
        user("i6a-excluded", 1400L);
        user("i6a-guarded", 1300L, group("i6a-keep"));
        user("i6a-chief", 1200L, "crowd-administrators");
        user("i6a-never", null);
        settings.setExcludeUsersList(List.of("i6a-excluded"));
        settings.setExcludeGroups(new ArrayList<>(List.of("i6a-keep")));
        settings.setAutoDeactivateNeverLoggedInUser(true);
        settings.setMailNotification(true);
        settings.setMailPeriod("7");
        settings.setSubText("i6a reminder");
        settings.setMailText("Hello $$username$$, you have not signed in since $$last-login-date$$; after $$days$$ days you lose access.");
        settings.setActionOnUser("autoDeactivateUser");
        // i6a-twin last signed in at the very millisecond of i6a-old.
        DirectoryStore store = DirectoryServices.store();
        // Copies the exact stored value so two users share one timestamp. Both must still be
        // deactivated and audited, so equal login times may not merge users into one.
        store.setUserAttribute(DIRECTORY, "i6a-twin", DirectoryStore.LAST_AUTHENTICATED, store.user(DIRECTORY, "i6a-old").getValue(DirectoryStore.LAST_AUTHENTICATED));
        // An idle user of the read-only directory cannot be deactivated, so no success is audited for it.
        long readOnly = store.crowdDirectoryId();
        store.addUser(readOnly, new UserTemplate("i6a-remote", readOnly), "i6a-remote");
        // Login time 0 makes this the idlest user of all. It is listed in users so tearDown
        // removes it from its own directory.
        store.setUserAttribute(readOnly, "i6a-remote", DirectoryStore.LAST_AUTHENTICATED, "0");
        users.add("i6a-remote");

        // One pass. The directory changes are asserted straight after it, while the mails are
        // awaited below.
        utils.doActionOnUser();

        assertFalse(active("i6a-old"));
        assertFalse(active("i6a-twin"));
        assertFalse(active("i6a-never"));
        for (String kept : List.of("i6a-warned", "i6a-recent", "i6a-excluded", "i6a-guarded", "i6a-chief", "bob")) {
            assertTrue(active(kept), kept);
        }
        // Mailed: idle within the 7 mail days before the 1000 (995 days), and never signed in; not the recent or spared.
        TestHost.waitFor(() -> !mailsTo("i6a-warned").isEmpty() && !mailsTo("i6a-never").isEmpty());
        MimeMessage mail = mailsTo("i6a-warned").get(0);
        assertEquals("i6a reminder", mail.getSubject());
        String body = String.valueOf(mail.getContent());
        // $$username$$ becomes the display name that createUser sets, and $$days$$ becomes the
        // 1000-day limit; the last-login date is not checked.
        assertTrue(body.startsWith("Hello i6a-warned Tester,") && body.contains("after 1000 days"), body);
        // The never-signed-in user gets a text other than the configured one, so only its fixed
        // phrase with the limit is checked.
        assertTrue(String.valueOf(mailsTo("i6a-never").get(0).getContent()).contains("inactivity in the last 1000 days"));
        // Absence cannot be polled for, so this pause gives any late mail to a spared user time to
        // arrive before it is ruled out.
        TimeUnit.MILLISECONDS.sleep(500);
        for (String spared : List.of("i6a-recent", "i6a-excluded", "i6a-guarded", "i6a-chief")) {
            assertTrue(mailsTo(spared).isEmpty(), spared);
        }
        // i6a-remote must be absent even though it is the idlest user.
        assertEquals(List.of("i6a-never", "i6a-old", "i6a-twin"), audited("User Deactivated"));
    }

    @Test
    void groupRemovalAndDeactivationTakeListedAndPatternGroupsFromIdleMembers() throws Exception {
        String team = group("i6a-team");
        String pattern = group("i6a-rx1");
        // Only i6a-old is in both groups, which yields its two removal entries at the end.
        user("i6a-old", 1500L, team, pattern);
        user("i6a-recent", 10L, team);
        user("i6a-excluded", 1400L, team);
        user("i6a-never", null, team);
        settings.setExcludeUsersList(List.of("i6a-excluded"));
        settings.setAutoRemoveGroups(new ArrayList<>(List.of(team)));
        settings.setEnableRegexForGroups(true);
        // The pattern differs in case from the group name i6a-rx1, so the test expects group
        // matching to ignore case.
        settings.setRegexPattenForGroups("^i6a-RX");
        settings.setAutoDeactivateNeverLoggedInUser(true);
        settings.setActionOnUser("removeGroupsAndAutoDeactivate");

        utils.doActionOnUser();

        DirectoryStore store = DirectoryServices.store();
        assertFalse(store.isDirectMember(DIRECTORY, "i6a-old", team));
        assertFalse(store.isDirectMember(DIRECTORY, "i6a-old", pattern));
        assertFalse(store.isDirectMember(DIRECTORY, "i6a-never", team));
        assertTrue(store.isDirectMember(DIRECTORY, "i6a-recent", team));
        assertTrue(store.isDirectMember(DIRECTORY, "i6a-excluded", team));
        assertFalse(active("i6a-old"));
        assertFalse(active("i6a-never"));
        assertTrue(active("i6a-recent"));
        assertTrue(active("i6a-excluded"));
        // One entry per group removed: two for i6a-old (team and pattern) and one for i6a-never
        // (team). The recent and excluded users keep their groups.
        assertEquals(List.of("i6a-never", "i6a-old", "i6a-old"), audited("Removed from Group"));
    }

    /** The users of this test's audit entries for the action, sorted. */
    private List<String> audited(String action) {
        // Audit logs are stored as JSON strings. The i6a- filter drops entries about other users,
        // and duplicates are kept so that counts per user can be asserted.
        return settings.getAuditLogs().stream().map(JSONObject::new)
                .filter(entry -> entry.getString("action").equals(action) && entry.getString("username").startsWith("i6a-"))
                .map(entry -> entry.getString("username")).sorted().toList();
    }

    // ---- fixtures, also used by CrowdPagesTest ----

    /**
     * A user of the internal directory, last signed in the given days ago (null: never, created that long ago).
     */
    void user(String name, Long lastLoginDaysAgo, String... memberOf) throws Exception {
        // Always created active and registered for tearDown. createUser registers nothing, so its
        // callers must remove the user themselves.
        createUser(name, lastLoginDaysAgo, true, memberOf);
        users.add(name);
    }

    /**
     * Created in DIRECTORY and registered for removal. It returns the name so the name can be
     * passed straight to user as a group.
     */
    String group(String name) throws Exception {
        DirectoryServices.store().addGroup(DIRECTORY, name);
        groups.add(name);
        return name;
    }

    static void createUser(String name, Long lastLoginDaysAgo, boolean active, String... memberOf) throws Exception {
        DirectoryStore store = DirectoryServices.store();
        UserTemplate template = new UserTemplate(name, DIRECTORY);
        template.setDisplayName(name + " Tester");
        template.setEmailAddress(name + "@example.com");
        template.setActive(active);
        store.addUser(DIRECTORY, template, name);
        // A null age still gets a date: 1500 days is written to the password-changed attribute, so
        // the account looks created that long ago but has no last-login value. Example: user("x",
        // 10L) writes now minus 864,000,000 ms as the last login.
        long days = lastLoginDaysAgo == null ? 1500L : lastLoginDaysAgo;
        String then = String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        store.setUserAttribute(DIRECTORY, name, lastLoginDaysAgo == null ? DirectoryStore.PASSWORD_LAST_CHANGED : DirectoryStore.LAST_AUTHENTICATED, then);
        // Groups made by group() exist at this point; any other name must already be in the
        // directory.
        for (String group : memberOf) {
            store.addMembership(DIRECTORY, name, group);
        }
    }

    static boolean active(String name) throws Exception {
        // Reads the internal directory only, so a user of another directory is not found here.
        return DirectoryServices.store().user(DIRECTORY, name).isActive();
    }

    static List<MimeMessage> mailsTo(String name) {
        List<MimeMessage> found = new ArrayList<>();
        // Only the first To recipient is compared, against the address createUser gives the user.
        for (MimeMessage message : PlatformServices.greenMail().getReceivedMessages()) {
            try {
                if (String.valueOf(message.getRecipients(Message.RecipientType.TO)[0]).equals(name + "@example.com")) {
                    found.add(message);
                }
            } catch (MessagingException e) {
                // Rethrown unchecked so callers need not declare it; inside waitFor it then counts
                // as not yet met.
                throw new IllegalStateException(e);
            }
        }
        return found;
    }


}
