/*
 * Robolectric tests that drive MovieTexture with a shadowed MediaPlayer whose every source lasts
 * 4000 ms. setUp makes a fresh instance bound to texture 7 and registers three hooks: the shadow's
 * create listener keeps the newest player and its shadow, and the descriptor transform records the
 * first bytes the player is given. Each test then calls MovieTexture as Unity would. Its results
 * are read from MovieTexture's getters, from the shadow player, and from counts of "Unity" log
 * lines. idle moves the main looper's clock, so posted callbacks such as prepare, seek, completion
 * and error run only when a test calls it.
 */
package com.brilerix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.brilerix.MovieTexture.StateType;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MovieTextureTest {

	private MovieTexture movie;
	/**
	 * Both are overwritten for every MediaPlayer created, so after Load they hold the one Load
	 * made, provided no other player is created after it.
	 */
	private MediaPlayer player;
	private ShadowMediaPlayer shadowPlayer;
	/**
	 * Up to 16 bytes from the last descriptor's start offset, one char per byte through
	 * ISO-8859-1; it stays null until a descriptor is opened.
	 */
	private String openedBytes;

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// A duration of 4000 ms and a preparation delay of 0 for any source;
		// completionEndsPlayback idles 4100 ms to pass that length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> { player = created; shadowPlayer = shadow; });
		// Keeps the bytes found at the start offset of each descriptor that the player is given.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				ByteBuffer buffer = ByteBuffer.allocate(16);
				// A positional channel read returns -1 at end of file, which Math.max turns into
				// an empty string.
				int read = new FileInputStream(fd).getChannel().read(buffer, offset);
				openedBytes = new String(buffer.array(), 0, Math.max(read, 0), "ISO-8859-1");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// The returned string becomes the data source's key; putting the offset in it keeps
			// entries of one zip at different offsets apart.
			return "fd:" + offset;
		});
		// Cleared after the hooks but before BindTexture, so the surface texture line it logs is
		// counted once.
		ShadowLog.clear();
		movie = MovieTexture.createInstance();
		// Texture 7 is the id that the "CreateFrameBufferObject Texture:7 " prefix matches.
		movie.BindTexture(7);
	}

	/**
	 * idle(0) runs only callbacks already due; a larger ms also moves playback time, as 700 ms
	 * gives position 700.
	 */
	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The prefixes end in a space, so "Texture:7 " does not also count a line for Texture:70.
	 */
	private int logged(String prefix) {
		return (int) ShadowLog.getLogsForTag("Unity").stream().filter(item -> item.msg.startsWith(prefix)).count();
	}

	/**
	 * Entries come as name, content pairs, and an odd count throws on the last name. STORED
	 * entries need their size and CRC set before putNextEntry, and they keep each content
	 * unchanged at its data offset, where openedBytes reads it.
	 */
	private void writeObb(String name, String... entries) throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.brilerix");
		folder.mkdirs();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, name)))) {
			for (int i = 0; i < entries.length; i += 2) {
				byte[] data = entries[i + 1].getBytes("ISO-8859-1");
				ZipEntry entry = new ZipEntry(entries[i]);
				CRC32 crc = new CRC32();
				crc.update(data);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(data.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(data);
			}
		}
	}

	@Test
	public void bindTextureMakesSurfaceTextureAndUnbindReleasesIt() throws Exception {
		assertEquals(1, logged("MovieTexture create VideoSurfaceTexture"));
		movie.Load("/sdcard/trailer.mp4");
		movie.onFrameAvailable(null);
		movie.RenderObject();
		movie.UnBindeTexture();
		movie.BindTexture(8);
		movie.onFrameAvailable(null);
		movie.RenderObject();
		assertEquals(2, logged("MovieTexture create VideoSurfaceTexture"));
		assertEquals(1, logged("CreateFrameBufferObject Texture:7 "));
		assertEquals(1, logged("CreateFrameBufferObject Texture:8 "));
	}

	@Test
	public void loadEndsPreparedAndUnloadReleasesThePlayer() throws Exception {
		movie.Load("/sdcard/trailer.mp4");
		assertEquals(StateType.PREPARED, movie.GetCurrentState());
		assertEquals(DataSource.toDataSource("/sdcard/trailer.mp4"), shadowPlayer.getDataSource());
		assertEquals(4000, movie.GetDuration());
		// Unload must end the shadow player too, after which duration and position read 0.
		movie.Unload();
		assertEquals(StateType.END, movie.GetCurrentState());
		assertEquals(ShadowMediaPlayer.State.END, shadowPlayer.getState());
		assertEquals(0, movie.GetDuration());
		assertEquals(0, movie.GetCurrentPosition());
	}

	@Test
	public void loadOpensStreamingAssetOfTheApk() throws Exception {
		movie.Load("jar:file:///data/app/base.apk!/assets/clip.mp4");
		assertEquals(StateType.PREPARED, movie.GetCurrentState());
		assertTrue(openedBytes.startsWith("clip"));
		// A missing asset makes Load throw rather than end in a state.
		assertThrows(FileNotFoundException.class, () -> movie.Load("jar:file:///data/app/base.apk!/assets/none.mp4"));
	}

	@Test
	public void loadOpensEntryOfExpansionFiles() throws Exception {
		// b.mp4 is in both files; main version 3 and patch version 5 choose the file names, and
		// the patch's copy must win, as "patch-b" shows.
		writeObb("main.3.com.brilerix.obb", "a.mp4", "main-a", "b.mp4", "main-b");
		writeObb("patch.5.com.brilerix.obb", "b.mp4", "patch-b");
		movie.SetObbVersion(3, 5);
		movie.Load("obb:a.mp4");
		assertEquals(StateType.PREPARED, movie.GetCurrentState());
		assertTrue(openedBytes.startsWith("main-a"));
		movie.Load("obb:b.mp4");
		assertTrue(openedBytes.startsWith("patch-b"));
		// Load's catch logs the missing entry and throws it on.
		assertThrows(FileNotFoundException.class, () -> movie.Load("obb:none.mp4"));
		assertEquals(1, logged("obb file wan't opened correctly"));
	}

	@Test
	public void playbackCallsActOnlyInTheirStates() throws Exception {
		// Play before Load must leave the state IDLE.
		movie.Play();
		assertEquals(StateType.IDLE, movie.GetCurrentState());
		movie.Load("/sdcard/trailer.mp4");
		movie.Play();
		assertTrue(movie.IsPlaying());
		assertTrue(shadowPlayer.isReallyPlaying());
		movie.Pause();
		assertTrue(movie.IsPaused());
		assertFalse(movie.IsPlaying());
		assertFalse(shadowPlayer.isReallyPlaying());
		movie.Resume();
		assertEquals(StateType.STARTED, movie.GetCurrentState());
		movie.SeekTo(1500);
		idle(0);
		assertEquals(1500, movie.GetCurrentPosition());
		assertEquals(1, logged("MediaPlayer onSeekComplete 1500"));
		movie.Stop();
		assertEquals(StateType.STOPPED, movie.GetCurrentState());
		assertFalse(shadowPlayer.isReallyPlaying());
		// A seek while STOPPED is ignored, so the position stays 1500, yet Play from STOPPED
		// starts again.
		movie.SeekTo(200);
		assertEquals(1500, movie.GetCurrentPosition());
		movie.Play();
		assertTrue(movie.IsPlaying());
	}

	@Test
	public void lateOnPreparedKeepsAPlayingMovieStarted() throws Exception {
		movie.Load("/sdcard/trailer.mp4");
		movie.Play();
		// The player's onPrepared arrives after Play; Pause then working shows it left the state
		// at STARTED.
		idle(500);
		assertEquals(1, logged("MediaPlayer onPrepared"));
		assertTrue(movie.IsPlaying());
		movie.Pause();
		assertEquals(StateType.PAUSED, movie.GetCurrentState());
	}

	@Test
	public void volumeAndThreeDSoundSetBothChannels() throws Exception {
		movie.Load("/sdcard/trailer.mp4");
		movie.SetVolume(1.0f);
		movie.SetEnable3DSound(true);
		movie.Set3DSoundVolumeMag(0.8f, 0.5f);
		assertEquals(0.2f, shadowPlayer.getLeftVolume(), 1e-6f);
		assertEquals(0.6f, shadowPlayer.getRightVolume(), 1e-6f);
		movie.Set3DSoundVolumeMag(0.8f, -0.5f);
		assertEquals(0.6f, shadowPlayer.getLeftVolume(), 1e-6f);
		assertEquals(0.2f, shadowPlayer.getRightVolume(), 1e-6f);
		movie.Set3DSoundVolumeMag(0.8f, 0.0f);
		assertEquals(0.4f, shadowPlayer.getLeftVolume(), 1e-6f);
		assertEquals(0.4f, shadowPlayer.getRightVolume(), 1e-6f);
	}

	@Test
	public void loopingReachesThePlayerAndStaysAcrossPlay() throws Exception {
		// Set before Load, looping must still reach the player that Load creates, and a later
		// change must reach it at once.
		movie.SetLooping(true);
		movie.Load("/sdcard/trailer.mp4");
		movie.Play();
		assertTrue(movie.IsLooping());
		assertTrue(player.isLooping());
		movie.SetLooping(false);
		assertFalse(player.isLooping());
	}

	@Test
	public void movieFactsComeFromThePlayer() throws Exception {
		assertEquals(0, movie.GetDuration());
		assertEquals(0, movie.GetCurrentPosition());
		movie.Load("/sdcard/trailer.mp4");
		assertEquals(4000, movie.GetDuration());
		movie.Play();
		idle(700);
		assertEquals(700, movie.GetCurrentPosition());
		// The media info sets no video size, so width and height stay 0.
		assertEquals(0, movie.GetWidth());
		assertEquals(0, movie.GetHeight());
	}

	@Test
	public void renderDrawsOnlyAfterANewFrame() throws Exception {
		movie.Load("/sdcard/trailer.mp4");
		movie.RenderObject();
		assertEquals(0, logged("CreateFrameBufferObject"));
		movie.onFrameAvailable(null);
		movie.RenderObject();
		movie.onFrameAvailable(null);
		movie.RenderObject();
		// Two frames render, yet only one framebuffer line is logged for texture 7.
		assertEquals(1, logged("CreateFrameBufferObject Texture:7 "));
	}

	@Test
	public void completionEndsPlayback() throws Exception {
		movie.Load("/sdcard/trailer.mp4");
		movie.Play();
		idle(4100);
		assertTrue(movie.IsCompletedPlay());
		assertFalse(movie.IsPlaying());
	}

	@Test
	public void errorOfTheCurrentPlayerOnlySetsErrorAndQueriesGiveZero() throws Exception {
		// Created before Load, so the create listener then moves player and shadowPlayer on to
		// Load's player.
		MediaPlayer other = new MediaPlayer();
		movie.Load("/sdcard/trailer.mp4");
		movie.Play();
		// Callbacks from a player other than the current one must be ignored: onError returns
		// false and completion leaves STARTED.
		assertFalse(movie.onError(other, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
		movie.onCompletion(other);
		assertEquals(StateType.STARTED, movie.GetCurrentState());
		shadowPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(0);
		assertEquals(StateType.ERROR, movie.GetCurrentState());
		assertEquals(0, movie.GetDuration());
		assertEquals(0, movie.GetCurrentPosition());
		assertEquals(0, movie.GetWidth());
		assertEquals(0, movie.GetHeight());
	}
}
