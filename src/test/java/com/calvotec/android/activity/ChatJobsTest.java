package com.calvotec.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;
import com.calvotec.android.R;
import com.calvotec.android.domain.ChatMessage;
import com.calvotec.android.domain.Entity;

/** The one-to-one chat jobs, each from the app's start: log in, the chat tab, a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
	static final String USERINFO = "com/calvotec/android/domain/UserInfo";
	Host host;
	MainTabUI main;
	Peer peer;
	String me;

	/** The app's user and a peer, buddies with nicknames; then the app starts and logs in. */
	void start(String user, String other) throws Exception {
		me = user + "@chatservice.example";
		Peer self = Peer.online(user, "pw" + user);
		self.call("setUserinfo", new Peer.Obj(USERINFO, "nickname", "我" + user.substring(7)));
		peer = Peer.online(other, "pw" + other);
		peer.call("setUserinfo", new Peer.Obj(USERINFO, "nickname", "友" + other.substring(7)));
		self.call("addBuddy", peer.jid(), "", 0);
		peer.call("addBuddy", self.jid(), "", 2);
		self.close();
		host = new Host();
		host.launch();
		host.step();
		host.current().findViewById(R.id.startBtn).performClick();
		main = host.await(MainTabUI.class, 5000);
		((EditText) main.findViewById(R.id.intro_phone_number)).setText(user);
		((EditText) main.findViewById(R.id.intro_passworld)).setText("pw" + user);
		main.findViewById(R.id.intro_login).performClick();
		assertTrue(host.waitFor(() -> chatList() != null && online(), 10000));
	}

	static boolean online() {
		return com.calvotec.android.service.MessagesReceiveService.isOnline;
	}

	@After
	public void close() throws Exception {
		if (peer != null) peer.close();
	}

	ChatListUI chatList() {
		return (ChatListUI) main.getLocalActivityManager().getActivity("tab_tag_chat");
	}

	ListView rows() {
		return (ListView) chatList().findViewById(R.id.contacts_lv);
	}

	int row(String jid) {
		List<Entity> l = ChatListUI.entitys;
		for (int i = 0; l != null && i < l.size(); i++)
			if (jid.equals(l.get(i).getEntityJID())) return i;
		return -1;
	}

	String rowText(int i, int id) {
		return ((TextView) rows().getAdapter().getView(i, null, rows()).findViewById(id)).getText().toString();
	}

	/** Types a number into the chat list's search box and taps its button. */
	void chatWith(String phone) {
		((EditText) chatList().findViewById(R.id.input_keywords)).setText(phone);
		chatList().findViewById(R.id.search_friend).performClick();
	}

	AlertDialog dialog() {
		host.step();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	void waitScreen(String text) {
		assertTrue("screen shows " + text + ":\n" + host.screenText(), host.waitFor(() -> host.screenText().contains(text), 10000));
	}

	ChatMessage last() {
		return ChattingUI.historyMessages.get(ChattingUI.historyMessages.size() - 1);
	}

	static boolean is(String[] evt, int i, String token) {
		return evt.length > i && evt[i].equals(token);
	}

	/** Job 1: recent chats with last message and unread count; open, delete; chat with a typed number. */
	@Test
	public void chatListOpensDeletesAndFindsByNumber() throws Exception {
		start("13880001001", "13880001002");
		Peer stranger = Peer.online("13880001003", "pw");
		stranger.close();
		peer.call("sendMessage", me, "晚上好");
		assertTrue(host.waitFor(() -> row(peer.jid()) >= 0, 10000));
		int r = row(peer.jid());
		assertEquals("友1002", rowText(r, R.id.nickname_tv));
		assertEquals("晚上好", rowText(r, R.id.last_msg_tv));
		assertEquals("1", rowText(r, R.id.tipcnt_tv));
		assertEquals(View.VISIBLE, rows().getAdapter().getView(r, null, rows()).findViewById(R.id.tipcnt_tv).getVisibility());

		rows().performItemClick(null, r, r);
		host.await(ChattingUI.class, 5000);
		waitScreen("晚上好");
		host.current().findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);
		r = row(peer.jid());
		assertEquals(View.INVISIBLE, rows().getAdapter().getView(r, null, rows()).findViewById(R.id.tipcnt_tv).getVisibility());

		rows().getOnItemLongClickListener().onItemLongClick(rows(), null, r, r);
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(host.waitFor(() -> row(peer.jid()) < 0, 5000));

		chatWith("13880001003");
		ChattingUI chat = host.await(ChattingUI.class, 10000);
		assertEquals("13880001003@chatservice.example", chat.getIntent().getStringExtra("user"));
		chat.findViewById(R.id.chat_room_back_bt).performClick();
		host.await(MainTabUI.class, 5000);

		chatWith("13880001009");
		assertTrue(host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
		Intent sms = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13880001009", sms.getDataString());
	}

	/** Job 2: a text with an emoji is shown at once, then sent, reached and read; the peer sees the typing. */
	@Test
	public void sendTextWithEmoji() throws Exception {
		start("13880002001", "13880002002");
		chatWith("13880002002");
		ChattingUI chat = host.await(ChattingUI.class, 5000);
		peer.await("handleMessageStatus", e -> is(e, 3, "I3"), 5000);

		((EditText) chat.findViewById(R.id.text_editor)).setText("早上好");
		peer.await("handleMessageStatus", e -> is(e, 3, "I0"), 5000);
		chat.findViewById(R.id.switch_to_audio).performClick();
		chat.viewPopu.findViewById(R.id.emotion_btn).performClick();
		GridView emotions = (GridView) chat.findViewById(R.id.emotion_gv);
		int smile = Arrays.asList(BaseActivity.strEmotions).indexOf("\ue415");
		emotions.performItemClick(null, smile, smile);
		chat.findViewById(R.id.send_button).performClick();
		host.step();
		assertEquals("早上好\ue415", last().getContent());
		String[] got = peer.await("handleMessage");
		assertEquals("S早上好\ue415", got[3]);
		assertTrue(host.waitFor(() -> last().getStatus() == 1, 5000));
		waitScreen("已发送");

		peer.call("sendMessageState", me, 3, "");
		assertTrue(host.waitFor(() -> last().getStatus() == 3, 5000));
		waitScreen("已读");
		peer.await("handleMessageStatus", e -> is(e, 3, "I2"), 10000);

		peer.call("sendMessageState", me, 4, "");
		((EditText) chat.findViewById(R.id.text_editor)).setText("再见");
		chat.findViewById(R.id.send_button).performClick();
		assertTrue(host.waitFor(() -> "再见".equals(last().getContent()) && last().getStatus() == 2, 5000));
		waitScreen("已送达");
	}
}
