/*
 * JPA entity for a stored job. It keeps the job's guid, name, url, method, enabled flag and last
 * execution time. The schedule expression is not a column here: triggerId holds an Integer that
 * matches the type of TriggerEntity's generated id, and no relationship mapping is declared, so
 * that link is kept by hand. With @Id on a field, JPA reads and writes the fields directly, so id
 * and lastExecute are filled on load even though they have no setter.
 */
package com.melnelor.schedule.jpa.entity;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class JobEntity {
    /**
     * Assigned by the persistence provider on first save, so it is null until then, and only the
     * provider sets it.
     */
    @Id
    @GeneratedValue
    private Integer id;
    private String guid;
    private String name;
    private String url;
    private String method;
    /**
     * Unlike the DTO's primitive, this wrapper can be null, and unboxing a null getEnabled() would
     * throw.
     */
    private Boolean enabled;
    private Integer triggerId;
    private Date lastExecute;

    public Integer getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Integer triggerId) {
        this.triggerId = triggerId;
    }

    public Date getLastExecute() {
        return lastExecute;
    }
}
