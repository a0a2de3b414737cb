/*
 * Checks the entries of an account property setting when it is confirmed, looking at each row's
 * fill-in way (ways), its formula and its linked sub-template. The option variable ismaintable
 * decides whether the template is a main table; it is read once for the whole batch and compared
 * with the strings "true" and "false". The row checks that clear isLegal keep only the last
 * failing message, which is added once after the loop. The checks against the account reloaded
 * from the account tree each add their own error at once.
 */
package kd.tmc.fpm.business.validate.template;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportInputType;

/**
 * 科目属性设置，点击确认
 */
public class AccountPropSettingConfirmValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds account.ways to the fields loaded with each entity, on top of the base selector.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("account.ways");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        // A missing variable defaults to "false". The main-table checks need exactly "true", and
        // the sub-table check needs exactly "false", so any other value skips both.
        String isMainTable = getOption().getVariables().getOrDefault("ismaintable", "false");

        for(ExtendedDataEntity dataEntity : dataEntities) {
            String errorMsg = "";
            DynamicObject accountPropSetting = dataEntity.getDataEntity();
            DynamicObjectCollection entrys = accountPropSetting.getDynamicObjectCollection("entry");
            boolean isLegal = true;

            //校验：主表模板最多可关联10个子表模板，请确认后再操作
            List<Object> subTempList = entrys.stream().map((item)-> item.get("template")).filter(Objects::nonNull).distinct().collect(Collectors.toList());
            // Templates are counted as distinct non-null values across rows. So 11 rows sharing 3
            // templates pass, while 11 rows with 11 different templates fail.
            if(subTempList.size() > 10){
                isLegal = false;
                errorMsg = ResManager.loadKDString("保存失败，主表模板最多可关联10个子表模板，请确认后再操作", "AccountPropSettingConfirmValidator_0", "tmc-fpm-business", new Object[0]);
            }

            for (DynamicObject entry : entrys){
                DynamicObject account = entry.getDynamicObject("account");
                //当前行分录是否是叶子节点（没有以它为父节点的分录）
                boolean isLeaf = !(entrys.stream().filter((i) -> i.get("pid").equals(entry.getPkValue())).findFirst().isPresent());
                String ways = entry.getString("ways");
                if(EmptyUtil.isEmpty(ways)) {
                    isLegal = false;//当填报方式为空时
                    errorMsg = String.format(ResManager.loadKDString("%1$s:请填写填报方式", "AccountPropSettingConfirmValidator_1", "tmc-fpm-business", new Object[0]), account.getString("number"));
                }
                String formula = entry.getString("formula");
                if(ReportInputType.FORMULA.getNumber().equals(ways) && EmptyUtil.isEmpty(formula)) {
                    isLegal = false;//当填报方式为公式且适用公式为空时
                    errorMsg = String.format(ResManager.loadKDString("%1$s:请填写适用公式", "AccountPropSettingConfirmValidator_2", "tmc-fpm-business", new Object[0]), account.getString("number"));
                }
                // A detail-input row must name a sub-template only when the template is a main
                // table; on a sub-table, detail input is rejected outright further down.
                DynamicObject template = entry.getDynamicObject("template");

                //当填报方式为明细填报,且模板为主表时，关联子模板为空
                if(ReportInputType.DETAIL_INPUT.getNumber().equals(ways) && EmptyUtil.isEmpty(template) && isMainTable.equals("true")){
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s:请填写关联子模板", "AccountPropSettingConfirmValidator_3", "tmc-fpm-business", new Object[0]), account.getString("number"));
                };

                //当填报方式为汇总，且叶子节点，且适用公式为空
                if(ReportInputType.SUMMARY.getNumber().equals(ways) && EmptyUtil.isEmpty(formula) && isLeaf) {
                    // A summary row with no formula fails only when no row has this row's key as
                    // its pid, so a parent row may sum its children without a formula.
                    isLegal = false;
                    errorMsg = String.format(ResManager.loadKDString("%1$s:叶子节点不能为汇总项", "AccountPropSettingConfirmValidator_4", "tmc-fpm-business", new Object[0]), account.getString("number"));
                }

                //   1.	若模版为主表，科目填报方式为手工或取明细，且科目流向不为余额，填报方式不能为汇总；
                //   2.	科目流向为余额且科目填报方式为手工录入时，填报方式应为手工录入、公式或明细填报；
                //   3.	若模版为子表，填报方式不能为明细填报；
                account = TmcDataServiceHelper.loadSingle(account.getPkValue(), EntityMetadataCache.getDataEntityType(account.getDataEntityType().getName()));
                //科目在科目树中的填报方式
                String accountWays = account.getString("ways");
                // account has just been replaced by a fresh load of its full record, so
                // accountWays and flow are the values stored on the account in the tree, not the
                // ones on the row.
                String flow = account.getString("flow");
                // Example: on a main table, an account whose flow is not "A" and whose tree way is
                // manual or detail input cannot have summary as its row way.
                if(isMainTable.equals("true") && !flow.equals("A") && (accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber()) || accountWays.equals(ReportInputType.DETAIL_INPUT.getNumber())) && ways.equals(ReportInputType.SUMMARY.getNumber())){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:模板为主表，科目流向非余额对应在科目树中的填报方式为“手工录入/明细填报”,填报方式不能为汇总项", "AccountPropSettingConfirmValidator_5", "tmc-fpm-business", new Object[0]),account.getString("number")));
                }
                // For flow "A" with tree way manual input, the row way must be manual input,
                // formula or detail input; any other way adds an error.
                if(flow.equals("A") && accountWays.equals(ReportInputType.MANUAL_INPUT.getNumber()) && !ways.equals(ReportInputType.MANUAL_INPUT.getNumber()) && !ways.equals(ReportInputType.FORMULA.getNumber()) && !ways.equals(ReportInputType.DETAIL_INPUT.getNumber())){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:科目流向为余额科目对应填报方式为”手工录入“，填报方式应为手工录入或公式项", "AccountPropSettingConfirmValidator_6", "tmc-fpm-business", new Object[0]),account.getString("number")));
                }
                if (isMainTable.equals("false") && ways.equals(ReportInputType.DETAIL_INPUT.getNumber())){
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s:模板为子表，填报方式不能为明细填报", "AccountPropSettingConfirmValidator_7", "tmc-fpm-business", new Object[0]),account.getString("number")));
                }
            }
            // Each entity gets one message from the isLegal checks, the last one set, even when
            // several rows failed.
            if(!isLegal)
                addErrorMessage(dataEntity, errorMsg);
        }
    }
}
