/*
 * Declares the job registry: finding, adding, updating and deleting HTTP jobs bound to cron
 * triggers, paging through stored jobs, and running the jobs of a trigger that fired.
 */
package com.melnelor.schedule.dispatch;

import com.melnelor.schedule.jpa.entity.JobEntity;

import org.quartz.Trigger;
import org.springframework.data.domain.Page;

/**
 * jobQueue缓存管理
 * 目标是：将任务映射到scheduleTrigger,而不是调用该接口时即刻执行。
 */
public interface JobQueue {
    JobEntity jobExist(String jobGuid);

    void applyTask(Trigger trigger);

    void cascadeDeleteJobs(long triggerId);

    JobEntity addJob(String url, String cornExp, String method, String jobGuid, boolean enabled, String name);

    void deleteJob(JobEntity jobDetails);

    boolean urlExist(String url);

    String getCronExpression(int jobId);

    Page<JobEntity> getByPage(int pageIndex, int pageSize);
}
