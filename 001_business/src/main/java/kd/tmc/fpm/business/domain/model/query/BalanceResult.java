/*
 * Holds the outcome of a balance query: a success flag, an error message and the list of
 * BalanceResultInfo rows. The static factories set matching combinations: a success has an empty
 * message, and a failure has an empty row list.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.util.Collections;
import java.util.List;

public class BalanceResult {

    private Boolean querySuccess;

    private String errorMessage;

    private List<BalanceResultInfo> balanceResultInfoList;

    public BalanceResult() {
    }

    public BalanceResult(Boolean querySuccess, String errorMessage, List<BalanceResultInfo> balanceResultInfoList) {
        this.querySuccess = querySuccess;
        this.errorMessage = errorMessage;
        this.balanceResultInfoList = balanceResultInfoList;
    }

    /**
     * Uses the immutable empty list, so adding to the returned list fails. Callers wanting to
     * append must use success(list) with a mutable list.
     */
    public static BalanceResult success(){
        return new BalanceResult(Boolean.TRUE, "", Collections.emptyList());
    }

    /**
     * The list is stored as given and is not checked, so a null argument yields a null row list.
     */
    public static BalanceResult success(List<BalanceResultInfo> balanceResultInfoList){
        return new BalanceResult(Boolean.TRUE, "", balanceResultInfoList);
    }

    /**
     * A failure always carries an empty, immutable row list, so callers can iterate without a null
     * check.
     */
    public static BalanceResult fail(String errorMessage){
        return new BalanceResult(Boolean.FALSE, errorMessage, Collections.emptyList());
    }

    /**
     * Returns the boxed flag. It is null on an instance made with the no-argument constructor, and
     * unboxing it would then throw.
     */
    public Boolean isQuerySuccess() {
        return querySuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<BalanceResultInfo> getBalanceResultInfoList() {
        return balanceResultInfoList;
    }

    @Override
    public String toString() {
        return "BalanceResult{" +
                "querySuccess=" + querySuccess +
                ", errorMessage='" + errorMessage + '\'' +
                ", balanceResultInfoList=" + balanceResultInfoList +
                '}';
    }
}
