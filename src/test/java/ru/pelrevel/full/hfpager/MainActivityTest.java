/*
 * Robolectric tests of MainActivity: startup ids, the GpsService start, the permission request,
 * the GpsService restart once location is granted, and message queueing through the dialog. The
 * helpers queued and openTxDialog are package-visible and also used by GpsServiceTest and
 * SmsReceiverTest. Static GpsService fields are reset before each test because they outlive
 * activities.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Before
    public void reset()
    {
        GpsService.needReboot = false;
        GpsService.lastLocation = null;
    }

    // the messages queued in files/tx, oldest first
    static List<String> queued(Context context) throws Exception
    {
        // listFiles returns null when files/tx does not exist yet, which gives an empty list.
        File[] files = new File(context.getFilesDir(), "tx").listFiles();
        List<String> texts = new ArrayList<>();
        if (files == null)
            return texts;
        // Names are millisecond counts of equal length, so sorting by path puts the oldest first.
        Arrays.sort(files);
        for (File f : files)
            texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        return texts;
    }

    static TxDialogFragment openTxDialog(MainActivity activity)
    {
        activity.findViewById(R.id.buttonSend).performClick();
        // Lets the fragment transaction commit so findFragmentByTag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (TxDialogFragment) activity.getFragmentManager().findFragmentByTag("tx_dialog");
    }

    private static void send(MainActivity activity, String to, String text)
    {
        TxDialogFragment dialog = openTxDialog(activity);
        ((EditText) dialog.getDialog().findViewById(R.id.etCorrCallsign)).setText(to);
        ((EditText) dialog.getDialog().findViewById(R.id.etTxMessage)).setText(text);
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsIdsStartsGpsServiceAndAsksForLocation()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GpsService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        String info = ((TextView) activity.findViewById(R.id.tvMainInfo)).getText().toString();
        assertEquals(17, HfpUtils.strHardwareId.length());
        // With no registration the id shown is -1.
        assertTrue(info, info.contains(HfpUtils.strHardwareId) && info.contains("-1"));
        assertEquals(-1, MainActivity.getMyId());
        // Robolectric grants nothing by default, so onCreate asks for fine location.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.findViewById(R.id.buttonSmsGate).performClick();
        assertEquals(PgateSetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gpsServiceRestartsOnResumeOnceLocationIsGranted()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(GpsService.needReboot);
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Consumes the start from onCreate, so the next started service is the restart.
        shadowOf(controller.get()).getNextStartedService();
        // Pause and resume run onResume, which sees needReboot and the granted permission.
        controller.pause().resume();
        assertFalse(GpsService.needReboot);
        Intent stopped = shadowOf(controller.get()).getNextStoppedService();
        assertEquals(GpsService.class.getName(), stopped.getComponent().getClassName());
        assertEquals(GpsService.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void sendQueuesEachMessageKeepsEntriesAndSkipsEmptyText() throws Exception
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TxDialogFragment dialog = openTxDialog(activity);
        ((EditText) dialog.getDialog().findViewById(R.id.etCorrCallsign)).setText("123");
        ((EditText) dialog.getDialog().findViewById(R.id.etTxMessage)).setText("hello air");
        ((CheckBox) dialog.getDialog().findViewById(R.id.checkBoxResend)).setChecked(true);
        // A full stop and start cycle; the dialog must keep the entered text across it.
        controller.pause().stop().start().resume();
        assertEquals("hello air", ((EditText) dialog.getDialog().findViewById(R.id.etTxMessage)).getText().toString());
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header is destination, req and resend, with resend 1 from the ticked checkbox.
        assertEquals(Arrays.asList("123 1 1\nhello air"), queued(activity));

        send(activity, "45", "again");
        // Whitespace-only text queues nothing, so only two files exist.
        send(activity, "45", "   ");
        assertEquals(Arrays.asList("123 1 1\nhello air", "45 0 0\nagain"), queued(activity));
    }
}
