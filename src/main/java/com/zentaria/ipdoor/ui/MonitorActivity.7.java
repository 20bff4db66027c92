package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zentaria.ipdoor.R;
import com.zentaria.ipdoor.calllog.CallLogAdapter;
import com.zentaria.ipdoor.calllog.IpdoorCallLog;
import com.zentaria.ipdoor.calllog.IpdoorCallLogs;
import com.zentaria.ipdoor.hardware.HardwareManager;
import com.zentaria.ipdoor.utils.IpdoorLog;
import com.zentaria.ipdoor.utils.Utils;
import com.zenlador.streamingserver.StreamingService;
import java.io.IOException;
import java.util.List;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneSimpleListener;
import org.linphone.NetworkManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.Log;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

/**
 * Monitor screen for the intercom. Linphone and ipdoor callbacks can arrive off the UI thread, so
 * most of their work is posted to the handler.
 */
public class MonitorActivity extends Activity implements
		LinphoneSimpleListener.LinphoneOnIpdoorListener, GestureOverlayView.OnGesturePerformedListener,
    LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	IpdoorDevices myIntercom;
	Activity my;
	IpdoorDevice selectedTarga = null;
	Handler handler;
  LinearLayout callLogLayout;
  LinearLayout buttonsLayout;
  SurfaceView videoView;
  SurfaceView preview;
  Button callLogBtn;

	private SurfaceView mVideoCaptureViewReady;
	private MonitorSurfaceCover monitorSurfaceCover;
	private CallFailedCounter cfc;
	CallHeldAdapter callHeldAdapter = null;
	
	private boolean isVideoPlaying = false;
	AndroidVideoWindowImpl androidVideoWindowImpl;

  FrameLayout screenSaver;
  TextView screenSaverTime;
  TextView screenSaverDate;
  TextView screenSaverTemp;
  LinearLayout screenSaverTextual;
  IpdoorScreenSaverTask screenSaverTask;

  GestureHandler gestureHandler;

	List<IpdoorCallLog> callLogs;
	CallLogAdapter callLogAdapter;

  int theme;

  CallTimer callTimer;

  IpdoorCalls myCall = null;

  Sizer sizer;

	@Override
	public void onCallStateChanged(final LinphoneCall call, final LinphoneCall.State state,
			final String message) {
		// The whole state change is handled in one posted task, so events are processed one at a
		// time in the order they arrive.
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {

					Log.d("onCallStateChanged " + state.toString());

					if (!Static.isIpdoorMobileMonitor()) {
						if (IpdoorPreferences.Pref
								.getBoolean(
										IpdoorPreferences.PREFERENCE_GROUP_IPDOOR_RELIABILITY,
										"call_events_log_enabled")) {
							IpdoorLog.getInstance().addCallEvent(call, state);
						}
					}

					// Events that arrive before the calls descriptor exists are only logged.
					if (myCall == null) {
						Log.e("onCallStateChanged when calls descriptor is null");
						return;
					}

					// Refresh first so that anyActiveCall and isMultipleCall see the new state.
					myCall.refresh();

					// The video window is cleared only once no call is active, so a held or other
					// call keeps its picture.
					if (state != LinphoneCall.State.Connected) {
						if (!myCall.anyActiveCall()) {
							androidVideoWindowImpl.clear();
						}
					}

					// The held-calls dialog is dismissed when its list becomes empty and refreshed
					// otherwise.
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (myCall.isMultipleCall()) {
								heldBtn.setVisibility(View.VISIBLE);
							} else {
								heldBtn.setVisibility(View.GONE);
							}
							if (callHeldAdapter != null) {
								if (myCall.heldCalls.size() == 0) {
									callHeldAdapter.dialog.dismiss();
								} else {
									callHeldAdapter.notifyDataSetChanged();
								}
							}
						}
					});

					if (state == LinphoneCall.State.PausedByRemote) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast toast = Toast.makeText(my,
										"Call paused by remote",
										Toast.LENGTH_LONG);
								toast.show();
							}
						});
					}

					// call terminated
					if (state == LinphoneCall.State.CallEnd) {
						int res = IpdoorVolume.getAm().abandonAudioFocus(null);
						Log.d("Audio focus released a bit later: "
								+ ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted"
										: "Denied"));
						mAudioFocused = false;
						ringRepeat(false);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A call that ends normally clears the failure counter, so only
								// back-to-back errors reach the reboot threshold.
								cfc.resetCounter(cfc.lastCalledId);
								intercomBtnSetCallLed();
								sizer.shrink();

								// A device queued on the calls descriptor is dialed as soon as
								// this call ends; otherwise the call count just drops by one.
								IpdoorDevice d = myCall.getCallDevice();
								if (d != null) {
									myCall.resetCallDevice();
									selectedTarga = d;
									doOutgoingCall();
								} else {
									oneCallLess();
								}
							}
						});

						// The timer stops only when the core reports no calls left, so ending one
						// of several calls keeps it running.
						LinphoneCore lc = LinphoneManager.getLc();
						if (lc.getCallsNb() == 0) {
							callTimer.stop();
						}
					}

					if (state == LinphoneCall.State.CallReleased) {

					}

					// call error
					if (state == LinphoneCall.State.Error) {
						// abandon audio focus
						int res = IpdoorVolume.getAm().abandonAudioFocus(null);
						Log.d("Audio focus released a bit later: "
								+ ((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted"
										: "Denied"));
						mAudioFocused = false;
						ringRepeat(false);
						// Failures are counted for the last called device. On the third one on a
						// non-mobile monitor, the device reboots if the configuration is locked.
						// The counter is reset whether or not it reboots.
						if (cfc.increaseCounter(cfc.getLastCalled()) >= 3
								&& !Static.isIpdoorMobileMonitor()) {
							// Reboot the device after repeated failures when the configuration is locked
							if (IpdoorPreferences.Pref
									.getInteger(
											IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
											"config_locked") != 0) {
								IpdoorLog.getInstance().add(1,
										"reboot duo to Error State call");
								Utils.rebootDevice();
							}
							cfc.resetCounter(cfc.getLastCalled());
						}
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast toast = Toast.makeText(my,
										"Call failed", Toast.LENGTH_LONG);
								toast.show();
								oneCallLess();
							}
						});

						LinphoneCore lc = LinphoneManager.getLc();
						if (lc.getCallsNb() == 0) {
							callTimer.stop();
						}
					}

					if (state == LinphoneCall.State.IncomingReceived) {
						ringRepeat(true);
						handleIncomingCall(call);
					}

					// Only the newly connected call stays active; every other call is paused.
					if (state == LinphoneCall.State.Connected) {
						// get audio focus for settings in-call volume
						requestAudioFocus();
						ringRepeat(false);
						myCall.pauseCallsExcept(call);
						handler.post(new Runnable() {

							@Override
							public void run() {
								connectedCall(call, true);
							}
						});

						callTimer.start();
					}

					if (state == LinphoneCall.State.OutgoingInit) {
						ringRepeat(false);

						handler.post(new Runnable() {
							@Override
							public void run() {
								outgoingInitCall();
							}
						});

					}
				}
			}
		});
	}

	/**
	 * States 0 to 3 all refresh the idle device info, and only while no call is in progress. Other
	 * values are ignored.
	 */
	@Override
	public void onIpdoorNotified(int state) {
		if (state == 0) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 1) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 2) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}

		if (state == 3) {
			if (!myCall.isInCall()) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateTargaInfoIdle();
					}
				});
			}
		}
	}

	/**
	 * The panel is hidden once the recalculated total reaches zero.
	 */
	void updateMessageList(int message_id) {
		messageAdapter.messages.removeById(message_id);
		messageAdapter.messages.reverseSort();
		messageAdapter.recalculate();
		messageAdapter.notifyDataSetChanged();
		if (messageAdapter.nTot == 0) {
			hideMessagesLayout();
		}
	}

	Button cam1Btn;
	Button cam2Btn;
	Button cam3Btn;
	Button heldBtn;
	Button levelBtn;

	MessageAdapter messageAdapter;

	/**
	 * The quality value picks an icon band: below 1 is q0, [1,2) is q1, and so on, with 4 and
	 * above as q4. For example, q = 2.5 shows q2. The label shows the upload bandwidth.
	 */
	public void setQ(final int bw_up, final int bw_down, final float q) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (q < 1) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q0), null, null, null);
				} else if (q < 2) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q1), null, null, null);
				} else if (q < 3) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q2), null, null, null);
				} else if (q < 4) {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q3), null, null, null);
				} else {
					levelBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.q4), null, null, null);
				}
				levelBtn.setText(""+bw_up);
			}
		});
	}

	public void setQNoVideo() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(my, "Il video viene disbilitato per la bassa qualit\u00e0 del collegamento.", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The mobile monitor always gets the mobile class. Otherwise themes 1 to 5 choose a class, and
	 * any other value falls back to Blu.
	 */
	public static Class<?> getMonitorActivityClass() {
		Class<?> theClass;
		if (Static.isIpdoorMobileMonitor()) {
			theClass = MonitorActivityMobile.class;
		} else {
			int theme = IpdoorPreferences.Pref
					.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
							IpdoorPreferences.PREFERENCE_THEME);

			theClass = MonitorActivityBlu.class; // default
			switch (theme) {

			case 1:
				theClass = MonitorActivityBlu.class;
				break;
			case 2:
				theClass = MonitorActivityRed.class;
				break;
			case 3:
				theClass = MonitorActivityGreen.class;
				break;
			case 4:
				theClass = MonitorActivityYellow.class;
				break;
			case 5:
				theClass = MonitorActivityMobile.class;
				break;
			}
		}
		return theClass;
	}

	/**
	 * A gesture always dismisses the screen saver before running the registered action, if there
	 * is one.
	 */
	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		if (screenSaverTask != null) {
			screenSaverTask.hide();
		}
		if (gestureHandler.runnable != null) {
			gestureHandler.runnable.run();
		}
	}

	private boolean mAudioFocused = false;

	/**
	 * Drives hardware output 1 high or low. It does nothing if the hardware manager is absent or
	 * not initialized.
	 */
	void ringRepeat(boolean val) {
		HardwareManager hw = HardwareManager.getInstance();
		if (hw != null && hw.isInitialized()) {
			hw.setOutput(1, (val ? 1 : 0));
		}
	}

	MediaPlayer mp;

	/**
	 * The ring output is set before any audio work, so it follows the button even if playback
	 * fails.
	 */
	void handleInputOutDoorRingButton(boolean val) {
		// Drive the ring output synchronously
		ringRepeat(val);
		if (val) {
			// Make sure to get the AM in MODE_RINGTONE
			AudioManager am = IpdoorApplication.getInstance().getAM();
			if (am != null)
			am.setMode(AudioManager.MODE_RINGTONE);

			if (mp.isPlaying()) {
				mp.stop();
			}

			// MediaPlayer accepts a new data source only after reset puts it back in the Idle
			// state.
			mp.reset();

			IpdoorRingsConfig irscfg = new IpdoorRingsConfig();
			irscfg.getFromDB();
			int rngId = irscfg.getRingIdForDevice(-1);

			int rng6 = rngId;
			IpdoorRings rrs = new IpdoorRings();
			rrs.readFromDB("_id=" + rng6);
			// With no ring configured, the player is left reset and silent.
			if (rrs.rings.size() == 0) {
				return;
			}

			try {
				mp.setDataSource(getApplicationContext().getFilesDir()
						.getAbsolutePath()
						+ "/rings/" + rrs.rings.get(0).file);
				mp.setAudioStreamType(AudioManager.STREAM_RING);
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The alarm always calls the first device in the list and does nothing when the list is empty.
	 */
	void handleInputAlarm(boolean val) {
		if (val) {
			if (! myIntercom.devices.isEmpty() ) {
				IpdoorDevice targa = myIntercom.devices.get(0);
				// If a call to that host is already being set up or is primary, nothing happens.
				// Otherwise the primary call ends before dialing.
				if ( myCall.isInCall() ) {
					// already calling or talking to this device
					if ( myCall.getOutgoingInitiatedIpdoorCall() != null
							&& myCall.getOutgoingInitiatedIpdoorCall().remoteDevice.hostName.equals(targa.hostName)
							|| myCall.getPrimaryIpdoorCall() != null
							&& myCall.getPrimaryIpdoorCall().remoteDevice.hostName.equals(targa.hostName)) return;
					myCall.terminatePrimaryAndSync();
				}

				doOutgoingCall(myIntercom.devices.get(0));
			}
		}
	}

	/**
	 * In video mode, the call views go INVISIBLE rather than GONE so the layout keeps its size.
	 * isVideoPlaying ensures the player surface is added once and removed once.
	 */
	void setScreenSaverVisibility(final boolean val) {
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					 if (val) {
						 if (Static.useVideoAsScreenSaver) {
							 setFullscreen(true);
							 screenSaverTextual.setVisibility(View.GONE);
							 videoView.setVisibility(View.INVISIBLE);
							 preview.setVisibility(View.INVISIBLE);
							 StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
							 if (ss != null && !isVideoPlaying) {
								 isVideoPlaying = true;
								 IpdoorApplication.getInstance().getStreamingService().startVideoPlayer("file:///mnt/sdcard/screen_saver_video.mp4", 0, 0);
								 screenSaver.addView(ss.getVideoPlayerSurface());
							 }
						 }
						 screenSaver.setVisibility(View.VISIBLE);
					 } else {
						 if (Static.useVideoAsScreenSaver) {
							 setFullscreen(false);
							 videoView.setVisibility(View.VISIBLE);
							 preview.setVisibility(View.VISIBLE);
							 StreamingService ss = IpdoorApplication.getInstance().getStreamingService();
							 if (ss != null && isVideoPlaying) {
								 isVideoPlaying = false;
								 ss.stopVideoPlayer();
								 screenSaver.removeView(ss.getVideoPlayerSurface());
							 }
						 }
						 screenSaver.setVisibility(View.GONE);
						 // Leaving the screen saver always restores full display brightness.
						 setScreenBrightness(IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR, "display_max"));
					 }
				 }
			});
		}
	}

	void setScreenSaverText(final String time, final String date,
			final String temperature) {
		// Skipped until the screen saver views exist.
		if (handler != null && screenSaverTime != null
				&& screenSaverDate != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					screenSaverTime.setText(time);
					screenSaverDate.setText(date);
					if (IpdoorPreferences.Pref
							.getInteger(
									IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,
									IpdoorPreferences.PREFERENCE_SHOW_TEMPERATURE) != 0) {
						screenSaverTemp.setVisibility(View.VISIBLE);
						// An empty temperature shows blank text instead of a lone degree sign.
						if (temperature.length() > 0) {
							screenSaverTemp.setText(temperature + "\u00B0");
						} else {
							screenSaverTemp.setText("");
						}
					} else {
						screenSaverTemp.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	void setScreenBrightness(final int value) {
		if (Static.isIpdoorMobileMonitor())
			return;
		final int v = value;
		handler.post(new Runnable() {
			@Override
			public void run() {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// The value is a percentage mapped to 0.0 to 1.0; for example, 75 becomes 0.75.
				lp.screenBrightness = (float) v / (float) 100.0;
				getWindow().setAttributes(lp);
			}
		});
	}

  public void disableMonitorSurfaceCover() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        monitorSurfaceCover.setVisibility(View.GONE);
        // All three camera buttons get the same icon, the one for device 2.
        cam1Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        cam2Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        cam3Btn.setCompoundDrawablesWithIntrinsicBounds(
            getResources().getDrawable(getDrawableForDevice(2)),
            null, null, null);
        if (Static.isMonitorHera()) {
          Log.d("Hera Monitor. Going fullscreen..");
          sizer.goFullScreen();
        }
      }
    });
  }

	private void setFullscreen(boolean fullscreen) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		if (fullscreen) {
			// Only the fullscreen bit is changed; other window flags are kept.
			attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		getWindow().setAttributes(attrs);
	}

  public void updateCallLog(IpdoorCallLogs icls) {
    // The adapter's own list is refilled in place, so the adapter sees the new entries without
    // being replaced.
    callLogs.clear();
    for (IpdoorCallLog icl : icls.callLogs) {
      callLogs.add(icl);
    }
    callLogAdapter.notifyDataSetChanged();
    buttonsLayout.setVisibility(View.GONE);
    callLogLayout.setVisibility(View.VISIBLE);
  }

  void refreshCallLogBtn(IpdoorDevice targetDevice) {
    // A null target means the selected device. Nothing changes while no device is selected.
    if (targetDevice == null) targetDevice = selectedTarga;
    if (selectedTarga != null) {
      // For a remote device the button is hidden while idle; otherwise the general rule below
      // applies.
      if (!targetDevice.isLocal && !myCall.isInCall()) {
        callLogBtn.setVisibility(View.GONE);
      } else {
        refreshCallLogBtn();
      }
    }
  }

  /**
   * The button is shown only with a selected device and a connected local network.
   */
  void refreshCallLogBtn() {
    if (selectedTarga == null) {
      callLogBtn.setVisibility(View.GONE);
    } else if (!NetworkManager.isLocalNetConnected(this)) {
      callLogBtn.setVisibility(View.GONE);
    } else {
      callLogBtn.setVisibility(View.VISIBLE);
    }
  }

	private void requestAudioFocus() {
		//request audio focus for voice volume
		if (!mAudioFocused) {
			int res = IpdoorVolume.getAm().requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			Log.d("Audio focus requested: " +
					((res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) ? "Granted" : "Denied"));
			// The flag is set only on a grant, so a denied request is tried again on the next
			// connected call.
			if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) mAudioFocused = true;
		}
	}

  private void checkIfVideoWindowSet() {
    if (! LinphoneManager.getLc().isVideoWindowSet() ) {
      Log.w("Video window is not set, setting it now");
      // Both windows are set while holding the video window object's lock.
      synchronized (androidVideoWindowImpl) {
        LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
        LinphoneManager.getLc().setPreviewWindow(mVideoCaptureViewReady);
      }
    }
  }

}
