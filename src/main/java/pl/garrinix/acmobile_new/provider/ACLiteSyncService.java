package pl.garrinix.acmobile_new.provider;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ACLiteSyncService extends Service {
	  // Storage for an instance of the sync adapter
    private static ACLiteSyncAdapter sSyncAdapter = null;
    // Object to use as a thread-safe lock
    private static final Object sSyncAdapterLock = new Object();
	
	/**
	 * One adapter per process, shared by every service instance. The lock serialises creation if
	 * onCreate runs concurrently.
	 */
	@Override
	public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new ACLiteSyncAdapter(getApplicationContext(), true);
            }
        }
		
	}


	@Override
	public IBinder onBind(Intent intent) {
		 // Relies on onCreate having created sSyncAdapter. The framework calls onCreate before
		 // onBind.
		 return sSyncAdapter.getSyncAdapterBinder();
	}

}
