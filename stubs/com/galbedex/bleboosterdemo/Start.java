package com.galbedex.bleboosterdemo;

import android.view.Window;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * The start, not a test: launches NavigationActivity under Robolectric, the Android host here, with
 * the gauge's stand-in, and plays the file named by -Dplay line by line. "tap ID", "type ID TEXT" and
 * "menu ID" (ID: an id name from R.java) are done on the screen; any other line is a frame that the
 * gauge sends. After each line it prints what the screen shows, at the end the CSV file's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	NavigationActivity activity;

	@Test
	public void play() throws Exception {
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		Gauge gauge = new Gauge();
		gauge.connect();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("play")))) {
			String[] words = line.split(" ", 3);
			if (words[0].equals("tap")) {
				activity.findViewById(id(words[1])).performClick();
			} else if (words[0].equals("type")) {
				((TextView) activity.findViewById(id(words[1]))).setText(words.length > 2 ? words[2] : "");
			} else if (words[0].equals("menu")) {
				activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id(words[1]), 0);
			} else {
				gauge.send(line);
			}
			System.out.println("> " + line);
			System.out.println("  " + text(R.id.receive_text_id) + " " + text(R.id.editText1) + " | " + text(R.id.toggleButton1)
					+ " | " + text(R.id.toggleButton2) + " | " + text(R.id.toggleButton3) + " | tones " + tones());
		}
		File csv = ((TerminalFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame)).csvFile;
		System.out.println(csv.getName() + ":");
		if (csv.exists()) {
			System.out.print(new String(Files.readAllBytes(csv.toPath())));
		}
	}

	static int id(String name) throws Exception {
		return R.id.class.getField(name).getInt(null);
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String tones() {
		StringBuilder tones = new StringBuilder();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.append(" ").append(tone.type());
		}
		return "[" + tones.toString().trim() + "]";
	}
}
