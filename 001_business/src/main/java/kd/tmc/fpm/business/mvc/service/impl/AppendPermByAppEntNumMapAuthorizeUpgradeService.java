/*
 * Upgrade step that, after the upgrade SQL has run, appends permissions for the fixed list of
 * triples in appIdEntNumMapObjList. Each triple pairs an app id and a form number with a third id,
 * and the list is passed to AppendPermByAppEntNumMapAuthorizeUtil.upgrade. The outcome of that
 * call goes into the returned UpgradeResult, with the text the util writes into a buffer used as
 * error info. Any exception is logged and rethrown as a KDBizException.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 根据应用表单映射关系表，去追加权限
 */
public class AppendPermByAppEntNumMapAuthorizeUpgradeService extends PermUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUpgradeService.class);

	/*
	 * 需要对哪些应用id的哪些数据对象的权限给出调整，需要在这快进行维护：
	 */
	private static List<Object[]> appIdEntNumMapObjList = Arrays.asList(
			new Object[][] { { "83bfebc8000037ac", "bd_bebank", "0efa1992000000ac" },
					{ "83bfebc8000037ac", "bd_finorginfo","0efa1992000000ac" },
					{ "83bfebc8000037ac", "bd_bankcgsetting","0efa1992000000ac" },
					{ "83bfebc8000037ac", "staffbankcard", "0efa1992000000ac" },
					{ "83bfebc8000037ac", "bd_acctpurpose","0efa1992000000ac" },
					{"83bfebc8000037ac", "bd_netbankacct","0efa1992000000ac" }});

	/**
	 * The version, iteration, database key and SQL file name are not read; the same mapping is
	 * applied whatever they are.
	 */
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		// Used as the resource project name for each localized log string.
		final String SYSTEM_TYPE = "bos-mservice-permission";
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");// 默认为警告，需要阻断升级时改为：error

		try {

			result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级开始",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService_0", SYSTEM_TYPE));

			StringBuilder pProcessInfo = new StringBuilder();

			// The util appends its progress text to pProcessInfo, which becomes the error info
			// only when the result is not ok.
			PermResult upgradeResult = AppendPermByAppEntNumMapAuthorizeUtil.upgrade(appIdEntNumMapObjList,
					pProcessInfo);

			if (upgradeResult.isOk()) {
				result.setSuccess(true);
			} else {
				result.setSuccess(Boolean.valueOf(false));
				result.setErrorInfo(pProcessInfo.toString());
			}

			result.setLog(ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行完毕",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService_1", SYSTEM_TYPE));

		} catch (Exception e) {

			// The result is filled in but not returned on this path. The rethrown exception
			// reaches the caller instead, carrying the localized message plus the text from
			// printMyStatckTrace(e).
			result.setErrorInfo(e.getMessage());
			result.setSuccess(Boolean.valueOf(false));

			String errorInfo = ResManager.loadKDString("【根据应用表单映射关系追加授权-升级程序】升级执行异常",
					"AppendPermByAppEntNumMapAuthorizeUpgradeService_2", SYSTEM_TYPE);
			logger.error(errorInfo, e);

			throw new KDBizException(errorInfo + printMyStatckTrace(e));

		}

		return result;

	}

}
