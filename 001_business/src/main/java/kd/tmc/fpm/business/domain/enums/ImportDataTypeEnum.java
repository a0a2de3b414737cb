package kd.tmc.fpm.business.domain.enums;

/**
 * @Description: 导入数据类型
 */
public enum ImportDataTypeEnum {
    //报表
    REPORT,
    //体系
    BODY_SYSTEM,
    //模板
    TEMPLATE,
    //组织
    ORG,
    //期间维初始化
    PERIOD_DIM,
    //期间
    PERIOD_MEMBER,
    //页面维度
    PAGE_DIM,
    //币别
    CURRENCY,
    //数据
    DATA,
    //交易明细
    DETAIL_ROW_INFO;
}
