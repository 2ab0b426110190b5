/*
 * Builds localized client error messages from the "clientException" resource bundle and wraps them
 * in exceptions. A single process-wide locale, set through setLocale, picks the bundle, and each
 * loaded bundle is cached by the locale that was asked for. Callers read a message template from
 * one of the properties at the end, then pass it with its arguments to stringFormat or to one of
 * the get…Exception builders. Properties read the bundle again on every access, so a locale change
 * affects all later messages.
 */
package kd.bos.olap.util

import java.io.IOException
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import java.util.concurrent.ConcurrentHashMap

// 客户端异常资源国际化(大量包含 String.format 格式化)
object Res {

	/** ResourceBundle缓存，key为Locale，value为ResourceBundle */
	private val bundles = ConcurrentHashMap<Locale, ResourceBundle>()

	/** 默认使用系统默认的国际化Locale语言环境进行初始化 */
	private var currentLocale: Locale = Locale.getDefault()

	/** 当前Locale语言环境下请求一个ResourceBundle */
	val currentBundle: ResourceBundle get() = getResourceBundle(currentLocale)

	/**
	 * 设置Locale语言环境
	 * @param locale 请求方的Locale
	 */
	fun setLocale(locale: Locale) {
		// This replaces the locale for every caller in the process, not just the current thread or
		// request; later reads of currentBundle and the message properties use it.
		currentLocale = locale
	}

	/**
	 * 首先尝试获取指定Locale语言环境下的ResourceBundle；
	 * 若该Locale语言环境下的ResourceBundle不存在，降级至使用中文ResourceBundle；
	 * 若出现其他异常，抛出Exception异常
	 * @param locale 请求方的Locale
	 * @return clientException的ResourceBundle
	 */
	private fun getResourceBundle(locale: Locale): ResourceBundle {
		// The loader runs only when the locale has no cached entry. A fallback bundle is therefore
		// stored under the requested locale, and later calls for that locale return the Chinese
		// bundle without trying the load again.
		return bundles.getOrPut(locale) {
			try {
				// The standard lookup already tries the JVM default locale and the base
				// "clientException" bundle before it fails. The catch below is reached only when
				// none of these exists.
				ResourceBundle.getBundle("clientException", locale)
			} catch (mre: MissingResourceException) {
				// 中文：降级至中文ResourceBundle
				ResourceBundle.getBundle("clientException", Locale.CHINESE)
			} catch (e: Exception) {
				// A MissingResourceException thrown by the Chinese fallback inside the catch above
				// is not caught here and propagates as it is, and nothing is cached. Any other
				// failure becomes a plain Exception that carries only the original's text.
				throw Exception("Get ResourceBundle Error:$e")
			}
		}
	}

	/** 获得 RuntimeException 异常，格式化输出 */
	fun getRuntimeException(key: String, vararg args: Any): RuntimeException {
		// This builds the exception but does not throw it; the caller must throw it. The
		// getIndexOutOfBoundsException and getIOException builders below follow the same pattern.
		return RuntimeException(stringFormat(key, *args))
	}

	/** 以本字符串为消息模板获得 RuntimeException 异常 */
	val String.runtimeException: RuntimeException get() = getRuntimeException(this)

	/** 获得 IndexOutOfBoundsException 异常，格式化输出 */
	fun getIndexOutOfBoundsException(key: String, vararg args: Any): IndexOutOfBoundsException {
		return IndexOutOfBoundsException(stringFormat(key, *args))
	}

	/** 获得 IOException 异常，格式化输出 */
	fun getIOException(key: String, vararg args: Any): IOException {
		return IOException(stringFormat(key, *args))
	}

	/** 以指定的 Locale 语言环境规则 格式化 字符串 */
	fun stringFormat(key: String, vararg args: Any): String {
		// The key is used directly as the format pattern and is not looked up in the bundle, so
		// callers pass the text from a property such as commonException_1. The locale is the one
		// the loaded bundle reports, which may be Chinese or the root locale after a fallback
		// rather than the requested one. For example, "%,d" with 1234567 gives "1,234,567" under
		// English or Chinese rules. Having fewer arguments than specifiers throws, and extra
		// arguments are ignored.
		return String.format(currentBundle.locale, key, *args)
	}

	// 如下是以不同上下文环境对应的异常资源定义
    val cellSetException_1: String get() = currentBundle.getString("CellSetException_1")
    val cellSetException_2: String get() = currentBundle.getString("CellSetException_2")
    val cellSetException_3: String get() = currentBundle.getString("CellSetException_3")
    val cellSetException_4: String get() = currentBundle.getString("CellSetException_4")
    val commonException_1: String get() = currentBundle.getString("CommonException_1")
    val commonException_2: String get() = currentBundle.getString("CommonException_2")
    val dimensionFilterItemException_1: String get() = currentBundle.getString("DimensionFilterItemException_1")
    val dimensionFilterItemException_2: String get() = currentBundle.getString("DimensionFilterItemException_2")
    val dimensionFilterItemException_3: String get() = currentBundle.getString("DimensionFilterItemException_3")
    val dimensionFilterItemException_4: String get() = currentBundle.getString("DimensionFilterItemException_4")
    val directFileException_1: String get() = currentBundle.getString("DirectFileException_1")
    val membersKeyException_1: String get() = currentBundle.getString("MembersKeyException_1")
    val membersKeyException_2: String get() = currentBundle.getString("MembersKeyException_2")
    val memberStorageTypesException_1: String get() = currentBundle.getString("MemberStorageTypesException_1")
    val metadataCommandInfoException_1: String get() = currentBundle.getString("MetadataCommandInfoException_1")
    val olapConnectionFactoryException_1: String get() = currentBundle.getString("OlapConnectionFactoryException_1")
    val saveCommandInfoException_1: String get() = currentBundle.getString("SaveCommandInfoException_1")
    /**
     * Key names, including the Shrek_ prefix and numeric suffixes, must exactly match the entries
     * in the properties files, since the lookup is case-sensitive.
     */
    val shrek_OlapConnectionException_1: String get() = currentBundle.getString("Shrek_OlapConnectionException_1")
    val shrek_OlapConnectionException_2: String get() = currentBundle.getString("Shrek_OlapConnectionException_2")
    val shrek_OlapDataReaderException_1: String get() = currentBundle.getString("Shrek_OlapDataReaderException_1")
    val shrek_OlapDataReaderException_2: String get() = currentBundle.getString("Shrek_OlapDataReaderException_2")
    val shrek_OlapDataReaderException_3: String get() = currentBundle.getString("Shrek_OlapDataReaderException_3")
    val shrek_OlapDataReaderException_4: String get() = currentBundle.getString("Shrek_OlapDataReaderException_4")
    val shrek_OlapDataWriterException_1: String get() = currentBundle.getString("Shrek_OlapDataWriterException_1")
    val stringValidatorException_1: String get() = currentBundle.getString("StringValidatorException_1")
    val stringValidatorException_2: String get() = currentBundle.getString("StringValidatorException_2")
    val stringValidatorException_3: String get() = currentBundle.getString("StringValidatorException_3")
    val stringValidatorException_4: String get() = currentBundle.getString("StringValidatorException_4")
    val stringValidatorException_5: String get() = currentBundle.getString("StringValidatorException_5")
    val arrayJsonWriterException_1: String get() = currentBundle.getString("ArrayJsonWriterException_1")
    val arrayJsonWriterException_2: String get() = currentBundle.getString("ArrayJsonWriterException_2")
    val arrayJsonReaderException_1: String get() = currentBundle.getString("ArrayJsonReaderException_1")
    val arrayJsonReaderException_2: String get() = currentBundle.getString("ArrayJsonReaderException_2")
    val arrayJsonReaderException_3: String get() = currentBundle.getString("ArrayJsonReaderException_3")
    val arrayJsonReaderException_4: String get() = currentBundle.getString("ArrayJsonReaderException_4")
    val arrayJsonReaderException_5: String get() = currentBundle.getString("ArrayJsonReaderException_5")
    val arrayJsonReaderException_6: String get() = currentBundle.getString("ArrayJsonReaderException_6")
    val arrayJsonReaderException_7: String get() = currentBundle.getString("ArrayJsonReaderException_7")
    val arrayJsonReaderException_8: String get() = currentBundle.getString("ArrayJsonReaderException_8")
    /**
     * These keys have no numeric suffix. A second message for the same context would need a new
     * key and a new property.
     */
    val unsupportedDataTypeException: String get() = currentBundle.getString("UnsupportedDataTypeException")
    val unsupportedCommandInfoException: String get() = currentBundle.getString("UnsupportedCommandInfoException")
    val versionException_1: String get() = currentBundle.getString("VersionException_1")
    val versionException_2: String get() = currentBundle.getString("VersionException_2")
    val versionException_3: String get() = currentBundle.getString("VersionException_3")
    val pathsException_1: String get() = currentBundle.getString("PathsException_1")
    val olapConnectionPoolException_1: String get() = currentBundle.getString("OlapConnectionPoolException_1")
    val unsupportedPSandboxCommandInfoException: String get() = currentBundle.getString("UnsupportedPSandboxCommandInfoException")
    val pSandboxNameExistsException: String get() = currentBundle.getString("PSandboxNameExistsException")
    val customFunctionException_1: String get() = currentBundle.getString("CustomFunctionException_1")
    val piecewisePairMetadataItemException_1: String get() = currentBundle.getString("PiecewisePairMetadataItemException_1")
    val olapTcpClientException_1: String get() = currentBundle.getString("OlapTcpClientException_1")
    val olapTcpClientException_2: String get() = currentBundle.getString("OlapTcpClientException_2")
    val olapTcpClientException_3: String get() = currentBundle.getString("OlapTcpClientException_3")
    val virtualMemberException_1: String get() = currentBundle.getString("VirtualMemberException_1")
	/**
	 * The properties below are indented with tabs, not spaces, but they are looked up through the
	 * current bundle in the same way as the ones above.
	 */
	val computingCommandInfoException_1: String get() = currentBundle.getString("ComputingCommandInfoException_1")
	val writerV2FlushNotSupportedException: String get() = currentBundle.getString("WriterV2FlushNotSupportedException")

}
