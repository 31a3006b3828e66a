package com.calvotec.android.provider;

/**
 * Column name constants; each string is the literal column name used in the SQLite tables.
 */
public class Imps {
    /**
     * ImpsProvider uses NAME as the null-column hack when inserting into user_contacts, so an
     * empty ContentValues still produces a row.
     */
    public interface ContactColumns {
        /**
         *本人好友的记录
         * <P>type: INTEGER</P>
         */
        static final String USERJID  = "userjid";
        /**
         * 头像地址记录
         * <P>type: TEXT</P>
         */
        static final String ICON_URL  = "icon_url";
        /**
         * 头像缓存
         * <P>type: BLOB</P>
         */
        static final String ICON_DATA  = "icon_data";
        /**
         * 群
         * <P>type: TEXT</P>
         */
        static final String GROUPS    = "groups";
        /**
         * 昵称
         * <P>type: TEXT</P>
         */
        static final String NAME      = "name";
        
        /**
         * Only the literal column name is defined here; no type is documented for it.
         */
        static final String RECENT_ONLINE = "recent_online";
    }
			
	/**
	 * ImpsProvider uses CONTENT as the null-column hack when inserting into messages_info.
	 * Renaming a constant changes the column it refers to, so the table schema must match.
	 */
	public interface MessageColumns {
        /**
         * 消息所属的用户的JID
         * <P>Type: TEXT</P>
         */
		static final String USERJID   = "userjid";
		/**
		 * 消息所属房间的JID(可为空)
		 * <P>Type: TEXT</P>
		 */
		static final String ROOMJID  = "roomjid";
		/**
		 *  消息类型(0:文字,1:音频)
		 *  <P>Type: INT</P>
		 */
		static final String TYPE  = "type";
		/**
         *  is show the text of 1
         *<p>Type:INT</p>
         */
        static final String ISHOWTIME  = "ishowtime";
		/**
		 *  音频属性(0为实话,1为悄悄话)
		 *  <P>DEGREE: degree</P>
		 */
		static final String AUDIO_DEGREE   = "degree";
		/**
         * 消息的任意包显、扩展信息
         * <P>Type: TEXT</P>
         */
		static final String EXTENDED_INFO  = "extend";
        /**
         * 消息的延迟时间(0为无延迟,<0为发送离线消息)
         * <P>Type: INTEGER</P>
         */
        static final String DELAY         = "delay";
        /**
         * 消息的发送时间
         * <P>Type: DATE</P>
         */
		static final String SENDTIME  = "sendtime";
		/**
         * 发送消息的包ID
         * <P>Type: TEXT</P>
         */
		static final String PACKETID  = "packetid";
        /**
         * 消息的状态值(0:未发送，1:发送中，2:已送到，3:已读，-1:送达失败)
         * <P>Type: INTEGER</P>
         */
		static final String STATUS  = "status";
        /**
         * 消息内容,音频消息为服务端返回的相对地址
         * <P>Type: TEXT</P>
         */
		static final String CONTENT	= "content";
		/**
         * 文件Hash
         * <P>Type: TEXT</P>
         */
		static final String FILEHASH  = "fileHash";
        /**
		 * 表情索引
		 * <P>Type: INTEGER</P>
		 */
        static final String DATA  = "data";
        /**
         * 音频录制时间
         * <P>Type: INT</P>
         */
        static final String RECORDTIME  = "recordtime";
        /**
         * 消息的方向(0：发出消息，1：接受消息,2上传文件,3为下载文件)
         * <P>Type: INTEGER</P>
         */
		static final String DIRECTION	= "direction";
		/**
         * 邀请进入房间人的将信息（可为空）
         * <P>Type: TEXT</P>
         */
		static final String INVITIORJID	= "invitorjid";
		/**
         * 邀请进入房间人的昵称信息（可为空）
         * <P>Type: TEXT</P>
         */
		static final String INVITEORNICKNAME = "invitnickname";
		/**
		 * 图片传输进度
		 * <P>Type: INTEGER</P>
		 */
		static final String PROGRESS  = "imageprogress";
		/**
		 * 判断文件大小
		 * <P>size: will be an integer to represent the size of the file</P>
		 */
		static final String SIZE  = "size";
		/**
		 * 告诉别人你本地的文件绝对路径
		 * <P>encode path: the save path  we should send to onther client's address </P>
		 */
		static final String ENCODEPATH= "encodepath";
		/**
		 * 判断是否是群聊记录(0 非群聊  1群聊)
		 * <P>In chat Rroom: will be an literge integer to represent the boolean as a no or ye(0 or 1) </P>
		 */
		static final String IN_CHAT_ROOM="inchatroom";
	}
	 
}
