package kd.bos.algo;

import java.util.Iterator;

/**
 * Stand-in for the host platform's data set: rows read once in order (hasNext/next or
 * for-each), with the operations the project uses (copy, select, join, group by).
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    /** An independent data set with the rows not read yet. */
    DataSet copy();

    /** The given columns; each may be "name", "name alias" or "name as alias". */
    DataSet select(String... fields);

    JoinDataSet join(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();
}
