/*
 * JPA entity holding one schedule expression under a generated id. JPA needs the no-argument
 * constructor. With no setter, the expression is fixed once constructed.
 */
package com.melnelor.schedule.jpa.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class TriggerEntity {
    @Id
    @GeneratedValue
    private Integer id;
    private String expression;

    public TriggerEntity() {
    }

    public TriggerEntity(String expression) {
        this.expression = expression;
    }

    public Integer getId() {
        return id;
    }

    public String getExpression() {
        return expression;
    }
}
