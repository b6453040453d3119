/*
 * Offers two device helpers: a one-shot vibration, and a queue that hands file paths to the
 * Android media scanner one at a time. The first scanMediaFile call creates the connection and
 * queue, then connects. After that, both connection callbacks set canDoScan and pull the next
 * path, so scans never overlap. Later calls only enqueue and try to start a scan.
 */
package com.lanrinex.sg2d.android.os;

import android.app.Service;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Vibrator;

import com.lanrinex.sg2d.android.SG2DNative;

import java.util.Vector;

public class ExtUtil {
	
	public static void shakeDevice(){
		Vibrator vibrator = (Vibrator)SG2DNative.context.getSystemService(Service.VIBRATOR_SERVICE);
		// Android pattern: wait 100 ms, then vibrate 600 ms; repeat index -1 plays it once.
		long[] pattern = { 100, 600};
		vibrator.vibrate(pattern,-1);
	}
	
	private static Vector<String> waitScanQueue;
	private static MediaScannerConnection mediaScanConnection;
	
	public static void scanMediaFile(String fn){
		if(mediaScanConnection==null){
			MediaScannerConnectionClient client=new MediaScannerConnectionClient(){
				@Override
				public void onMediaScannerConnected() {
					// canDoScan stays false until this point, so paths queued before the
					// connection is up wait here.
					canDoScan=true;
					scanNextMediaFile();
				}
				@Override
				public void onScanCompleted(String path, Uri uri) {
					canDoScan=true;
					scanNextMediaFile();
				}
			};
			mediaScanConnection=new MediaScannerConnection(SG2DNative.context, client);
			waitScanQueue= new Vector<String>();
			waitScanQueue.add(fn);
			mediaScanConnection.connect();
		}else{
			waitScanQueue.add(fn);
			scanNextMediaFile();
		}
	}
	
	private static boolean canDoScan=false;
	
	private static synchronized void scanNextMediaFile(){
		// Gate: canDoScan is cleared before each scanFile and set again only by onScanCompleted,
		// so the head of the queue goes first.
		if(canDoScan && waitScanQueue.size()>0){
			canDoScan = false;
			mediaScanConnection.scanFile(waitScanQueue.get(0), null);
			waitScanQueue.remove(0);
		}
	}
}
