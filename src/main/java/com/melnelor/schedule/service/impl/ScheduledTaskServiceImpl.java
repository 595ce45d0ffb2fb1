/*
 * Implements the scheduled-task service by validating input, mapping between JobEntity and JobDTO,
 * and delegating every job lookup and change to JobQueue. Both add and modify run jobCheck and
 * then the same JobQueue.addJob call, with add first refusing a url already in use and assigning a
 * fresh guid. Lookups go through jobExist by guid, and deleting a missing job is silently skipped.
 * Every public method runs inside a transaction from the class-level @Transactional.
 */
package com.melnelor.schedule.service.impl;

import com.melnelor.bdf.base.exception.BusinessException;
import com.melnelor.schedule.JobDTO;
import com.melnelor.schedule.dispatch.JobQueue;
import com.melnelor.schedule.jpa.entity.JobEntity;
import com.melnelor.schedule.service.ScheduledTaskService;
import com.melnelor.schedule.util.CheckStringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;
import javax.transaction.Transactional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * Needed because the PageRequest constructor used in the page conversion is deprecated.
 */
@SuppressWarnings("deprecation")
@Service
@Transactional
public class ScheduledTaskServiceImpl implements ScheduledTaskService {
	
	/**
	 * Used only to log the field-check failure in startNewTask before it is rethrown.
	 */
	Logger logger = LoggerFactory.getLogger(getClass()); 
	
	@Resource
	JobQueue jobQueue;

	@Override
	public boolean validateExpression(String expression) {
		return CronExpression.isValidExpression(expression);
	}

	@Override
	public void startNewTask(String taskUrl, String secheduleExp, String taskUuid) {
		// Checks run in order and stop at the first failure: cron expression, then url, then guid.
		boolean isvalid = validateExpression(secheduleExp);
		if(isvalid)
			isvalid = StringUtils.isNotBlank(taskUrl);
		if(isvalid)
			isvalid = StringUtils.isNotBlank(taskUuid);
		if(isvalid) {
			// Fixed method GET, enabled true and no name, unlike add, which takes these from the
			// DTO.
			jobQueue.addJob(taskUrl, secheduleExp, "GET", taskUuid, true, null);
			return;
		}
		
		BusinessException e = new BusinessException("子段检测不通过,不能执行任务,请检查子段内容");
		logger.error(e.getMessage(), e);
		throw e;
	}

	@Override
	public void endExistTask(String taskUuid) {
		// A guid with no job leaves nothing to delete and the method returns quietly.
		JobEntity taskDetail = jobQueue.jobExist(taskUuid);
		if(taskDetail != null) {
			jobQueue.deleteJob(taskDetail);
		}
	}

	@Override
	public boolean checkTaskState(String uuid) {
		if(StringUtils.isBlank(uuid))
			return false;
		JobEntity existTask = jobQueue.jobExist(uuid);
		return existTask != null;
	}

	@Override
	public JobDTO add(JobDTO job) {
		jobCheck(job, true);
		
		// Assigned only after all checks pass, overwriting any guid the caller sent.
		job.setGuid(UUID.randomUUID().toString());
		
		jobQueue.addJob(job.getUrl(), job.getScheduleExpression(), job.getMethod(), job.getGuid(), job.getEnabled(), job.getName());
		
		return job;
	}
	
	@Override
	public JobDTO modify(JobDTO job) {
		jobCheck(job, false);
		
		// Keeps the caller's guid and passes it to the same addJob call add uses; the
		// url-uniqueness check was skipped for modify.
		jobQueue.addJob(job.getUrl(), job.getScheduleExpression(), job.getMethod(), job.getGuid(), job.getEnabled(), job.getName());
		
		return job;
	}
	
	@Override
	public JobDTO get(String guid) {
		JobEntity jobEntity = jobQueue.jobExist(guid);
		// Null when no job has that guid.
		return convertTaskEntityToJob(jobEntity);
	}
	
	@Override
	public void delete(String guid) {
		endExistTask(guid);
	}
	
	@Override
	public Page<JobDTO> page(int index, int pageSize) {
		// index and pageSize reach the queue unchanged.
		Page<JobEntity> page = jobQueue.getByPage(index, pageSize);
	    return convertTaskEntityToJob(page);
	}
	/**
	 * Throws a BusinessException at the first failed rule, in this order: null job, cron, url,
	 * duplicate url (add only), blank name, method, blank guid (modify only); so a modify with
	 * both a blank guid and a bad url reports the url.
	 */
	void jobCheck(JobDTO job, boolean isAdd) {
		if(job == null)
			throw new BusinessException("不能添加空任务");
		
		if(!validateExpression(job.getScheduleExpression()))
			throw new BusinessException("{0}不是正确的cronTab表达式。", new Object[]{job.getScheduleExpression()});
		
		if(!CheckStringUtil.isUrl(job.getUrl()))
			throw new BusinessException("{0}不是有效的http连接", new Object[]{job.getUrl()});
		
		if(isAdd && taskExist(job.getUrl()))
			throw new BusinessException("{0}的url已经存在，请尝试启用或者直接使用它。", new Object[]{job.getUrl()});
		
		if(StringUtils.isBlank(job.getName()))
			throw new BusinessException("任务名称不能为空");
		
		if(!validMethod(job.getMethod()))
			throw new BusinessException("url的请求方法被限定为：[GET，POST，DELETE，PUT],并且注意大小写是否书写正确。");
		
		if(!isAdd && StringUtils.isBlank(job.getGuid()))
			throw new BusinessException("修改任务必须要给任务的Guid赋值。");
	}
	
	
	boolean taskExist(String url) {
		return jobQueue.urlExist(url);
	}
	
	boolean validMethod(String method) {
		// The null check is needed because switching on a null String throws NullPointerException.
		boolean valid = method != null;
		if(valid) {
			// Matching is case-sensitive: "POST" passes, "post" fails.
			switch(method) {
				case "GET" :
				case "POST" :
				case "DELETE" :
				case "PUT":
					valid = true;
					break;
				default: 
					valid = false;
					break;
			}
		}
		
		return valid;
	}
	
	JobDTO convertTaskEntityToJob(JobEntity jobEntity) {
		if(jobEntity == null)
			return null;
		JobDTO job = new JobDTO();
		job.setGuid(jobEntity.getGuid());
		// A null enabled flag is read as enabled.
		job.setEnabled(jobEntity.getEnabled() == null ? true : jobEntity.getEnabled());
		job.setLastExecute(jobEntity.getLastExecute());
		job.setName(jobEntity.getName());
		job.setMethod(jobEntity.getMethod());
		// The cron text is not on the job row; it is fetched by the entity's trigger id.
		job.setScheduleExpression(jobQueue.getCronExpression(jobEntity.getTriggerId()));
		job.setUrl(jobEntity.getUrl());
		return job;
	}
	
	List<JobDTO> convertTaskEntityToJob(List<JobEntity> tasks) {
		List<JobDTO> jobDtos = new ArrayList<JobDTO>();
		// Null or empty input gives an empty list, never null.
		if(!CollectionUtils.isEmpty(tasks)) {
			for(JobEntity task : tasks) {
				jobDtos.add(convertTaskEntityToJob(task));
			}
		}
		return jobDtos;
	}
	
	Page<JobDTO> convertTaskEntityToJob(Page<JobEntity> tasks) {
		List<JobDTO> jobDtos = convertTaskEntityToJob(tasks.getContent());
		// Keeps the source page number, size and total so paging metadata survives the conversion.
		Pageable pageable = new PageRequest(tasks.getNumber(), tasks.getSize());
		return new PageImpl<>(jobDtos, pageable, tasks.getTotalElements());
	}
	
	@Override
	public String prepare() {
		// Lists the same four methods validMethod accepts, each with a display label.
		return "{\"methodTypes\":[{\"type\":\"POST\",\"name\":\"POST请求\"},{\"type\":\"GET\",\"name\":\"GET请求\"},{\"type\":\"PUT\",\"name\":\"PUT请求\"},{\"type\":\"DELETE\",\"name\":\"DELETE请求\"}]}";
	}
	
}
