/*
 * Declares cron trigger management: checking and normalizing expressions, finding, creating and
 * deleting triggers, and listing expressions or fetching one by id.
 */
package com.melnelor.schedule.dispatch;

import com.melnelor.schedule.jpa.entity.TriggerEntity;

import java.util.List;

public interface SchedulerTrigger {
    TriggerEntity addCronTrigger(String cornExp);

    List<String> getScheduledTrigger();

    TriggerEntity checkCronTriggerExist(String cornExp);


    String formatExpression(String expression);

    TriggerEntity deleteCronTrigger(long id);

    String getCronExpression(int id);
}
