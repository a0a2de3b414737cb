/*
 * Wraps the result of a business operation: a success flag, a warning flag and text, error
 * messages, tips and an optional data payload. The static factories build error, warning and
 * success results, and addErrMessage marks failure and records the text. isSuccess requires both
 * the success flag and an empty or null message list. A result with success true but with messages
 * therefore still reports failure.
 */
package kd.tmc.fpm.business.domain.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/***
 * 业务操作统一结果
 */
public class FpmOperateResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 是否是警告信息
     */
    private boolean warning;

    /**
     * 操作是否成功
     */
    private boolean success;
    
    /**
     * Error messages. Any entry here makes isSuccess return false, whatever the success flag says.
     */
    private List<String> messageList;

    /**
     * 提示信息列表
     */
    private List<String> tipsInfoList;
    
    /**
     * 警告信息
     */
    private String warnMessage;
    
    /**
     * 成功信息
     */
    private String successMessage;
    
    /**
     * 自定义数据
     */
    private T data;

    public FpmOperateResult() {
        this.success = true;
        this.warning = false;
        tipsInfoList = new ArrayList<>();
        messageList = new ArrayList<>();
    }

    /**
     * The given list is used as is, not copied, and a null list becomes a new empty one. The
     * results from success() therefore accept addErrMessage, and error(List) results accept it
     * only when the passed list is modifiable.
     */
    public FpmOperateResult(boolean success, List<String> messages, T datas) {
        this.success = success;
        this.warning = false;
        this.messageList = messages;
        this.tipsInfoList = new ArrayList<>();
        this.data = datas;
        if (Objects.isNull(this.messageList)) {
            this.messageList = new ArrayList<>(1);
        }
    }

    /**
     * Warning results start with empty message and tip lists, so isSuccess depends only on the
     * success flag, which warn passes as false.
     */
    public FpmOperateResult(boolean success, boolean warning, String warnMessage, T data) {
        this.warning = warning;
        this.success = success;
        this.messageList = new ArrayList<>();
        this.tipsInfoList = new ArrayList<>();
        this.warnMessage = warnMessage;
        this.data = data;
    }

    /**
     * The single message is wrapped in a new ArrayList because Collections.singletonList is
     * immutable; this way later addErrMessage calls can append.
     */
    public static <T> FpmOperateResult<T> error(String errorMessage) {
        return new FpmOperateResult<T>(false, new ArrayList<>(Collections.singletonList(errorMessage)), null);
    }

    public static <T> FpmOperateResult<T> error(List<String> errorMessage) {
        return new FpmOperateResult<T>(false, errorMessage, null);
    }

    /**
     * A warning counts as not successful: success is false and warning is true, so isSuccess
     * returns false.
     */
    public static <T> FpmOperateResult<T> warn(String warnMessage) {
        return new FpmOperateResult<T>(false, true,warnMessage, null);
    }

    public static <T> FpmOperateResult<T> warn() {
        return new FpmOperateResult<T>(false, true,null, null);
    }

    public static <T> FpmOperateResult<T> success() {
        return new FpmOperateResult<>(true, null, null);
    }

    public static <T> FpmOperateResult<T> success(T data) {
        return new FpmOperateResult<>(true, null, data);
    }

    /**
     * Appending also clears the success flag. The current list must be non-null and modifiable.
     */
    public void addErrMessage(String errMsg) {
        this.success = false;
        this.messageList.add(errMsg);
    }

    /**
     * For example, success true with messages ["x"] returns false, success false with no messages
     * returns false, and only success true with an empty or null list returns true.
     */
    public boolean isSuccess() {
        return (messageList == null ||messageList.size() == 0) && success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isWarning() {
        return warning;
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
    }

    public List<String> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<String> messageList) {
        this.messageList = messageList;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public List<String> getTipsInfoList() {
        return tipsInfoList;
    }

    public void setTipsInfoList(List<String> tipsInfoList) {
        this.tipsInfoList = tipsInfoList;
    }

    public void addTipsMessage(String tipInfo) {
        this.tipsInfoList.add(tipInfo);
    }

    public String getWarnMessage() {
        return warnMessage;
    }

    public void setWarnMessage(String warnMessage) {
        this.warnMessage = warnMessage;
    }

    public String getSuccessMessage() {
        return successMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.successMessage = successMessage;
    }

}
