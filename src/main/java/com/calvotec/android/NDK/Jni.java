/*
 * Declares the Java side of a native client library. Every method is native, so its body lives in
 * native code, and calling any of them before that library is loaded throws UnsatisfiedLinkError.
 * The calls cover registration and login, one-to-one messaging, file and photo transfer,
 * blacklists, group rooms, and voice and audio calls. Most return an int code, and a few return a
 * String, boolean or byte array. send and recv take an IEventHandler, the callback interface
 * declared in this package.
 */
package com.calvotec.android.NDK;

import com.calvotec.android.domain.OfflineFileInfo;
import com.calvotec.android.domain.QueryUserCondition;
import com.calvotec.android.domain.UserInfo;

public class Jni {
    public native int init();
    public native String getServerName();
    public native String encode(String src);

    /**
     * 注册
     */
    public native int reg(String serv, String user, String password);

    /**
     * SetTerminaInfo holds int flag constants named after this method.
     */
    public native int setTerminaInfo(int nFlag, String szInfo);
   
    public native int setSaveTempFilePath(String path);
    
    /**
     * 登录
     */
    public native int login(String user, String password, int type, String a,
            String b, boolean receipt);
    public native int logout();
    public native int keepAlive(boolean force);
    /**
     * 设置用户状态
     */
    public native int setPresence(int presence);
    public native int sendMessage(String to, String msg);
    /**
     * state is a bare int, and MessageStatus declares int codes 0 to 6 named for message states.
     */
    public native int sendMessageState(String to, int state, String msgid);
    public native String calcFileHash(String fpath);
    public native int sendFile(String to, String fpath, int fileType, String fileHash);
    public native int sendMUCRoomFile(String to, String fpath, int fileType, String fileHash);
    /**
     * Takes a whole OfflineFileInfo object plus a combine flag, not separate ids.
     */
    public native int getOfflineFile(OfflineFileInfo offundrecvfile, boolean combine);
    public native int shareFile(String to, String fpath, String fid, String fileHash);
    public native int addBuddy(String buddy, String userName, int flag);
    /**
     * 查询用户
     */
    public native int queryUser(String query);
    public native int setPassword(String user, String answer1, String answer2, String password);
    
    public native int removeBuddy(String buddy);
    public native int queryBlacklist();
    public native int addToBlacklist(String[] u);
    public native int removeFromBlacklist(String u);
    public native int getAuthCode(String phoneno,String countryno,String type,boolean isForget,String pwd);
    public native int forgotPassword(String phoneno ,String code,String pwd,String version);

    /**
     * This is the two-argument overload. The four-argument sendVoice below also takes groupid and
     * peerid, and Java picks between the two by argument count.
     */
    public native int sendVoice(String chatid, byte[] data);
    
    public native int setUserinfoPath(String path);
    
    public native int getUserinfo(String user);
    public native int setUserinfo(UserInfo ui);
    public native int queryOnlineUser(int begin, int end, QueryUserCondition qst);
    public native int getPhoto(String who, String fid, int pixels, boolean audio);
    public native int deletePhoto(String uid);
    public native String storePhoto(String fid, String fpath);
    public native int abortStorePhoto(String fid);
    public native int abortRecvFile(String fid);
    public native int abortSendFile(String who, String fid, int fileType);
    public native int sendVoiceFile(String to, String fpath, int filetype);
    public native int setFileDownloaded(String fid,String fpath);
    public native int getOfflineMessage();
    public native int queryOfflineFile();
    public native int changePassword(String oldone, String newone);
    public native int deleteAccount();
    public native int queryServers();
    public native int setAvatar(String fid);
    /**
     * send and recv both take the handler object and return a boolean rather than an int code.
     */
    public native boolean send(IEventHandler h);
    public native boolean recv(IEventHandler h);
    

    /**
     * Unlike most calls here, this returns a String, as joinMUCRoomByCity does, instead of an int
     * code.
     */
    public native String createMUCRoom();
    
    
    public native int joinMUCRoom(String roomname);
    public native int leaveMUCRoom(String roomname);
    public native int inviteToMUCRoom(String roomname, String username);
    
    public native int sendMUCRoomMessage(String roomname, String msg);
    public native int sendMUCRoomVoice(String roomname, String fid, int dataSize, boolean finished);
    public native int getMUCRoomHistoryMessage(String roomname, String timestamp, int count, int direction);
    
    public native int queryMUCRooms();
    
    public native int queryMUCRoomMembers(String roomname);
    
    public native int removeMUCRoom(String roomname);
    
    public native int setMUCRoomSubject(String roomname, String subject);
    
    public native String joinMUCRoomByCity(String city, String index);
    
    // 震动
    public native int vibrate(String to);
    
    /**
     * Both codec calls take a byte array and return a byte array, so the output length need not
     * match the input.
     */
    public native byte[] encodeVoiceData(byte[] indata);
    
    public native byte[] decodeVoiceData(byte[] indata);
    
    public native int runAsBackground(boolean isBg);
    
    public native int setCalling(String peerid, boolean is);
	
    /**
     * ip is passed as a String beside the group and peer ids, and acceptAudioRequest takes the
     * same four-argument shape.
     */
    public native int sendAudioRequest(String sendto, int groupid, int peerid,
    		String ip);

    public native int setVoiceQuality(int quality);
    
    public native int sendVoice(String chatid, byte[] data, int groupid, int peerid);
	
    public native int hangup(String peerid);
    	
    public native int acceptAudioRequest(String requestFrom, int groupid, int peerid,
        	 String ip);

    public native int declineAudioRequest(String sendto, int groupid);
}
