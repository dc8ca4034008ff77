/*
 * Robolectric tests that drive NavigationActivity from end to end. Gauge answers the activity's
 * scan, and frames are sent either through Gauge or straight to the fragment. The tests check the
 * shown reading and unit, the tones recorded by ShadowToneGenerator, how the alarm buttons look,
 * and the CSV log rows.
 */
package com.galbedex.bleboosterdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ToneGenerator;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
	NavigationActivity activity;
	Gauge gauge;

	@Before
	public void start() {
		// These flags are static, so they are reset before the activity is built, because the
		// activity and fragment read them from the start.
		NavigationActivity.AlarmLoOn = NavigationActivity.AlarmHiOn = "";
		NavigationActivity.BeepOffLo = NavigationActivity.BeepOffHi = NavigationActivity.DataCollect = "";
		TerminalFragment.AlarmFiredLo = TerminalFragment.AlarmFiredHi = "";
		TerminalFragment.toneFlagLo = TerminalFragment.toneFlagHi = "";
		TerminalFragment.TimerSetFlag = TerminalFragment.Tick = "";
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		gauge = new Gauge();
		// connect must come after setup, because onCreate is what registers the scan callback that
		// Gauge answers.
		gauge.connect();
	}

	String shown(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void menu(int id) {
		// Going through the options panel makes onOptionsItemSelected run as it would for a real
		// menu tap.
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
	}

	/**
	 * The limit text is set before the click, because the click handler saves the field's
	 * contents.
	 */
	void arm(int field, int button, String limit) {
		((TextView) activity.findViewById(field)).setText(limit);
		activity.findViewById(button).performClick();
	}

	/**
	 * Counts every tone played so far in the test.
	 */
	int tones() {
		return ShadowToneGenerator.getPlayedTones().size();
	}

	@Test
	public void fragmentShowsAFrameAndDropsAMalformedOne() {
		BleFragment fragment = (BleFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
		// In the default unit, microns, 1500 is shown with grouping as "1,500"; the frame
		// "ac:2500" below has no "=", so the earlier value stays on screen.
		fragment.dataReceived("ac=1500".getBytes());
		assertEquals("1,500", shown(R.id.receive_text_id));
		assertEquals("microns", shown(R.id.editText1));
		ImageView image = activity.findViewById(R.id.imageView1);
		assertEquals(R.drawable.connected200, shadowOf(image.getDrawable()).getCreatedFromResId());

		fragment.dataReceived("ac:2500".getBytes());
		assertEquals("1,500", shown(R.id.receive_text_id));
	}

	@Test
	public void readingArrivesFromTheGaugeOverBluetooth() {
		// This takes the whole Bluetooth path; Gauge sends only if the activity wrote the
		// enable-notification value to the descriptor.
		gauge.send("ac=2500");
		assertEquals("2,500", shown(R.id.receive_text_id));
	}

	@Test
	public void menuChoosesTheDisplayUnit() {
		// A reading of 1500 microns appears as 1.50 Torr, then 2.00 mbar, then 200 Pa as each unit
		// is chosen.
		menu(R.id.action_settings11);
		gauge.send("ac=1500");
		assertEquals("1.50 Torr", shown(R.id.receive_text_id) + " " + shown(R.id.editText1));
		menu(R.id.action_settings12);
		gauge.send("ac=1500");
		assertEquals("2.00 mbar", shown(R.id.receive_text_id) + " " + shown(R.id.editText1));
		menu(R.id.action_settings13);
		gauge.send("ac=1500");
		assertEquals("200 Pa", shown(R.id.receive_text_id) + " " + shown(R.id.editText1));
	}

	@Test
	public void lowAlarmSoundsIsSilencedThenTurnedOff() {
		arm(R.id.editText2, R.id.toggleButton2, "1000");
		gauge.send("ac=900");
		Button button = activity.findViewById(R.id.toggleButton2);
		assertEquals(ToneGenerator.TONE_CDMA_MED_PBX_S_X4, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals("Silence Alarm", button.getText().toString());
		assertEquals(Color.RED, button.getCurrentTextColor());

		button.performClick();
		assertEquals(Color.BLACK, button.getCurrentTextColor());
		gauge.send("ac=900");
		assertEquals(1, tones());
		assertEquals(Color.LTGRAY, ((ColorDrawable) button.getBackground()).getColor());

		button.performClick();
		assertEquals("Low Alarm Off", button.getText().toString());
		gauge.send("ac=900");
		assertEquals(1, tones());
	}

	@Test
	public void highAlarmSounds() {
		arm(R.id.editText3, R.id.toggleButton3, "2000");
		gauge.send("ac=2000");
		// A reading equal to the limit, 2000, does not sound; only 2500, which is above it, does.
		assertEquals(0, tones());
		gauge.send("ac=2500");
		assertEquals(ToneGenerator.TONE_CDMA_HIGH_PBX_S_X4, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals("Silence Alarm", shown(R.id.toggleButton3));
	}

	@Test
	public void alarmWithAnEmptyLimitNeverSounds() {
		// With empty limits, neither extreme reading, 0 or 999999, triggers a tone.
		arm(R.id.editText2, R.id.toggleButton2, "");
		arm(R.id.editText3, R.id.toggleButton3, "");
		gauge.send("ac=0");
		gauge.send("ac=999999");
		assertEquals(0, tones());
	}

	@Test
	public void loggingAppendsRowsUntilStopped() throws Exception {
		// Only the two frames sent between the start tap and the stop tap are logged, so exactly
		// two rows are expected.
		menu(R.id.action_settings2);
		activity.findViewById(R.id.toggleButton1).performClick();
		gauge.send("ac=1500");
		gauge.send("ac=1500");
		activity.findViewById(R.id.toggleButton1).performClick();
		gauge.send("ac=1500");
		gauge.send("ac=1500");

		File csv = ((TerminalFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).csvFile;
		List<String> rows = Files.readAllLines(csv.toPath());
		assertEquals(2, rows.size());
		for (String row : rows) {
			// Each row holds a date, a time, and the raw value 1500, unconverted even though a
			// unit was chosen.
			assertTrue(row, row.matches("\\d\\d-\\d\\d-\\d{4},\\d\\d:\\d\\d:\\d\\d,1500"));
		}
	}
}
