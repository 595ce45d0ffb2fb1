/*
 * Spring Data repository for TriggerEntity rows keyed by Integer, adding JPQL lookup and bulk
 * delete by exact cron expression text.
 */
package com.melnelor.schedule.jpa.repo;

import com.melnelor.schedule.jpa.entity.TriggerEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;

public interface TriggerDetaillRepo extends CrudRepository<TriggerEntity, Integer> {
	
	@Query("select t from TriggerEntity t where t.expression = ?1")
	List<TriggerEntity> getByExpression(String expression);

	/**
	 * Needed for the delete query to run as an update; the result is the number of rows removed.
	 */
	@Modifying
	@Query("delete from TriggerEntity where expression = ?1")
	int deleteExpression(String expression);
	
	@Query("select u from TriggerEntity u")
	List<TriggerEntity> findAll();

}
