/*
 * Defines an export that returns a success flag with a text, plus helpers that wrap a message as a
 * UTF-8 stream and save a stream into the temp file cache as a download URL.
 */
package kd.tmc.fpm.business.spread.export;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * description: 统一报表导出业务接口
 *
 */
public interface IReportFormsExport {

	/**
	 * On success the text carries the temporary file URL; on failure it carries a user-facing
	 * message.
	 */
	Tuple<Boolean,String> export();

	/**
	 * 封装错误信息文件流
	 *
	 * @param message message
	 * @return inputstream
	 */
	default InputStream showMessage(String message) {
		return new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 生成临时文件
	 *
	 * @param inStream inStream
	 * @param name     name
	 * @return url
	 * @throws IOException io
	 */
	default String createTmpfile(InputStream inStream, String name) throws IOException {
		String url = null;
		int timeout = 10000;
		try {
			// Any exception from the cache is rethrown as an unchecked business error naming the
			// file, and the given stream is closed afterwards whether saving worked or not.
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, inStream, timeout);
		} catch (Exception e) {
			throw new KDBizException(String.format(ResManager.loadKDString("生成 Excel 临时文件失效：%1$s, %2$s",
					"IReportFormsExport_0", "tmc-fpm-business", new Object[0]), name, e.getMessage()));
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
		return url;
	}
}
