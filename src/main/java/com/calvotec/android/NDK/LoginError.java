package com.calvotec.android.NDK;

/**
 * Codes 0 to 22 follow the list above, 23 is not assigned, and 24 and 25 extend it. These static
 * final ints are inlined into callers at compile time, so changing a value requires recompiling
 * every class that uses it.
 */
public class LoginError {

	/**
	 * 连接中用户登录：0、无问题 1、网络出错 2、打开XML流失败 3、XML流不完整 4、要求代理认证 5、代理认证失败 6、代理使不支持的认证类型
	 * 7、IO问题，连接上传出了问题 8、xml解析错误 9、不能连接 10、无法获取主机地址 11、没有内存可分配 12、没有支持的身份验证方式
	 * 13、TLS验证失败 14、TLS不可用 15、压缩失败 16、用户名或密码不对 17、用户断开连接 18、调用的方法要求连接，但未连接
	 * 19、验证码串出错 20、目前有其它用户登录 21、验证码超时，手机号码过于频繁请求注册 22、登录超时
	 */
	/** 网络断开错误 */
	public static final int ConnStreamError = 1;
	/** 打开XML流失败 */
	public static final int ConnStreamVersionError = 2;
	/** XML流不完整 */
	public static final int ConnStreamClosed = 3;
	/** 要求代理认证 */
	public static final int ConnProxyAuthRequired = 4;
	/** 代理认证失败 */
	public static final int ConnProxyAuthFailed = 5;
	/** 代理使不支持的认证类型 */
	public static final int ConnProxyNoSupportedAuth = 6;
	/** IO问题，连接上传出了问题 */
	public static final int ConnIoError = 7;
	/** xml解析错误 */
	public static final int ConnParseError = 8;
	/** 不能连接 */
	public static final int ConnConnectionRefused = 9;
	/** 无法获取主机地址 */
	public static final int ConnDnsError = 10;
	/** 没有内存可分配 */
	public static final int ConnOutOfMemory = 11;
	/** 没有支持的身份验证方式 */
	public static final int ConnNoSupportedAuth = 12;
	/** TLS验证失败 */
	public static final int ConnTlsFailed = 13;
	/** TLS不可用 */
	public static final int ConnTlsNotAvailable = 14;
	/** 压缩失败 */
	public static final int ConnCompressionFailed = 15;
	/** 用户名或密码不对 */
	public static final int ConnAuthenticationFailed = 16;
	/** 用户断开连接 */
	public static final int ConnUserDisconnected = 17;
	/** 调用的方法要求连接，但未连接 */
	public static final int ConnNotConnected = 18;
	/** 验证码串出错 */
	public static final int ConnAuthCodeError = 19;
	/** 目前有其它用户登录 */
	public static final int ConnConflictError = 20;
	/** 验证码超时，手机号码过于频繁请求注册 */
	public static final int AuthCodeTimeOut = 21;
	/** 登录超时 */
	public static final int LoginTimeOut = 22;
	/* 网络正常 */
	public static final int ConnNoError = 0;
	/* 保持连接失败 */
	public static final int ConnKeepAliveTimeout = 24;

	/**
	 * Continues the numbering after ConnKeepAliveTimeout. Values in this class must stay unique.
	 */
	public static final int ConnRecvNewMessage = 25;
}
