/*
 * Carries the outcome of a re-control run: an overall code, an error message, per-item error
 * messages, and for each bill id the execute record ids that passed or failed. The constructor
 * starts in SUCCESS with empty collections. setErrMsg switches the code to ERROR, addErrMsg marks
 * an item error, and addSuccessExecuteRecordId also appends to the flat success id list. hasError
 * checks both the code and the item messages, while isFailed and isSuccess check only the code.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.MapUtils;

/**
 * Description: 重新管控的结果对象
 */
public class ControlResult implements Serializable {

    /**
     * 管控结果状态
     */
    private ResultCode code;

    /**
     * 错误返回消息
     */
    private String errMsg;


    /**
     * 管控成功的id列表
     */
    private List<Long> successIdList;



    /**
     * 失败的单据id与执行id的map
     */
    private Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap;

    /**
     * 成功的单据id与执行id的map
     */
    private Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap;


    /**
     * 条目管控是否存在错误
     */
    private boolean itemErrFlag;


    /**
     * 错误条目的处理
     */
    private Map<Long, String> errIdMsgInfo = new HashMap<>();

    public ControlResult() {
        this.code = ResultCode.SUCCESS;
        this.successIdList = new ArrayList<>(16);
        this.failedBillIdExecuteRecordIdsMap = new HashMap<>(16);
        this.successBillIdExecuteRecordIdsMap = new HashMap<>(16);
    }

    public ResultCode getCode() {
        return code;
    }

    public void setCode(ResultCode code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    /**
     * Setting any message, even null, also sets the code to ERROR, so isFailed becomes true; a
     * later setCode can override that.
     */
    public void setErrMsg(String errMsg) {
        this.code = ResultCode.ERROR;
        this.errMsg = errMsg;
    }

    public List<Long> getSuccessIdList() {
        return successIdList;
    }

    public void setSuccessIdList(List<Long> successIdList) {
        this.successIdList = successIdList;
    }

    public Map<Long, String> getErrIdMsgInfo() {
        return errIdMsgInfo;
    }

    public void setErrIdMsgInfo(Map<Long, String> errIdMsgInfo) {
        this.errIdMsgInfo = errIdMsgInfo;
    }


    /**
     * The first message stored for an id is kept. A second call with the same id still sets
     * itemErrFlag but leaves the stored text unchanged.
     */
    public void addErrMsg(Long errId, String errMsg){
        this.itemErrFlag = true;
        this.errIdMsgInfo.putIfAbsent(errId, errMsg);
    }

    public boolean isItemErrFlag() {
        return itemErrFlag;
    }

    public void setItemErrFlag(boolean itemErrFlag) {
        this.itemErrFlag = itemErrFlag;
    }


    /**
     * 管控记录是否有错误
     * @return true | false
     */
    public boolean hasError() {
        // True when the code is ERROR or when any item message exists, so item errors count even
        // while the code stays SUCCESS. itemErrFlag itself is not read here.
        return this.code == ResultCode.ERROR || MapUtils.isNotEmpty(errIdMsgInfo);
    }

    public boolean isFailed(){
        return this.code == ResultCode.ERROR;
    }

    /**
     * An id with no entry in the item message map, or whose message EmptyUtil judges empty, counts
     * as not in error.
     */
    public boolean isError(Long billId){
        return EmptyUtil.isNoEmpty(errIdMsgInfo.get(billId));
    }

    /**
     * Returns the same map as getErrIdMsgInfo, not a copy.
     */
    public Map<Long, String> getBillIdErrorMsgInfoMap(){
        return this.errIdMsgInfo;
    }

    /**
     * Checks only the code, so it can be true at the same time as hasError when item messages
     * exist.
     */
    public boolean isSuccess(){
        return code == ResultCode.SUCCESS;
    }


    /**
     * The bill's set is created on first use, and a record id already in it is not added again.
     */
    public void addFailedExecuteRecordId(Long billId, Long recordId){
        failedBillIdExecuteRecordIdsMap.computeIfAbsent(billId, key -> new HashSet<>(16)).add(recordId);
    }

    public Map<Long, Set<Long>> getFailedBillIdExecuteRecordIdsMap(){
        return failedBillIdExecuteRecordIdsMap;
    }

    public void setFailedBillIdExecuteRecordIdsMap(Map<Long, Set<Long>> failedBillIdExecuteRecordIdsMap) {
        this.failedBillIdExecuteRecordIdsMap = failedBillIdExecuteRecordIdsMap;
    }

    /**
     * Adds to both the per-bill set and successIdList. The list keeps duplicates, so repeating the
     * call for the same record lists it twice.
     */
    public void addSuccessExecuteRecordId(Long billId, Long recordId){
        successBillIdExecuteRecordIdsMap.computeIfAbsent(billId, key -> new HashSet<>(16)).add(recordId);
        successIdList.add(recordId);
    }

    public Map<Long, Set<Long>> getSuccessBillIdExecuteRecordIdsMap(){
        return successBillIdExecuteRecordIdsMap;
    }

    public void setSuccessBillIdExecuteRecordIdsMap(Map<Long, Set<Long>> successBillIdExecuteRecordIdsMap) {
        this.successBillIdExecuteRecordIdsMap = successBillIdExecuteRecordIdsMap;
    }
}
