package com.obvolio.www.missed_incoming_sms_reader.missedCall;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

/**
 * Tracks ringing and answered flags across callbacks to spot a missed call. It only logs and
 * stores nothing.
 */
public class phoneStateListener extends PhoneStateListener {

    /**
     * Flags are static, so all listener instances share one call state.
     */
    private static boolean ringing = false;
    private static boolean call_received = false;
    private static final String Tag = phoneStateListener.class.getName();
    private Context mContext;
    public static String phone_number = null;
    SharedPreferences prefs;
    List<String> carrierNames;

    public  phoneStateListener(Context context) {
        mContext=context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {

        super.onCallStateChanged( state, incomingNumber );

       try {
            Log.d(Tag, "Entered onCallStateChanged no: " + phone_number);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // run when class initial and phone call ended, need detect flag from CALL_STATE_OFFHOOK
                    Log.d(Tag, "Entered CALL_STATE_IDLEringing =" + ringing + "call_received= " + call_received);

                    // A missed call means RINGING was seen with no OFFHOOK before IDLE. Both flags
                    // are cleared at every IDLE, so a later IDLE does not report it again and an
                    // answered or outgoing call does not hide the next missed one.
                    if(ringing&&!call_received){
                        Log.d(Tag,"Missed call from: "+phone_number);
                        if (phone_number!= null && phone_number.length() != 0) {
                            Log.d(Tag,"incomingNumber !=null:  "+phone_number);
                        }
                        else {
                            Log.d(Tag,"Else of CALL_STATE_IDLE");
                        }
                    }
                    ringing = false;
                    call_received = false;

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //run when phone call answered or call initiated
                    call_received = true;
                    Log.d(Tag, "Entered CALL_STATE_OFFHOOK");

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    //run when phone call ringing
                    ringing = true;
                    Log.d(Tag, "Entered CALL_STATE_RINGING");
                    // The number is captured only at RINGING. Later states leave phone_number
                    // unchanged.
                    phone_number = incomingNumber;
                    Log.d(Tag, "CALL_STATE_RINGING: " + phone_number);

                    break;
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

}
}
