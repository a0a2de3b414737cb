/*
 * Blocks enabling a report preparation record while another enabled record already exists for the
 * same system and organization report type. getSelector adds the four fields that validate reads
 * to the inherited list. validate then queries fpm_reportpreparation for each entity and adds an
 * error message to each conflicting entity instead of throwing.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 编报准备启用校验器
 *
 */
public class ReportPreparationEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        // Appends the fields read in validate to the inherited selector list.
        List<String> selector = super.getSelector();
        selector.add("bodysysmanage");
        selector.add("orgreporttype");
        selector.add("enable");
        selector.add("number");
        return  selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dyObj = entity.getDataEntity();

            String enable = dyObj.getString("enable");

            // Only entities whose current enable value is not "1" are checked, so one that is
            // already enabled passes untouched.
            if (!StringUtils.equals(enable,"1")) {
                dyObj.get("id");

                DynamicObject bodySys = dyObj.getDynamicObject("bodysysmanage");
                DynamicObject orgReportType = dyObj.getDynamicObject("orgreporttype");

                // The three filters are combined, so a match needs the same system, the same
                // report type and enable "1".
                QFilter qFilter1 = new QFilter("bodysysmanage", "=", bodySys.getPkValue());

                QFilter qFilter2 = new QFilter("orgreporttype", "=", orgReportType.getPkValue());

                QFilter qFilter3 = new QFilter("enable", "=", "1");

                DynamicObject[] reportPreparation = TmcDataServiceHelper.load("fpm_reportpreparation", "id,number", new QFilter[]{qFilter1,qFilter2,qFilter3});

                // Only the first match's number is shown: if P001 is already enabled for the same
                // system and type, enabling another record fails and names P001.
                if (reportPreparation != null && reportPreparation.length > 0) {

                    this.addErrorMessage(entity, String.format(ResManager.loadKDString("启用失败，同一个体系+编报类型下的编报准备记录仅可以有一条，而编码%1$s记录已启用，请确认后再操作", "ReportPreparationEnableValidator_0", "tmc-fpm-business",
                            new Object[0]),
                            reportPreparation[0].getString("number")));
                }
            }
        }

    }
}
