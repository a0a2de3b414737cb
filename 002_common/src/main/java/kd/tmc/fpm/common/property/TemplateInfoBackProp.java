package kd.tmc.fpm.common.property;

/**
 * <p>公式设置属性</p>
 *
 */
public class TemplateInfoBackProp extends TemplateInfoProp {

    /**
     * 模板ID
     */
    public static final String HEAD_TEMPLATE_ID = "templateid";

}
