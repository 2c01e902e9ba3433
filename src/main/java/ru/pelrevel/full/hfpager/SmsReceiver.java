/*
 * Handles incoming SMS broadcasts and forwards those from one configured phone number as outgoing
 * pager messages. It acts only when GpsService.isRunning is set and the "hfp_ext_set" preferences
 * enable the gateway with a number of at least seven characters. onReceive joins PDU bodies per
 * sender and passes each group whose sender matches to gotNewSMS. gotNewSMS shows a toast, takes
 * an optional leading recipient number from the body, and prefixes and caps the text. It then
 * hands the text to MainActivity.CreateMsgFileToSend; its result codes are only logged.
 */
package ru.pelrevel.full.hfpager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;
import android.widget.Toast;

public class SmsReceiver extends BroadcastReceiver {
	public static final String LOGTAG = "hfpagerSmsReceiver";
		
	public SmsReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle;
		SmsMessage[] msgs;
		int def_air_id;
		int i_sms_from_gate;
		String phone, sender, body;
		
		Log.i(LOGTAG, "onReceive");
		if (! GpsService.isRunning) {
			Log.i(LOGTAG, "Service is not running, returning ...");
			return;
		}
		Context con = context.getApplicationContext();
		SharedPreferences prefs = con.getSharedPreferences("hfp_ext_set", 0);
		i_sms_from_gate = prefs.getInt("i_sms_from_gate", 0);
		phone = prefs.getString("sms_phone", "");
		def_air_id = prefs.getInt("def_air_id", 0);
		// A zero or negative i_sms_from_gate turns the gateway off.
		if (i_sms_from_gate < 1) {
			return;
		}
		sender = "";
		body = "";
		// Numbers shorter than seven characters are rejected here, because the seven-character
		// suffix taken below needs that length.
		if (phone.length() < 7) return;
		bundle = intent.getExtras();
		if (bundle == null) return;
		Object[] pdus = (Object[]) bundle.get("pdus");
		msgs = new SmsMessage[pdus.length];
		// Only the last 7 digits of the configured phone number are compared
		String phoneSuffix = phone.substring(phone.length() - 7);
		// Concatenate multipart message bodies; a new sender starts a new message
		for (int i=0; i<msgs.length; i++) {
			msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
			String address = msgs[i].getOriginatingAddress().trim();
			// A new address flushes the body collected for the previous sender, and i > 0 skips
			// the empty starting state. For PDUs from A, A, B, A's two bodies are joined and sent
			// at i = 2, and B's body is sent after the loop.
			if (!address.equals(sender)) {
				if (i > 0) {
					if (sender.endsWith(phoneSuffix)) {
						Log.i(LOGTAG, "gotNewSMS: "+gotNewSMS(context, sender, body, def_air_id));
					} else {
						Log.i(LOGTAG, "SMS from invalid phone number!");
					}
					body = "";
				}
				sender = address;
			}
			body = body + msgs[i].getMessageBody();
		}
		// The last sender's group is never flushed inside the loop, so it is checked and sent
		// here.
		if (! sender.endsWith(phoneSuffix)) {
			Log.i(LOGTAG, "SMS from invalid phone number!");
			return;
		}
		Log.i(LOGTAG, "gotNewSMS: "+gotNewSMS(context, sender, body, def_air_id));
	}
	
	private int gotNewSMS(Context context, String phone, String body, int id) {
		Toast.makeText(context, "SMS from "+phone+":\r\n"+body, Toast.LENGTH_LONG).show();
		// Result codes are -1 for an empty body, -2 for an id above 64999, -3 for the own id or no
		// text after the number, and 0 once the message is queued.
		if (body.length() < 1) return -1;
		// A leading number in the body is the recipient id
		if (body.charAt(0) >= '0' && body.charAt(0) <= '9') {
			id = NativeLib.atoi(body);
			if (id > 64999) return -2;
			else if (id == MainActivity.getMyId()) return -3;
			else if (id < 0) id = 0;
			int length = body.length();
			int i;
			for (i=0; i<length; i++) {
				char ch = body.charAt(i);
				if (ch < '0' || ch > '9') break;
			}
			for (; i<length; i++) {
				char ch = body.charAt(i);
				if (ch > 32) break;
			}
			if (i > length - 1) return -3;
			body = body.substring(i);
		}
		body = "$SMS:\r\n" + body;
		// The 252-character cap includes the seven-character "$SMS:\r\n" prefix, which leaves at
		// most 245 characters of SMS text.
		if (body.length() > 252) body = body.substring(0,252);
		MainActivity.CreateMsgFileToSend(1, 0, id, body);
		return 0;
	}

}
