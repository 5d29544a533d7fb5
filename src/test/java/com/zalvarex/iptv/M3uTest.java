package com.zalvarex.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalvarex.iptv.data.ActiveSource;
import com.zalvarex.iptv.data.Source;
import com.zalvarex.iptv.data.SourceRepo;
import com.zalvarex.iptv.model.Item;
import com.zalvarex.iptv.model.Show;
import com.zalvarex.iptv.net.M3uLoader;
import com.zalvarex.iptv.net.RssParser;
import com.zalvarex.iptv.ui.ChannelsActivity;
import com.zalvarex.iptv.ui.M3uAddActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/** M3U playlists imported by link or from a file, and their channels. */
@RunWith(RobolectricTestRunner.class)
public class M3uTest {
    private static final String LINK = "لينك القائمة (https://…/list.m3u)";

    @Config(qualifiers = "h900dp")
    @Test public void linkImportStoresChannelsUnderActiveSourceAndOpensChannels() {
        M3uAddActivity a = Robolectric.buildActivity(M3uAddActivity.class).setup().get();
        TestKit.xtream(a, "البيت");
        TestKit.type(a, LINK, TestKit.STUB.base() + "/playlists/list.m3u");
        TestKit.click(a, "استيراد");
        TestKit.waitFor(a::isFinishing);
        assertEquals(TestKit.STUB.base() + "/playlists/list.m3u", ActiveSource.get(a, Source.M3U).server);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChannelsActivity.class.getName(), next.getComponent().getClassName());
        ChannelsActivity c = Robolectric.buildActivity(ChannelsActivity.class, next).setup().get();
        TestKit.waitForText(c, "3 قناة");
        String t = TestKit.texts(c);
        assertTrue(t, t.contains("|الكل|News|Sports|Demo News HD|News|☆|أخبار العرب|News|☆|Sports One|Sports|"));
    }

    @Test public void importRefusesEmptyLinkAndKeepsNothingOfListsWithoutChannels() throws Exception {
        M3uAddActivity a = Robolectric.buildActivity(M3uAddActivity.class).setup().get();
        Source mine = new Source();
        mine.type = Source.M3U; mine.name = "قائمتي";
        new SourceRepo(a).save(mine);
        ActiveSource.set(a, Source.M3U, mine.id);
        TestKit.click(a, "استيراد");
        assertEquals("اكتب لينك القائمة", ShadowToast.getTextOfLatestToast());
        TestKit.type(a, LINK, TestKit.STUB.base() + "/playlists/empty.m3u");
        TestKit.click(a, "استيراد");
        String none = "الملف اتحمّل بس مفيش قنوات فيه. اتأكد إنه ملف M3U فيه #EXTINF.";
        TestKit.waitForText(a, none);
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        File f = new File(a.getCacheDir(), "none.m3u");
        Files.write(f.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        TestKit.click(a, "ملف");
        TestKit.click(a, "استيراد");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertTrue(TestKit.texts(a).contains("جاري قراءة الملف…"));
        TestKit.waitForText(a, none);
        assertTrue(!a.isFinishing());
        assertEquals(1, new SourceRepo(a).byType(Source.M3U).size());
        assertEquals(mine.id, ActiveSource.firstAnyChannelSource(a).id);
    }

    @Test public void fileImportReadsThePickedDocument() throws Exception {
        M3uAddActivity a = Robolectric.buildActivity(M3uAddActivity.class).setup().get();
        File f = new File(a.getCacheDir(), "mine.m3u");
        Files.write(f.toPath(), "#EXTM3U\n#EXTINF:-1 group-title=\"أفلام\",Cinema One\nhttp://h/c1.ts\n".getBytes(StandardCharsets.UTF_8));
        TestKit.click(a, "ملف");
        TestKit.click(a, "استيراد");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        TestKit.waitFor(a::isFinishing);
        Source s = ActiveSource.get(a, Source.M3U);
        assertEquals("mine.m3u", s.name);
        List<Item> ch = M3uLoader.load(a, s);
        assertEquals(1, ch.size());
        assertEquals("Cinema One|أفلام|http://h/c1.ts", ch.get(0).name + "|" + ch.get(0).group + "|" + ch.get(0).url);
        assertEquals(ChannelsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Config(qualifiers = "h900dp")
    @Test public void channelsFilterByGroupTapPlaysTheShownChannelsAndSwitchShowsAll() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Source s = new Source();
        s.type = Source.M3U; s.name = "قائمتي";
        new SourceRepo(ctx).save(s);
        TestKit.xtream(ctx, "Demo");
        M3uLoader.importText(ctx, s.id, "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Alpha\nhttp://h/a.ts\n#EXTINF:-1,Beta\nhttp://h/b.ts\n#EXTINF:-1,Gamma\nhttp://h/c.ts\n");
        ActivityController<ChannelsActivity> ac;
        // A server that never answers: its source is still loading when the list is picked.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Source slow = TestKit.xtream(ctx, "Slow");
            slow.server = "http://127.0.0.1:" + silent.getLocalPort();
            new SourceRepo(ctx).save(slow);
            ActiveSource.set(ctx, Source.XTREAM, slow.id);
            ac = Robolectric.buildActivity(ChannelsActivity.class).setup();
            TestKit.click(ac.get(), "قائمتي");
            TestKit.waitForText(ac.get(), "3 قناة");
        }
        // The slow source's fetch now fails, after the list's; its result is dropped.
        TestKit.waitFor(() -> ((ThreadPoolExecutor) App.POOL).getActiveCount() == 0);
        TestKit.idle();
        ChannelsActivity a = ac.get();
        assertTrue(TestKit.texts(a), TestKit.texts(a).contains("3 قناة") && !TestKit.texts(a).contains("تعذر تحميل القنوات"));
        TestKit.click(a, "قنوات");
        String t = TestKit.texts(a);
        assertTrue(t, t.contains("2 قناة") && t.contains("Beta") && !t.contains("Alpha"));
        TestKit.click(a, "Gamma");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("index", -1));
        JSONArray list = new JSONArray(PlayerActivity.LIST_JSON);
        assertEquals(2, list.length());
        assertEquals("Beta|http://h/b.ts", list.getJSONObject(0).getString("n") + "|" + list.getJSONObject(0).getString("u"));
        TestKit.click(a, "Demo");
        TestKit.waitForText(a, "3 قناة");
        assertTrue(TestKit.texts(a).contains("Sports One"));
        // A group the list lacks, kept while the sources screen picks the list, shows all.
        TestKit.click(a, "رياضة");
        ActiveSource.set(ctx, Source.M3U, s.id);
        ac.pause().resume();
        TestKit.waitForText(a, "Alpha");
        assertTrue(TestKit.texts(a), TestKit.texts(a).contains("3 قناة"));
    }

    /** Parser rules the imports and feeds rest on. */
    @Test public void parserRules() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        M3uLoader.importText(ctx, "p", "#EXTM3U\r\n#EXTINF:-1 tvg-logo=\"http://h/l.png\" group-title=\"News, World\",Name, Two\r\n"
                + "#EXTVLCOPT:http-user-agent=x\r\nhttp://h/1.ts\r\n#EXTINF:-1 group-title=\"G\",\r\nhttp://h/2.ts\r\n"
                + "#EXTINF:-1 group-title=\"G\",The \"Best\", TV\r\nhttp://h/3.ts\r\n");
        Source p = new Source();
        p.id = "p";
        List<Item> ch = M3uLoader.load(ctx, p);
        assertEquals(3, ch.size());
        assertEquals("Name, Two|News, World|http://h/l.png|http://h/1.ts",
                ch.get(0).name + "|" + ch.get(0).group + "|" + ch.get(0).logo + "|" + ch.get(0).url);
        assertEquals("http://h/2.ts", ch.get(1).name);
        assertEquals("The \"Best\", TV", ch.get(2).name);
        Show show = RssParser.parse("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><image><url>http://h/c.png</url><title>Img</title></image><title>Show</title>"
                + "<description>About</description><item><title>E1</title><description>x</description>"
                + "<enclosure url=\"http://h/e1.mp3\"/><itunes:duration>75</itunes:duration></item></channel></rss>", "http://h/f.xml");
        assertEquals("Show|About|http://h/c.png", show.name + "|" + show.plot + "|" + show.cover);
        assertEquals("http://h/e1.mp3|E1|75000", show.episodes.get(0).id + "|" + show.episodes.get(0).title + "|" + show.episodes.get(0).durationMs);
    }
}
