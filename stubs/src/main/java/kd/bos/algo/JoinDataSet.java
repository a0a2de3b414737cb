package kd.bos.algo;

/**
 * Stand-in for the host platform's join builder: join keys (on), the columns of the result
 * (select), then {@link #finish()}.
 */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    /** Result columns by name, looked up in the left data set first, then the right one. */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
