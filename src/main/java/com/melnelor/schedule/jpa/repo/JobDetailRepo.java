/*
 * Spring Data repository for JobEntity rows keyed by Integer; findAll(Pageable) reads one page at
 * a time, with totals returned alongside the content.
 */
package com.melnelor.schedule.jpa.repo;

import com.melnelor.schedule.jpa.entity.JobEntity;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.repository.CrudRepository;

public interface JobDetailRepo extends CrudRepository<JobEntity, Integer> {
	
	Page<JobEntity> findAll(Pageable pageable);

}
