/*
 * Drives a screen that scans for a nearby Bluetooth watch, pairs it, uploads a device profile and
 * then opens TutorialDeviceActivity. The pair button asks ServiceController for a scan;
 * scanCallback filters the devices found and shows them in a list dialog, and choosing one stores
 * its address and name in preferences and starts a chain of requests, each sent from the previous
 * step's callback: bind (initCallback), delayed bind (bindCallback), pair request and confirm pair
 * (pairCallback), unpair request (completeCallback), and finally uploadProfileAndFinish. Failures
 * along the chain disconnect the device and hide the progress UI, and from the bind step on they
 * also clear the stored address and name. The progress UI is two timers, a 60-second timeout and
 * an animation frame stepper, started and stopped only through showProgress on the UI thread.
 */
package com.galvevik.dountapp.startup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.device.DeviceListDialog;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ResultDispatcher.ResultCode;
import com.galvevik.dountapp.service.GalveVikService;
import com.galvevik.dountapp.service.libs.health.PacketCodec;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.newcloud.DeviceProfileData;
import com.galvevik.dountapp.service.libs.newcloud.NewCloudManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class DevicePairUpActivity extends Activity {
	/**
	 * Set in onCreate to the newest instance and used as the Context for toasts, the device dialog
	 * and the next-screen intent inside the callbacks.
	 */
	public static DevicePairUpActivity activeInstance = null;
	private ProgressDialog progressDialog = null;
	private Timer prgTimer = null;
	private Timer aniTimer = null;
	/**
	 * Current animation frame, stepped from 0 to 25 and back to 0 by PairingAnimationTask, and
	 * used as the number in the frame's drawable name.
	 */
	private int aniImgIndex = 0;
	/**
	 * Created in onCreate; the dialog click writes the chosen address and name here, and every
	 * later step of the chain reads them back or clears them.
	 */
	private UserPreferences deviceStore = null;
	private ImageView pairImage = null;
	private ImageButton pairButton;
	private Intent serviceIntent = null;
	private Runnable pendingCallback = null;
	/**
	 * Matched in onActivityResult to pick out the result of the request to turn on Bluetooth.
	 */
	private static final int ENABLE_BLUETOOTH_REQUEST_CODE = 250;

	// Callback to notify the results of a bluetooth scan.
	private final ResultDispatcher scanCallback = new ResultDispatcher(
			-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(ResultCode result, Object responseObject) {
					try {
						// The scan is over whatever its result, so the progress UI is hidden
						// before the result is looked at.
						showProgress(false);
						if (result.equals(ResultDispatcher.ResultCode.OK)) {
							// The response is used as a mutable list; entries lacking a name or an
							// address are removed through the iterator, because removing through
							// the list while iterating would throw
							// ConcurrentModificationException.
							final List<BluetoothDevice> devices = (List<BluetoothDevice>) responseObject;
							for (final Iterator<BluetoothDevice> it = devices.iterator(); it.hasNext();) {
								final BluetoothDevice device = it.next();
								if (device.getName() == null
										|| device.getAddress() == null) {
									it.remove();
								}
							}
							// An empty list, whether nothing was found or every entry was filtered
							// out, only shows a toast and leaves the button enabled for another
							// try.
							if (devices.size() == 0) {
								Toast.makeText(
										activeInstance,
										getResources()
												.getString(
														R.string.activity_watch_cant_connect_device_msg),
										Toast.LENGTH_SHORT).show();
							} else {
								// device list
								final DeviceListDialog dialog = new DeviceListDialog(
										activeInstance, devices);
								// Set the pair up button.
								dialog.setPositiveButton(
										activeInstance
												.getResources()
												.getString(
														R.string.m_btn_confirm),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialogInterface,
													final int id) {
												try {
													// A selected index of -1 means no row was chosen, so
													// Confirm then does nothing and pairing does not
													// start.
													if (deviceStore != null && dialog.getSelectedIndex() != -1) {
														// The index lines up with the dialog rows because
														// the same filtered list was handed to the dialog.
														final BluetoothDevice device = devices
																.get(dialog.getSelectedIndex());
														deviceStore
																.setPairedMacAddress(device
																		.getAddress());
														deviceStore
																.setPairedDeviceName(device
																		.getName());
														deviceStore
																.setAutoSyncOn(false);
														// Start up the pairing
														// procedure.
														startPairing(
																device.getAddress(),
																deviceStore
																		.getLoginEmail());
														// Shown after the bind request has been sent; it
														// disables the pair button and starts the 60-second
														// timeout and the animation.
														showProgress(true);
													}
												} catch (final Exception exp) {
													exp.printStackTrace();
												}
											}
										});

								// Set the cancel button.
								dialog.setNegativeButton(
										activeInstance.getResources()
												.getString(
														R.string.m_btn_cancel),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialogInterface,
													final int id) {
											}
										});

								// Show the device list to indicate
								// scanning is finished.
								dialog.show();
							}
						} else {
							// The scan failed so disconnect.
							ServiceController.getInstance()
									.disconnectDevice();
						}
					} catch (final Exception exp) {
						exp.printStackTrace();
					}
				}
			});

	// Callback to notify the result after binding watch successfully.
	private final ResultDispatcher bindCallback = new ResultDispatcher(
			-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(final ResultCode result,
						final Object responseObject) {
					try {
						if (!result.equals(ResultDispatcher.ResultCode.OK)) {
							Toast.makeText(activeInstance,
									getString(R.string.activity_device_fail_pair_watch),
									Toast.LENGTH_SHORT).show();
							deviceStore.setPairedMacAddress("");
							deviceStore.setPairedDeviceName("");
							ServiceController.getInstance()
									.disconnectDevice();
							showProgress(false);
							return;
						}
						// The address and login email saved by the dialog click are read back; the
						// login email is what the chain passes as the device ID.
						final String MAC_Address = deviceStore
								.getPairedMacAddress();
						final String DeviceID = deviceStore
								.getLoginEmail();
						ServiceController
								.getInstance()
								.sendPairRequest(
										MAC_Address,
										DeviceID,
										new ResultDispatcher(
												-1,
												new ResultDispatcher.ResultListener() {
													@Override
													public void onResult(
															final ResultCode result,
															final Object responseObject) {
														if (result
																.equals(ResultDispatcher.ResultCode.OK)) {
															// The pair request succeeded, so the confirm step
															// follows, and its result goes to pairCallback.
															ServiceController
																	.getInstance()
																	.sendConfirmPair(
																			MAC_Address,
																			DeviceID,
																			pairCallback,
																			0);
														} else {
															Toast.makeText(
																	activeInstance,
																	getString(R.string.activity_device_fail_pair_watch),
																	Toast.LENGTH_SHORT)
																	.show();
															deviceStore
																	.setPairedMacAddress("");
															deviceStore
																	.setPairedDeviceName("");
															ServiceController
																	.getInstance()
																	.disconnectDevice();
															showProgress(false);
														}
													}
												}), 1000);
					} catch (final Exception exp) {
						exp.printStackTrace();
					}
				}
			});

	private final ResultDispatcher pairCallback = new ResultDispatcher(-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(final ResultCode result,
						final Object responseObject) {
					// Read before the try, so both branches, and the next request, use the same
					// stored address and login email.
					final String MAC_Address = deviceStore
							.getPairedMacAddress();
					final String DeviceID = deviceStore.getLoginEmail();
					try {
						if (result.equals(ResultDispatcher.ResultCode.OK)) {
							// Once the confirm succeeds, the next request in the chain is
							// sendUnpairRequest, whose result arrives in completeCallback.
							ServiceController
									.getInstance()
									.sendUnpairRequest(
											MAC_Address,
											DeviceID,
											completeCallback,
											0);
						} else {
							Toast.makeText(activeInstance,
									getString(R.string.activity_device_fail_pair_watch),
									Toast.LENGTH_SHORT).show();
							deviceStore.setPairedMacAddress("");
							deviceStore.setPairedDeviceName("");
							ServiceController.getInstance()
									.disconnectDevice();
							showProgress(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}// end onResult
			});// end ResultListener

	private final ResultDispatcher completeCallback = new ResultDispatcher(-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(ResultCode result, Object responseObject) {
					try {
						if (result.equals(ResultDispatcher.ResultCode.OK)) {
							// The last step succeeded: the profile upload and the move to the
							// tutorial screen run on a worker thread.
							uploadProfileAndFinish();
						} else {
							Toast.makeText(activeInstance,
									getString(R.string.activity_device_fail_pair_watch),
									Toast.LENGTH_SHORT).show();
							deviceStore.setPairedMacAddress("");
							deviceStore.setPairedDeviceName("");
							ServiceController.getInstance()
									.disconnectDevice();
							showProgress(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
	private final ResultDispatcher initCallback = new ResultDispatcher(-1,
			new ResultDispatcher.ResultListener() {
				@Override
				public void onResult(final ResultCode result,
						final Object responseObject) {
					try {
						if(result == ResultCode.OK){
						final String MAC_Address = deviceStore
								.getPairedMacAddress();
						final String DeviceID = deviceStore.getLoginEmail();
						// The bind result goes to bindCallback, which then sends the pair request.
						ServiceController.getInstance().sendDelayedBind(
								bindCallback, MAC_Address, DeviceID, 500);
						}
						else{
							// Unlike the later steps, a failed bind here disconnects without
							// clearing the stored address and name.
							ServiceController.getInstance()
							.disconnectDevice();
							showProgress(false);
						}
					} catch (final Exception exp) {
						exp.printStackTrace();
						// An exception here disconnects but leaves the progress UI showing until
						// TimeoutTask hides it after 60 seconds.
						ServiceController.getInstance()
								.disconnectDevice();
					}
				}// end onResult
			});// end ResultListener

	// Left-pads a number with zeros to the given width.
	public static String zeroPad(final int n, final int pad) {
		// Example: zeroPad(7, 4) gives "0007", the form used in the animation frame names.
		return padLeft(String.valueOf(n), pad);
	}

	/**
	 * Ten zeros are put in front and the last pad characters are kept, so padLeft("7", 4) gives
	 * "0007" and padLeft("12345", 4) gives "2345"; a pad larger than the text length plus ten
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String padLeft(final String txt, final int pad) {
		final String buffer = "0000000000";
		final String val = buffer + txt;
		return val.substring(val.length() - pad);
	}

	private boolean isServiceRunning() {
		final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, so the match below can see all of
		// them.
		for (final ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			// Matched by class name string, so renaming GalveVikService means changing this literal
			// too.
			if ("com.galvevik.dountapp.service.GalveVikService"
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		// Result of the request to turn on bluetooth.
		if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE
				&& resultCode == RESULT_CANCELED) {
			Toast.makeText(this, R.string.activity_device_fail_bluetooth,
					Toast.LENGTH_SHORT).show();
		} else {
			if (requestCode == ENABLE_BLUETOOTH_REQUEST_CODE
					&& resultCode == RESULT_OK) {
				if (pendingCallback != null) {
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_pair_up);
		activeInstance = this;
		setFullscreen();
		initProgressDialog();
		deviceStore = new UserPreferences(activeInstance);
		pairImage = (ImageView) findViewById(R.id.imageView1);
		pairButton = (ImageButton) findViewById(R.id.btn_pair);
		pairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Clicks do nothing until the service is connected; when it is, a scan is
				// requested with 7000 as its timeout, and its result goes to scanCallback.
				if (ServiceController.getInstance()
						.isServiceConnected()) {
					Log.d("Dural",
							"[DevicePairUpActivity] onClick - m_ibtnPair");
					ServiceController.getInstance()
							.requestWithTimeout(scanCallback, 7000);
					showProgress(true);
				}
			}
		});
		serviceIntent = new Intent(DevicePairUpActivity.this,
				GalveVikService.class);
		startService(DevicePairUpActivity.this.serviceIntent);
		// This waits on the UI thread for the service to show up as running, checking after each
		// 100 ms sleep; count runs from 0, so the loop stops after at most 11 sleeps, about 1.1
		// seconds.
		int count = 0;
		do {
			try {
				Thread.sleep(100);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			count++;
		} while (count <= 10 && !isServiceRunning());
		try {
			// Binding is tried even when the wait ran out without the service being seen as
			// running.
			ServiceController.getInstance().bindAndRegister(this);
		} catch (final Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Each start creates new Timer objects because a cancelled Timer cannot schedule again; the
	 * stop branch cancels both timers and restores the layouts and the button.
	 */
	private void updatePairingUi(final boolean start) {
		if (start) {
			prgTimer = new Timer();
			// After 60000 ms TimeoutTask hides the progress UI, whether or not the pairing chain
			// has finished.
			prgTimer.schedule(new TimeoutTask(), 60000);

			aniTimer = new Timer();
			// A new animation frame is shown every 60 ms, starting 1 ms after scheduling.
			aniTimer.schedule(new PairingAnimationTask(this), 1, 60);

			final RelativeLayout relativePairImg = (RelativeLayout) findViewById(R.id.relativePairImg);
			final RelativeLayout relativePairText = (RelativeLayout) findViewById(R.id.relativePairText);
			final ImageButton btnPair = (ImageButton) findViewById(R.id.btn_pair);

			relativePairImg.setVisibility(View.VISIBLE);
			relativePairText.setVisibility(View.INVISIBLE);
			btnPair.setEnabled(false);
		} else {
			if (prgTimer != null) {
				prgTimer.cancel();
			}
			if (aniTimer != null) {
				aniTimer.cancel();
			}

			final RelativeLayout relativePairImg = (RelativeLayout) findViewById(R.id.relativePairImg);
			final RelativeLayout relativePairText = (RelativeLayout) findViewById(R.id.relativePairText);
			final ImageButton btnPair = (ImageButton) findViewById(R.id.btn_pair);
			relativePairImg.setVisibility(View.INVISIBLE);
			relativePairText.setVisibility(View.VISIBLE);
			btnPair.setEnabled(true);
		}
	}

	/**
	 * Timer tasks and the upload thread call this off the UI thread, so the view changes are
	 * posted to it.
	 */
	private void showProgress(final boolean toggle) {
		runOnUiThread(new UiVisibilityTask(this, toggle));
	}

	public void setFullscreen() {
		if (Build.VERSION.SDK_INT < 19) {
			getWindow().getDecorView().setSystemUiVisibility(8);
		} else {
			getWindow().getDecorView().setSystemUiVisibility(4098);
		}
	}

	private void initProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("");
		progressDialog.setMessage(getResources().getString(
				R.string.activity_watch_search_device));
		progressDialog.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// While the service is not connected, the controller is given this activity as its
		// context.
		if (!ServiceController.getInstance()
				.isServiceConnected()) {
			ServiceController
					.getInstance()
					.setActivityContext(this);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Undoes the bindAndRegister call made in onCreate.
			ServiceController.getInstance()
					.unbindAndUnregister(this);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	private void uploadProfileAndFinish() {
		// The cloud call and the screen change run on a new thread; showProgress then posts its UI
		// work, and startActivity and finish are called from this thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The activation date and the time field both get the current time, formatted by
				// PacketCodec.
				final String time = PacketCodec.getInstance().formatTime(
						Calendar.getInstance().getTimeInMillis());
				// Set device default info
				final DeviceProfileData param = new DeviceProfileData();
				param.setBrand("Acme");
				param.setCountry(getCountryCode());
				param.setCusID(deviceStore.getCustomId());
				// The stored paired device ID is used both as the device UUID and as the serial
				// number.
				param.setDeviceUUID(deviceStore.getPairedDeviceId());
				param.setModelName("VivoWatch");
				param.setDeviceName(deviceStore.getPairedDeviceName());
				param.setSerial_no(deviceStore.getPairedDeviceId());
				param.setActivationDate(time);
				param.setTime(time);
				NewCloudManager.instance().setDeviceProfile(
						deviceStore.getCustomId(), param);

				// Finish the progress
				showProgress(false);

				// Finish this activity and move to next one
				final Intent nextActivityIntent = new Intent();
				// The same "first" extra is passed to the next screen as PrivacyPolicyActivity
				// passes to PersonalActivity.
				nextActivityIntent.putExtra("first", "First");
				nextActivityIntent
						.setClass(activeInstance,
								TutorialDeviceActivity.class);
				startActivity(nextActivityIntent);
				// Finishing removes the pairing screen, so back from the tutorial does not return
				// here.
				finish();
			}
		}).start();
	}

	private void startPairing(final String mac, final String device) {
		try{
		// This bind is the first request of the chain, and its result goes to initCallback; the
		// login email is passed as the device parameter.
		ServiceController.getInstance().sendBindRequest(initCallback, mac, device,0);
		}catch (final Exception exp) {
			exp.printStackTrace();
			ServiceController.getInstance()
					.disconnectDevice();
		}

	}

	// Returns the ISO3 country code of the default locale.
	private String getCountryCode() {
		final Locale l = Locale.getDefault();
		// Returns the three-letter country code, for example USA for Locale.US.
		return l.getISO3Country();
	}

	// Animates the pairing
	public static class PairingAnimationTask extends TimerTask {
		/**
		 * A weak reference, so the timer thread does not keep a destroyed activity alive; once it
		 * is collected, run does nothing.
		 */
		WeakReference<DevicePairUpActivity> activityRef = null;

		public PairingAnimationTask(final DevicePairUpActivity context) {
			activityRef = new WeakReference<DevicePairUpActivity>(context);
		}

		@Override
		public void run() {
			final DevicePairUpActivity myClass = activityRef.get();
			if (myClass != null) {
				// The current index is handed to the frame updater before being advanced, so
				// frames 0 to 25 are shown in turn, 26 in all, and after 25 it wraps to 0.
				myClass.runOnUiThread(new PairingFrameUpdater(myClass,
						myClass.pairImage, myClass.aniImgIndex));

				if (myClass.aniImgIndex < 25) {
					myClass.aniImgIndex++;
				} else {
					myClass.aniImgIndex = 0;
				}
			}
		}
	}

	/**
	 * Carries the start or stop flag to updatePairingUi on the UI thread, and does nothing if the
	 * activity has been collected.
	 */
	private static class UiVisibilityTask implements Runnable {

		boolean mVisible = false;
		WeakReference<DevicePairUpActivity> activityRef = null;

		public UiVisibilityTask(final DevicePairUpActivity context,
				final boolean visible) {
			activityRef = new WeakReference<DevicePairUpActivity>(context);
			mVisible = visible;
		}

		@Override
		public void run() {
			final DevicePairUpActivity activity = activityRef.get();
			if (activity != null) {
				activity.updatePairingUi(mVisible);
			}
		}
	}

	private static class PairingFrameUpdater implements Runnable {
		private int id = 0;

		private WeakReference<Context> contextRef = null;
		private WeakReference<ImageView> imageViewRef = null;

		public PairingFrameUpdater(final Context activity,
				final ImageView imageView, final int frame) {
			contextRef = new WeakReference<Context>(activity);
			imageViewRef = new WeakReference<ImageView>(imageView);

			id = frame;
		}

		@Override
		public void run() {
			final Context activity = contextRef.get();
			final ImageView imageView = imageViewRef.get();

			if (activity != null && imageView != null) {
				// Builds the drawable name from the frame number, for example
				// "@drawable/pairing0007" for frame 7, and looks up its resource ID by name.
				final String aniImg = "@drawable/pairing"
						+ zeroPad(id, 4);
				final int imageResource = activity.getResources().getIdentifier(
						aniImg, null, activity.getPackageName());
				imageView.setImageResource(imageResource);
			}
		}
	}

	/**
	 * A non-static inner class, so it can call showProgress on its enclosing activity when the
	 * 60-second timeout fires.
	 */
	public class TimeoutTask extends TimerTask {
		@Override
		public void run() {
			// Finish the progress
			showProgress(false);
		}
	}

}
