/*
 * Holds one chat message: its packet id, direction, type, delivery status, text and file data,
 * plus flags for group chat, history and send-time display. Identity rests on the packet id alone,
 * which both equals and hashCode use, so messages with equal ids collapse in hash sets or maps.
 * Status can be set directly, mapped from a contact's read state, or worked out by getMsgState
 * from presence and status maps held statically in MessagesReceiveService.
 */
package com.calvotec.android.domain;

import android.util.Log;

import com.calvotec.android.service.MessagesReceiveService;
import com.calvotec.android.util.InfoParser;

import java.util.Date;

public class ChatMessage {

	public final static int TYPE_TEXT = 0;// 文本信息

	public final static int TYPE_IMAGE = 1;// 图片信息

	public final static int TYPE_RECORDING = 2;// 录音信息 

	public final static int TYPE_FILE = 3;// 文件信息

	public final static int TYPE_TEXT_EXTRA = 4;// 扩展消息
	
	public final static int TYPE_ZIP = 5;// zip

	public final static int TYPE_VIBRATE = 6;// 震动

	
	public static final int STATUS_PREPARE = 0;
	
	public static final int STATUS_SEND = 1;//离线

	public static final int STATUS_REACHED = 2;//在线

	public static final int STATUS_READ = 3;//已读
	
	public static final int STATUS_FAILED = 4;

	public static final int STATUS_UNREAD = 5;
	
	public static final int STATUS_CANCEL = 6;//撤回 回执
	
	public static final int STATUS_PROGRESS_ZERO = 7;  //录音 发送进度0% 
	
	public final static int MESSAGE_FROM = 0;

	public final static int MESSAGE_TO = 1;

	private static final String TAG = "ChatMessage";

	/**
	 * Upper bound for degree; setDegree keeps values in the range 1 to MAX_DEGREE.
	 */
	private static final int MAX_DEGREE = 4;

	private FileData fileData;

	private String packetId;

	private int direction;

	private int type;

	/**
	 * A new message starts as STATUS_PREPARE until a setter changes it.
	 */
	private int status = STATUS_PREPARE;  

	private String content;

	private Date sendTime;

	
	private boolean showSendTime = false;//是否显示时间 

	private boolean delay = false;//延迟

	private String ownerJID;

	private int size;

	private String encodePath;  //压缩音频的文件的路径节点

	private String fileHash;  //文件hash值节点
       
	private String roomJID;
	
	private boolean inChatGroup = false;

	private int degree = 1;

	public boolean isInChatGroup() {
		return inChatGroup;
	}

	public void setInChatGroup(boolean inChatGroup) {
		this.inChatGroup = inChatGroup;
	}

	private int progress; //进度 

	private String inviteNikName;
	
	private String invitorJid;
	
	private int fileSize;
	
	private long recordTime;
	
	private int invitionState;
	
	private boolean tagHistory;  //是否是历史记录

	public long getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(long recordTime) {
		this.recordTime = recordTime;
	}

	public boolean isTagHistory() {
		return tagHistory;
	}

	public void setTagHistory(boolean tagHistory) {
		this.tagHistory = tagHistory;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getInviteNikName() {
		return inviteNikName;
	}

	public void setInviteNikName(String inviteNikName) {
		this.inviteNikName = inviteNikName;
	}

	public String getInvitorJid() {
		return invitorJid;
	}

	public void setInvitorJid(String invitorJid) {
		this.invitorJid = invitorJid;
	}

	public int getInvitionState() {
		return invitionState;
	}

	public void setInvitionState(int invitionState) {
		this.invitionState = invitionState;
	}

	public String getEncodePath() {
		return encodePath;
	}

	public void setEncodePath(String encodePath) {
		this.encodePath = encodePath;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getRoomJID() {
		return roomJID;
	}

	public void setRoomJID(String roomJID) {
		this.roomJID = roomJID;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		// Values outside 1 to 4 are ignored and the current degree is kept, so 0 or 5 leave a
		// fresh message at 1.
		if (degree > 0 && degree <= MAX_DEGREE) {
			this.degree = degree;
		}
		;
	}


	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * The result is cached in screenContent. For TYPE_TEXT_EXTRA, TYPE_VIBRATE or any unlisted
	 * type the switch sets nothing, so the previous value is returned, which is null on the first
	 * call. Text messages return content itself, and the other listed types return a fixed Chinese
	 * label.
	 */
	public String getScreenContent() {
		switch (this.type) {
		case TYPE_TEXT:
			screenContent = this.content;
			break;
		case TYPE_IMAGE:
			screenContent = "图片";
			break;
		case TYPE_RECORDING:
			screenContent = "录音";
			break;
		case TYPE_ZIP:
			screenContent = "系统图片";
			break;
		case TYPE_FILE:
			screenContent = "文件";
			break;
		default:
			break;
		}
		return screenContent;
	}

	private String screenContent;

	public boolean isShowSendTime() {
		return showSendTime;
	}

	public void setShowSendTime(boolean showSendTime) {
		this.showSendTime = showSendTime;
	}

	public FileData getFileData() {
		return fileData;
	}

	public void setFileData(FileData fileData) {
		this.fileData = fileData;
	}

	public ChatMessage() {
		super();
		// Created here so that getFileData returns an object on a fresh message, unless
		// setFileData is later given null.
		fileData = new FileData();
	}

	/**
	 * Maps Contact read states onto message statuses: RECEIVER_CANNOT_RECEIVE (3) becomes
	 * STATUS_SEND (1), RECEIVER_CAN_RECEIVE (2) becomes STATUS_REACHED (2), and RECEIVER_CAN_READ
	 * (1) becomes STATUS_READ (3). Any other value leaves status unchanged.
	 */
	public void setReadStateByContactReadState(int contactState)
	{
		switch (contactState) {
		case Contact.RECEIVER_CANNOT_RECEIVE:
			this.status = STATUS_SEND;
			break;
		case Contact.RECEIVER_CAN_RECEIVE:
			this.status = STATUS_REACHED;
			break;
		case Contact.RECEIVER_CAN_READ:
			this.status = STATUS_READ;
			break;
		default:
			break;
		}
		return ;
	}

	
	public String getOwner() {
		return ownerJID;
	}

	public void setOwner(String owner) {
		this.ownerJID = owner;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getContent() {
		return content;
	}

	public int getDirection() {
		return direction;
	}

	public String getPacketId() {
		return packetId;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public boolean isDelay() {
		return delay;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void setPacketId(String packetId) {
		this.packetId = packetId;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public void setType(int type) {
		this.type = type;
	}



	@Override
	public String toString() {
		return "ChatMessage [fileData=" + fileData + ", packetId=" + packetId
				+ ", direction=" + direction + ", type=" + type + ", status="
				+ status + ", content=" + content + ", sendTime=" + sendTime
				+ ", delay=" + delay + ", ownerJID=" + ownerJID + ", size="
				+ size + "]";
	}

	/**
	 * Requires inChatGroup to be true, otherwise it throws. The name is parsed from ownerJID by
	 * InfoParser.
	 */
	public String getNameInChatRoom() {
		if (!isInChatGroup()) {
			throw new RuntimeException(
					"you must make sure this ChatMessage is in chat room");
		}
		return InfoParser.parseMultParticipantName(getOwner());
	}

	public int findDirectionInRoom(String userName) {
		Log.i(TAG, "username:"+userName+" name in chat room:"+getNameInChatRoom());
		// Returns MESSAGE_TO when userName matches the name parsed from the owner, and
		// MESSAGE_FROM otherwise. userName must not be null. A message outside a group already
		// throws during the log call above, through getNameInChatRoom.
		return userName.equals(getNameInChatRoom()) ? MESSAGE_TO : MESSAGE_FROM;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a null packetId the hash is 31, so all messages without an id share one value,
		// consistent with equals treating two null ids as equal.
		result = prime * result + ((packetId == null) ? 0 : packetId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain ChatMessage.
		if (getClass() != obj.getClass())
			return false;
		ChatMessage other = (ChatMessage) obj;
		if (packetId == null) {
			if (other.packetId != null)
				return false;
		} else if (!packetId.equals(other.packetId))
			return false;
		return true;
	}

	/**
	 * Starts from the direction argument, not the field: MESSAGE_FROM gives STATUS_SEND and
	 * anything else gives STATUS_REACHED. The shared maps, keyed by jId and holding numeric
	 * strings, can then override that value. A map value that is not a number makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public int getMsgState(String jId,int direction)
	{
		int sts = MESSAGE_TO ;
		if(direction == MESSAGE_FROM)
		{
			sts = STATUS_SEND ;//离线
		}
		else
		{
			sts = STATUS_REACHED ;//在线
		}
		//离线 - 已读。有登陆状态并且不在线
		if(MessagesReceiveService.rtPresence.get(jId)!=null && Integer.parseInt(MessagesReceiveService.rtPresence.get(jId))==0 && MessagesReceiveService.msgStatus.get(jId)!=null && (Integer.parseInt(MessagesReceiveService.msgStatus.get(jId))==0 || Integer.parseInt(MessagesReceiveService.msgStatus.get(jId))==Contact.RECEIVER_CAN_READ || Integer.parseInt(MessagesReceiveService.msgStatus.get(jId))==Contact.RECEIVER_CANNOT_RECEIVE))
		{
			// Reached when presence parses to 0 and message status parses to 0, 1 or 3. For
			// example, presence "0" with status "3" gives STATUS_READ whatever the direction.
			sts = STATUS_READ;
		}
		//离线 – 在线。有登陆状态并且不在线
		else if(MessagesReceiveService.rtPresence.get(jId)!=null && Integer.parseInt(MessagesReceiveService.rtPresence.get(jId))==0 && MessagesReceiveService.msgStatus.get(jId)!=null && Integer.parseInt(MessagesReceiveService.msgStatus.get(jId))==4)
		{
			// Presence 0 with message status 4 gives STATUS_REACHED. If either map has no entry
			// for jId, the direction-based value stands.
			sts = STATUS_REACHED;
		}
		return sts;
	}
}
