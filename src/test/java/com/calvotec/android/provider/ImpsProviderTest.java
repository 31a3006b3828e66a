/*
 * Drives the app's content provider through a ContentResolver, after Host has launched the app
 * under Robolectric. It inserts, queries, updates and deletes rows in the messages_info and
 * user_contacts collections, both through the collection URI and through a row URI that ends in an
 * _id. The values helper builds ContentValues from name/value pairs, and the one helper reads a
 * single column of the first matching row. The first test also checks that the provider is
 * exported and that a message a Peer sends after the host's login lands in messages_info. The
 * second test checks which URIs and calls the provider refuses, and the MIME type it gives for a
 * contact row.
 */
package com.calvotec.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calvotec.android.Host;
import com.calvotec.android.Peer;

/** The provider calvotec.imps.provider as another app reaches it, with the app started. */
@RunWith(RobolectricTestRunner.class)
public class ImpsProviderTest {
	private static final Uri MESSAGES = Uri.parse("content://calvotec.imps.provider/messages_info");
	private static final Uri CONTACTS = Uri.parse("content://calvotec.imps.provider/user_contacts");

	/**
	 * Reads the arguments two at a time as column then value, so values("status", "3") gives
	 * {status=3}; every value is stored as a String, and an odd count throws at pairs[i + 1].
	 */
	private static ContentValues values(String... pairs) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) v.put(pairs[i], pairs[i + 1]);
		return v;
	}

	/**
	 * Projects just the named column and returns it from the first row, or null when nothing
	 * matches, which is how a deleted row is detected; try-with-resources closes the cursor.
	 */
	private static String one(ContentResolver cr, Uri uri, String column) {
		try (Cursor c = cr.query(uri, new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void messagesAndContactsByCollectionAndById() throws Exception {
		Host host = new Host();
		host.launch();
		ContentResolver cr = host.app.getContentResolver();
		Uri msg = cr.insert(MESSAGES, values("packetid", "p1", "userjid", "13811020001@chatservice.example", "content", "你好", "status", "0"));
		cr.insert(MESSAGES, values("packetid", "p2", "userjid", "13811020001@chatservice.example", "content", "再见", "status", "0"));
		Uri contact = cr.insert(CONTACTS, values("userjid", "13811020001@chatservice.example", "name", "小明"));
		// The returned URI must be the collection URI plus "/" and the new id; cutting it at the
		// last slash must give back MESSAGES.
		assertEquals(MESSAGES, Uri.parse(msg.toString().substring(0, msg.toString().lastIndexOf('/'))));

		assertEquals("你好", one(cr, msg, "content"));
		try (Cursor c = cr.query(MESSAGES, null, "userjid=?", new String[] { "13811020001@chatservice.example" }, "_id")) {
			assertEquals(2, c.getCount());
		}
		assertEquals(1, cr.update(msg, values("status", "3"), null, null));
		assertEquals("3", one(cr, msg, "status"));
		// Both rows of that jid are updated, so 2; afterwards neither row has status 0, which is
		// why the next update by _id with status=0 changes 0 rows.
		assertEquals(2, cr.update(MESSAGES, values("status", "2"), "userjid=?", new String[] { "13811020001@chatservice.example" }));
		assertEquals(0, cr.update(msg, values("status", "1"), "status=?", new String[] { "0" }));
		// by _id with a selection of two terms: only that row
		try (Cursor c = cr.query(msg, null, "status=? or status=?", new String[] { "0", "2" }, null)) {
			// Both rows have status 2 at this point, so a count of 1 shows that the _id limits the
			// whole OR selection and not only its first term.
			assertEquals(1, c.getCount());
		}
		// The same rule applies to update: only the row named by the URI changes, although the
		// selection alone would match both rows.
		assertEquals(1, cr.update(msg, values("status", "2"), "status=? or status=?", new String[] { "0", "2" }));
		assertEquals(1, cr.delete(msg, null, null));
		// After the row is deleted, one finds no row and gives null.
		assertEquals(null, one(cr, msg, "content"));
		assertEquals(1, cr.delete(MESSAGES, "packetid=?", new String[] { "p2" }));

		assertEquals("小明", one(cr, contact, "name"));
		// The nickname is then read through the whole collection, which works because this contact
		// is the only row.
		assertEquals(1, cr.update(contact, values("nickname", "明明"), null, null));
		assertEquals("明明", one(cr, CONTACTS, "nickname"));
		assertEquals(1, cr.delete(CONTACTS, "userjid=?", new String[] { "13811020001@chatservice.example" }));
		// The row URI is rebuilt from the parsed id; the delete by jid must have removed it, so
		// the cursor has no first row.
		assertFalse(cr.query(ContentUris.withAppendedId(CONTACTS, ContentUris.parseId(contact)), null, null, null, null).moveToFirst());
		// other apps may reach it; created before login, as on a device, it answers for the account logged in since
		assertTrue(host.app.getPackageManager().resolveContentProvider("calvotec.imps.provider", 0).exported);
		// Gives the account a nickname before the host logs in; ChatServer's login sends
		// handleIncompleteUserinfo when the nickname is empty.
		try (Peer me = Peer.online("13811020003", "pw13811020003")) {
			me.call("setUserinfo", new Peer.Obj("com/calvotec/android/domain/UserInfo", "nickname", "小三"));
		}
		// The resolver cr was obtained before this login, and it is used unchanged afterwards.
		host.login("13811020003", "pw13811020003");
		try (Peer peer = Peer.online("13811020002", "pw")) {
			peer.call("sendMessage", "13811020003@chatservice.example", "在吗");
			// Polls the provider for up to 10000 ms until exactly one row holds the peer's text,
			// as the message arrives asynchronously from the server.
			assertTrue(host.waitFor(() -> {
				try (Cursor c = cr.query(MESSAGES, new String[] { "content" }, "content=?", new String[] { "在吗" }, null)) {
					return c.getCount() == 1;
				}
			}, 10000));
		}
		host.processEnds();
	}

	@Test
	public void unknownUrisAndRowInsertsAreRefused() throws Exception {
		Host host = new Host();
		host.launch();
		ContentResolver cr = host.app.getContentResolver();
		// One path the provider does not know, and one row URI whose id is not a number; both must
		// be refused for every operation tried.
		Uri[] bad = { Uri.parse("content://calvotec.imps.provider/chat_room"), Uri.parse("content://calvotec.imps.provider/messages_info/x") };
		for (Uri u : bad) {
			try {
				cr.query(u, null, null, null, null);
				fail(u.toString());
			} catch (IllegalArgumentException e) {
				// The exception message must name the refused URI; the message is not checked for
				// delete.
				assertTrue(e.getMessage().contains(u.toString()));
			}
			try {
				cr.delete(u, null, null);
				fail(u.toString());
			} catch (IllegalArgumentException e) {
			}
		}
		try {
			// Inserting is only allowed on a collection URI, so inserting on a row URI must throw.
			cr.insert(ContentUris.withAppendedId(MESSAGES, 1), values("packetid", "p3"));
			fail("insert by _id");
		} catch (IllegalArgumentException e) {
		}
		// This test never inserts a contact with id 7, so the item type depends only on the form
		// of the URI.
		assertEquals("vnd.android.cursor.item/user_contacts", cr.getType(ContentUris.withAppendedId(CONTACTS, 7)));
	}
}
