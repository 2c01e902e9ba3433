/*
 * Main screen: shows the hardware id and the registered id from HfpUtils.checkRegData, and opens
 * the message dialog or the SMS gate settings. It starts GpsService and asks for fine location,
 * and onResume restarts the service once that permission appears. Text entered in TxDialogFragment
 * comes back through OnMsgEntered, which turns the destination into a number with NativeLib.atoi
 * and hands it to CreateMsgFileToSend. That method writes one file per message into files/tx. It
 * is static and needs appFilesDir, so it queues nothing until onCreate has run at least once.
 */
package ru.pelrevel.full.hfpager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity implements TxDialogFragment.OnMsgEnteredListener
{
    public static final String LOGTAG = "hfpagerMainActivity";
    /**
     * Read before checkRegData runs; HfpUtilsTest shows a failed check deletes dev_id.
     */
    public static boolean devIdExists = false;
    /**
     * Stays -1 until onCreate; checkRegData returns -1 when registration is missing or does not
     * match.
     */
    private static int myId = -1;
    /**
     * Static so the static queueing method works without an activity instance; null until the
     * first onCreate.
     */
    private static File appFilesDir = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        appFilesDir = getFilesDir();
        devIdExists = new File(appFilesDir, "dev_id").exists();
        myId = HfpUtils.checkRegData(LOGTAG, this);
        TextView tvInfo = (TextView) findViewById(R.id.tvMainInfo);
        tvInfo.setText("HW ID: " + HfpUtils.strHardwareId + "\nID: " + myId);

        final Button buttonSend = (Button) findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new TxDialogFragment().show(getFragmentManager(), "tx_dialog");
            }
        });

        final Button buttonSmsGate = (Button) findViewById(R.id.buttonSmsGate);
        buttonSmsGate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                startActivity(new Intent(MainActivity.this, PgateSetActivity.class));
            }
        });

        // Started before the permission check, so on a first run the service comes up without
        // permission and gets no updates until onResume restarts it.
        startService(new Intent(this, GpsService.class));
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1157997594);
            GpsService.needReboot = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // restart once the location permission is there, so that it takes effect
        if (GpsService.needReboot && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            GpsService.needReboot = false;
            // Stop then start so the service runs onCreate again and registers for updates with
            // the permission now granted.
            stopService(new Intent(this, GpsService.class));
            startService(new Intent(this, GpsService.class));
        }
    }

    public static int getMyId()
    {
        return myId;
    }

    @Override
    public void OnMsgEntered(int aReq, int aResend, String aToStr, String aMsgStr)
    {
        // Text without leading digits gives 0, and too many digits clamp to the int range; for
        // example " 123" gives 123 and "abc" gives 0.
        int toId = NativeLib.atoi(aToStr);
        // Only zero-length text is refused here.
        if (aMsgStr.length() < 1)
        {
            Toast.makeText(this, "Empty message, not sent", Toast.LENGTH_SHORT).show();
            return;
        }
        CreateMsgFileToSend(aReq, aResend, toId, aMsgStr);
    }

    // Queues a message: a new file in files/tx, first line "toId req resend", then the text
    public static void CreateMsgFileToSend(int req, int resend, int toId, String text)
    {
        // Guards calls made before any onCreate has set the directory.
        if (appFilesDir == null)
        {
            Log.e(LOGTAG, "files dir not set, message not queued");
            return;
        }
        File txDir = new File(appFilesDir, "tx");
        // Has no effect when files/tx already exists; a failure shows up as an IOException from
        // createNewFile below.
        txDir.mkdirs();
        try
        {
            File file;
            long n = System.currentTimeMillis();
            // createNewFile fails when the name is taken, so two messages in the same millisecond
            // become n.msg and (n+1).msg and neither overwrites the other.
            while (!(file = new File(txDir, n + ".msg")).createNewFile())
                n++;
            FileOutputStream fos = new FileOutputStream(file);
            // To 123 with req 1, resend 1 and text "hello air", the file holds "123 1 1\nhello
            // air".
            fos.write((toId + " " + req + " " + resend + "\n" + text).getBytes(StandardCharsets.UTF_8));
            fos.close();
        }
        catch (IOException e)
        {
            // The message is dropped and only logged.
            Log.e(LOGTAG, "tx file write error: " + e.toString());
        }
    }
}
