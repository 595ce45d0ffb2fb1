/*
 * Quartz runs this job on each trigger firing; it fetches the JobQueue bean through
 * SpringBeanFinder and passes it the trigger that fired.
 */
package com.melnelor.schedule.dispatch;

import com.melnelor.schedule.util.SpringBeanFinder;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class InvokeServiceJob implements Job {
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        JobQueue jobQueue = SpringBeanFinder.getBean(JobQueue.class);
        jobQueue.applyTask(context.getTrigger());
    }
}
