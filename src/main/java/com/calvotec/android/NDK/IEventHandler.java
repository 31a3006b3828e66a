package com.calvotec.android.NDK;

import com.calvotec.android.domain.OfflineFileInfo;
import com.calvotec.android.domain.RecvFileInfo;
import com.calvotec.android.domain.RoomInfo;
import com.calvotec.android.domain.UserInfo;

/**
 * Event callbacks: Jni.send and Jni.recv both take an IEventHandler. Every implementer must
 * provide all of these methods, so adding one here breaks every implementing class. The final on
 * the parameters binds no implementation; overriding methods may drop it.
 */
public interface IEventHandler{
    
    
    /**
     * 与服务器连接成功回调
     */
	public void handleConnectServer();
    
    /**
     * 与服务器连接中断回调
     * @param status 服务器中断原因
     */
	public void handleDisconnect(final int status);
    
    /**
     * 注册成功回调
     */
	public void handleRegisterSuccessed();
         
    /**
     * 注册失败回调
     */
	public void handleRegisterFailed();

    /**
     * 注册过程出错回调
     * @param err 错误代码
     */
	public void handleRegisterError(final int err);

    /**
     * 验证码回调
     */
	public void handleAuthCode(String authCode, boolean result, boolean isForget);

    /**
     * 验证码出错回调
     * @param err 错误代码
     */
	public void handleAuthCodeError(int err);
    /**
     * 非法用户回调
     * @param userName用户ID
     */
	public void handleIllegalUser(final String userName); 

    /**
     * 密码回调
     * @param password密码
     */
	public void handlePassword(final String password);
    
    /**
     * 登录成功
     */
	public void handleLogin();
    
    /**
     * 登录失败
     * @param err错误码
     */
    public void handleLoginFailed(final int err);

    /**
     * 用户信息不完整回调
     */
	public void handleIncompleteUserinfo();

    /**
     * 重复注册回调
     */
	public void handleAlreadyRegistered();

    /**
     * 用户不存在回调
     */
	public void handleInvalidUser();
    
    /**
     * 需提示更新回调
     * @param ver新版本号
     * @param needUpdate是否强制
     * @param appUrl更新链接
     */
	public void handleNewVersion(String ver,boolean needUpdate,String appUrl);
    
    /**
     * 首次登录回调
     */
	public void handleFirstLogin();
    
    /**
     * 别人加我为好友
     * @param who好友ID
     * @param dis验证信息
     * @param name username
     */
	public void handleAddRequest(final String who, final String dis,final String name);
    
    /**
     * 用户添加好友
     * @param who好友ID
     * @param name好友username
     */
	public void handleAddBuddy(final String who,final String name);

    /**
     * 用户删除好友
     * @param who好友ID
     */
	public void handleRemoveBuddy(final String who);
    
    /**
     * 获取好友列表
     * @param ids好友ID列表
     * @param names好友username列表
     */
	public void handleRoster(String[] ids, String[] names);

    /**
     * 好友状态回调
     * @param who好友ID
     */
	public void handleRosterPresence(String who, int presence, int type, String msg, String name);

    /**
     * 好友添加超时回调
     * @param who好友ID
     */
	public void handleAddBuddyTimeout(final String who);
    
    /**
     * 好友删除超时回调
     * @param who好友ID
     */
	public void handleRemoveBuddyTimeout(final String who);
    
    /**
     * 添加至黑名单超时
     * @param who好友ID列表
     */
	public void handleAddToBlacklistTimeout(final String[] who);
    
    /**
     * 从黑名单删除超时
     * @param who好友ID
     */
	public void handleRemoveFromBlacklistTimeout(final String who);
    
    /**
     * 服务器发送在线人数
     * @param cnt用户数
     */
	public void handleOnlineUserCount(int cnt);
    
    /**
     * 用户post成功回调
     * @param who用户id
     * @param id消息id
     */
	public void handleSendMessageSucceeded(String who,String id);
    
    /**
     * 用户post失败回调
     * @param who用户id
     * @param id消息id
     */
	public void handleSendMessageFailed(String who, String id);
    
    /**
     * 异常回调
     * @param id异常描述
     */
	public void handleException(String id);
    
    /**
     * 用户更新回调
     * @param ui用户信息
     */
	public void handlerUserinfo(UserInfo ui);
    
    /**
     *  查询用户回调
     * @param who用户id
     * @param result查询结果
     */
	public void  handleQueryUserResult(final String who,boolean result);
    
    /**
     * 设置密码成功回调
     */
	public void handlePasswordSetted();
    
    /**
     * 设置密码失败
     */
	public void handleSetPasswordFailed();

    /**
     * 设置密码成功
     */
	public void handleSetPasswordSuccessed();
    
    /**
     * 重置密码回调
     */
	public void handleResetPassword(boolean success);
    
    /**
     * 接收消息
     * @param who用户id
     * @param minfo消息
     * @param time时间戳
     */
	public void  handleMessage(String  who, String minfo, String time);
    
    /**
     * 广播在线用户列表
     * @param oul用户列表
     */
	public void  handleOnlineUser( UserInfo[] oul);

    /**
     * 用户下线回调
     * @param who用户id
     */
	public void handleUserOffline(String who);

    /**
     * 用户版本过低回调
     * @param who用户id
     */
	public void handleUserLowerVersion(String who);
    
    /**
     * 消息状态
     * @param who用户id
     * @param status状态
     * @param timestamp时间戳
     */
    public void handleMessageStatus(String who,int status,String timestamp);
    
    /**
     * 群组消息
     * @param who用户id
     * @param mtext消息内容
     * @param time时间戳
     * @param mid消息id
     */
    public void handleMUCMessage(String who,String mtext,String time,String mid,boolean receipt,boolean declined);
    
    /**
     * 群组创建成功
     * @param roomname群组名称
     */
    public void handleMUCRoomCreation(String roomname);
    
    /**
     * 群组邀请
     * @param inviter邀请人
     * @param muc群组ID
     */
	public void handleMUCInvitation(String inviter,String muc);
    
    /**
     * 群组主题更新
     * @param roomname群组名称
     * @param subject主题
     */
    public void handleMUCSubject(String roomname, String subject);
    
    /**
     * 群组成员状态
     * @param roomname群组名称
     * @param user参与用户名
     * @param presence加入状态
     */
	public void handleMUCParticipantPresence(String roomname, String user, int presence);
    
    /**
     * 群组队列记录
     * @param roomname群组名称
     * @param persons参与者队列
     */
	public void handleMUCRoomMembers(String roomname, String[] persons);
    /**
     * 群组列表
     * @param rooms群组列表
     * @param iscreater是否创建者
     */
    public void handleMUCRooms(String[] rooms,boolean[]iscreater);
    
    public void handleMUCRoomInfo(String room,RoomInfo rinfo);
    
    /**
     * 用户添加别人至黑名单
     * @param id成功加入id队列
     */
	public void  handleBlacklist(String[] id,int status);
    
    /**
     * 群聊发送文件进度回调
     * @param user用户名
     * @param fid文件id
     * @param filesize文件大小
     * @param prosize进度值
     */
	public void handleSendMUCFileProgress(String user,String fid, int filesize, int prosize);
    
    /**
     * 发送文件失败回调
     * @param user用户名
     * @param fid文件id
     */
	public void handleSendFileFailed(String user, String fid, String err);
    
    /**
     * 群聊发送文件失败回调
     * @param groupname群名
     * @param fid文件id
     */
	public void handleSendMUCFileFailed(String groupname, String fid);
    
    /**
     * 发送文件进度回调
     * @param user用户名
     * @param fid文件id
     * @param filePath文件路径
     * @param filesize文件大小
     * @param prosize进度值
     */
	public void handleSendFileProgress(String user,String fid,String filePath, int filesize, int prosize);

    /**
     * 文件通知回调
     * @param who用户名
     * @param fid文件id
     * @param filesize文件大小
     */
	public void handleFileNotify(String who, String fid, int filesize);
    
    /**
     * 群聊文件通知回调
     * @param groupname群名
     * @param user用户名
     * @param fid文件id
     */
	public void handleMUCFileNotify(String groupname, String user, String nickname, int filesize, String fid, boolean filename, boolean overwrite);
    
    /**
     * 接收文件进度
     * @param user用户名
     * @param fid文件id
     * @param prop进度值
     */
	public void handleRecvFileProgress(String user, String fid, int filesize,int prop);
    
    /**
     * 接收文件回调
     * @param recvinfo接收文件信息
     */
	public void handleFile(RecvFileInfo recvinfo);
    
    /**
     * 群聊接收文件回调
     * @param recvinfo接收文件信息
     */
	public void handleMUCFile(RecvFileInfo recvinfo);
    
    /**
     * 接收文件失败回调
     * @param who用户ID
     * @param fid文件ID
     */
	public void handleRecvFileFailed(String who,String fid);
    
    /**
     * 接收图片终止回调
     * @param fid文件ID
     */
	public void abortStorePhoto(String fid);
    
    /**
     * 终止接收文件回调
     * @param who用户ID
     * @param fid文件ID
     */
	public void handleRecvFileAbort(String who,String fid);
    
    /**
     * 存储图片回调
     * @param who用户ID
     * @param fid文件id
     * @param fpath文件路径
     */
	public void handlePhoto(final String who,final String fid, final String fpath, boolean intentional);

    /**
     * 删除图片回调
     * @param fid文件id
     */
	public void handleDeletePhoto(String fid, int result);
    
    /**
     * 接收图片失败回调
     * @param who用户id
     * @param fid文件id
     */
	public void handleRecvPhotoFailed(String who, String fid,int pixels);

    /**
     * 获取用户信息回调
     * @param recvCode接收结果
     * @param photoSync 照片同步标志
     */
	public void handleUserinfoResult(int recvCode,String photoSync,int audioSync);

    /**
     * 接收图片进度回调
     * @param who用户ID
     * @param fid文件ID
     * @param pixels每寸像素数
     * @param filesize照片大小
     */
	public void handleRecvPhotoProgress(String who,String fid,int pixels, int filesize);

    /**
     * 发送照片进度回调
     * @param fid 文件ID
     * @param pixels每寸像素数
     * @param filesize照片大小
     */
	public void handleSendPhotoProgress(String fid, int pixels, int filesize);

    /**
     * 发送照片失败回调
     * @param who 用户ID
     * @param fid 文件ID
     * @param pixels每寸像素
     */
	public void handleSendPhotoFailed(String who,String fid, int pixels);

    /* 收到震动消息，手机进行震动操作。*/
	public void handleVibrate(String who);

    /* 会话创建错误*/
	public void handleSessionCreateError(int code);
    
    /**
     * 服务器时间回调
     * @param datetime服务器时间
     */
    public void handleServerTime(String datetime);
    
    
    
	/**
	 * Incoming call request. gid and pid mirror the groupid and peerid arguments that
	 * Jni.sendAudioRequest and Jni.acceptAudioRequest take.
	 */
	public void handleAudioRequest(String who, int gid, int pid);
	
	/**
	 * Same who, gid, pid triple as the request it answers.
	 */
	public void handleAcceptAudioRequest(String who, int gid, int pid);
	
	/**
	 * Carries only gid and no peer id, the same shape as Jni.declineAudioRequest.
	 */
	public void handleDeclineAudioRequest(String who, int gid);
	
	/**
	 * Only who is given; there is no group or peer id to match against.
	 */
	public void handleHangup(String who);
	
	public void handleIsCallingRequest(String who);
	
	/**
	 * Elements are OfflineFileInfo, the type Jni.getOfflineFile takes one at a time.
	 */
	public void handleFileInfo(OfflineFileInfo ofileinfo[]);
	/**
	 * Unlike every other member, this returns a value instead of only reporting an event.
	 */
	public boolean hasNewVersion();
    
    /**
     * Jni.queryServers returns only an int, so a server list has to come back through a callback
     * such as this one.
     */
    public void handleServers(String servers[]);
	
    /**
     * Jingle is the XMPP extension for media sessions. type is a raw int with no named constants.
     */
    public void handleJingleError(int type);
    
    /**
     * Failure of XMPP resource binding. type is a raw int with no named constants.
     */
    public void handleResourceBindError(int type);
    
    /**
     * Reported separately from handleRegisterError, although both carry an int code.
     */
    public void handleRegConnectError(int type);
	/**
	* 语音消息数据回调
	* @param to用户名
	* @param data音频数据
	*/
	public void handleVoiceData(String to , byte[] data);
    
	/**
	* 语音消息准备（录音完毕）回调
	* @param who用户名
	*/
	public void handleVoiceReady(String who);

    
	/**
	 * Log lines passed through the handler. level and id are raw ints.
	 */
	public void handleLog(int level, int id, String logmsg);
}
