// Stand-in for Unity's player: not the real Unity player.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
	/** Every message sent, as "gameObject.method(message)". */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String sent = gameObject + "." + method + "(" + message + ")";
		messages.add(sent);
		System.out.println("[unity] " + sent);
	}
}
