/*
 * A plain bean that carries one scheduled job as JSON between callers and the service: a name, a
 * target url, the HTTP method to call it with, a cron-style schedule expression, an enabled flag,
 * the last execution time and a guid. The test posts it to add and modify, and Jackson maps the
 * stored job back into it with treeToValue.
 */
package com.melnelor.schedule;

import java.util.Date;

public class JobDTO {
    /**
     * Left empty on add; the add response carries a non-empty guid that get, modify and delete
     * then take.
     */
    private String guid;
    private String name;
    private String url;
    private String method;
    /**
     * Returned by get exactly as sent, for example "0 0 12 * * ?".
     */
    private String scheduleExpression;
    // A job sent without "enabled" runs enabled.
    private boolean enabled = true;
    private Date lastExecute;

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

    public String getScheduleExpression() {
        return scheduleExpression;
    }

    public void setScheduleExpression(String scheduleExpression) {
        this.scheduleExpression = scheduleExpression;
    }

    /**
     * The primitive boolean with a "get" prefix still maps to the JSON property "enabled", so the
     * job is never null-enabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Date getLastExecute() {
        return lastExecute;
    }

    public void setLastExecute(Date lastExecute) {
        this.lastExecute = lastExecute;
    }
}
