/*
 * Tests WebappRightsDao.INSTANCE on the test data sources that TestDataSources.bind provides.
 * Rights are persisted, read back through every select method, deleted, and each change notifies
 * the registered listeners. The methods that read across all webapps also see rows of other tests,
 * so ofApp filters them down to this instance's random webapp id. The expected lists show the
 * rules: the login queries return only rights whose access right is null,
 * selectWebAppAccessRights() returns only those with one, and the per-project and per-user queries
 * return both.
 */
package de.lanritro.x4.server.webapp.rightsmanagement.dao;

import static org.junit.jupiter.api.Assertions.*;

import de.lanritro.x4.server.TestDataSources;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class WebappRightsDaoTest {

    private final WebappRightsDao dao = WebappRightsDao.INSTANCE;
    /**
     * A random id keeps rows from earlier runs or other tests out of the results.
     */
    private final UUID app = UUID.randomUUID();

    private WebappRights right(String type, int usergroup, String accessRight) {
        WebappRights right = new WebappRights();
        right.setType(type);
        right.setUsergroup(usergroup);
        right.setWebappProjectId(app);
        right.setAccessRight(accessRight);
        return right;
    }

    private static List<String> names(List<WebappRights> rights) {
        // String concatenation writes a null access right as "null". Sorting makes the comparison
        // independent of row order.
        return rights.stream().map(r -> r.getType() + ":" + r.getUsergroup() + ":" + r.getAccessRight()).sorted().collect(Collectors.toList());
    }

    private List<WebappRights> ofApp(List<WebappRights> rights) {
        return rights.stream().filter(r -> app.equals(r.getWebappProjectId())).collect(Collectors.toList());
    }

    @Test
    void rightsArePersistedSelectedAndDeletedAndEveryChangeIsHeard() {
        // Must come before any DAO call.
        TestDataSources.bind();
        AtomicInteger heard = new AtomicInteger();
        dao.registerListener(heard::incrementAndGet);

        // Persisting a new row returns true.
        assertTrue(dao.persist(right("user", 7, "view")));
        WebappRights stored = dao.selectWebAppAccessRights(app, "user", 7).get(0);
        stored.setAccessRight("edit");
        // Persisting a row read back from the store returns false and updates it. "user:7:view" is
        // later gone and "user:7:edit" is present.
        assertFalse(dao.persist(stored));
        // This is a separate row from the edited one for the same user, which brings the total to
        // four.
        dao.persist(right("user", 7, null));
        dao.persist(right("group", 7, null));
        dao.persist(right("group", 8, "view"));
        // Five persists give five notifications, counting the update.
        assertEquals(5, heard.get());

        assertEquals(List.of("group:7:null", "group:8:view", "user:7:edit", "user:7:null"), names(dao.selectWebAppAccessRightsByProjectId(app)));
        assertEquals(List.of("group:7:null", "user:7:null"), names(dao.selectWebAppLoginRightsByProjectId(app)));
        assertEquals(List.of("group:7:null", "user:7:null"), names(ofApp(dao.selectAllLoginRights())));
        assertEquals(List.of("group:8:view", "user:7:edit"), names(ofApp(dao.selectWebAppAccessRights())));
        assertEquals(4, ofApp(dao.selectAll()).size());
        assertEquals(List.of("user:7:edit", "user:7:null"), names(dao.selectWebAppAccessRights(app, "user", 7)));

        // Group 7 has only a login right, which still counts as a right.
        assertTrue(dao.hasUserOrGroupAnyRightsAssigned(app, "group", 7));
        // Both type and group number must match: group 8 has a right, but user 8 has none.
        assertFalse(dao.hasUserOrGroupAnyRightsAssigned(app, "user", 8));
        assertFalse(dao.hasUserOrGroupAnyRightsAssigned(UUID.randomUUID(), "user", 7));

        // Removes both rows of user 7, the access right and the login right.
        dao.deleteBy(app, "user", 7);
        assertEquals(List.of("group:7:null", "group:8:view"), names(dao.selectWebAppAccessRightsByProjectId(app)));
        dao.deleteByWebapp(UUID.randomUUID());
        assertEquals(2, dao.selectWebAppAccessRightsByProjectId(app).size());
        dao.deleteByWebapp(app);
        assertTrue(dao.selectWebAppAccessRightsByProjectId(app).isEmpty());
        // The three deletes add one notification each, 5 + 3 = 8. This includes the delete for an
        // unknown webapp, which removed nothing.
        assertEquals(8, heard.get());
    }
}
