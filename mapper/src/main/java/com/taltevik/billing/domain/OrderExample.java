/*
 * Builds a filter for order rows. Each Criteria is an AND group of Criterion entries, the groups
 * in oredCriteria are ORed, and orderByClause, distinct and pagination are carried alongside them.
 * Each condition stores the column-and-operator text and its value separately, never the value
 * joined into the text. createCriteria gives the first group, and later groups must come from
 * or(), because createCriteria registers a group only when the list is empty.
 */
package com.taltevik.billing.domain;

import com.taltevik.billing.fs.Pagination;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrderExample {

    /**
     * Stored as raw text with no checking here; clear() resets it to null.
     */
    protected String orderByClause;

    protected boolean distinct;

    protected List<Criteria> oredCriteria;

    /**
     * 分页，为空时不分页
     */
    protected Pagination pagination;

    public OrderExample() {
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

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public Pagination getPagination() {
        return pagination;
    }

    public List<Criteria> getOredCriteria() {
        return oredCriteria;
    }

    /**
     * Appends the given group even if it is already in the list, so the same group can appear
     * twice.
     */
    public void or(Criteria criteria) {
        oredCriteria.add(criteria);
    }

    /**
     * Creates and registers a group in one step; this is how to add a second or later OR group.
     */
    public Criteria or() {
        Criteria criteria = createCriteriaInternal();
        oredCriteria.add(criteria);
        return criteria;
    }

    public Criteria createCriteria() {
        Criteria criteria = createCriteriaInternal();
        // Only the first call registers its group. For example, createCriteria().andPinEqualTo(p)
        // followed by createCriteria().andStatusEqualTo(1) leaves only the pin condition in
        // oredCriteria, because the second group is returned detached.
        if (oredCriteria.size() == 0) {
            oredCriteria.add(criteria);
        }
        return criteria;
    }

    /**
     * The only place a Criteria is constructed in this file; or() and createCriteria() both go
     * through it.
     */
    protected Criteria createCriteriaInternal() {
        return new Criteria();
    }

    /**
     * Returns every field to its constructed state and reuses the same list instance.
     */
    public void clear() {
        oredCriteria.clear();
        orderByClause = null;
        distinct = false;
        pagination = null;
    }

    protected abstract static class GeneratedCriteria {
        protected List<Criterion> criteria;

        protected GeneratedCriteria() {
            super();
            criteria = new ArrayList<Criterion>();
        }

        /**
         * True once at least one condition has been added; an empty group reports false.
         */
        public boolean isValid() {
            return criteria.size() > 0;
        }

        public List<Criterion> getCriteria() {
            return criteria;
        }

        /**
         * A null value throws a RuntimeException naming the property, so andPinEqualTo(null) fails
         * with "Value for pin cannot be null". An empty list is not null and is accepted.
         */
        protected void addCriterion(String condition, Object value, String property) {
            if (value == null) {
                throw new RuntimeException("Value for " + property + " cannot be null");
            }
            criteria.add(new Criterion(condition, value));
        }

        /**
         * The list itself is stored as the value, and Criterion marks it as a list value.
         */
        public Criteria andIdIn(List<Long> values) {
            addCriterion("id in", values, "id");
            // The cast holds because Criteria is the only concrete subclass shown and is the type
            // createCriteriaInternal builds.
            return (Criteria) this;
        }

        public Criteria andOrderMidEqualTo(String value) {
            addCriterion("order_mid =", value, "orderMid");
            return (Criteria) this;
        }

        public Criteria andOrderMidIn(List<String> values) {
            addCriterion("order_mid in", values, "orderMid");
            return (Criteria) this;
        }

        public Criteria andRequestIdEqualTo(String value) {
            addCriterion("request_id =", value, "requestId");
            return (Criteria) this;
        }

        public Criteria andGuidEqualTo(String value) {
            addCriterion("guid =", value, "guid");
            return (Criteria) this;
        }

        public Criteria andGuidIn(List<String> values) {
            addCriterion("guid in", values, "guid");
            return (Criteria) this;
        }

        public Criteria andPinEqualTo(String value) {
            addCriterion("pin =", value, "pin");
            return (Criteria) this;
        }

        public Criteria andAppCodeEqualTo(String value) {
            addCriterion("app_code =", value, "appCode");
            return (Criteria) this;
        }

        public Criteria andServiceCodeEqualTo(String value) {
            addCriterion("service_code =", value, "serviceCode");
            return (Criteria) this;
        }

        public Criteria andSplitTypeEqualTo(Integer value) {
            addCriterion("split_type =", value, "splitType");
            return (Criteria) this;
        }

        public Criteria andSplitTypeIn(List<Integer> values) {
            addCriterion("split_type in", values, "splitType");
            return (Criteria) this;
        }

        public Criteria andOpTypeEqualTo(Integer value) {
            addCriterion("op_type =", value, "opType");
            return (Criteria) this;
        }

        /**
         * Uses the <> operator; it is the only not-equal condition offered here.
         */
        public Criteria andOpTypeNotEqualTo(Integer value) {
            addCriterion("op_type <>", value, "opType");
            return (Criteria) this;
        }

        public Criteria andOpTypeIn(List<Integer> values) {
            addCriterion("op_type in", values, "opType");
            return (Criteria) this;
        }

        public Criteria andStatusEqualTo(Integer value) {
            addCriterion("status =", value, "status");
            return (Criteria) this;
        }

        public Criteria andStatusIn(List<Integer> values) {
            addCriterion("status in", values, "status");
            return (Criteria) this;
        }

        public Criteria andIsValidEqualTo(Integer value) {
            addCriterion("is_valid =", value, "isValid");
            return (Criteria) this;
        }

        public Criteria andIsDeletedEqualTo(Integer value) {
            addCriterion("is_deleted =", value, "isDeleted");
            return (Criteria) this;
        }

        public Criteria andLogicallyDeletedEqualTo(Integer value) {
            addCriterion("logically_deleted =", value, "logicallyDeleted");
            return (Criteria) this;
        }

        public Criteria andOperatorNameEqualTo(String value) {
            addCriterion("operator_name =", value, "operatorName");
            return (Criteria) this;
        }

        public Criteria andPreviousIdIn(List<Long> values) {
            addCriterion("previous_id in", values, "previousId");
            return (Criteria) this;
        }

        /**
         * Both create_time bounds are strict, so using the two together excludes rows created
         * exactly at either bound.
         */
        public Criteria andCreateTimeGreaterThan(Date value) {
            addCriterion("create_time >", value, "createTime");
            return (Criteria) this;
        }

        public Criteria andCreateTimeLessThan(Date value) {
            addCriterion("create_time <", value, "createTime");
            return (Criteria) this;
        }
    }

    /**
     * Concrete group type handed to callers; its protected constructor limits creation to this
     * package and to subclasses.
     */
    public static class Criteria extends GeneratedCriteria {

        protected Criteria() {
            super();
        }
    }

    /**
     * Exactly one of singleValue and listValue is true, set once in the constructor; there are no
     * setters.
     */
    public static class Criterion {
        private String condition;

        private Object value;

        private boolean singleValue;

        private boolean listValue;

        public String getCondition() {
            return condition;
        }

        public Object getValue() {
            return value;
        }

        public boolean isSingleValue() {
            return singleValue;
        }

        public boolean isListValue() {
            return listValue;
        }

        protected Criterion(String condition, Object value) {
            super();
            this.condition = condition;
            this.value = value;
            // Any List counts as a list value, such as the List<Long> from andIdIn; anything else,
            // including a Date or String, is a single value.
            if (value instanceof List<?>) {
                this.listValue = true;
            } else {
                this.singleValue = true;
            }
        }
    }
}
