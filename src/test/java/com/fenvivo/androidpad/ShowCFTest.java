/*
 * Robolectric tests of ShowCF, the video gallery. The list is loaded from the gateway. Picking an
 * item shows the big preview picture, then downloads the video in ranged rounds and plays it from
 * local storage. A recreated activity keeps the list, the video path and the playback position.
 * Two further tests check that VideoUrlGetter reports a failure when the gateway drops the
 * connection, and that a response without a Content-Length is not treated as a finished download.
 */
package com.fenvivo.androidpad;

import static com.fenvivo.androidpad.WeatherTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.VideoView;

import com.fenvivo.gateway.Gateway;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowCFTest {
	@BeforeClass
	public static void startGateway() {
		Gateway.start();
	}

	@Test
	public void listPickDownloadsInRoundsAndPlaysAndRotationKeepsIt() throws Exception {
		ActivityController<ShowCF> ctl = Robolectric.buildActivity(ShowCF.class).setup();
		final ShowCF about = ctl.get();
		final Gallery gallery = about.findViewById(R.id.gl_video);
		// The gallery gets its two items from the gateway's /about.asp data.
		waitFor(() -> gallery.getAdapter().getCount() == 2);
		assertTrue(FenviVoDbAdapter.determineStorageLocation(about, "fenvivo/video/V01_s.png").exists());

		// The log size is noted so that the later sub-list holds only the requests made by this
		// pick.
		int from = Gateway.log().size();
		gallery.performItemClick(null, 0, 0);
		ImageView preview = about.findViewById(R.id.iv_preview);
		Bitmap bpic = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The preview must be decoded from the locally stored big picture, V01_b.png.
		assertTrue(shadowOf(bpic).getCreatedFromPath().endsWith("fenvivo/video/V01_b.png"));
		final VideoView vv = about.findViewById(R.id.vv_vedio);
		// The video path is set only once the download is complete, so this polls for it.
		waitFor(() -> shadowOf(vv).getVideoPath() != null);

		File video = FenviVoDbAdapter.determineStorageLocation(about, "fenvivo/video/V01.mp4");
		assertEquals(video.getAbsolutePath(), shadowOf(vv).getVideoPath());
		assertEquals(View.INVISIBLE, preview.getVisibility());
		// No ".part" file may be left behind after a finished download.
		assertFalse(new File(video.getPath() + ".part").exists());
		List<String> log = Gateway.log().subList(from, Gateway.log().size());
		assertTrue(log.get(0), log.get(0).startsWith("/about_read.asp ID=V01"));
		// Each ranged request for V01.mp4 is logged ending in " Range=bytes=N-"; the regex keeps
		// N, so starts holds each round's offset in request order.
		List<Long> starts = new ArrayList<Long>();
		for (String line : log)
			if (line.contains("V01.mp4") && line.contains(" Range=bytes="))
				starts.add(Long.parseLong(line.replaceAll(".*Range=bytes=(\\d+)-.*", "$1")));
		// rounds from 0, each on from where the last stopped, until the whole file is here
		assertTrue(starts.toString(), starts.size() > 1 && starts.get(0) == 0);
		// Each round must begin at least 10240 bytes past the previous one, for example 0, 10240,
		// 20480.
		for (int i = 1; i < starts.size(); i++) assertTrue(starts.get(i) >= starts.get(i - 1) + 10240);
		// The saved file must be longer than the last start, so the last round added bytes.
		assertTrue(video.length() > starts.get(starts.size() - 1));

		// The position is set before recreate to check that the new instance restores it.
		vv.seekTo(1500);
		ctl.recreate();
		ShowCF turned = ctl.get();
		assertNotSame(about, turned);
		assertEquals(2, ((Gallery) turned.findViewById(R.id.gl_video)).getAdapter().getCount());
		VideoView vv2 = turned.findViewById(R.id.vv_vedio);
		assertEquals(video.getAbsolutePath(), shadowOf(vv2).getVideoPath());
		assertEquals(1500, vv2.getCurrentPosition());
	}

	@Test
	public void failedVideoIdPostIsReportedAsFailure() throws Exception {
		final ShowCF about = Robolectric.buildActivity(ShowCF.class).setup().get();
		waitFor(() -> ((Gallery) about.findViewById(R.id.gl_video)).getAdapter().getCount() == 2);
		final List<Integer> what = new ArrayList<Integer>();
		// The handler runs on the main looper, so its messages are delivered when waitFor idles
		// that looper.
		Handler h = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				what.add(msg.what);
			}
		};
		// While down, the gateway closes every connection unanswered; finally turns it back on
		// even if run throws, so later tests still get answers.
		Gateway.setDown(true);
		try {
			// run() is called on the test thread, so the request and its failure happen before
			// waitFor starts.
			about.new VideoUrlGetter(about, h, "V01", "unused").run();
		} finally {
			Gateway.setDown(false);
		}
		waitFor(() -> what.size() == 1);
		assertEquals(FenviVoDbAdapter.GATEWAY_API_FAILURE, (int) what.get(0));
	}

	@Test
	public void videoWithoutLengthIsNotGivenAsFinished() throws Exception {
		// A separate loopback server on a free port is used, because the gateway always sends a
		// Content-Length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0); // chunked: no Content-Length
			ex.getResponseBody().write(new byte[4096]);
			ex.close();
		});
		server.start();
		try {
			final ShowCF about = Robolectric.buildActivity(ShowCF.class).setup().get();
			waitFor(() -> ((Gallery) about.findViewById(R.id.gl_video)).getAdapter().getCount() == 2);
			// The list's dialog is kept so that the wait below can tell the download's own dialog
			// apart from it.
			final Dialog list = ShadowDialog.getLatestDialog();
			new Thread(about.new VideoUrlGetter(about, about.handler, "V02",
					"http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/chunked.mp4")).start();
			// This waits until a newer dialog has appeared and been dismissed, which marks the end
			// of the download attempt.
			waitFor(() -> ShadowDialog.getLatestDialog() != list && !ShadowDialog.getLatestDialog().isShowing());
			// No video path may be set and no file saved for the unsized download.
			assertNull(shadowOf((VideoView) about.findViewById(R.id.vv_vedio)).getVideoPath());
			assertFalse(FenviVoDbAdapter.determineStorageLocation(about, "fenvivo/video/chunked.mp4").exists());
		} finally {
			// stop(0) closes the server at once, even when an assertion failed.
			server.stop(0);
		}
	}
}
