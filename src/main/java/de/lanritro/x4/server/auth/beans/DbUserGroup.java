/*
 * Links one user to one group by their ids; all three ids are Integers, so any id not yet set
 * reads as null.
 */
package de.lanritro.x4.server.auth.beans;

import de.lanritro.x4.server.dataaccess.IdObject;

/**
 * Bean for one link row of the user_group table, filled by column name (group_id to groupId,
 * user_id to userId).
 */
public class DbUserGroup implements IdObject<Integer> {

    private Integer id;
    /**
     * Id of the group row this link points to.
     */
    private Integer groupId;
    /**
     * Id of the user row this link points to.
     */
    private Integer userId;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public void setGroupId(Integer groupId) {
        this.groupId = groupId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
