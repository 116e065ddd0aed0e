/*
 * Read-only access to the groups table of the PERM database, mapping id, name and display_name
 * onto DbGroup. Every query here binds true against private!=?, so private groups never appear in
 * listings, searches or lookups by name or id. Inserts and updates throw, and deleting a group
 * also clears its webapp right assignments.
 */
package de.lanritro.x4.server.auth.dao;

import de.lanritro.x4.server.auth.beans.DbGroup;
import de.lanritro.x4.server.dataaccess.AbstractDatabaseDao;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;
import de.lanritro.x4.server.webapp.rightsmanagement.dao.WebappRightsDao;

import java.util.List;
import java.util.Optional;

public class GroupDao extends AbstractDatabaseDao<Integer, DbGroup> {
    public GroupDao() {
        super(PERMDatabaseProvider.INSTANCE);
    }

    public List<DbGroup> allGroups() {
        return getDatabase().findAll(DbGroup.class, "select " + "id" + "," +
                "name" + "," +
                "display_name" + " from " +
                getTableName() + " where " +
                "private" + "!=?", new Object[]{true});
    }

    /**
     * Wraps the term in % for a case-insensitive substring match on name or display_name; for
     * example "adm" becomes "%adm%" and matches "Administrators". An empty term matches every
     * non-private group, and any % or _ in the term act as wildcards because they are not escaped.
     */
    public List<DbGroup> searchGroups(String searchString) {
        String likeSearchString = "%" + searchString + "%";
        return getDatabase().findAll(DbGroup.class, "select " + "id" + "," +
                "name" + "," +
                "display_name" + " from " +
                getTableName() + " where " +
                "private" + "!=? and ( LOWER(" + "name" + ") like LOWER(?) or " +
                "LOWER(" + "display_name" + ") like LOWER(?) )", new Object[]{true, likeSearchString, likeSearchString});
    }

    /**
     * Exact match on name; a private group with that name yields an empty result, just like a
     * missing one.
     */
    public Optional<DbGroup> selectByName(String groupName) {
        return getDatabase().findOptional(DbGroup.class, "select " + "id" + "," +
                        "name" + "," +
                        "display_name" +
                        " from " + getTableName() + " where " +
                        "private" + "!=? and " + "name" + "= ?",
                new Object[]{true, groupName});
    }

    @Override
    public Optional<DbGroup> select(Integer objectId) {
        return getDatabase().findOptional(DbGroup.class, "select " + "id" + "," +
                        "name" + "," +
                        "display_name" +
                        " from " + getTableName() + " where " +
                        "private" + "!=? and " + "id" + "= ?",
                new Object[]{true, objectId});
    }

    /**
     * Groups cannot be created or changed through this DAO; both write hooks throw
     * UnsupportedOperationException.
     */
    @Override
    protected void insert(DbGroup object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void update(DbGroup object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getTableName() {
        return "groups";
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }

    //also removes the webapp right assignments of the group
    @Override
    public void delete(Integer objectId) {
        // The group row is deleted first; if that throws, the rights cleanup is skipped and the
        // assignments stay in place.
        super.delete(objectId);
        WebappRightsDao.INSTANCE.deleteByGroupId(objectId);
    }
}
