/*
 * Wraps the Linphone core's live calls in IpdoorCall records that add a call type, a direction and
 * the matching IpdoorDevice, and answers state questions about them. refresh rebuilds the calls
 * list and its copy heldCalls from LinphoneCore.getCalls, so the state lookups see calls only as
 * of the last refresh, while isInCall and isMultipleCall ask the core directly. The state
 * predicates sort Linphone states into primary, active, waiting, outgoing-initiated and paused,
 * and each getter returns the first call in list order that matches. The nested IncomingCalls
 * re-reads the core on each query to list incoming calls that have not ended.
 */
package com.zentaria.ipdoor.ui;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class IpdoorCalls {

	/**
	 * Direction codes stored in IpdoorCall.direction; refresh sets every call to one of these two.
	 */
	static final int DIRECTION_OUTGOING = 0;
	static final int DIRECTION_INCOMING = 1;
	    
	/**
	 * Call type codes; TYPE_UNKNOWN is what refresh leaves when the remote device or the pairing
	 * of device types gives no match.
	 */
	static final int TYPE_UNKNOWN = -1;
	static final int TYPE_NO_CALL = 0;
	static final int TYPE_MONITOR_TO_TARGA = 1;
	static final int TYPE_TARGA_TO_MONITOR = 2;
	static final int TYPE_INTERCOM = 3;
	
	/**
	 * Rebuilt from scratch by each refresh, so a call the core has dropped disappears here only
	 * after the next refresh.
	 */
	ArrayList<IpdoorCall> calls = null;
	/**
	 * Filled by refresh with every entry of calls, so it holds the same calls as calls right after
	 * a refresh.
	 */
	ArrayList<IpdoorCall> heldCalls = null;	
	IpdoorDevices devices;
	/**
	 * Set, read and cleared only through the accessors below; refresh leaves it alone.
	 */
	IpdoorDevice callDevice;
	/**
	 * Compared in refresh against 2 for a monitor and 1 for a targa; any other value leaves every
	 * call TYPE_UNKNOWN.
	 */
	int myDeviceType;
	private IpdoorDevice primaryCallRemoteDevice;
	private IpdoorDevice waitingCallRemoteDevice;
	int primaryType;		
	int waitingType;		
	int direction;				// outgoing or incoming
	LinphoneCore linphoneCore;

	IpdoorCalls(int myDeviceType, IpdoorDevices d) {
		this.myDeviceType = myDeviceType;
		this.devices = d;
		this.callDevice = null;
		calls = new ArrayList<IpdoorCall>();
		heldCalls = new ArrayList<IpdoorCall>();	
		this.linphoneCore = LinphoneManager.getLc();
	}

	/**
	 * False when there is no primary call or when its number matched no known device.
	 */
	boolean isLocalCall() {
		IpdoorCall c = getPrimaryIpdoorCall();
		return ((c == null || c.remoteDevice == null) ? false : c.remoteDevice.isLocal);
	}

	/**
	 * Matches by userName, so every device entry sharing that name gets the flag, not just the
	 * instance passed in.
	 */
	void setLocalDevice(IpdoorDevice device, boolean val) {
		for (IpdoorDevice dev : devices.devices) {
			if (dev.userName.equals(device.userName))
				dev.isLocal = val;
		}		
	}
	
	boolean isInCall() {
		return linphoneCore.getCallsNb() > 0;		
	}
	
	boolean isMultipleCall() {
		return linphoneCore.getCallsNb() > 1;		
	}
	
	/**
	 * Counts only over the list built by the last refresh, not the core's current calls.
	 */
	int countWaitingCalls() {
		int c = 0;
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isWaitingCall(lCall))
				c++;
		}
		return c;
	}
	
	/**
	 * Maps each core call to a type from both ends' device types. On a monitor (2), an outgoing
	 * call to a targa is TYPE_MONITOR_TO_TARGA, an incoming one is TYPE_TARGA_TO_MONITOR, and a
	 * call with another monitor is TYPE_INTERCOM whatever its direction.
	 */
	void refresh() {
		IpdoorDevice remoteDevice;
		int direction;
		int type;
		calls.clear();
		// Refresh call data and rebuild so that we can detect deleted calls
		List<LinphoneCall> list = linphoneCore.getCalls();
		for (LinphoneCall lCall : list) {
			type = TYPE_UNKNOWN;
			String userName = lCall.getRemoteAddress().getUserName();
			remoteDevice = devices.getByUserName(userName);
			// Compares the enum's text with "CallOutgoing"; any other text counts as incoming.
			direction = lCall.getDirection().toString().equals("CallOutgoing") ?
					IpdoorCalls.DIRECTION_OUTGOING : IpdoorCalls.DIRECTION_INCOMING;
            if (remoteDevice != null) 
	        switch (myDeviceType) {
	        case 2:		// monitor
	        	if (remoteDevice.type == 2)
	        		type = TYPE_INTERCOM;
	        	else 
	        		type = (direction == DIRECTION_OUTGOING) ?
	        				TYPE_MONITOR_TO_TARGA : TYPE_TARGA_TO_MONITOR;
	            break;
	        // On a targa the labels are mirrored, so both ends name the same call alike; a targa
	        // calling a non-monitor stays TYPE_UNKNOWN.
	        case 1:		// targa
	        	if (remoteDevice.type == 2)
	        		type = (direction == DIRECTION_OUTGOING) ?
	        				TYPE_TARGA_TO_MONITOR : TYPE_MONITOR_TO_TARGA;
	            break;
            }
			calls.add(new IpdoorCall(lCall, type, direction, remoteDevice));
		}		
		heldCalls.clear();
		for (IpdoorCall ipdoorCall : calls) {
			heldCalls.add(ipdoorCall);
		}		
	}

	/**
	 * Primary means Connected or StreamsRunning; the first such call in refresh order wins, even
	 * if several match.
	 */
	IpdoorCall getPrimaryIpdoorCall() {
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isPrimaryCall(lCall))
				return ipdoorCall;
        }		
		return null;
	}
	
	LinphoneCall getPrimaryCall() {
		IpdoorCall call = getPrimaryIpdoorCall();
		return (call == null) ? null : call.call;
	}

	boolean anyPrimaryCall() {
		return getPrimaryCall() != null;
	}

	IpdoorCall getActiveIpdoorCall() {
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isActiveCall(lCall)) 
				return ipdoorCall;
		}		
		return null;
	}
	
	LinphoneCall getActiveCall() {
		IpdoorCall call = getActiveIpdoorCall();
		return (call == null) ? null : call.call;
	}

	boolean anyActiveCall() {
		return getActiveCall() != null;
	}

	IpdoorCall getWaitingIpdoorCall() {
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isWaitingCall(lCall))
				return ipdoorCall;
        }		
		return null;
	}
	
	LinphoneCall getWaitingCall() {
		IpdoorCall call = getWaitingIpdoorCall();
		return (call == null) ? null : call.call;
	}

	IpdoorCall getPausedIpdoorCall() {
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isPausedCall(lCall))
				return ipdoorCall;
        }		
		return null;
	}
	
	LinphoneCall getPausedCall() {
		IpdoorCall call = getPausedIpdoorCall();
		return (call == null) ? null : call.call;
	}

	IpdoorCall getOutgoingInitiatedIpdoorCall() {
		for (IpdoorCall ipdoorCall : calls) {
			LinphoneCall lCall = ipdoorCall.call;
			if (isOutgoingInitiatedCall(lCall))
				return ipdoorCall;
        }		
		return null;
	}
	
	LinphoneCall getOutgoingInitiatedCall() {
		IpdoorCall call = getOutgoingInitiatedIpdoorCall();
		return (call == null) ? null : call.call;
	}
	
	/**
	 * Matches by object identity, so the call must be the same instance the core returned during
	 * the last refresh.
	 */
	public IpdoorCall getIpdoorCallByLinphoneCall(LinphoneCall lCall) {
		for (IpdoorCall ipdoorCall : calls) {
			if (ipdoorCall.call == lCall) {
				return ipdoorCall;
			}
		}
		return null;
	}
	
	boolean anyHeldCall() {
		return heldCalls.size() > 0;		
	}
	
	boolean isExistingCall(LinphoneCall call) {
        for (IpdoorCall ipdoorCall : calls) {
			if (ipdoorCall.call == call)
				return true;
        }		
        return false;
	}

	/**
	 * Blocks the calling thread, checking once a second until the call leaves calls; the loop
	 * relies on refresh rebuilding calls from another thread while it sleeps, and interrupts are
	 * swallowed.
	 */
	void terminatePrimaryAndSync() {
		LinphoneCall call = getPrimaryCall();
		if (call != null) {
			LinphoneManager.getLc().terminateCall(call);
			while (isExistingCall(call)) {
				try {
	    			Thread.sleep(1000);
	    		} catch (InterruptedException e1) {}
	    	}	
		}	
	}
	
	boolean isPrimaryIpdoorCall(IpdoorCall c) {
		return isPrimaryCall(c.call);
	}
	
	/**
	 * Active is only StreamsRunning, so every active call is also primary, but a Connected call is
	 * primary without being active.
	 */
	boolean isPrimaryCall(LinphoneCall lc) {
		return (lc.getState() == LinphoneCall.State.Connected || 
				lc.getState() == LinphoneCall.State.StreamsRunning);
	}
	
	boolean isActiveCall(LinphoneCall lc) {
		return (lc.getState() == LinphoneCall.State.StreamsRunning);
	}

	boolean isWaitingCall(LinphoneCall lc) {
		return (lc.getState() == LinphoneCall.State.IncomingReceived ||
				lc.getState() == LinphoneCall.State.CallIncomingEarlyMedia);		
	}	

	boolean isOutgoingInitiatedCall(LinphoneCall lc) {
		return (lc.getState() == LinphoneCall.State.OutgoingInit || 
				lc.getState() == LinphoneCall.State.OutgoingEarlyMedia ||
				lc.getState() == LinphoneCall.State.OutgoingProgress ||
				lc.getState() == LinphoneCall.State.OutgoingRinging);	
	}
	
	boolean isPausedCall(LinphoneCall lc) {
		return (lc.getState() == LinphoneCall.State.Paused ||
				lc.getState() == LinphoneCall.State.Pausing);
	}
	
	IpdoorDevice getRemoteDevice() {
		IpdoorCall ipdoorCall = getPrimaryIpdoorCall();
		return (ipdoorCall == null) ? null : ipdoorCall.remoteDevice;
	}	
	
    IpdoorDevice getCallDevice() {
		return callDevice;
	}
	
    void setCallDevice(IpdoorDevice callDevice) {
		this.callDevice = callDevice;
	}

    void resetCallDevice() {
		callDevice = null;
	}

    /**
     * Collects the calls first and pauses them afterwards, so each choice is based on states from
     * before any pause was issued; identity comparison means a null argument pauses every primary
     * call.
     */
    void pauseCallsExcept(LinphoneCall call) {
    	ArrayList<LinphoneCall> pausedCalls = new ArrayList<LinphoneCall>();
        for (IpdoorCall ipdoorCall : calls) {
			if ((ipdoorCall.call != call) && isPrimaryCall(ipdoorCall.call)) 
				pausedCalls.add(ipdoorCall.call);
		}
        for (LinphoneCall lc : pausedCalls)
        	LinphoneManager.getLc().pauseCall(lc);
    }	
    
	/**
	 * Queries the core afresh instead of using the refreshed calls list, keeping incoming calls
	 * whose state is not CallEnd.
	 */
	static class IncomingCalls { 
		List<LinphoneCall> items = new ArrayList<LinphoneCall>();
		
		/**
		 * Not locked itself; first, last and paused each hold the items lock around it.
		 */
		void refresh() {
			items.clear();
			List<LinphoneCall> itemsAll = LinphoneManager.getLc().getCalls();
			for (LinphoneCall call : itemsAll) {
				if ((call.getState() != LinphoneCall.State.CallEnd) 
						&& (call.getDirection() == CallDirection.Incoming))
					items.add(call);
			}
		}
		
		LinphoneCall first() {
		synchronized (items) {
			refresh();
			return items.size() == 0 ? null : items.get(0);
		}}

		LinphoneCall last() {
		synchronized (items) {
			refresh();
			return items.size() == 0 ? null : items.get(items.size()-1);
		}}
			
		/**
		 * Treats the most recently listed incoming call as the current one.
		 */
		LinphoneCall current() {
			return last();
		}

		/**
		 * True when two or more incoming calls are still up, since all but one must then be
		 * waiting.
		 */
		boolean paused() {
		synchronized (items) {
			refresh();
			return items.size() > 1;
		}}		
	}	

	class IpdoorCall {
		LinphoneCall call;
		int type;
		int direction;
		IpdoorDevice remoteDevice;
		
		IpdoorCall(LinphoneCall call, int type, int direction, IpdoorDevice remoteDevice) {
			this.call = call;
			this.type = type;
			this.direction = direction;
			this.remoteDevice = remoteDevice;
		}
	}		
}
