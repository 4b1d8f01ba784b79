/*
 * Shows one recorded route, chosen by a begin and end time, on a Google map, with labels for
 * distance, pace and elapsed time. onCreate reads the BeginTime and EndTime extras, wires the back
 * controls and asks for the map asynchronously while a mask image covers it. onResume loads the
 * points and totals from GpsCloudStore and refreshes the labels. The route is drawn from
 * onMapReady, or from a worker thread in onResume if the map is already there. drawRoute builds
 * one polyline and posts a PolylineDrawTask to the UI thread, which clears the map, adds the line
 * and the start and end markers, places the camera and hides the mask.
 */
package com.galvevik.dountapp.gps;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.main.MainActivity;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.util.ArrayList;

/**
 * Uses the Google Map API to show a recorded route.
 */
public class GoogleLocationTrackerRoute extends AppCompatActivity implements OnMapReadyCallback {
    
	private static String TAG = GoogleLocationTrackerRoute.class.getSimpleName();
	private MapFragment mapFragment = null;
	/**
	 * Replaced by the loader's list in each onResume; drawRoute skips the list while it is empty.
	 */
	private ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
	private ArrayList<LatLng> pathPoints = new ArrayList<LatLng>();
	/**
	 * A zero distance or pace and an empty elapsedTime mean no data, and refreshLabels shows
	 * dashes for them.
	 */
	private double distance = 0;
	private String elapsedTime = "";
	private double pace = 0;
	private TextView distanceText = null;
    private TextView paceText = null;
    private TextView timeText = null;
    private ImageButton backButton = null;
    private TextView backText = null;
    private ImageView mapMask = null;
    
    /**
     * Shown in each onResume and dismissed at the start of drawRoute, whether or not anything is
     * then drawn.
     */
    ProgressDialog progressDialog = null;
    GpsCloudStore routeLoader = null;
    String beginTime;
    String endTime;
    GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
    	map = googleMap;
    	map.getUiSettings().setZoomControlsEnabled(false);
    	map.getUiSettings().setRotateGesturesEnabled(false);
    	// onResume loads the route before the map is ready, so it is drawn from here
    	drawRoute(routePoints, Color.parseColor("#b38e24aa"));
    }

    /** Called when the activity is first created. 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	FileLogger.getInstance().log(TAG, "[onCreate] .");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.google_location_tracker_route);
        Bundle bundle = this.getIntent().getExtras();        
        // Both times are passed to GpsCloudStore.hasRecords in onResume to pick the route; the
        // intent must carry extras, since getExtras returns null otherwise.
        beginTime = bundle.getString("BeginTime");
        endTime = bundle.getString("EndTime");        
        
        // Nothing is loaded yet, so this first call shows only placeholders.
        refreshLabels();
        
        backButton = (ImageButton) findViewById(R.id.google_tracker_back);
            backButton.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        backText = (TextView) findViewById(R.id.google_tracker_back_text);
        backText.setOnClickListener(new View.OnClickListener() {                
            @Override
            public void onClick(View v) {
                //draw whole routes
                drawRoute(routePoints, Color.parseColor("#b38e24aa"));    
            }
        });       
        
        mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getView().setClickable(false);
        mapFragment.getMapAsync(this);
        mapMask = (ImageView) findViewById(R.id.map_mask);
        // The mask stays over the map until PolylineDrawTask hides it after the first drawing.
        mapMask.setImageBitmap(createLoadingBitmap("Loading Map..."));
    }
    
    private Bitmap createLoadingBitmap(String strLoading) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        // Canvas can only draw on a mutable bitmap, and the text is drawn straight onto the
        // decoded image; unscaled decoding keeps the pixel sizes the layout math below relies on.
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.records_loading_bg, options);
        int loadingWidth = bitmap.getWidth();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 0, 0, 0));
        // Text height is 18/400 of the image height, e.g. 18 px for a 400 px tall image.
        paint.setTextSize(height*18/400f);
        paint.setAntiAlias(true);     
        Canvas canvas = new Canvas(bitmap);
        int nPaddingLeft = 140;
        int numOfChar = strLoading.length();
        // Position is set on a 360-unit wide, 400-unit high grid: for a 720 px wide image and the
        // 14-character Loading Map... text, numOfChar/2 is 7, so x = 720*133/360 = 266 px, and y
        // is 55% of the height.
        canvas.drawText(strLoading, width*(nPaddingLeft - numOfChar/2)/360f , height*220/400f, paint);
        return bitmap;
    }
    
    /**
     * Looks each label view up again and writes the current values, with two decimals for distance
     * and pace, or dashes when a value is zero or empty.
     */
    private void refreshLabels(){
    	distanceText = (TextView)findViewById(R.id.disValue);
	        if(0 != distance){
	        	distanceText.setText(String.format("%.2f", distance));
	        }   
	        else{
	        	distanceText.setText("---");
	        }
    	
    	paceText = (TextView)findViewById(R.id.paceValue);
	        if(0 != pace){
	        	paceText.setText(String.format("%.2f", pace));
	        }   
	        else{
	        	paceText.setText("---");
	        }    	
        
    	timeText = (TextView)findViewById(R.id.timeValue);
	        if(!"".equals(elapsedTime)){
	        	timeText.setText(elapsedTime);
	        }   
	        else{
	        	timeText.setText("--:--:--");
	        }  
    }

    @Override
    public void onResume(){
        super.onResume();
        progressDialog = ProgressDialog.show(this, "", getResources().getText(R.string.fragment_people_process_msg));	        
	        		        	        
        routeLoader = new GpsCloudStore(MainActivity.getInstance().getBaseContext());
        // Runs on the UI thread; the getters below are read right after this call, so the labels
        // and route show what the loader holds at that point.
        routeLoader.hasRecords(beginTime,  endTime, false, false);
        	      
        routePoints = routeLoader.getTrackPoints();  
        distance = routeLoader.getDistance();
        pace = routeLoader.getPace();
        elapsedTime = routeLoader.getTime();	       	
        	
        refreshLabels();
             	        	    	
        // Before the map is ready, onMapReady draws the route instead; otherwise the drawing is
        // rebuilt on a worker thread and handed back to the UI thread by drawRoute.
        if (map != null) {
        new Thread(new Runnable(){                
            @Override
            public void run() {
                drawRoute(routePoints, Color.parseColor("#b38e24aa")); 
            }
        }).start();
        }
    }

    /**
     * Builds one polyline through all points in their order and posts it to the UI thread; with an
     * empty list only the progress dialog is dismissed and the mask stays up.
     */
    public void drawRoute(final ArrayList<LatLng> path, int color) {
    	progressDialog.dismiss();
    	if(path.size() >= 1){
    			
	            PolylineOptions polylineOptions = new PolylineOptions();
	            polylineOptions.width(7).color(color);
	            final ArrayList<PolylineOptions> polyline = new ArrayList<PolylineOptions>();
	            for (int i = 0; i < path.size(); i++ ) {
		            polylineOptions.add(new LatLng(path.get(i).latitude, path.get(i).longitude));
                    polyline.add(polylineOptions);
            	}
	           	// Map objects must be changed on the UI thread, and drawRoute can run on the
	           	// worker thread started in onResume.
	           	runOnUiThread(new PolylineDrawTask(polylineOptions, path));    	           
    		}
    	}
    
    /**
     * Redraws the whole route; clearing the map first keeps the repeated calls from onMapReady,
     * onResume and the back text from stacking lines and markers.
     */
    public class PolylineDrawTask implements Runnable {
    	private PolylineOptions polylineOptions = null; 
    	private ArrayList<LatLng> points = null; 
    	public PolylineDrawTask(PolylineOptions polylineOptions, ArrayList<LatLng> points) {
    		this.polylineOptions = polylineOptions;
    		this.points = points;
    	}	
	    @Override
		public void run() {
	    	map.clear();
	    	if(null != polylineOptions)
	    		map.addPolyline(polylineOptions);
	    	
	    	if(null != points){
	    		// End marker at the last point and start marker at the first; a one-point route
	    		// puts both on the same spot.
	    		map.addMarker(new MarkerOptions()
	                .icon(BitmapDescriptorFactory.fromResource(R.drawable.records_map_end))
	                .position(points.get(points.size()-1)));
	    		
	    		map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.records_map_start))
                .position(points.get(0)));
	            // Zoom level 16 centred on the start point, not fitted to the whole route.
	            map.moveCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 16.0f));
	    	}
	    	mapMask.setVisibility(View.INVISIBLE);
	    }
    }
}
