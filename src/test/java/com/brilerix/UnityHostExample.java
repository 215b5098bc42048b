/*
 * Runs one scripted session of MovieTexture calls in the order a Unity script would make them,
 * with Robolectric standing in for the device and printing the state after every call. System
 * properties choose the source, length, looping, volumes, seek point and expansion files. The
 * setup mirrors the test's hooks, and any given expansion files are copied into the obb folder
 * before the instance is made. A Load that throws prints the exception and ends the run. print
 * runs the due looper work before reading the getters, so each line shows the state after that
 * call's callbacks.
 */
package com.brilerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * Plays Unity's part: calls MovieTexture as a Unity script would, with Robolectric as the Android
 * device and its MediaPlayer as the decoder. Started by
 * mvn -q test -Dtest=UnityHostExample -Dmovie=SOURCE [-Dassets=DIR] [-Dduration=MS] [-Dloop=true]
 * [-Dvolume=V] [-Dmag=M] [-Dpan=P] [-Dseek=MS] [-Dobb=FILE] [-Dpatch=FILE] [-DobbVersion=N]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	private MovieTexture movie;
	/**
	 * Stays null until a MediaPlayer is created, and print then shows the volume as "none".
	 */
	private ShadowMediaPlayer player;

	@Test
	public void play() throws Exception {
		int duration = Integer.getInteger("duration", 10000);
		int obbVersion = Integer.getInteger("obbVersion", 1);
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// The same duration is also the final idle, so the closing Play reaches the end unless
		// looping is on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = shadow);
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer bytes = ByteBuffer.allocate(16);
				int read = new FileInputStream(fd).getChannel().read(bytes, offset);
				StringBuilder text = new StringBuilder();
				// A read of -1 at end of file runs no iterations; bytes outside printable ASCII
				// print as '.'.
				for (int i = 0; i < read; i++) {
					char c = (char) (bytes.get(i) & 0xff);
					text.append(c >= ' ' && c < 127 ? c : '.');
				}
				System.out.println("  the player was given a descriptor; first 16 bytes at offset " + offset + ": " + text);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return "fd:" + offset;
		});
		// The store's part: the expansion files, where given, go where the game's store puts them.
		File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brilerix");
		obbFolder.mkdirs();
		for (String kind : new String[] {"obb", "patch"}) {
			if (System.getProperty(kind) != null) {
				// With -Dobb=x.zip and -DobbVersion=2 the copy is named main.2.com.brilerix.obb;
				// both files share one version because SetObbVersion is given obbVersion twice.
				String name = (kind.equals("obb") ? "main." : "patch.") + obbVersion + ".com.brilerix.obb";
				Files.copy(new File(System.getProperty(kind)).toPath(), new File(obbFolder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}

		movie = MovieTexture.createInstance();
		print("createInstance()");
		movie.BindTexture(1);
		print("BindTexture(1)");
		movie.SetObbVersion(obbVersion, obbVersion);
		print("SetObbVersion(" + obbVersion + ", " + obbVersion + ")");
		String source = System.getProperty("movie");
		try {
			movie.Load(source);
		} catch (Exception e) {
			System.out.println("Load(" + source + ") threw " + e.getClass().getName() + ": " + e.getMessage());
			// Returning here skips Unload and UnBindeTexture as well.
			return;
		}
		print("Load(" + source + ")");
		// True only when the property "loop" equals "true", ignoring case.
		movie.SetLooping(Boolean.getBoolean("loop"));
		print("SetLooping(" + Boolean.getBoolean("loop") + ")");
		movie.Play();
		print("Play()");
		float volume = Float.parseFloat(System.getProperty("volume", "1"));
		movie.SetVolume(volume);
		print("SetVolume(" + volume + ")");
		movie.SetEnable3DSound(true);
		print("SetEnable3DSound(true)");
		float mag = Float.parseFloat(System.getProperty("mag", "1"));
		float pan = Float.parseFloat(System.getProperty("pan", "0"));
		movie.Set3DSoundVolumeMag(mag, pan);
		print("Set3DSoundVolumeMag(" + mag + ", " + pan + ")");
		// Three 40 ms frames move the clock about 120 ms before the seek.
		for (int frame = 0; frame < 3; frame++) {
			// A frame of the game: the clock moves on and the decoder hands over a new frame.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			movie.onFrameAvailable(null);
			movie.RenderObject();
			print("RenderObject()");
		}
		int seek = Integer.getInteger("seek", 0);
		movie.SeekTo(seek);
		print("SeekTo(" + seek + ")");
		movie.Pause();
		print("Pause()");
		movie.Resume();
		print("Resume()");
		// Stop and then Play exercises a restart from STOPPED.
		movie.Stop();
		print("Stop()");
		movie.Play();
		print("Play()");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration));
		print("(" + duration + " ms later)");
		movie.Unload();
		print("Unload()");
		movie.UnBindeTexture();
		print("UnBindeTexture()");
	}

	private void print(String call) {
		// Runs what the main looper has due, as the next frame of the game would.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(String.format("%-32s state %s, playing %b, paused %b, completed %b, looping %b, duration %d, position %d, size %dx%d, volume %s",
			call, movie.GetCurrentState(), movie.IsPlaying(), movie.IsPaused(), movie.IsCompletedPlay(), movie.IsLooping(),
			movie.GetDuration(), movie.GetCurrentPosition(), movie.GetWidth(), movie.GetHeight(),
			player == null ? "none" : "left " + player.getLeftVolume() + " right " + player.getRightVolume()));
	}
}
