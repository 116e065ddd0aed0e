/*
 * A mutable bean mirroring one row of the process table. Its string constants hold the table and
 * column names that the data-access code splices into SQL, and each private field pairs with a
 * getter and setter. Identity rests only on x4Id: getId exposes it to the generic DAO, and equals
 * and hashCode use nothing else. Two instances with the same id but different other fields
 * therefore count as equal. Changing x4Id while an instance sits in a hash-based collection leaves
 * it under its old hash.
 */
package de.lanritro.x4.server.auth.beans;

import de.lanritro.x4.server.dataaccess.IdObject;

import java.time.ZonedDateTime;

public class DbProcess implements IdObject<String> {

    /**
     * Returned by ProcessDao.getTableName, so every query the generic DAO builds targets this
     * table.
     */
    public static final String TABLE = "process";

    /**
     * X4_ID doubles as the id column, which ProcessDao.getIdColumnName returns for select, delete
     * and the existence check.
     */
    public static final String X4_ID = "x4_id";
    public static final String X4_PARENT_ID = "x4_parent_id";
    public static final String X4_PID = "x4_pid";
    public static final String X4_START_TIME = "x4_starttime";
    public static final String X4_END_TIME = "x4_endtime";
    public static final String X4_USER = "x4_user";
    public static final String X4_PROCESS_NAME = "x4_processname";
    public static final String X4_VERSION = "x4_version";
    public static final String X4_PROCESS_DEFINITION = "x4_processdefinition";
    public static final String X4_HOST = "x4_host";
    public static final String X4_STATE = "x4_state";
    public static final String X4_TECHNICAL_STATE = "x4_technicalstate";
    public static final String X4_DURATION = "x4_duration";
    public static final String X4_RUNNING = "x4_running";

    private String x4Id;
    private String x4ParentId;
    /**
     * A primitive, so an unset pid reads as 0 rather than null, unlike the boxed fields further
     * down.
     */
    private long x4Pid;
    /**
     * Must be non-null when the bean is inserted, because ProcessDao.insert converts it with
     * toInstant without a null check.
     */
    private ZonedDateTime x4StartTime;
    /**
     * May be null; ProcessDao.insert then binds SQL NULL for the end-time column.
     */
    private ZonedDateTime x4EndTime;
    private String x4User;
    private String x4ProcessName;
    private String x4Version;
    private String x4ProcessDefinition;
    private String x4Host;
    private String x4State;
    private Integer x4TechnicalState;
    private Long x4Duration;
    private Integer x4Running;

    /**
     * Delegates to getX4Id, so the DAO's id-keyed queries bind the x4_id value.
     */
    @Override
    public String getId() {
        return getX4Id();
    }

    public String getX4Id() {
        return x4Id;
    }

    public void setX4Id(String x4Id) {
        this.x4Id = x4Id;
    }

    public String getX4ParentId() {
        return x4ParentId;
    }

    public void setX4ParentId(String x4ParentId) {
        this.x4ParentId = x4ParentId;
    }

    public long getX4Pid() {
        return x4Pid;
    }

    public void setX4Pid(long x4Pid) {
        this.x4Pid = x4Pid;
    }

    public ZonedDateTime getX4StartTime() {
        return x4StartTime;
    }

    public void setX4StartTime(ZonedDateTime x4StartTime) {
        this.x4StartTime = x4StartTime;
    }

    public ZonedDateTime getX4EndTime() {
        return x4EndTime;
    }

    public void setX4EndTime(ZonedDateTime x4EndTime) {
        this.x4EndTime = x4EndTime;
    }

    public String getX4User() {
        return x4User;
    }

    public void setX4User(String x4User) {
        this.x4User = x4User;
    }

    public String getX4Version() {
        return x4Version;
    }

    public void setX4Version(String x4Version) {
        this.x4Version = x4Version;
    }

    public String getX4ProcessDefinition() {
        return x4ProcessDefinition;
    }

    public void setX4ProcessDefinition(String x4ProcessDefinition) {
        this.x4ProcessDefinition = x4ProcessDefinition;
    }

    public String getX4Host() {
        return x4Host;
    }

    public void setX4Host(String x4Host) {
        this.x4Host = x4Host;
    }

    public String getX4State() {
        return x4State;
    }

    public void setX4State(String x4State) {
        this.x4State = x4State;
    }

    public Integer getX4TechnicalState() {
        return x4TechnicalState;
    }

    public void setX4TechnicalState(Integer x4TechnicalState) {
        this.x4TechnicalState = x4TechnicalState;
    }

    public Long getX4Duration() {
        return x4Duration;
    }

    public void setX4Duration(Long x4Duration) {
        this.x4Duration = x4Duration;
    }

    public Integer getX4Running() {
        return x4Running;
    }

    public void setX4Running(Integer x4Running) {
        this.x4Running = x4Running;
    }

    @Override
    public String toString() {
        return "DbProcess [x4Id=" + x4Id + ", x4ParentId=" + x4ParentId + ", x4Pid=" + x4Pid + ", x4ProcessName=" + x4ProcessName + "]";
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme over the single id field; with a null id the result
        // is 31 * 1 + 0 = 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + (x4Id == null ? 0 : x4Id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares with getClass rather than instanceof, so a subclass instance is never equal to
        // a plain DbProcess, even with the same id.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DbProcess other = (DbProcess) obj;
        // Two instances whose ids are both null compare as equal.
        if (x4Id == null) {
            if (other.x4Id != null) {
                return false;
            }
        } else if (!x4Id.equals(other.x4Id)) {
            return false;
        }
        return true;
    }

    public String getX4ProcessName() {
        return x4ProcessName;
    }

    public void setX4ProcessName(String x4ProcessName) {
        this.x4ProcessName = x4ProcessName;
    }
}
