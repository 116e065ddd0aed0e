/*
 * A plain bean for one webapp_rights row, read and written through IdObject-based data access,
 * with the integer id as row key.
 */
package de.lanritro.x4.server.webapp.rightsmanagement.dao;

import de.lanritro.x4.server.dataaccess.IdObject;

import java.util.UUID;

/**
 * One row of table webapp_rights: a right of a user or group (type 'user' or 'group') on a web
 * app. A null access right denotes access to the web app itself.
 */
public class WebappRights implements IdObject<Integer> {

	/**
	 * Null until the row is read back from the table, so persist inserts a new object.
	 */
	private Integer id;
	/**
	 * Either 'user' or 'group'; it decides whether usergroup holds a user id or a group id.
	 */
	private String type;
	/**
	 * The id of the user or group named by type, stored in column usergroupid.
	 */
	private int usergroup;
	/**
	 * The project id of the web app the right applies to; rights are selected by it.
	 */
	private UUID webappProjectId;
	private String accessRight;

	@Override
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUsergroup() {
		return usergroup;
	}

	public void setUsergroup(int usergroup) {
		this.usergroup = usergroup;
	}

	public UUID getWebappProjectId() {
		return webappProjectId;
	}

	public void setWebappProjectId(UUID webappProjectId) {
		this.webappProjectId = webappProjectId;
	}

	public String getAccessRight() {
		return accessRight;
	}

	public void setAccessRight(String accessRight) {
		this.accessRight = accessRight;
	}
}
