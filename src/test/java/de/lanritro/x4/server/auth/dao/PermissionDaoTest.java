/*
 * Runs the user, group, user-group link, process and web app rights DAOs against the H2 permission
 * database bound by TestDataSources. Rows are inserted directly with SQL, and the test then checks
 * what the DAOs find. The database lives for the whole JVM and is shared by every test. Each test
 * therefore uses its own login names, group names and search words, and asserts only on the ids it
 * created, never on table totals.
 */
package de.lanritro.x4.server.auth.dao;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.x4.server.TestDataSources;
import de.lanritro.x4.server.auth.beans.DbProcess;
import de.lanritro.x4.server.auth.beans.DbUserGroup;
import de.lanritro.x4.server.dataaccess.IdObject;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;
import de.lanritro.x4.server.webapp.rightsmanagement.dao.WebappRightsDao;

import java.time.ZonedDateTime;
import java.util.*;
import java.util.stream.Collectors;

import org.dalesbred.Database;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionDaoTest {

    private static Database db;
    private final UserDao users = new UserDao();
    private final GroupDao groups = new GroupDao();

    @BeforeAll
    static void bind() {
        TestDataSources.bind();
        // Fetched only after TestDataSources.bind, so the provider's database is the bound H2 one.
        db = PERMDatabaseProvider.INSTANCE.getDatabase();
    }

    private static int user(String first, String last, String login, String email, boolean active, int deleted) {
        db.update("insert into users (first_name, last_name, login_name, email, active, deleted) values (?, ?, ?, ?, ?, ?)",
                first, last, login, email, active, deleted);
        // The generated id is read back by login name, so login names must be unique across all
        // tests, or findUniqueInt finds more than one row.
        return db.findUniqueInt("select id from users where login_name = ?", login);
    }

    private static int group(String name, String displayName, Boolean isPrivate) {
        db.update("insert into groups (name, display_name, private) values (?, ?, ?)", name, displayName, isPrivate);
        // Same as for users: group names must be unique across tests.
        return db.findUniqueInt("select id from groups where name = ?", name);
    }

    private static Set<Integer> ids(Collection<? extends IdObject<Integer>> rows) {
        // Compares rows by id only, so row order and other columns do not matter.
        return rows.stream().map(IdObject::getId).collect(Collectors.toSet());
    }

    @Test
    void usersAreFoundCaseInsensitivelyOnEveryColumnAndHiddenWhenInactiveOrDeleted() {
        int first = user("xQuA", "L", "u-first", "f@x", true, 0);
        int last = user("F", "Bxquaz", "u-last", "l@x", true, 0);
        int login = user("F", "L", "u-XQUA", "g@x", true, 0);
        int email = user("F", "L", "u-email", "xqua@x", true, 0);
        int inactive = user("xqua", "L", "u-inactive", "i@x", false, 0);
        int deleted = user("xqua", "L", "u-deleted", "d@x", true, 1);

        // "XqUa" matches, ignoring case, in first name, inside last name, in login and in email.
        // The inactive and the deleted user contain it too but are left out.
        assertEquals(Set.of(first, last, login, email), ids(users.searchUsers("XqUa")));
        Set<Integer> all = ids(users.allActiveUsers());
        assertTrue(all.containsAll(Set.of(first, last, login, email)));
        assertFalse(all.contains(inactive) || all.contains(deleted));
        assertEquals("xqua@x", users.selectByLoginName("u-email").orElseThrow().getEmail());
        assertEquals("Bxquaz", users.select(last).orElseThrow().getLastName());
        // Lookup by login name or by id hides inactive and deleted users just as the lists do.
        assertTrue(users.selectByLoginName("u-inactive").isEmpty());
        assertTrue(users.select(inactive).isEmpty());
        assertTrue(users.select(deleted).isEmpty());
    }

    @Test
    void groupsAreFoundCaseInsensitivelyAndHiddenWhenPrivateOrNull() {
        int name = group("g-yWoB", "N", false);
        int display = group("g-display", "Group YWOB", false);
        int hidden = group("g-private-ywob", "P", true);
        // A null private flag counts as private, so this group is hidden.
        int unset = group("g-null-ywob", "Q", null);

        // The private group and the null-flag group also contain "ywob", yet only the two public
        // groups are found.
        assertEquals(Set.of(name, display), ids(groups.searchGroups("ywob")));
        Set<Integer> all = ids(groups.allGroups());
        assertTrue(all.containsAll(Set.of(name, display)));
        assertFalse(all.contains(hidden) || all.contains(unset));
        assertEquals("Group YWOB", groups.selectByName("g-display").orElseThrow().getDisplayName());
        assertEquals("g-yWoB", groups.select(name).orElseThrow().getName());
        assertTrue(groups.selectByName("g-private-ywob").isEmpty());
        assertTrue(groups.select(unset).isEmpty());
    }

    @Test
    void linksOfUserAndGroupIncludeHiddenRows() {
        int member = user("F", "L", "link-member", "m@x", true, 0);
        int gone = user("F", "L", "link-gone", "g@x", false, 1);
        int open = group("link-open", "O", false);
        int hidden = group("link-private", "P", true);
        // Links the member to both groups and the inactive, deleted user to the open group, so the
        // link DAO is tested against rows the user and group DAOs hide.
        db.update("insert into user_group (group_id, user_id) values (?, ?), (?, ?), (?, ?)", open, member, hidden, member, open, gone);
        UserGroupDao links = new UserGroupDao();

        List<DbUserGroup> ofMember = links.selectForUserId(member);
        assertEquals(Set.of(open, hidden), ofMember.stream().map(DbUserGroup::getGroupId).collect(Collectors.toSet()));
        assertEquals(Set.of(member, gone), links.selectForGroupId(open).stream().map(DbUserGroup::getUserId).collect(Collectors.toSet()));
        // A single link is read back by its own id.
        DbUserGroup link = links.select(ofMember.get(0).getId()).orElseThrow();
        assertEquals(member, link.getUserId());
        // An unknown user id gives an empty list, not an error.
        assertTrue(links.selectForUserId(-1).isEmpty());
    }

    @Test
    void deletingUserOrGroupDeletesOnlyItsRightsOfThatType() {
        int u = user("F", "L", "to-delete", "t@x", true, 0);
        int g = group("to-delete", "T", false);
        UUID app = UUID.randomUUID();
        // Crossing the ids shows that deletion matches on both type and id: deleting user u must
        // not remove the group right that carries the number u, and deleting group g must not
        // remove the user right with g.
        List<String> rights = List.of("user:" + u, "group:" + u, "user:" + g, "group:" + g);
        for (String right : rights) {
            String[] parts = right.split(":");
            // The access right stays null, which WebappRights takes to mean access to the web app
            // itself.
            db.update("insert into webapp_rights (type, usergroupid, webapp_project_id) values (?, ?, ?)", parts[0], Integer.valueOf(parts[1]), app);
        }

        users.delete(u);
        groups.delete(g);

        assertEquals(0, db.findUniqueInt("select count(*) from users where id = ?", u));
        assertEquals(0, db.findUniqueInt("select count(*) from groups where id = ?", g));
        List<String> left = WebappRightsDao.INSTANCE.selectWebAppAccessRightsByProjectId(app).stream()
                .map(r -> r.getType() + ":" + r.getUsergroup()).sorted().collect(Collectors.toList());
        // Expected is the four rights minus user:u and group:g, sorted. For u = 5 and g = 3,
        // group:5 and user:3 remain.
        assertEquals(rights.stream().filter(r -> !r.equals("user:" + u) && !r.equals("group:" + g)).sorted().collect(Collectors.toList()), left);
    }

    @Test
    void processIsInsertedReadBackWithItsTimesAndDeleted() {
        ProcessDao dao = new ProcessDao();
        DbProcess process = new DbProcess();
        process.setX4Id("proc-" + UUID.randomUUID());
        process.setX4Pid(42);
        // The start time is given at +02:00 and expected back as 08:15:30.5Z. The round trip must
        // keep the instant and the half second, and return zone Z.
        process.setX4StartTime(ZonedDateTime.parse("2024-03-01T10:15:30.5+02:00"));
        process.setX4ProcessName("name");
        process.setX4User("user");

        // persist returns true and fills the generated id that the selects below use.
        assertTrue(dao.persist(process));
        DbProcess read = dao.select(process.getId()).orElseThrow();
        assertEquals(ZonedDateTime.parse("2024-03-01T08:15:30.5Z"), read.getX4StartTime());
        assertNull(read.getX4EndTime());
        assertEquals(42, read.getX4Pid());
        assertEquals("user", read.getX4User());

        // A second persist of the same object, which now has an id, changes the row in place: the
        // new end time is read back under the same id.
        process.setX4Id("proc-" + UUID.randomUUID());
        process.setX4EndTime(ZonedDateTime.parse("2024-03-02T00:00:00Z"));
        dao.persist(process);
        assertEquals(process.getX4EndTime(), dao.select(process.getId()).orElseThrow().getX4EndTime());

        // After delete, a select by that id finds nothing.
        dao.delete(process.getId());
        assertTrue(dao.select(process.getId()).isEmpty());
    }
}
