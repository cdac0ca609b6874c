/*
 * Timer task that retries the manager's connect on each tick while the manager stays enabled. A
 * CONNECTED event then cancels this timer.
 */
package com.qualeno.core.transport.discovery;

import com.qualeno.core.util.Log;

import java.util.TimerTask;

class LANReconnectTask extends TimerTask
{
	final LANDiscoveryManager manager;

	LANReconnectTask(LANDiscoveryManager manager)
	{
		this.manager = manager;
	}

	@Override
	public void run()
	{
		Log.d("Attempt Restart Discovery");
		if (manager.mIsEnabled)
		{
			manager.connect();
		}
	}
}
