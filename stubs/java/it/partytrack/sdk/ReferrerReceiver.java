// Stand-in for PartyTrack's ReferrerReceiver: not the real PartyTrack; it records the referrers it receives.
package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReferrerReceiver extends BroadcastReceiver {
	public static final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());

	@Override
	public void onReceive(Context context, Intent intent) {
		referrers.add(intent.getStringExtra("referrer"));
	}
}
