/*
 * Exposes scheduled-task operations over HTTP under the schedules path, each handler passing its
 * parameters to ScheduledTaskService and returning the result through the inherited success
 * method. The validate, startTask, checkTaskExist and endExistTask handlers work on tasks with
 * plain request parameters, while add, modify, delete, get, page and prepare manage jobs described
 * by JobDTO. Handlers hold no state of their own apart from the injected service.
 */
package com.melnelor.schedule.restapi;

import com.melnelor.bdf.base.controller.BaseController;
import com.melnelor.schedule.JobDTO;
import com.melnelor.schedule.service.ScheduledTaskService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("schedules")
@Api(value = "ScheduledController", tags = "定时任务接口")
public class ScheduledController extends BaseController {

	/**
	 * The single service that every handler below delegates to.
	 */
	@Autowired
	ScheduledTaskService service;
	

	/** validate corn expression  */
	@RequestMapping(value = "validate", method = RequestMethod.GET)
    @ResponseBody
    @ApiOperation(value = "验证crontab表达式是否正确", response = Boolean.class)
    public String validateExpression(@ApiParam("cron表达式") @RequestParam String expression) {
        // Only reports whether the text parses as a cron expression; nothing is scheduled.
        return success(service.validateExpression(expression));
    }
	
	/** 开始一个定时任务  */
	@RequestMapping(value = "startTask", method = RequestMethod.GET)
    @ResponseBody
    @ApiOperation(value = "启动一个定时任务,或者修改一个已有的定时任务")
    public String startTask(@ApiParam("定时任务执行时候访问的url") @RequestParam String taskUrl, @ApiParam("定时任务执行计划的crontab表达式") @RequestParam String cornExp,
    		@ApiParam("任务唯一标识") @RequestParam String taskGuid) {
		// The service rejects a bad cron expression, a blank url or a blank guid with a
		// BusinessException before anything is queued; the job is registered as an enabled GET
		// call.
		service.startNewTask(taskUrl, cornExp, taskGuid);
        return success();
    }
	
	/** 验证一个任务是否存在 */
	@RequestMapping(value = "checkTaskExist", method = RequestMethod.GET)
	@ResponseBody
	@ApiOperation(value = "验证一个任务是否存在.", response = Boolean.class)
	public String checkTaskExist(@ApiParam("任务唯一标识") @RequestParam String taskGuid) {
		// A blank guid yields false without a lookup; otherwise the result is true only when a job
		// with that guid is found.
		return success(service.checkTaskState(taskGuid));
	}
	
	/** 停止一个计划任务 */
	@RequestMapping(value = "endExistTask", method = RequestMethod.GET)
	@ResponseBody
	@ApiOperation(value = "停止一个计划内的任务.")
	public String endExistTask(@ApiParam("任务唯一标识") String taskGuid) {
		// taskGuid has no @RequestParam, so Spring binds it by name as an optional parameter; an
		// unknown guid is ignored and success is still returned.
		service.endExistTask(taskGuid);
		return success();
	}
	
	@RequestMapping(method = RequestMethod.POST, value = "add")
	@ResponseBody
	@ApiOperation(value = "计划任务添加", response = JobDTO.class)
	public String add(@ApiParam("计划任务信息json串") @RequestBody JobDTO job) {
		// The returned JobDTO carries a newly generated guid; any guid sent in the body is
		// replaced.
		return success(service.add(job));
	}
	
	@RequestMapping(value = "/modify", method = RequestMethod.POST)
	@ResponseBody
	@ApiOperation(value = "修改计划任务", response = JobDTO.class)
	public String modify(@ApiParam("计划任务信息json串") @RequestBody JobDTO job, @ApiParam("计划任务guid") @RequestParam String guid) {
		// A guid in the body wins; the query parameter fills it only when the body guid is blank,
		// e.g. body guid "" with guid=abc gives abc.
		if(StringUtils.isBlank(job.getGuid()))
			job.setGuid(guid);
		return success(service.modify(job));
	}
	
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	@ApiOperation(value = "删除计划任务")
	public String delete(@ApiParam("计划任务guid") @RequestBody Collection<String> guids) {
		// Guids are removed one by one in collection order; an empty collection changes nothing
		// and still returns success.
		for(String guid : guids) {
			service.delete(guid);
		}
		return success();
	}
	
	@RequestMapping(value = "/get", method = RequestMethod.GET)
	@ResponseBody
	@ApiOperation(value = "加载计划任务", response = JobDTO.class)
	public String get(@ApiParam("计划任务guid") @RequestParam String guid) {
		// An unknown guid passes a null result to success.
		return success(service.get(guid));
	}
	
	@RequestMapping(value ="/page", method = RequestMethod.GET)
	@ResponseBody
	@ApiOperation(value = "分页查询计划任务", response = JobDTO.class)
	public String page(@ApiParam("页码从\"1\"开始")@RequestParam int pageIndex, @ApiParam("页面大小")@RequestParam int pageSize) {
		// pageIndex is passed unchanged to the service, which hands it straight to the job queue.
		return success(service.page(pageIndex, pageSize));
	}
	
	@ApiOperation(value = "获取计划任务修改元数据")
	@RequestMapping(value = "/prepare",method = RequestMethod.GET)
	@ResponseBody
	String prepare() {
		// Returns the fixed metadata listing the request methods a job may use.
		return success(service.prepare());
	}

}
