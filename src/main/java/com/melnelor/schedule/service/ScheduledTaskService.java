package com.melnelor.schedule.service;

import com.melnelor.schedule.JobDTO;

import org.springframework.data.domain.Page;

public interface ScheduledTaskService {
	
	/** validate the corn expression is correct or not .. */
	public boolean validateExpression(String expression);
	
	/** start a new task with corn expression .. */
	public void startNewTask(String taskUrl, String secheduleExp, String taskUuid);
	
	/** Check if the task exists */
	public boolean checkTaskState(String uuid);
	
	/** end a schedule task */
	public void endExistTask(String taskUuid);
	
	/** 计划任务添加  */
	public JobDTO add(JobDTO job) ;
	/** 计划任务修改  */
	public JobDTO modify(JobDTO job);
	/** 计划任务删除  */
	public void delete(String guid);
	/** 计划任务查询  */
	public JobDTO get(String guid);
	/** 计划任务分页查询  */
	public Page<JobDTO> page(int index, int pageSize);
	
	/** 准备页面需要的基础数据  */
	String prepare();
	
}
