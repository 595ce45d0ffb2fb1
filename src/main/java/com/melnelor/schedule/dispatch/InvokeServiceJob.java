package com.melnelor.schedule.dispatch;

import com.melnelor.schedule.util.SpringBeanFinder;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class InvokeServiceJob implements Job {
    public void execute(JobExecutionContext context)
            throws JobExecutionException
    {
        // Quartz creates this job object itself, outside Spring, so the queue is fetched from the
        // context on each firing.
        JobQueue jobQueue = (JobQueue)SpringBeanFinder.getBean(JobQueue.class);
        Trigger trigger = context.getTrigger();
        jobQueue.applyTask(trigger);
    }
}
