/*
 * Keeps the registered HTTP jobs in an in-memory list mirrored in the job table, and calls them
 * when their cron trigger fires. Each job points at a trigger by id. addJob finds or creates the
 * trigger for its expression through SchedulerTrigger, and deleteJob drops that trigger once no
 * other job uses it. A Quartz firing reaches applyTask, which matches the trigger key against each
 * job's trigger id and sends one HTTP request per enabled match. initMethod must run before any
 * write, because it loads the list and creates the lock that writes take.
 */
package com.melnelor.schedule.dispatch.impl;

import com.melnelor.bdf.base.exception.BusinessException;
import com.melnelor.schedule.dispatch.JobQueue;
import com.melnelor.schedule.dispatch.SchedulerTrigger;
import com.melnelor.schedule.jpa.entity.JobEntity;
import com.melnelor.schedule.jpa.entity.TriggerEntity;
import com.melnelor.schedule.jpa.repo.JobDetailRepo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;
import javax.transaction.Transactional;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

@Transactional
@Component
public class JobQueueImpl implements JobQueue {
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * In-memory copy of the job table. Trigger firings and lookups read this list, and writes
     * update both the list and the table. Readers iterate a snapshot, so a firing never races a
     * write.
     */
    List<JobEntity> jobQueue = new CopyOnWriteArrayList<>();

    /**
     * This is the write lock of a lock created in initMethod, so it is null until that method
     * runs. addJob, deleteJob and cascadeDeleteJobs each hold it, which keeps their changes to the
     * list and table from interleaving.
     */
    ReentrantReadWriteLock.WriteLock writeLock;

    @Autowired
    JobDetailRepo jobRepo;
    @Autowired
    SchedulerTrigger schedulerTrigger;

    @PostConstruct
    public void initMethod() throws Exception {
        for (JobEntity job : jobRepo.findAll()) {
            // Rows without a guid are skipped because jobExist and deleteJob call getGuid().equals
            // on every queued entry.
            if (job == null || job.getGuid() == null) {
                continue;
            }
            jobQueue.add(job);
        }
        writeLock = new ReentrantReadWriteLock().writeLock();
    }

    /**
     * Scans the queue in order and returns the first job whose guid equals the argument, or null
     * when none matches. Any error during the scan is rethrown as BusinessException.
     */
    @Override
    public JobEntity jobExist(String identity) {
        JobEntity job = null;
        try {
            for (JobEntity jobEntity : jobQueue) {
                if (jobEntity.getGuid().equals(identity)) {
                    job = jobEntity;
                    break;
                }
            }
        } catch (Exception e) {
            throw new BusinessException(e, "检查Job存在出现了问题[{0}]。", new Object[]{e.getMessage()});
        }
        return job;
    }

    // 如果已经存在则用新的参数更新本地的并修改数据库表。
    @Override
    public JobEntity addJob(String taskUrl, String secheduleExp, String method, String
            jobGuid, boolean enabled, String name) {
        JobEntity jobExist = jobExist(jobGuid);
        boolean isNew = jobExist == null;
        // The trigger is looked up or created before the lock is taken. For an invalid expression
        // addCronTrigger returns null, so triExist.getId() below throws inside the try, and a new
        // job is taken back out of the queue.
        TriggerEntity triExist = schedulerTrigger.checkCronTriggerExist(secheduleExp);
        if (triExist == null) {
            triExist = schedulerTrigger.addCronTrigger(secheduleExp);
        }
        try {
            writeLock.lock();
            // A new job joins the queue before it is saved, and the catch takes it out again if
            // saving fails. An existing job stays in the queue.
            if (isNew) {
                jobExist = new JobEntity();
                jobExist.setGuid(jobGuid);
                jobQueue.add(jobExist);
            }
            // For an existing job these setters change the object held in the queue itself, so the
            // cached copy is updated before the save.
            jobExist.setEnabled(enabled);
            jobExist.setTriggerId(triExist.getId());
            jobExist.setUrl(taskUrl);
            jobExist.setMethod(method);
            jobExist.setName(name);
            jobRepo.save(jobExist);
        } catch (Exception e) {
            if (isNew && jobExist != null) {
                jobQueue.remove(jobExist);
            }
            throw new BusinessException(e, "执行添加操作出现了问题{0}.", new Object[]{e.getMessage()});
        } finally {
            writeLock.unlock();
        }
        return jobExist;
    }

    @Override
    public void deleteJob(JobEntity jobDetail) {
        List<JobEntity> withSameTrigger = new ArrayList<>();
        if (jobDetail == null) {
            return;
        }
        try {
            writeLock.lock();
            // Walking from the end means remove(i) never shifts an element that has not been
            // visited yet.
            for (int i = jobQueue.size() - 1; i > -1; i--) {
                JobEntity job = jobQueue.get(i);
                // Removes the given job only, and collects the other jobs on its trigger.
                if (job.getGuid().equals(jobDetail.getGuid())) {
                    jobQueue.remove(i);
                    jobRepo.delete(job.getId());
                } else if (job.getTriggerId().equals(jobDetail.getTriggerId())) {
                    withSameTrigger.add(job);
                }
            }
            // Example: jobs A and B share trigger 3. Deleting A finds B, so trigger 3 stays.
            // Deleting B afterwards finds no other job, so trigger 3 is removed.
            if (withSameTrigger.size() == 0) {
                // The int widens to long, so this calls the id overload of deleteCronTrigger,
                // which then deletes by the trigger's expression.
                schedulerTrigger.deleteCronTrigger(jobDetail.getTriggerId().intValue());
            }
        } catch (Exception e) {
            logger.error("执行删除出现了问题。");
            logger.error(e.getMessage(), e);
            throw new BusinessException(e, "执行删除出现了问题{0}.", new Object[]{e.getMessage()});
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void applyTask(Trigger trigger) {
        try {
            // The trigger key name is the trigger entity's id as text, set in
            // SchedulerTriggerImpl.applyTrigger. So key "12" selects the enabled jobs whose
            // trigger id is 12.
            long triggerId = Long.valueOf(trigger.getKey().getName());
            // An exception from parsing or from any request ends this loop, so jobs later in the
            // queue are not called in this firing. The exception is logged and not rethrown to
            // Quartz.
            for (JobEntity job : jobQueue) {
                if (triggerId == job.getTriggerId().intValue() && job.getEnabled()) {
                    invokeService(job);
                }
            }
        } catch (Exception e) {
            logger.error("不能执行id=[{}]的定时任务。", trigger.getKey());
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * One default client is shared by every invocation.
     */
    CloseableHttpClient httpClient = HttpClients.createDefault();

    // 不需要返回值，只需要执行就成。
    private void invokeService(JobEntity task) {
        if (task == null) {
            return;
        }
        // GET is the default. The switch matches only the exact upper-case names, so "post" or any
        // other value is sent as GET, and a null method makes the switch throw
        // NullPointerException.
        HttpUriRequest method = new HttpGet(task.getUrl());
        switch (task.getMethod()) {
            case "POST":
                method = new HttpPost(task.getUrl());
                break;
            case "PUT":
                method = new HttpPut(task.getUrl());
                break;
            case "DELETE":
                method = new HttpDelete(task.getUrl());
                break;
            default:
                break;
        }
        try {
            // the response is closed so its pooled connection is released
            httpClient.execute(method).close();
        } catch (IOException e) {
            // An IO failure becomes a BusinessException, which applyTask catches and logs.
            throw new BusinessException(e, "不能执行[taskGuid={0}]的任务,因为出现了错误{1}",
                    new Object[]{task.getGuid(), e.getMessage()});
        }
    }

    @Override
    public void cascadeDeleteJobs(long triggerId) {
        List<JobEntity> forDel = new ArrayList<>();
        try {
            writeLock.lock();
            // Matches are collected first, so the list and the table are each cleared in one call.
            for (JobEntity job : jobQueue) {
                if (job.getTriggerId().intValue() == triggerId) {
                    forDel.add(job);
                }
            }
            jobQueue.removeAll(forDel);
            jobRepo.delete(forDel);
        } catch (Exception e) {
            // Failures are only logged, so the caller receives no exception.
            logger.error("不能删除[trigger={}]相关的jobs.", triggerId);
            logger.error(e.getMessage(), e);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public boolean urlExist(String url) {
        // A null, empty or whitespace-only URL is reported as present.
        if (StringUtils.isBlank(url)) {
            return true;
        }
        boolean isPresent = false;
        for (JobEntity job : jobQueue) {
            if (url.equals(job.getUrl())) {
                isPresent = true;
                break;
            }
        }
        return isPresent;
    }

    @Override
    public String getCronExpression(int id) {
        // Delegates to SchedulerTrigger, which throws BusinessException when no trigger has this
        // id.
        return schedulerTrigger.getCronExpression(id);
    }

    @Override
    public Page<JobEntity> getByPage(int pageIndex, int pageSize) {
        // pageIndex counts from 1 while PageRequest counts from 0, so pageIndex 1 requests the
        // first page.
        return jobRepo.findAll(new PageRequest(pageIndex - 1, pageSize));
    }
}
