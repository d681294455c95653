/*
 * Service stub whose onBind only logs and returns null, so a bind request gets no interface.
 */
package com.wr.noc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wr.noc.common.CommonFunctions;

public class BootListerService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) {
		CommonFunctions.NewLog("i", "*************BootListerService IBinder onBind**************************");
		return null;
	}
	
}
