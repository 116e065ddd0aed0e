/*
 * Holds one user's id, names and email, each set and read through its own accessor pair; the id is
 * an Integer, so an unset id is null rather than 0.
 */
package de.lanritro.x4.server.auth.beans;

import de.lanritro.x4.server.dataaccess.IdObject;

/**
 * Bean for one row of the users table, filled by column name (first_name to firstName and so on).
 */
public class DbUser implements IdObject<Integer> {

    /**
     * Id of the user row, returned through getId for IdObject.
     */
    private Integer id;
    private String firstName;
    private String lastName;
    /**
     * Login name, kept apart from first and last name; nothing here checks it for uniqueness or
     * emptiness.
     */
    private String loginName;
    private String email;

    @Override
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
