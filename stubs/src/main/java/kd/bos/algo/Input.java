package kd.bos.algo;

/**
 * Stand-in for the host platform's data set input: a source of rows with a layout.
 */
public interface Input {

    RowMeta getRowMeta();

    Iterable<Object[]> getRows();
}
