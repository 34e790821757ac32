/*
 * Checks the app's OggQueue objects against Robolectric's MediaPlayer shadow. Every source reports
 * a one-second duration, and file-descriptor sources are labelled by their offset so that a slice
 * of the excursion file can be told apart from a whole file. Each player that gets created is
 * collected in players. The first test drives the queues directly through play, pause, stop, a
 * failing entry and the second queue, and counts completions in the engine lines that said
 * returns. The second test opens the object info screen and checks that leaving it stops playback,
 * ends both queue threads and releases every player.
 */
package ru.obrelix.myguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The audio queues, played through the phone's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends Screens {
	/**
	 * The create listener fills this in build order, so a test can index the players made after a
	 * recorded size.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** The phone reads every sound as one second long; a container slice is named by its offset. */
	@Before
	public void phoneMediaPlayer() {
		// MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
		// each entry completes after one second of shadow time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Turns an (fd, offset) source into the key "slice@" plus the offset; the tests rebuild
		// that key with DataSource.toDataSource to compare.
		DataSource.setFileDescriptorTransform((fd, offset) -> "slice@" + offset);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/**
	 * Counts the exact matches of line among the lines said(mark) returns; the tests use it to
	 * count completions of queue 1 and queue 2.
	 */
	private static long count(long mark, String line) {
		return said(mark).stream().filter(line::equals).count();
	}

	/** Lets the phone's clock run until the condition holds. */
	private static void play(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Each poll first advances the main looper by 100 ms of shadow time, so player completions
		// fire while waitFor polls.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	private static DataSource file(File file) {
		return DataSource.toDataSource("file://" + file.getPath());
	}

	/** Where sounds/cruiser.ogg, the first sound, starts in the excursion file. */
	private static int cruiserOffset(File mge) throws Exception {
		// ISO-8859-1 maps each byte to exactly one char, so indexOf gives the byte offset of the
		// first Ogg "OggS" page marker.
		return new String(Files.readAllBytes(mge.toPath()), "ISO-8859-1").indexOf("OggS");
	}

	@Test
	public void queuePlaysInOrderPausesStopsAndReportsEachEntry() throws Exception {
		install("rev_zone1.mge");
		File mge = new File(excursions(), "rev_zone1.mge");
		File first = new File(excursions(), "first.ogg"), other = new File(excursions(), "other.ogg");
		Files.write(first.toPath(), new byte[100]);
		Files.write(other.toPath(), new byte[100]);
		MyGuideApplication app = (MyGuideApplication) RuntimeEnvironment.getApplication();
		OggQueue queue = app.m_oggSystem;
		// The queue's own player, read by reflection; its state and data source show which entry
		// is loaded.
		MediaPlayer player = ReflectionHelpers.getField(queue, "m_mp");

		assertEquals(1000, queue.getDuration(first.getPath()));
		assertEquals(1000, queue.getDuration(mge.getPath(), cruiserOffset(mge), 4734));
		// A file that does not exist reports 0 rather than throwing.
		assertEquals(0, queue.getDuration(new File(excursions(), "missing.ogg").getPath()));

		long mark = mark();
		queue.addFile(first.getPath());
		// An entry can be a whole file or a slice of a container given by offset and length.
		queue.addFile(mge.getPath(), cruiserOffset(mge), 4734);
		queue.addFile(other.getPath());
		queue.play();
		waitFor(player::isPlaying);
		assertEquals(file(first), shadowOf(player).getDataSource());
		// While paused, five seconds of shadow time plus a real sleep must produce no completion
		// line for the first entry.
		queue.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		Thread.sleep(200);
		assertEquals(0, count(mark, "render: onOggPlayComplete 1"));

		queue.play();
		// Once resumed, the first entry finishes, its completion is reported once, and the queue
		// loads the slice next.
		play(() -> count(mark, "render: onOggPlayComplete 1") == 1 && player.isPlaying());
		assertEquals(DataSource.toDataSource("slice@" + cruiserOffset(mge)), shadowOf(player).getDataSource());
		queue.stopPlay(); // the slice plays to its end, the third entry never starts
		// After stopPlay the current slice still completes, which gives the second completion
		// line; 300 ms later nothing is playing.
		play(() -> count(mark, "render: onOggPlayComplete 1") == 2);
		Thread.sleep(300);
		assertFalse(player.isPlaying());

		File broken = new File(excursions(), "broken.ogg");
		Files.write(broken.toPath(), new byte[100]);
		// Loading broken.ogg now throws, and ASSERT makes any call in a wrong player state throw,
		// so the queue must not use the player after the failed load.
		ShadowMediaPlayer.addException(file(broken), new IOException("corrupt"));
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // throws as a phone's does
		queue.clear();
		queue.addFile(broken.getPath()); // fails to load: reported, and the queue goes on
		queue.addFile(other.getPath());
		queue.play();
		// Four completions in all: two from the first run, one reported for the broken entry and
		// one for other.ogg.
		play(() -> count(mark, "render: onOggPlayComplete 1") == 4);
		assertEquals(file(other), shadowOf(player).getDataSource());

		// m_oggText is a second queue, and its completions carry the number 2.
		app.m_oggText.addFile(first.getPath());
		app.m_oggText.play();
		play(() -> count(mark, "render: onOggPlayComplete 2") == 1);
	}

	@Test
	public void objectInfoPlaysTheObjectSoundUntilTheScreenIsLeft() throws Exception {
		install("rev_zone1.mge");
		mainScreen();
		MapViewActivity review = open(MapViewActivity.class, new Intent().putExtra("mode", 1));
		review.showObjectsInfo();
		ObjectInfoActivity info = next(review, ObjectInfoActivity.class);
		// Players made before Play are counted, so the ones this screen creates sit after this
		// index.
		int created = players.size();
		info.findViewById(R.id.buttonPlay).performClick();
		OggQueue first = ReflectionHelpers.getField(info, "m_ogg");
		info.findViewById(R.id.buttonPlay).performClick(); // again: the first queue ends
		OggQueue second = ReflectionHelpers.getField(info, "m_ogg");
		MediaPlayer player = players.get(created + 2); // each Play makes the player, then the queue's for durations
		waitFor(player::isPlaying);
		assertEquals(DataSource.toDataSource("slice@" + cruiserOffset(new File(excursions(), "rev_zone1.mge"))),
				shadowOf(player).getDataSource());
		// pause(info) must stop the player, and the joins, each limited to 5 s, check that both
		// queue threads have ended.
		pause(info);
		assertFalse(player.isPlaying());
		first.join(5000);
		second.join(5000);
		assertFalse(first.isAlive() || second.isAlive());
		// All four players made by the two Play clicks must have reached END, that is, been
		// released.
		for (MediaPlayer made : players.subList(created, created + 4))
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(made).getState());
	}
}
