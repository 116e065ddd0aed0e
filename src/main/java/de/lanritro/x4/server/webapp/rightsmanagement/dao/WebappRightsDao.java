package de.lanritro.x4.server.webapp.rightsmanagement.dao;

import de.lanritro.x4.server.dataaccess.AbstractDatabaseDao;
import de.lanritro.x4.server.dataaccess.PERMDatabaseProvider;
import de.lanritro.x4.server.dataaccess.UuidRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.dalesbred.result.RowMapper;

/**
 * provides access to database table webapp_rights.
 *
 */
public class WebappRightsDao extends AbstractDatabaseDao<Integer, WebappRights> implements RowMapper<WebappRights> {

	/**
	 * The single shared instance. The private constructor means every change made through this DAO
	 * reaches the listeners registered on it.
	 */
	public static final WebappRightsDao INSTANCE = new WebappRightsDao();
	private final UuidRowMapper webappProjectUuidRowMapper = new UuidRowMapper("webapp_project_id");
	private List<WebAppRightsDaoListener> listeners = new ArrayList<>();

	/**
	 * provide a listener that will get notified every time the webApp Rights are
	 * changed.
	 */
	public void registerListener(WebAppRightsDaoListener listener) {
		// Listeners are called in registration order. A listener registered twice is notified
		// twice.
		listeners.add(listener);
	}

	private WebappRightsDao() {
		super(PERMDatabaseProvider.INSTANCE);
	}

	/**
	 * check if a given user or group has any rights assigned for a web app with a
	 * given id.
	 */
	public boolean hasUserOrGroupAnyRightsAssigned(UUID webAppUuid, String userOrGroupType, int userOrGroupId) {
		// Counts rows instead of loading them. Login entries with a null access_right_name count
		// too, so any matching row gives true.
		String query = "select count(*) from " + getTableName() + " where " + "webapp_project_id" + " = ? and " + "type"
				+ " = ? and " + "usergroupid" + " = ?";
		Object[] whereParams = new Object[] { webAppUuid, userOrGroupType, userOrGroupId };
		int result = getDatabase().findUniqueInt(query, whereParams);

		return result > 0;
	}

	/**
	 * sql selectAll of all webapp rights for a given user or group and a given
	 * webapp.
	 *
	 * @param webAppUuid
	 *            id of webapp the rights apply to.
	 * @param userOrGroupType
	 *            'user' or 'group' depending on which is to be filtered for.
	 */
	public List<WebappRights> selectWebAppAccessRights(UUID webAppUuid, String userOrGroupType, int userOrGroupId) {
		String query = selectStatement() + " where " + "webapp_project_id" + " = ? and " + "type" + " = ? and "
				+ "usergroupid" + " = ?";
		Object[] whereParams = new Object[] { webAppUuid, userOrGroupType, userOrGroupId };
		return getDatabase().findAll(this, query, whereParams);
	}

	/**
	 * sql selectAll of all permissions for a given web app that are entries for
	 * access to the specific web app. Entries where access_right_name is null
	 * denote access to a web app.
	 */
	public List<WebappRights> selectWebAppLoginRightsByProjectId(UUID projectId) {
		String query = selectStatement() + " where " + "webapp_project_id" + " = ? and access_right_name is NULL";
		Object[] whereParams = new Object[] { projectId };
		return getDatabase().findAll(this, query, whereParams);
	}

	/**
	 * sql selectAll of all permissions for a given web app.
	 */
	public List<WebappRights> selectWebAppAccessRightsByProjectId(UUID projectId) {
		String query = selectStatement() + " where " + "webapp_project_id" + " = ?";
		Object[] whereParams = new Object[] { projectId };
		return getDatabase().findAll(this, query, whereParams);
	}

	/**
	 * sql selectAll of all web app access rights elements. Only entries with a non
	 * null access_right_name.
	 */
	public List<WebappRights> selectWebAppAccessRights() {
		String query = selectStatement() + " where access_right_name is not NULL";
		return getDatabase().findAll(this, query);
	}

	/**
	 * sql selectAll of all webapp rights elements.
	 */
	public List<WebappRights> selectAll() {
		return getDatabase().findAll(this, selectStatement());
	}

	/**
	 * sql selectAll of all web app login rights elements. Only entries that define
	 * access to web apps. (Denoted by null access_right_name)
	 */
	public List<WebappRights> selectAllLoginRights() {
		String query = selectStatement() + " where access_right_name is NULL";
		return getDatabase().findAll(this, query);
	}

	@Override
	public Optional<WebappRights> select(Integer objectId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * delete all permissions for a given group.
	 */
	public void deleteByGroupId(Integer objectId) {
		// Users and groups share the usergroupid column, so the 'group' filter keeps a user with
		// the same id untouched.
		String query = "delete from " + getTableName() + " where " + "type" + " = 'group' and " + "usergroupid" + " = ?";
		getDatabase().update(query, objectId);
		// Listeners are notified even when no row matched.
		fireRightsUpdated();
	}

	/**
	 * delete all permissions for a given user.
	 */
	public void deleteByUserId(Integer objectId) {
		// The 'user' filter keeps a group with the same id untouched.
		String query = "delete from " + getTableName() + " where " + "type" + " = 'user' and " + "usergroupid" + " = ?";
		getDatabase().update(query, objectId);
		fireRightsUpdated();
	}

	public void deleteBy(UUID webAppUuid, String userOrGroupType, int userOrGroupId) {
		String query = "delete from " + getTableName() + " where " + "webapp_project_id" + " = ? and " + "type"
				+ " = ? and " + "usergroupid" + " = ?";
		getDatabase().update(query, webAppUuid, userOrGroupType, userOrGroupId);
		fireRightsUpdated();
	}

	public void deleteByWebapp(UUID uuid) {
		String query = "delete from " + getTableName() + " where " + "webapp_project_id" + " = ?";
		getDatabase().update(query, uuid);
		fireRightsUpdated();
	}

	@Override
	protected void insert(WebappRights object) {
		// The id column is not written here. mapRow reads it back from the table.
		String query = "INSERT INTO " + getTableName() + " (" + "type" + "," + "usergroupid" + ", " + "webapp_project_id"
				+ ", " + "access_right_name" + ") VALUES (?, ?, ?, ?)";
		getDatabase().update(query, object.getType(), object.getUsergroup(), object.getWebappProjectId(),
				object.getAccessRight());
		// Notification happens only after the statement returns, so a failing insert notifies
		// nobody.
		fireRightsUpdated();
	}

	@Override
	protected void update(WebappRights object) {
		String query = "UPDATE " + getTableName() + " set " + "type" + " = ? , " + "usergroupid" + " = ? , "
				+ "webapp_project_id" + " = ? , " + "access_right_name" + " = ?" + " where " + "id" + " =  ?";
		getDatabase().update(query, object.getType(), object.getUsergroup(), object.getWebappProjectId(),
				object.getAccessRight(), object.getId());
		fireRightsUpdated();
	}

	@Override
	protected String getTableName() {
		return "webapp_rights";
	}

	@Override
	protected String getIdColumnName() {
		return "id";
	}

	@Override
	public WebappRights mapRow(ResultSet resultSet) throws SQLException {
		WebappRights webappRights = new WebappRights();

		webappRights.setId(resultSet.getInt("id"));
		webappRights.setType(resultSet.getString("type"));
		// JDBC getInt yields 0 for SQL NULL.
		webappRights.setUsergroup(resultSet.getInt("usergroupid"));
		// The project UUID is read through the mapper bound to column webapp_project_id.
		webappRights.setWebappProjectId(webappProjectUuidRowMapper.mapRow(resultSet));
		webappRights.setAccessRight(resultSet.getString("access_right_name"));

		return webappRights;
	}

	private String selectStatement() {
		// mapRow reads columns by name, so the column order from select * does not matter.
		return "select * from " + getTableName();
	}

	private void fireRightsUpdated() {
		// Listeners run synchronously on the caller's thread. An exception from one skips the rest
		// and reaches the caller after the write has already run.
		listeners.forEach(WebAppRightsDaoListener::rightsUpdated);
	}

	/**
	 * Listener that gets notified every time the web app rights are changed.
	 */
	@FunctionalInterface
	public interface WebAppRightsDaoListener {
		void rightsUpdated();
	}
}
