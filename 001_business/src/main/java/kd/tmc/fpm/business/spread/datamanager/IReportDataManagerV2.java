/*
 * Declares a serializable report data manager built around Cell objects and one current
 * ReportCalcModel. A caller supplies a page cache service, applies single or batched
 * CellDataUpdateInfo changes from a CellDataSource, reads the cells still to be updated, and sends
 * data to an ISpreadDataReceiver.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 *
 * 对CellData更新的方法都放在本类中执行,从缓存加载也放在本类中执行
 */
public interface IReportDataManagerV2 extends Serializable {

    ReportTemplate getReportTemplate();

    FundPlanSystem getSystem();

    Long getReportId();

    String getPageId();


    /**
     * 更新Cell值
     * @param updateInfo
     */
    void updateCellData(CellDataUpdateInfo updateInfo,CellDataSource cellDataSource);


    /**
     * 批量更新CellData值
     * @param updateInfoList
     * @param cellDataSource
     */
    void updateCellData(List<CellDataUpdateInfo> updateInfoList,CellDataSource cellDataSource);

    /**
     * Returns Cell objects, where the first manager interface returns ReportCalcVal values.
     */
    List<Cell> getNeedUpdateValList();


    /**
     * 将数据反写到页面
     */
    void reverseDataToReportDataReceiver(CellDataSource cellDataSource,ISpreadDataReceiver spreadDataReceiver);

    /**
     * 设置报表缓存服务类
     * @param cacheService
     */
    void setCacheService(IFpmPageCacheService cacheService);


    ReportCalcModel getCurrCalcModel();

    /**
     * Swapping the current model is a DataManager change, so by the rule below
     * updateFormulaManager is called afterwards.
     */
    void setCurrCalcModel(ReportCalcModel calcModel);

    /**
     * 重新构建一遍，当DataManager中有任何修改（公式，维度等），都需要调用此方法
     */
    void updateFormulaManager();
}
