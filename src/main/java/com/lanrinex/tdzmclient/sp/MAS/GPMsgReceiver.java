/*
 * Receives the Play referral broadcast and hands the same context and intent to a newly created
 * PartyTrack ReferrerReceiver, which does the handling.
 */
package com.lanrinex.tdzmclient.sp.MAS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.partytrack.sdk.ReferrerReceiver;

/**
 * 用于接收Google Play反馈的推广信息，转继对应的RECEIVER
 */
public class GPMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent data) {

		// 将推广信息转继到PARTYTRACK Receiver
		ReferrerReceiver partyReceiver = new ReferrerReceiver();
		partyReceiver.onReceive(context, data);
	}
}
