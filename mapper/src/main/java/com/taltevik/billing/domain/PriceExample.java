/*
 * Uses the same condition-building scheme as OrderExample, but for price rows, with only equality
 * conditions, no pagination, and a Criterion that is always single-valued. createCriteria
 * registers its group only when no group exists yet, and further groups come from or().
 */
package com.taltevik.billing.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * price 表的查询条件：多组 Criteria 之间为 OR，组内条件为 AND
 */
public class PriceExample {

    protected String orderByClause;

    protected boolean distinct;

    /**
     * Starts empty; clear() empties it again but keeps the same list object.
     */
    protected List<Criteria> oredCriteria;

    public PriceExample() {
        oredCriteria = new ArrayList<Criteria>();
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Adds the given group as another OR branch; the same group can be added more than once.
     */
    public void or(Criteria criteria) {
        oredCriteria.add(criteria);
    }

    public Criteria or() {
        Criteria criteria = createCriteriaInternal();
        oredCriteria.add(criteria);
        return criteria;
    }

    public Criteria createCriteria() {
        Criteria criteria = createCriteriaInternal();
        // When the list is empty the new group is registered. Otherwise it is returned
        // unregistered, and its conditions are not reachable through getOredCriteria unless passed
        // to or(Criteria).
        if (oredCriteria.size() == 0) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    protected Criteria createCriteriaInternal() {
        return new Criteria();
    }

    /**
     * Unlike OrderExample.clear, there is no pagination to reset.
     */
    public void clear() {
        oredCriteria.clear();
        orderByClause = null;
        distinct = false;
    }

    protected abstract static class GeneratedCriteria {
        protected List<Criterion> criteria;

        protected GeneratedCriteria() {
            super();
            criteria = new ArrayList<Criterion>();
        }

        /**
         * A group with no conditions reports false.
         */
        public boolean isValid() {
            return criteria.size() > 0;
        }

        /**
         * Returns the same list as getCriteria, so a change made through either name shows in
         * both.
         */
        public List<Criterion> getAllCriteria() {
            return criteria;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * Rejects null with a RuntimeException naming the property; andRegionEqualTo(null) gives
         * "Value for region cannot be null".
         */
        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        public Criteria andAppCodeEqualTo(String value) {
            addCriterion("app_code =", value, "appCode");
            // Returning this group cast to Criteria lets calls chain, as in
            // createCriteria().andAppCodeEqualTo(a).andStatusEqualTo(1).
            return (Criteria) this;
        }

        public Criteria andServiceCodeEqualTo(String value) {
            addCriterion("service_code =", value, "serviceCode");
            return (Criteria) this;
        }

        public Criteria andOrderTypeEqualTo(Integer value) {
            addCriterion("order_type =", value, "orderType");
            return (Criteria) this;
        }

        public Criteria andRegionEqualTo(String value) {
            addCriterion("region =", value, "region");
            return (Criteria) this;
        }

        public Criteria andNetworkOperatorEqualTo(Integer value) {
            addCriterion("network_operator =", value, "networkOperator");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }
    }

    public static class Criteria extends GeneratedCriteria {

        protected Criteria() {
            super();
        }
    }

    /**
     * Has no listValue flag, since every condition offered here compares one value.
     */
    public static class Criterion {
        private String condition;

        private Object value;

        private boolean singleValue;

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public boolean isSingleValue() {
            return singleValue;
        }

        protected Criterion(String condition, Object value) {
            super();
            this.condition = condition;
            this.value = value;
            // Always true, whatever the type of the value.
            this.singleValue = true;
        }
    }
}
