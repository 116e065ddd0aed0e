/*
 * Read-only access to user_group rows that link a user_id to a group_id in the PERM database.
 * Unlike the group and user DAOs, no query here filters on private, active or deleted, so links
 * may point at groups or users that those DAOs hide. Writes throw UnsupportedOperationException,
 * and delete is inherited unchanged.
 */
package de.lanritro.x4.server.auth.dao;

import de.lanritro.x4.server.auth.beans.DbUserGroup;
import de.lanritro.x4.server.dataaccess.AbstractDatabaseDao;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;

import java.util.List;
import java.util.Optional;

public class UserGroupDao extends AbstractDatabaseDao<Integer, DbUserGroup> {
    public UserGroupDao() {
        super(PERMDatabaseProvider.INSTANCE);
    }

    @Override
    public Optional<DbUserGroup> select(Integer objectId) {
        return getDatabase().findOptional(DbUserGroup.class, "select " + "id" + "," +
                "group_id" + "," +
                "user_id" +
                " from " + getTableName() + " where " +
                "id" + " = ?",
                new Object[]{objectId});
    }

    /**
     * Returns all memberships of one user, one row per linked group; the list is empty if the user
     * has none.
     */
    public List<DbUserGroup> selectForUserId(Integer userId) {
        return getDatabase().findAll(DbUserGroup.class, "select " + "id" + "," +
                "group_id" + "," +
                "user_id" + " from " + getTableName() + " where " + "user_id" + " = ?",
                new Object[]{userId});
    }

    /**
     * Returns all memberships of one group, one row per linked user; the list is empty if the
     * group has none.
     */
    public List<DbUserGroup> selectForGroupId(Integer groupId) {
        return getDatabase().findAll(DbUserGroup.class, "select " + "id" + "," +
                "group_id" + "," +
                "user_id" + " from " + getTableName() + " where " + "group_id" + " = ?",
                new Object[]{groupId});
    }

    @Override
    protected void insert(DbUserGroup object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void update(DbUserGroup object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getTableName() {
        return "user_group";
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }


}
