/*
 * Puts a Bundle, or a single string pair, into a message and sends it to a Handler.
 */
package com.selvirex.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 向Handler发送带数据的消息
 */
public class MessageUtil {

	public static void sendMsg(Handler handler, Bundle data) {
		// obtainMessage returns a message already bound to this handler, so sendMessage delivers
		// it there.
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}

	public static void sendMsg(Handler handler, String key, String value) {
		Bundle data = new Bundle();
		data.putString(key, value);
		sendMsg(handler, data);
	}
}
