package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the host platform's result set handler: turns the rows of a query into a value.
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet resultSet) throws Exception;
}
