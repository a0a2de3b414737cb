package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;

/**
 * Stand-in for the host platform's data set engine: makes in-memory data sets from inputs.
 */
public class Algo {

    private Algo() {
    }

    /** A data set engine; the key only names the caller. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** One data set of the rows of all inputs (they share the first input's layout). */
    public DataSet createDataSet(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("no input");
        }
        List<Object[]> rows = new ArrayList<>();
        for (Input input : inputs) {
            for (Object[] row : input.getRows()) {
                rows.add(row.clone());
            }
        }
        return new MemDataSet(inputs[0].getRowMeta(), rows);
    }
}
