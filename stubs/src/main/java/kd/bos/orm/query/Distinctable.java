package kd.bos.orm.query;

/**
 * Stand-in for the host platform's marker asking a query for distinct rows.
 */
public interface Distinctable {
}
