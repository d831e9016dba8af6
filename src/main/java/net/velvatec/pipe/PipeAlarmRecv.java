/*
 * Each time the alarm broadcast arrives, this receiver starts PipeService as a foreground service
 * and then sends the HeartTick broadcast.
 */
package net.velvatec.pipe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//定时广播接收器  
public class PipeAlarmRecv extends BroadcastReceiver {  
	
    @Override  
    public void onReceive(Context context, Intent intent)  
    {  
    	Log.v("pipe_PipeAlarmRecv","Alarm received");
    	context.startForegroundService(new Intent(context, PipeService.class)); 
    	
    	// This is the same action string that PipeProvider.insert broadcasts after every insert.
    	context.sendBroadcast(new Intent("net.velvatec.pipe.HeartTick"));
    }
}
