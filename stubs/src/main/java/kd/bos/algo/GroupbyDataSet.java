package kd.bos.algo;

/**
 * Stand-in for the host platform's group-by builder: aggregates of the groups, then
 * {@link #finish()} gives the group columns followed by the aggregates.
 */
public interface GroupbyDataSet {

    /** The largest value of the column in each group, under the column's name. */
    GroupbyDataSet max(String field);

    DataSet finish();
}
