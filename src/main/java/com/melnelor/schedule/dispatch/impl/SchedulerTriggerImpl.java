/*
 * Manages Quartz cron triggers, keeping one trigger per distinct normalized expression in an
 * in-memory list backed by the trigger table. At startup each stored trigger is scheduled on
 * Quartz's default scheduler before the scheduler starts. Every trigger gets its own JobDetail
 * running InvokeServiceJob, and its key is the entity id as text, which is how JobQueueImpl ties a
 * firing back to its jobs. Expressions pass through formatExpression before any comparison, so
 * lookups and deletions match on the collapsed form. The locks are created at the end of
 * initMethod, so every locking method needs that method to have run first.
 */
package com.melnelor.schedule.dispatch.impl;

import com.melnelor.bdf.base.exception.BusinessException;
import com.melnelor.schedule.dispatch.InvokeServiceJob;
import com.melnelor.schedule.dispatch.SchedulerTrigger;
import com.melnelor.schedule.jpa.entity.TriggerEntity;
import com.melnelor.schedule.jpa.repo.TriggerDetaillRepo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.transaction.Transactional;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class SchedulerTriggerImpl implements SchedulerTrigger {

    private Scheduler sched;
    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Cached trigger entities. The add and delete paths change this list under writeLock, and
     * getScheduledTrigger reads it under readLock.
     */
    private List<TriggerEntity> triggerQueue = new ArrayList<>();
    private ReentrantReadWriteLock.ReadLock readLock;
    private ReentrantReadWriteLock.WriteLock writeLock;
    @Autowired
    private TriggerDetaillRepo triggerRepo;

    @PostConstruct
    public void initMethod() throws Exception {
        sched = StdSchedulerFactory.getDefaultScheduler();
        for (TriggerEntity tri : triggerRepo.findAll()) {
            triggerQueue.add(tri);
            // If a trigger fails to schedule, applyTrigger removes it from the list again, but its
            // table row stays.
            applyTrigger(tri);
        }
        sched.start();
        ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    @PreDestroy
    public void destroyMethod() throws Exception {
        // Stops the Quartz scheduler, so no further firings reach InvokeServiceJob.
        sched.shutdown();
    }

    void applyTrigger(TriggerEntity triggerDetail) {
        // Example: entity id 12 gives job key "12_job" and trigger key "12". Building a separate
        // JobDetail for each trigger keeps job keys unique in the scheduler.
        JobDetail job = JobBuilder.newJob(InvokeServiceJob.class).withIdentity(triggerDetail.getId() + "_job").build();
        CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerDetail.getId().toString())
                .withSchedule(CronScheduleBuilder.cronSchedule(triggerDetail.getExpression())).build();
        try {
            sched.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            logger.error("Scheduler Trigger failure.");
            logger.error(e.getMessage(), e);
            // On a scheduling failure the entity only leaves the list, and the caller is not told.
            triggerQueue.remove(triggerDetail);
        }
    }

    @Override
    public TriggerEntity addCronTrigger(String expression) {
        TriggerEntity entity = null;
        // Normalizing first means "0  0/5 * * * ?" and "0 0/5 * * * ?" share one trigger.
        String cronExp = formatExpression(expression);
        if (cronExp != null) {
            try {
                writeLock.lock();
                for (TriggerEntity tri : triggerQueue) {
                    if (tri.getExpression().equals(
                            cronExp)) {
                        entity = tri;
                        break;
                    }
                }
                // The entity is saved before it is scheduled because applyTrigger builds both keys
                // from the entity's id.
                if (entity == null) {
                    entity = new TriggerEntity(cronExp);
                    triggerRepo.save(entity);
                    triggerQueue.add(entity);
                    applyTrigger(entity);
                }
            } catch (Exception e) {
                logger.error("Schedule CornExpression Trigger [{}] Failure.", expression);
                logger.error(e.getMessage(), e);
                // Any failure returns null, and JobQueueImpl.addJob then calls getId() on that
                // null.
                entity = null;
            } finally {
                writeLock.unlock();
            }
        } else {
            logger.error("[{}]不是正确的crontab表达式，并未增加该触发器。", expression);
        }
        return entity;
    }

    /**
     * Unschedules the trigger with this expression, drops it from the list and deletes its rows by
     * expression. It returns null in every case, and an invalid expression is only logged.
     */
    public TriggerEntity deleteCronTrigger(String expression) {
        String cornExp = formatExpression(expression);
        TriggerEntity tri = null;
        if (cornExp != null) {
            try {
                writeLock.lock();
                for (TriggerEntity triggerEntity : triggerQueue) {
                    if (triggerEntity.getExpression().equals(cornExp)) {
                        tri = triggerEntity;
                        break;
                    }
                }
                if (tri != null) {
                    TriggerKey triggerKey = new TriggerKey(tri.getId().toString());
                    sched.unscheduleJob(triggerKey);
                    triggerQueue.remove(tri);
                }
                // This runs even when no cached trigger matched, so table rows with that
                // expression are removed either way.
                triggerRepo.deleteExpression(cornExp);
            } catch (Exception e) {
                logger.error("Delete CornExpression Trigger [{}] failure.", expression);
                logger.error(e.getMessage(), e);
            } finally {
                writeLock.unlock();
            }
        } else {
            logger.error("[{}]不是正确的crontab表达式,没有可删除的记录。", expression);
        }
        return null;
    }

    @Override
    public TriggerEntity deleteCronTrigger(long id) {
        TriggerEntity tri = null;
        for (TriggerEntity triggerEntity : triggerQueue) {
            if (triggerEntity.getId().intValue() == id) {
                tri = triggerEntity;
                break;
            }
        }
        if (tri != null) {
            deleteCronTrigger(tri.getExpression());
        }
        return tri;
    }

    /**
     * Only drops the entity from the list; the Quartz schedule and the table row are left as they
     * are.
     */
    public TriggerEntity removeCronTrigger(TriggerEntity tri) {
        try {
            writeLock.lock();
            triggerQueue.remove(tri);
        } catch (Exception e) {
            logger.error("Remove Trigger failure.");
            logger.error(e.getMessage(), e);
            return tri;
        } finally {
            writeLock.unlock();
        }
        return tri;
    }

    @Override
    public String formatExpression(String expression) {
        String formatted = null;
        // Only expressions that Quartz accepts are returned, trimmed and with runs of spaces
        // collapsed to one, so " 0 0/5  * * * ?" becomes "0 0/5 * * * ?". Invalid input gives
        // null.
        if (CronExpression.isValidExpression(expression)) {
            formatted = expression.trim().replaceAll(" +", " ");
        }
        return formatted;
    }

    @Override
    public TriggerEntity checkCronTriggerExist(String expression) {
        // Returns the cached trigger with the same normalized expression, or null when nothing
        // matches or the expression is invalid.
        String cronExp = formatExpression(expression);
        TriggerEntity tri = null;
        if (cronExp != null) {
            for (TriggerEntity triggerEntity : triggerQueue) {
                if (triggerEntity.getExpression().equals(
                        cronExp)) {
                    tri = triggerEntity;
                    break;
                }
            }
        }
        return tri;
    }

    @Override
    public List<String> getScheduledTrigger() {
        // A new list is built, so callers can keep it after the read lock is released.
        List<String> expressions = new ArrayList<>();
        try {
            readLock.lock();
            for (TriggerEntity triggerEntity : triggerQueue) {
                expressions.add(triggerEntity.getExpression());
            }
        } catch (Exception e) {
            logger.error("Scheduler Trigger failure.");
            logger.error(e.getMessage(), e);
            return expressions;
        } finally {
            readLock.unlock();
        }
        return expressions;
    }

    @Override
    public String getCronExpression(int id) {
        // Throws BusinessException when no cached trigger has this id, instead of returning null.
        String exp = null;
        for (TriggerEntity entity : triggerQueue) {
            if (id == entity.getId().intValue()) {
                exp = entity.getExpression();
                break;
            }
        }
        if (StringUtils.isBlank(exp)) {
            throw new BusinessException("不能找到id={0}的crontab表达式。", new Object[]{id});
        }
        return exp;
    }
}
