/*
 * Provides a dialog for composing an outgoing message: a recipient field, a text field, and
 * request and resend checkboxes. onAttach requires the host activity to implement
 * OnMsgEnteredListener, and the OK button reports the entered values through it, while Cancel does
 * nothing. SetItems preloads the state fields, and onStart looks up the widgets, fills them from
 * those fields and wires two buttons that add the last GPS fix to the text. onPause copies widget
 * state back into the fields and onResume writes it out again, so edits survive a pause.
 */
package ru.pelrevel.full.hfpager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class TxDialogFragment extends DialogFragment {
	
	/**
	 * These hold the dialog's state between lifecycle calls; iReq and iResend are 0/1 flags.
	 */
	private String toStr = "0";
	private String msgStr = "";
	private int iReq = 0;
	private int iResend = 0;
	EditText msgText = null;
	EditText toText = null;
	CheckBox cbReq = null;
	CheckBox cbResend = null;
	
	Button
	   gpsButton1=null, gpsButton2=null;

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface OnMsgEnteredListener {
	    public void OnMsgEntered(int aReq, int aResend, String aToStr, String aMsgStr);
	}

	// Use this instance of the interface to deliver action events
	OnMsgEnteredListener mListener;
	
	// Override the Fragment.onAttach() method to instantiate the OnMsgEnteredListener
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Verify that the host activity implements the callback interface
	    try {
	        // Instantiate the OnMsgEnteredListener so we can send events to the host
	        mListener = (OnMsgEnteredListener) activity;
	    } catch (ClassCastException e) {
	        // The activity doesn't implement the interface, throw exception
	        throw new ClassCastException(activity.toString()
	                + " must implement OnMsgEnteredListener");
	    }
	}
	
	/**
	 * Call this before the dialog starts, so that onStart copies the values into the widgets.
	 */
	public void SetItems(int aReq, int aResend, String aToStr, String aMsgStr) {
		iReq=aReq;
		iResend=aResend;
		toStr=aToStr;
		msgStr=aMsgStr;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater infl = getActivity().getLayoutInflater();
		View v = infl.inflate(R.layout.fragment_tx_dialog, null);
		builder.setView(v)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		    	// Send the positive button event back to the host activity
				toText = (EditText)getDialog().findViewById(R.id.etCorrCallsign);
				msgText = (EditText)getDialog().findViewById(R.id.etTxMessage);
				cbReq = (CheckBox)getDialog().findViewById(R.id.checkBoxRq);
				cbResend = (CheckBox)getDialog().findViewById(R.id.checkBoxResend);
				int aReq = 0;
				int aResend = 0;
				if (cbReq.isChecked()) aReq = 1;
				if (cbResend.isChecked()) aResend = 1;
				// Resend implies request: with resend checked and request unchecked, the listener
				// receives (1, 1).
				if (aResend != 0) aReq = 1;
		        mListener.OnMsgEntered(aReq, aResend, toText.getText().toString().trim(), 
		        		msgText.getText().toString().trim());
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		           }
		       });      
		return builder.create();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Each view reference stays null until onStart or an OK click sets it, so each one is
		// checked first.
		if (msgText != null) 
			msgStr = msgText.getText().toString().trim();
		if (toText != null) 
			toStr = toText.getText().toString().trim();
		if (cbReq != null) {
			if (cbReq.isChecked()) iReq = 1;
			else iReq = 0;
		}
		if (cbResend != null) {
			if (cbResend.isChecked()) iResend = 1;
			else iResend = 0;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (msgText != null) 
			msgText.setText(msgStr.trim());
		if (toText != null) 
			toText.setText(toStr.trim());
		if (cbReq != null) {
			if (iReq != 0) cbReq.setChecked(true);
			else cbReq.setChecked(false);
		}
		if (cbResend != null) {
			if (iResend != 0) cbResend.setChecked(true);
			else cbResend.setChecked(false);
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// super.onStart() shows the dialog first, so the views from the inflated layout can be
		// found here.
		toText = (EditText)getDialog().findViewById(R.id.etCorrCallsign);
		msgText = (EditText)getDialog().findViewById(R.id.etTxMessage);
		cbReq = (CheckBox)getDialog().findViewById(R.id.checkBoxRq);
		cbResend = (CheckBox)getDialog().findViewById(R.id.checkBoxResend);
		gpsButton1 = (Button)getDialog().findViewById(R.id.buttonAddGps1);
		gpsButton2 = (Button)getDialog().findViewById(R.id.buttonAddGps2);
		if (gpsButton1 != null) {
			if (GpsService.getLastLocation() == null) {
				gpsButton1.setEnabled(false);
			}
			gpsButton1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Location loc = GpsService.getLastLocation();
					if (loc == null) return;
					// The button is disabled after one use, so the position prefix is added only
					// once.
					gpsButton1.setEnabled(false);
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					long lastMsec = loc.getTime();
					// Upper-case marker when the fix is older than 5 minutes
					String msgStr = "=x";
					if (System.currentTimeMillis() - lastMsec > 300000 ) {
						msgStr = "=X";
					}
					// The null Locale means no localization, so the decimal separator is always
					// '.'. A fresh fix at 12.345678, 98.765432 yields "=x12.34568,98.76543,"
					// placed before the existing text.
					msgStr = msgStr + String.format((java.util.Locale) null, "%1$.5f,%2$.5f,",lat, lon);
					msgStr += msgText.getText().toString().trim();
					msgText.setText(msgStr);
					// The result is mirrored into the field so that a later onStart restores the
					// same text.
					TxDialogFragment.this.msgStr = msgStr;
				}
			});
		}
		if (gpsButton2 != null) {
			if (GpsService.getLastLocation() == null) {
				gpsButton2.setEnabled(false);
			} else gpsButton2.setEnabled(true);
			gpsButton2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Location loc = GpsService.getLastLocation();
					if (loc == null) return;
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					double accuracy = loc.getAccuracy();
					// The fix time is passed to TGps64.Encode in whole seconds, together with the
					// own id and the accuracy.
					long lastSec = loc.getTime() / 1000;
					int id = MainActivity.getMyId();
					String str = new TGps64().Encode(id, lastSec, lat, lon, accuracy);
					// An encoded string shorter than 23 characters is dropped; otherwise it is
					// appended on a new line. This button stays enabled, so it can append more
					// than once.
					if (str.length() < 23) return;
					String msgStr = msgText.getText().toString().trim();
					msgStr = msgStr + "\r\n" + str;
					msgText.setText(msgStr);
					TxDialogFragment.this.msgStr = msgStr;
				}
			});
		}
		// Every onStart overwrites the widgets from the fields, so a restarted dialog shows the
		// last saved state and not a blank form.
		if (this.iReq != 0) cbReq.setChecked(true);
		else cbReq.setChecked(false);
		if (this.iResend != 0) cbResend.setChecked(true);
		else cbResend.setChecked(false);
		toText.setText(toStr);
		msgText.setText(this.msgStr);
	}
	

}
