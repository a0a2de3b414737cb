/*
 * Chooses the config parser for an upgrade request from the request's upgrade parameter map.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.lang.reflect.Constructor;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.upgrade.parser.IConfigParser;
import kd.tmc.fpm.business.mvc.service.upgrade.parser.impl.DataResetConfigParser;
import kd.tmc.fpm.business.service.rpc.param.IParam;

/**
 * description:升级配置解析器工厂
 */
public class UpgradeConfigParserFactory {


    public static IConfigParser getConfigParser(IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        // An empty or missing map is an error, while a missing parser entry is not.
        if (EmptyUtil.isEmpty(upgradeParamMap)) {
            throw new KDBizException("param config is empty");
        }
        String parse = upgradeParamMap.get("parser");
        if (EmptyUtil.isEmpty(parse)) {
            return new DataResetConfigParser();
        }
        // The parser value is loaded as a class name and built through its public IParam
        // constructor; any failure, including a type that is not an IConfigParser, falls back to
        // DataResetConfigParser.
        try {
            Class<?> parserClass = Class.forName(parse);
            Constructor<?> constructor = parserClass.getConstructor(IParam.class);
            return (IConfigParser) constructor.newInstance(param);
        } catch (Exception e) {
            return new DataResetConfigParser();
        }
    }

}
