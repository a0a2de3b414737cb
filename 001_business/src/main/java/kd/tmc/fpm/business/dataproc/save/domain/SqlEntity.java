/*
 * Holds the description of a batch write, either as a mutable bean or through a fluent builder: an
 * entity name, two field strings, a list of row objects of type T, a database route and a flag for
 * whether a condition is needed. The builder collects the same six values and passes them to the
 * all-arguments constructor in build(), so both paths produce equivalent objects. The route may be
 * left unset, because the getter fills in a default on first read.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.util.List;
import java.util.Objects;

import kd.bos.db.DBRoute;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class SqlEntity<T> {

    private String entityName;

    private String updateFields;

    private String conditionFields;

    private List<T> entityList;

    private DBRoute dbRoute;

    /**
     * Defaults to true here and in the builder, so a bean made with the no-argument constructor
     * agrees with a builder that never calls needCondition.
     */
    private boolean needCondition = true;

    public SqlEntity() {
    }

    public SqlEntity(String entityName,
                     String updateFields,
                     String conditionFields,
                     List<T> entityList,
                     DBRoute dbRoute,
                     boolean needCondition) {
        this.entityName = entityName;
        this.updateFields = updateFields;
        this.conditionFields = conditionFields;
        this.entityList = entityList;
        this.dbRoute = dbRoute;
        this.needCondition = needCondition;
    }

    /**
     * Static generic factory; the type argument is inferred from the assignment target, or given
     * explicitly as SqlEntity.<Foo>builder().
     */
    public static<T> SqlEntityBuilder<T> builder() {
        return new SqlEntityBuilder<>();
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getUpdateFields() {
        return updateFields;
    }

    public void setUpdateFields(String updateFields) {
        this.updateFields = updateFields;
    }

    public String getConditionFields() {
        return conditionFields;
    }

    public void setConditionFields(String conditionFields) {
        this.conditionFields = conditionFields;
    }

    public List<T> getEntityList() {
        return entityList;
    }

    public void setEntityList(List<T> entityList) {
        this.entityList = entityList;
    }

    /**
     * Replaces a null route with DBRouteConst.TMC and stores it, so later reads skip the check;
     * passing null to the setter brings the default back on the next read.
     */
    public DBRoute getDbRoute() {
        if (Objects.isNull(dbRoute)) {
            // 默认是TMC路由
            dbRoute = DBRouteConst.TMC;
        }
        return dbRoute;
    }

    public void setDbRoute(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

    public boolean isNeedCondition() {
        return needCondition;
    }

    public void setNeedCondition(boolean needCondition) {
        this.needCondition = needCondition;
    }

    /**
     * Each setter returns this so calls can be chained; every call to build() makes a new
     * SqlEntity that holds the same list reference.
     */
    public static class SqlEntityBuilder<T> {

        private String entityName;

        private String updateFields;

        private String conditionFields;

        private List<T> entityList;

        private DBRoute dbRoute;

        private boolean needCondition = true;

        public SqlEntityBuilder<T> entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public SqlEntityBuilder<T> updateFields(String updateFields) {
            this.updateFields = updateFields;
            return this;
        }

        public SqlEntityBuilder<T> conditionFields(String conditionFields) {
            this.conditionFields = conditionFields;
            return this;
        }

        public SqlEntityBuilder<T> entityList(List<T> entityList) {
            this.entityList = entityList;
            return this;
        }

        public SqlEntityBuilder<T> dbRoute(DBRoute dbRoute) {
            this.dbRoute = dbRoute;
            return this;
        }

        public SqlEntityBuilder<T> needCondition(boolean needCondition) {
            this.needCondition = needCondition;
            return this;
        }

        public SqlEntity<T> build() {
            return new SqlEntity<>(entityName, updateFields, conditionFields, entityList, dbRoute, needCondition);
        }

    }
}
