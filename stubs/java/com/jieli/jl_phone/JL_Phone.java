// Stand-in for the phone helper of the Jieli phone library (com.jieli.jl_phone), which no registry
// serves: contact lookup through ContactsContract, dialling through ACTION_CALL, and the call state
// through a PhoneStateListener.
package com.jieli.jl_phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class JL_Phone {
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;

    public interface JL_PhoneListener {
        String makeAudioFile(String s);

        void hangup();

        void contactInitStart();

        void contactInitDone();

        void onScoConnection(String s, int i);

        void callIncoming(String number);

        void calling();
    }

    public JL_Phone(Context context) {
        mContext = context;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Reports incoming calls (callIncoming), calls in progress (calling) and their end (hangup). */
    public void setPhoneListener(final JL_PhoneListener listener) {
        if (mPhoneStateListener != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        mPhoneStateListener = new PhoneStateListener() {
            private int lastState = TelephonyManager.CALL_STATE_IDLE;

            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    listener.callIncoming(phoneNumber);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    listener.calling();
                } else if (lastState != TelephonyManager.CALL_STATE_IDLE) {
                    listener.hangup();
                }
                lastState = state;
            }
        };
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /** The first number of the contact with this display name, or the name itself when there is none. */
    public String getFirstNumberByName(String name) {
        Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{name}, null);
        String number = name;
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                number = cursor.getString(0).replace(" ", "").replace("-", "");
            }
            cursor.close();
        }
        return number;
    }

    public void callByPhoneNumber(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
