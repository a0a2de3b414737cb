package kd.bos.algo;

/**
 * Stand-in for the host platform's group-by builder: aggregates of the groups, then
 * {@link #finish()} gives the group columns followed by the aggregates.
 */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    DataSet finish();
}
