/*
 * Holds one group's id, name and display name; the id is an Integer rather than an int, so it
 * stays null until it is set.
 */
package de.lanritro.x4.server.auth.beans;

import de.lanritro.x4.server.dataaccess.IdObject;

/**
 * Bean for one row of the groups table, filled by column name (display_name to displayName).
 */
public class DbGroup implements IdObject<Integer> {

    /**
     * Id of the group row, returned through getId for IdObject.
     */
    private Integer id;
    private String name;
    private String displayName;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
