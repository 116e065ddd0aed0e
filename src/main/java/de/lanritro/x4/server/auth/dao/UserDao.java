/*
 * Read-only access to the users table of the PERM database, mapping id, first and last name, login
 * name and email onto DbUser. Each query binds true for active and requires deleted=0, so inactive
 * or deleted users look absent everywhere, including lookups by id. Writes throw
 * UnsupportedOperationException, and deleting a user also removes that user's webapp right
 * assignments.
 */
package de.lanritro.x4.server.auth.dao;

import de.lanritro.x4.server.auth.beans.DbUser;
import de.lanritro.x4.server.dataaccess.AbstractDatabaseDao;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;
import de.lanritro.x4.server.webapp.rightsmanagement.dao.WebappRightsDao;

import java.util.List;
import java.util.Optional;

public class UserDao extends AbstractDatabaseDao<Integer, DbUser> {
    public UserDao() {
        super(PERMDatabaseProvider.INSTANCE);
    }

    public List<DbUser> allActiveUsers() {
        return getDatabase().findAll(DbUser.class, "select " + "id" + "," +
                "first_name" + "," +
                "last_name" + "," +
                "login_name" + "," +
                "email" + " from " +
                getTableName() + " where " +
                "active" + "= ? and " + "deleted" + "=0", new Object[]{true});
    }

    /**
     * The same %term% pattern is bound four times, once per column, and the columns are combined
     * with OR after LOWER on both sides; for example "adm" finds a user whose login name is
     * "admin". An empty term lists all active, undeleted users, and an unescaped % or _ in the
     * term acts as a wildcard.
     */
    public List<DbUser> searchUsers(String searchString) {
        String likeSearchString = "%" + searchString + "%";
        return getDatabase().findAll(DbUser.class, "select " + "id" + "," +
                "first_name" + "," +
                "last_name" + "," +
                "login_name" + "," +
                "email" + " from " +
                getTableName() + " where " +
                "active" + "= ? and " + "deleted" + "=0 and ( LOWER(" + "first_name" + ") like LOWER(?) " +
                " or LOWER(" + "last_name" + ") like LOWER(?) " +
                " or  LOWER(" + "login_name" + ") like LOWER(?) " +
                " or  LOWER(" + "email" + ") like LOWER(?) )", new Object[]{true, likeSearchString, likeSearchString, likeSearchString, likeSearchString});
    }

    /**
     * Compares login_name with = instead of the LOWER/LIKE used by searchUsers, so wildcards have
     * no effect. An inactive or deleted account yields an empty result.
     */
    public Optional<DbUser> selectByLoginName(String loginName) {
        return getDatabase().findOptional(DbUser.class, "select " + "id" + "," +
                        "first_name" + "," +
                        "last_name" + "," +
                        "login_name" + "," +
                        "email" +
                        " from " + getTableName() + " where " +
                        "active" + "= ? and " + "deleted" + "=0 and " + "login_name" + " = ?",
                new Object[]{true, loginName});
    }

    /**
     * Hides rows that exist but are inactive or deleted, so callers cannot tell such a user apart
     * from an id that does not exist.
     */
    @Override
    public Optional<DbUser> select(Integer objectId) {
        return getDatabase().findOptional(DbUser.class, "select " + "id" + "," +
                        "first_name" + "," +
                        "last_name" + "," +
                        "login_name" + "," +
                        "email" +
                        " from " + getTableName() + " where " +
                        "active" + "= ? and " + "deleted" + "=0 and " + "id" + " = ?",
                new Object[]{true, objectId});
    }

    @Override
    protected void insert(DbUser object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void update(DbUser object) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getTableName() {
        return "users";
    }

    @Override
    protected String getIdColumnName() {
        return "id";
    }

    //also removes the webapp right assignments of the user
    @Override
    public void delete(Integer objectId) {
        // The user row is removed first; if that throws, the rights assignments are left
        // untouched.
        super.delete(objectId);
        WebappRightsDao.INSTANCE.deleteByUserId(objectId);
    }
}
