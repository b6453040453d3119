/*
 * Checks that SmsObserver reads the SMS store through a content provider and posts the code from
 * the newest matching message to its handler. An in-memory provider registered under the "sms"
 * authority holds three messages. The observer is notified twice and the main looper is then run,
 * and the handler must have received exactly one message carrying the expected code.
 */
package com.normerex.slq.sdk.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsObserverTest {

	/** The device's SMS store: one table, as the inbox. */
	public static class Inbox extends ContentProvider {
		/**
		 * create(null) gives an in-memory database, so each provider instance starts empty.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			db.execSQL("create table sms (body text, date integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every URI reads the one sms table; the uri argument is not used.
			return db.query("sms", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			db.insert("sms", null, values);
			return uri;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			// Writes other than insert change nothing and report zero rows.
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	@Test
	public void theCodeOfTheNewestMatchingSmsGoesToTheHandler() {
		Inbox inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
		sms(inbox, "会员验证通知：验证码 111111", 1);
		sms(inbox, "会员验证通知：验证码 482913", 2);
		// Newest by date, but it lacks the prefix the other two share, so the expected code is the
		// one dated 2, 482913, not 999999 or the older 111111.
		sms(inbox, "other 999999", 3);
		final List<Message> got = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Copied because the looper recycles the message after dispatch.
				got.add(Message.obtain(msg));
				return true;
			}
		});
		SmsObserver observer = new SmsObserver(RuntimeEnvironment.getApplication(), handler);
		observer.onChange(true);
		// Two change notifications, yet only one handler message is expected.
		observer.onChange(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, got.size());
		assertEquals(SmsObserver.SMS, got.get(0).what);
		assertEquals("482913", got.get(0).obj);
	}

	private static void sms(Inbox inbox, String body, long date) {
		ContentValues v = new ContentValues();
		v.put("body", body);
		v.put("date", date);
		// insert ignores this URI and always writes to table sms.
		inbox.insert(Uri.parse("content://sms/inbox"), v);
	}
}
