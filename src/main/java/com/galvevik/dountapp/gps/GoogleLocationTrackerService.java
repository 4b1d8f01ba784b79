/*
 * Records a route as a started service. It asks the GPS provider, or the network provider when GPS
 * is off, for updates every 3000 ms, and each location reaching onLocationChanged is saved locally
 * through GpsCloudStore with its time stamp, distance from the previous point, speed and altitude.
 * While GPS is on, a separate network listener only refreshes lastLocation and the start time.
 * After the first location a timer thread ticks into handleTimerEvent once a second; 60 ticks with
 * no location stop and restart tracking on the main thread, while every location resets the count.
 * Another thread turns the route setting off and stops the service after 24 hours, and onDestroy
 * interrupts both threads and removes the listeners.
 */
package com.galvevik.dountapp.gps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Tracks the location of the device with the GPS and network providers
 * and saves each received location locally.
 * If no GPS location arrives for 60 seconds, the tracking is restarted.
 */                
public class GoogleLocationTrackerService extends Service implements LocationListener{

	/**
	 * Most recent fix from either listener; getLastTime gives its time in milliseconds, or 0
	 * before any fix.
	 */
	private Location lastLocation;    
	private LocationManager gpsManager;
	private LocationManager networkManager;
	private NetworkLocationListener networkListener = null;
	private Thread timerThread;
	/**
	 * Timer ticks since the last location reached onLocationChanged; changed only inside the
	 * synchronized handleTimerEvent.
	 */
	private int stopTimerCount = 0;
	/**
	 * Time of the first fix after the service starts or after stopTracking resets firstFix.
	 */
	private long startTime = 0;
	/**
	 * Running sum of segment distances in kilometres, since haversineDistance uses an earth radius
	 * of 6371.
	 */
	private double totalDistance = 0;
	private double pendingDistance = 0;
	private boolean firstFix = true;
	/**
	 * Parallel in-memory lists: entry i of segmentDistances is the distance from point i-1 to
	 * point i, and 0 for the first point.
	 */
	private ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
	private ArrayList<String> timeStamps = new ArrayList<String>();
	private ArrayList<Double> segmentDistances = new ArrayList<Double>();

	/**
	 * Event names for handleTimerEvent; any event other than stopTimerAction is treated as a new
	 * location.
	 */
	private final String stopTimerAction = "StopTimer";
	private final String addLocationAction = "AddLocation";

	// set when no location arrived in time and a restart is asked for.
	private volatile boolean restartRequested = false;

	// The timer thread will wait for a restart request and then terminate.
	volatile boolean running = true;

	// set once a restart has been done, until the next location arrives.
	private boolean hasBeenRestarted = false;
	/**
	 * True while no timer thread runs, so the next location starts one; set back to true after a
	 * restart.
	 */
	private boolean timerPending = true;
	UserPreferences store;
	
	private int startMode = 1;
	private static String LOG_TAG = GoogleLocationTrackerService.class.getSimpleName();

	public GoogleLocationTrackerService(){
	}

	@Override
	public IBinder onBind(Intent intent){
		// Binding is not offered; the service runs only when started.
		return null;
	}    
	@Override
	public void onCreate(){
		super.onCreate();

		Log.i(LOG_TAG,"onCreate");
		store = new UserPreferences(this);

		gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Both fields hold the same system service; the second is used to add and remove the
		// network listener.
		networkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With no provider on there is nothing to track: the service stops, and the watchdog
		// starts it again while the route setting is on.
		if (!startTracking()){
			stopSelf();
		}
		// Started even after stopSelf; the onDestroy that follows interrupts it.
		autoStopThread.start();
	}    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(LOG_TAG,"onStartCommand");

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate and starts tracking again.
		return START_STICKY;
	}
	@Override
	public void onDestroy(){  
		super.onDestroy();
		Log.i(LOG_TAG,"onDestroy");        

		FileLogger.getInstance().log("[GPS.onDestroy]", "start onDestroy...");
		// Interrupting ends both sleeps: the auto-stop thread exits without touching the route
		// setting, and the timer loop breaks.
		autoStopThread.interrupt();
		if (timerThread != null)
			timerThread.interrupt();
		stopTracking();

	}  

	/**
	 * Clears only the in-memory lists; totalDistance and anything already saved through
	 * GpsCloudStore are left as they are.
	 */
	public void clearData(){
		routePoints.clear();
		timeStamps.clear();
		segmentDistances.clear();
	}

	public long getLastTime(){
		return (lastLocation != null) ? lastLocation.getTime() : 0;
	}  

	// stops the tracking after one day, as the route switch does when turned off
	Thread autoStopThread = new Thread(new Runnable(){ 
		@Override
		public void run() {
			try {
				Thread.sleep(86400000L);
				store.setGpsTrackerOn(false);
				stopSelf();

			FileLogger.getInstance().log("[Sam]", "GPS time up, AUTO stop.");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	});

	/**
	 * Returns false only when neither provider is enabled. With GPS on, GPS updates come to this
	 * service and network updates, if that provider is enabled, go to NetworkLocationListener;
	 * with GPS off, network updates come to this service and are recorded like GPS fixes. Updates
	 * are asked for every 3000 ms with no minimum distance.
	 */
	private boolean startTracking() {
		FileLogger.getInstance().log("[startGoogleLocationTracker]", "Start GPS Tracker !");
		Log.d(LOG_TAG, "startGoogleLocationTracker - Start GPS Tracker ");
		// bring up the GPS
		if(gpsManager.isProviderEnabled ( LocationManager.GPS_PROVIDER )){
            gpsManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, this);
            // use netWork for checking GPS received
            if(networkManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
                networkListener = new NetworkLocationListener();
                networkManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, networkListener);
            }
        }else{
        	if(gpsManager.isProviderEnabled ( LocationManager.NETWORK_PROVIDER )){
        		gpsManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, this);
        	}else{
        		// Showing the toast needs MainActivity's instance; any failure is ignored and the
        		// method still returns false.
        		try{
        			Toast.makeText(MainActivity.getInstance(), "Please open GPS setting", Toast.LENGTH_LONG).show();
        		}catch(Exception e){}
                return false;
        	}
        }
        // The in-memory lists start empty after each successful start or restart.
        clearData();

		return true;
	} 

	private void stopTracking(){
		if(gpsManager != null){
            FileLogger.getInstance().log("[stopGoogleLocationTracker]", "Stop GPS Tracker !");
            gpsManager.removeUpdates(this);
            
            if(networkListener != null){
            	networkManager.removeUpdates(networkListener);
            }
            
            // The next location after a stop sets a new startTime.
            firstFix = true;

		}
	}
	
	/**
	 * Subtracts two HH:mm:ss strings field by field from seconds up to hours. When a field goes
	 * negative it adds 60, or 24 for hours, and borrows 1 from the next field, so an end before
	 * the start counts as the next day. Example: 23:59:50 to 00:00:10 gives seconds 20 with a
	 * borrow, minutes 00 with a borrow and hours 00, so 00:00:20. An unparsable field, or an end
	 * with fewer fields than the start, returns null.
	 */
	public static String calculateDuration(String startTime, String endTime){
        String durationTime = "";
        try{
            String[] Sep_time_1 = startTime.split(":");  
            String[] Sep_time_2 = endTime.split(":");
            // Borrow carried from a lower field into the next higher one.
            boolean decrease = false;
            // Runs over as many fields as the start time has; each result is prepended, with a
            // colon before every field except the hours.
            for(int i = Sep_time_1.length - 1; i >= 0; i--) {  
                int sec = 0;  
                if(!decrease){  
                	int tempTime1 = Integer.valueOf(Sep_time_2[i]).intValue();  
                    int tempTime2 = Integer.valueOf(Sep_time_1[i]).intValue();
                    sec = tempTime1 - tempTime2;  
                    if(sec < 0){  
                    	if(i == 0){  
                    		// hours wrap past midnight by 24
                    		durationTime = new DecimalFormat("00").format(tempTime1 - tempTime2 + 24) + durationTime;
                    		decrease = true;
                    	}
                    	else{
                    		durationTime = ":" + new DecimalFormat("00").format(tempTime1 - tempTime2 + 60) + durationTime;
                    		decrease = true;
                    	}
                    }else{
                    	if(i == 0){  
                    		durationTime = new DecimalFormat("00").format(tempTime1 - tempTime2) + durationTime;
                    		decrease = false;
                    	}
                    	else{
                    		durationTime = ":" + new DecimalFormat("00").format(tempTime1 - tempTime2) + durationTime;
                    		decrease = false;
                    	}
                    }  
                }else if(decrease){
                	int tempTime1 = Integer.valueOf(Sep_time_2[i]).intValue();  
                    int tempTime2 = Integer.valueOf(Sep_time_1[i]).intValue();
                    sec = tempTime1 - tempTime2 -1;
                    if(sec < 0){  
                    	if(i == 0){  
                    		durationTime = new DecimalFormat("00").format(tempTime1 - tempTime2 - 1 + 24) + durationTime;
                    		decrease = true;
                    	}
                    	else{
                    		durationTime = ":" + new DecimalFormat("00").format(tempTime1 - tempTime2 - 1 + 60) + durationTime;
                    		decrease = true;
                    	}
                    }else{
                    	if(i == 0){  
                    		durationTime = new DecimalFormat("00").format(tempTime1 - tempTime2 - 1) + durationTime;
                    		decrease = false;
                    	}
                    	else{
                    		durationTime = ":" + new DecimalFormat("00").format(tempTime1 - tempTime2 - 1) + durationTime;
                    		decrease = false;
                    	}
                    }
                }
            }  
        }catch(Exception e){
            FileLogger.getInstance().log(LOG_TAG, "[GPS.CalDur] ex: " + e.toString());
            durationTime = null;
        }
        return durationTime;
    }
	
	/**
	 * Great-circle distance by the haversine formula, returned in kilometres. Example: two points
	 * 0.001 degrees of latitude apart give c of about 0.00001745 rad, so about 0.111 km.
	 */
	private double haversineDistance(LatLng startPoint, LatLng endPoint){
		double earthRadius = 6371;
		double lat1 = startPoint.latitude;
		double lat2 = endPoint.latitude;
		double lon1 = startPoint.longitude;
		double lon2 = endPoint.longitude;
		double dLat = Math.toRadians((lat2-lat1));
	    double dLon = Math.toRadians((lon2-lon1));
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(lat1)) 
	            * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon/2) * Math.sin(dLon/2);  
	    double c = 2 * Math.asin(Math.sqrt(a));  
	    
	    double meters = earthRadius * c;
	    
	    // kmRemaining and meterRemaining only feed the log line below; the returned value is not
	    // rounded.
	    DecimalFormat format = new DecimalFormat("####");
        int kmRemaining = Integer.valueOf(format.format(meters / 1)).intValue();
        int meterRemaining = Integer.valueOf(format.format(meters % 1000)).intValue();
        
	    Log.i("Radius Value", ("" + meters + "   KM  " + kmRemaining + " Meter   " + meterRemaining));
	    return earthRadius * c;	    
	}
	
	/**
	 * Appends lastLocation to the in-memory lists and adds its segment to totalDistance, then
	 * saves just this point through GpsCloudStore from one-element lists built alongside. Without
	 * a fix nothing happens, and any exception is logged and swallowed.
	 */
	public void recordLocation(){		 
        try{
            ArrayList<LatLng> key = new ArrayList<LatLng>();
	        ArrayList<String> timeStamp = new ArrayList<String>();
	        ArrayList<Double> segmentDis = new ArrayList<Double>();
	        ArrayList<Float> velocities = new ArrayList<Float>();
	        ArrayList<Double> altitudes = new ArrayList<Double>();
	        
	        if(lastLocation != null){
		        	routePoints.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		        	key.add(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
		        	
		        	SimpleDateFormat s = new SimpleDateFormat("HH:mm:ss");
		        	// Time stamps are formatted as HH:mm:ss in the device's default time zone,
		        	// without the date.
		        	timeStamps.add(s.format(new Date(this.getLastTime())));
		        	timeStamp.add(s.format(new Date(this.getLastTime())));
		        	
					// This is the size after the append. A size of 1 means the first point, with
					// segment 0; for the third point, size 3, the segment runs between indexes 2
					// and 1 and is stored at index 2.
					int routeIndex = routePoints.size();
					
					if(routeIndex == 1){
                        segmentDistances.add(0.0);
                        segmentDis.add(0.0);
                    }else if(routeIndex > 1){
                    	//HaversineDistance
                    	segmentDistances.add(haversineDistance(routePoints.get(routeIndex -1), routePoints.get(routeIndex -2)));
                        segmentDis.add(haversineDistance(routePoints.get(routeIndex -1), routePoints.get(routeIndex -2)));
                        //calculate total distance
                        totalDistance += segmentDistances.get(routeIndex - 1);	// routes between i and i+1
                    }
					
					velocities.add(lastLocation.getSpeed());
					altitudes.add(lastLocation.getAltitude());
					
					GpsCloudStore gpsRecord = new GpsCloudStore(this, key, timeStamp, segmentDis, velocities, altitudes);
		        	gpsRecord.saveLocal();
	    		}
            key.clear();	    		
	        timeStamp.clear();
	        segmentDis.clear();	    		
        }catch(Exception e){
            FileLogger.getInstance().log(LOG_TAG, "[GPS.addLoc] ex: " + e.toString());
        }
	}
	
	@Override	
	public void onLocationChanged(Location location)
	{
		// lastLocation must be set first because getLastTime and recordLocation read it, and the
		// add-location event resets the timeout count before the point is saved.
		try{	
			this.lastLocation = location;
			Log.i(LOG_TAG,"onLocationChanged - Latitude:"+lastLocation.getLatitude()+"\nLongitude:"+lastLocation.getLongitude());
			
			if(firstFix){
                startTime = this.getLastTime();
                firstFix = false;
            }        
			// One timer thread runs at a time: the first location starts it, and after a restart
			// the first new location starts another.
			if(timerPending){
                startTimerThread();
                timerPending = false;
            }		
			handleTimerEvent(addLocationAction);		
			// save the new location
			recordLocation();
		}catch(Exception e){
            FileLogger.getInstance().log(LOG_TAG, "[GPS.onLocCha] ex: " + e.toString());
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras){
        FileLogger.getInstance().log("[GPS - onStatusChanged]", "status change, " + provider + ", int= " + status);
	}

	@Override
	public void onProviderEnabled(String provider){
		Log.d(LOG_TAG, "[GPS - onProviderEnabled]" + provider);
		FileLogger.getInstance().log("[GPS - onProviderEnabled]", provider);
	}

	@Override
	public void onProviderDisabled(String provider){
		Log.d(LOG_TAG, "[GPS - onProviderDisabled]" + provider);
		FileLogger.getInstance().log("[GPS - onProviderDisabled]", provider);
}
    
	private void startTimerThread(){        
        // Timer thread: sends a stop timer event every second until a restart is requested.
        timerThread = new Thread(new Runnable(){
            public void run(){
                // Ticks once a second until restartRequested is seen or a restart or onDestroy
                // interrupts the thread.
                while(running){                    
                    try{                        
                        if (restartRequested){
                            running = false;                            
                            break;
                        }                        
                        //if GPS don't receive data in 60s restart service
                        handleTimerEvent(stopTimerAction);
                        Thread.sleep(1000);    // 1000ms or 1 second                        
                    }catch(InterruptedException e){
                        e.printStackTrace(); 
                        // interrupted by a restart or by onDestroy: this timer ends
                        break;
                    }
                }
            } 
        });
        timerThread.start();
    }
    
    /**
     * Updates only lastLocation and the first-fix start time; it neither records points nor resets
     * the timeout count, so network fixes alone do not prevent a restart.
     */
    private class NetworkLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location){
            try{
                Log.i(LOG_TAG,"Net onLocationChanged - Latitude:"+location.getLatitude()+"\nLongitude:"+location.getLongitude());
                lastLocation = location;
                if(firstFix){
                    startTime = getLastTime();
                    firstFix = false;
                }
            }catch(Exception e){
                FileLogger.getInstance().log(LOG_TAG, "NetLocListener.onLocCha] " + e.toString());
            }
        }
        @Override
        public void onProviderDisabled(String provider){
        }
        @Override
        public void onProviderEnabled(String provider){
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras){            
        }
    }
    
   
	/**
	 * Synchronized, so ticks from the timer thread and location events from the main thread change
	 * the count and flags one at a time. Each tick adds 1, and a location event sets the count
	 * back to 0.
	 */
	private synchronized void handleTimerEvent(final String event){		
		// one synchronized thread at a time.
        if(event.equals(stopTimerAction)){	
			// stopTimer event receives every second.
            stopTimerCount++;

			// counts seconds since last refresh. 
			if (stopTimerCount >= 60) {
		          
	        	FileLogger.getInstance().log("[reStartServiceTimer]", "reStart service Time Out !.");
	        	// The 60th tick, about one minute after the last location, lands here; setting
	        	// restartRequested makes the timer loop exit.
	        	restartRequested = true;

				// One restart per silence: hasBeenRestarted stays true until a location arrives,
				// so later timeouts only log.
				if (!hasBeenRestarted){
					// The restart is posted to the main thread, because requestLocationUpdates
					// without a Looper must be called on a thread that has one.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
		      			// unregister listeners
							FileLogger.getInstance().log(LOG_TAG, "[refreshStopTimer] hasBeenReStart= " + hasBeenRestarted + ", call destroy....");
							// The listeners are removed before the managers are fetched again and
							// tracking starts anew.
							stopTracking();
			      
				          	FileLogger.getInstance().log("[refreshStopTimer]", "reStartService start....");
	    					
					          	//  kill the timer thread
					            if(timerThread != null)
	                            	timerThread.interrupt();
							  	
							  	// setting the parameter to NULL for GC.
							  	gpsManager = null;
							  	networkManager = null;
							  	timerThread = null;
							  	
							  	// Acquire a reference to the system Location Manager
							  	gpsManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						        networkManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
	                            
							    if(!startTracking()){
							    }
					          
					          	// These flags let the next location start a fresh timer thread,
					          	// while hasBeenRestarted blocks a second restart until a location
					          	// arrives.
					          	restartRequested=false;
					      
					          	hasBeenRestarted = true;
					          	running = true;
					          	timerPending = true;
					          	

					          	FileLogger.getInstance().log("[refreshStopTimer]", "reStartService finish!");
						}
	        		});
				}
				else {				
           	 	FileLogger.getInstance().log("[refreshStopTimer]", "hasBeenReStart= " + hasBeenRestarted + ", wait for receive gps......");
            }
        }
    }
	else{
		// add location event
		stopTimerCount = 0;
		// A new location clears any pending restart and allows a later restart again.
		restartRequested = false;
		hasBeenRestarted = false;
	}
    }
	
}
