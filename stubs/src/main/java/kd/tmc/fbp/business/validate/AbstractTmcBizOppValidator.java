package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

/**
 * Stand-in for the treasury base library's operation validator. The operation runner sets the
 * entity, operation key, option and rows, then calls validate; the messages added here go to
 * the validator's result, by row. An error message stops its row, a fatal one the whole
 * operation, a warning is only reported; rows put in getFalseDataEntities are stopped without a
 * message. getSelector names the fields the validator reads.
 */
public abstract class AbstractTmcBizOppValidator {

    private String entityKey;
    private String operateKey;
    private OperateOption option;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private ValidateResult validateResult = new ValidateResult(getClass().getName());
    private final List<ExtendedDataEntity> falseDataEntities = new ArrayList<>();

    /** Fields the validator reads from the rows; subclasses add theirs to this list. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    /** Whether the row's bill number is put before each message. */
    public boolean isAddBillNoForContent() {
        return false;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        String text = message;
        if (isAddBillNoForContent() && dataEntity != null && dataEntity.getBillNo() != null) {
            text = dataEntity.getBillNo() + "：" + message;
        }
        OperateErrorInfo info = new OperateErrorInfo(text, level, dataEntity == null ? null : dataEntity.getBillPkId());
        if (dataEntity != null) {
            info.setDataEntityIndex(dataEntity.getDataEntityIndex());
            info.setTitle(dataEntity.getBillNo());
        }
        validateResult.addErrorInfo(info);
    }

    /** Rows the validator stops without a message. */
    public List<ExtendedDataEntity> getFalseDataEntities() {
        return falseDataEntities;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }
}
