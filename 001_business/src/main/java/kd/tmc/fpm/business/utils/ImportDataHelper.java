/*
 * Reads import sheets and resolves base data for them. The header getters read fixed cells of the
 * second sheet row (POI row index 1) through getCellValue. loadBaseData turns a number and/or name
 * from a sheet row into a base-data record and raises a localized error naming the sheet and row
 * when nothing matches.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class ImportDataHelper {

    /**
     * 行索引1、列索引2：报表编号
     */
    public static String getReportNumber(Sheet sheet) {
        return getCellValue(sheet,1,2);
    }

    public static String getSystemNum(Sheet sheet) {
        return getCellValue(sheet,1,1);
    }

    public static String getReporOrgNum(Sheet sheet){
        return getCellValue(sheet,1,3);
    }

    public static String getReportPeriodNum(Sheet sheet){
        return getCellValue(sheet,1,5);
    }

    /**
     * Returns null when the sheet, the row or the cell is absent; otherwise returns the string
     * form of the value POIHelper reads from the cell.
     */
    public static String getCellValue(Sheet sheet,int rowIndex,int colIndex){
        if (EmptyUtil.isEmpty(sheet)) {
            return null;
        }
        Row row = sheet.getRow(rowIndex);
        if (EmptyUtil.isEmpty(row)) {
            return null;
        }
        Cell cell = row.getCell(colIndex);
        if (EmptyUtil.isEmpty(cell)) {
            return null;
        }
        Object cellValue = POIHelper.getCellValue(cell);
        return cellValue.toString();
    }

    /**
     * Same as the full overload with no display name, so an error message falls back to the
     * entity's own display name.
     */
    public static DynamicObject loadBaseData(String baseDataEntityKey, String number, String name, String selectors, int rowIndex, Sheet sheet) {
        return loadBaseData(baseDataEntityKey, null, number, name, selectors, rowIndex, sheet);
    }

    public static DynamicObject loadBaseData(String baseDataEntityKey, String displayName, String number, String name, String selectors, int rowIndex, Sheet sheet) {
        BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataEntityKey);
        String nameProperty = basedataEntityType.getNameProperty();
        String numberProperty = basedataEntityType.getNumberProperty();
        // Without explicit selectors, only the id, name and number fields of the entity are
        // loaded.
        if (selectors == null) {
            selectors = String.join(",", "id", nameProperty, numberProperty);
        }
        QFilter filter = null;
        // Number and name together match the number exactly and the name as a substring; a number
        // alone or a name alone must match exactly. Example: number 'A01' with name 'Bank' finds
        // A01 only when its name contains 'Bank'.
        if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)) {
            filter = new QFilter(numberProperty, "=", number).and(new QFilter(nameProperty, "like", "%" + name + "%"));
        } else if (StringUtils.isNotEmpty(number)) {
            filter = new QFilter(numberProperty, "=", number);
        } else if (StringUtils.isNotEmpty(name)) {
            filter = new QFilter(nameProperty, "=", name);
        }
        DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(baseDataEntityKey,
                selectors,
                new QFilter[] {filter});
        if (baseData == null) {
            if (displayName == null) {
                displayName = basedataEntityType.getDisplayName().getLocaleValue();
            }
            if (StringUtils.isNotEmpty(number) && StringUtils.isNotEmpty(name)) {
                // Row numbers in messages are rowIndex + 1, so zero-based index 4 is reported as
                // row 5.
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，【%3$s】编码【%4$s】和名称【%5$s】在系统中无法匹配到可用状态下的记录，引入失败。", "ImportDataHelper_0",
                        "tmc-fpm-business", new Object[0]), sheet.getSheetName(),  rowIndex + 1, displayName, number, name));
            } else if (StringUtils.isNotEmpty(number)) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，【%3$s】编码【%4$s】在系统中无法匹配到可用状态下的记录，引入失败。", "ImportDataHelper_1",
                        "tmc-fpm-business", new Object[0]), sheet.getSheetName(),  rowIndex + 1, displayName, number));
            }
            // Reached for a name-only lookup, and also when neither number nor name was given.
            throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，【%3$s】名称【%4$s】在系统中无法匹配到可用状态下的记录，引入失败。", "ImportDataHelper_2",
                    "tmc-fpm-business", new Object[0]), sheet.getSheetName(),  rowIndex + 1, displayName, name));
        }
        return baseData;

    }

}
