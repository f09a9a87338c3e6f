/*
 * Tests voice input: the speech dialog behind the mic buttons of the bus, search and tag screens,
 * the list of names the server proposes in reply, and the recognizer that records from the
 * microphone, encodes the audio and posts it as a SOAP request. unreachable() points the HTTP
 * proxy at a closed port to stand for a lost network, and microphone() feeds every AudioRecord
 * fake samples at a real-time pace. Tests drive the dialogs through ShadowDialog, wait for the
 * choice list, then check the server's recorded forms and what reaches the calling screen.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.rows;
import static com.autonavi.localsearch.TestHost.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.search.util.AudioRecognizeUtil;
import com.iflytek.ui.RecognizerDialog;
import com.lantevik.Encryption.Encryption;
import com.lantevik.dialog.MyDialog;
import com.lantevik.voiceapi.AudioRecoderAPI;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Voice search through the speech dialog, and the SOAP voice recognizer. */
@RunWith(AppRunner.class)
public class VoiceTest {

    /** Points the proxy, and so every address, at a port where nothing answers (until device()). */
    private static void unreachable() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so every connection through the proxy is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    }

    /** Says a text into the speech dialog that the mic opened. */
    private static void say(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The mic must have opened a RecognizerDialog that is still showing.
        assertTrue(d instanceof RecognizerDialog && d.isShowing());
        ((TextView) d.findViewById(android.R.id.edit)).setText(text);
        // button1 is the dialog's positive button, which submits the typed text.
        d.findViewById(android.R.id.button1).performClick();
    }

    /** Waits for the dialog listing the names to choose from, and gives its list. */
    private static ListView choices() throws Exception {
        // The choice list is a dialog with map_layer_list; the speech dialog has no such view, so
        // its being the latest dialog does not end the wait.
        TestHost.waitFor("the choices", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.map_layer_list) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.map_layer_list);
    }

    @Test
    public void busMicSearchesTheLineOrTheChosenStationSaid() throws Exception {
        LocalServer server = TestHost.device();
        BusActivity bus = BusTest.busTab();
        TextView input = (TextView) bus.findViewById(R.id.input_station_or_bus);

        bus.findViewById(R.id.bus_audiorecognize).performClick();
        say("332");
        // "332" becomes the line "332路": the result row appears and the input field is filled.
        assertEquals("[1 332路 (约6.9公里)]", rows(BusTest.results(bus)).toString());
        assertEquals("332路", input.getText().toString());
        Map<String, String> f = server.last("/lbsAdapter/voiceSearchlbs.do").form();
        assertEquals("332", f.get("keywords"));
        // The bus screen sends type 1; the search screen sends type 0.
        assertEquals("1", f.get("type"));

        bus.findViewById(R.id.bus_audiorecognize).performClick();
        say("海淀");
        ListView names = choices();
        assertEquals("[海淀桥, 海淀黄庄, 海淀桥北]", rows(names).toString());
        // Tapping choice 1 puts that name in the input field and searches for it as a station.
        tap(names, 1);
        assertEquals("海淀黄庄", input.getText().toString());
        assertEquals("[1 海淀黄庄 (332路;地铁4号线)]", rows(BusTest.results(bus)).toString());
    }

    @Test
    public void searchMicSearchesTheCorrectedPlaceAndTagMicTheTagSaid() throws Exception {
        LocalServer server = SearchTest.located();
        final SearchActivity s = SearchTest.searchTab(SearchTest.fromHome());
        s.findViewById(R.id.search_audiorecognize).performClick();
        say("肯德鸡");
        ListView names = choices();
        assertEquals("[肯德基(中关村店)]", rows(names).toString());
        Map<String, String> f = server.last("/lbsAdapter/voiceSearchlbs.do").form();
        // The misheard word is sent as it was said.
        assertEquals("肯德鸡 0", f.get("keywords") + " " + f.get("type"));
        tap(names, 0);
        // The chosen name, not the spoken word, is handed on and searched.
        assertEquals("肯德基(中关村店)", TestHost.started(s).getStringExtra("keyword"));
        assertEquals("肯德基(中关村店)", server.last("/lbsAdapter/querylbs.do").form().get("keywords"));

        // the tag screen searches the text as said, without asking the server
        TagNearActivity near = new ItemTest().nearTags();
        // Clears the recorded requests, so the null check at the end covers only the tag screen.
        server.requests.clear();
        near.findViewById(R.id.tag_audiorecognize).performClick();
        say("火锅");
        names = choices();
        assertEquals("[火锅]", rows(names).toString());
        tap(names, 0);
        Intent open = shadowOf(near).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("火锅", ((TagDetail) open.getSerializableExtra("tag")).mTagName);
        // The tag screen opens its detail with searchtype 1.
        assertEquals(1, open.getIntExtra("searchtype", -1));
        assertEquals(null, server.last("/lbsAdapter/voiceSearchlbs.do"));
    }

    @Test
    public void unsureOrUnansweredCorrectionOffersToSayItAgain() throws Exception {
        TestHost.device();
        BusActivity bus = BusTest.busTab();
        bus.findViewById(R.id.bus_audiorecognize).performClick();
        say("中关村站");
        ListView names = choices();
        assertEquals("[中关村]", rows(names).toString());
        Dialog list = ShadowDialog.getLatestDialog();
        // The again button closes the list dialog and returns to the speech dialog, which takes
        // the next say().
        list.findViewById(R.id.map_layer_again_btn).performClick();
        assertFalse(list.isShowing());

        // no server: the list is empty, not the names offered before (slip 10)
        unreachable();
        say("332");
        names = choices();
        // Without a server the list is empty.
        assertEquals(0, names.getAdapter().getCount());
        ShadowDialog.getLatestDialog().findViewById(R.id.map_layer_cancel_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling leaves the input field empty.
        assertEquals("", ((TextView) bus.findViewById(R.id.input_station_or_bus)).getText().toString());
    }

    /** A microphone, in real time: each recording hears a loud tone for a second, then a quiet hiss. */
    private static void microphone() {
        // One source per AudioRecord, so each recording keeps its own sample position; the map is
        // synchronized because recording threads call the provider.
        final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
                Collections.synchronizedMap(new HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>());
        ShadowAudioRecord.setSourceProvider(rec -> sources.computeIfAbsent(rec, r -> new ShadowAudioRecord.AudioRecordSource() {
            // A fixed seed makes the hiss the same on every run.
            private final Random mHiss = new Random(1);
            private long mAt;

            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                for (int i = 0; i < n; i++, mAt++) {
                    // The first 8000 samples are a sine of amplitude 12000; after that the noise
                    // is nextInt(41) - 20, from -20 to 20.
                    buf[off + i] = (short) (mAt < 8000 ? 12000 * Math.sin(mAt * 0.3) : mHiss.nextInt(41) - 20);
                }
                try {
                    // Sleeping n/8 ms makes 8000 samples take one second, so the tone lasts one
                    // second; a read of 2048 samples sleeps 256 ms.
                    Thread.sleep(n / 8);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared.
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        }));
    }

    private static String value(String soap, String name) {
        // Matches the first element of that name whose text contains no tags; null when there is
        // none.
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(soap);
        return m.find() ? m.group(1) : null;
    }

    /**
     * NATIVE graphics mode draws real pixels, so the background bitmap can be sampled below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recognizerRecordsSendsSpeexAndHandsTheChosenPlaceToItsCaller() throws Exception {
        LocalServer server = TestHost.device();
        microphone();
        BusActivity bus = BusTest.busTab();
        final List<String> heard = new ArrayList<String>();
        // Constructing the util opens the mic dialog and starts recording; the callback collects
        // the name finally chosen.
        new AudioRecognizeUtil(bus, text -> heard.add(text));
        Dialog mic = ShadowDialog.getLatestDialog();
        assertTrue(mic instanceof MyDialog);
        assertTrue(TestHost.texts(mic.getWindow().getDecorView()).contains("请说话..."));
        // its words read on its background
        TextView words = (TextView) ReflectionHelpers.getField(mic, "tv");
        Bitmap bg = ((BitmapDrawable) ((View) words.getParent()).getBackground()).getBitmap();
        // The text colour and the background pixel at the top centre (y = 30) must differ in
        // luminance by more than 0.5.
        assertTrue(Math.abs(Color.luminance(words.getCurrentTextColor())
                - Color.luminance(bg.getPixel(bg.getWidth() / 2, 30))) > 0.5);

        ListView names = choices();
        // The mic dialog is closed by the time the choices appear.
        assertFalse(mic.isShowing());
        assertEquals("[北京动物园, 中国人民大学, 友谊宾馆, 必胜客(海淀黄庄店), 海淀黄庄地铁站]", rows(names).toString());
        tap(names, 1);
        assertEquals("[中国人民大学]", heard.toString());

        String soap = server.last("/CYVoiceService.asmx").text();
        String key = "YOUR_SERVICE_KEY";
        // The request fields are encrypted with this key; adCode, language and userID decrypt to
        // the values set for the recognizer, while resultType is sent as plain text.
        assertEquals("110000", Encryption.Decrypt(value(soap, "adCode"), key));
        assertEquals("putong", Encryption.Decrypt(value(soap, "language"), key));
        assertEquals("YOUR_ORIGIN_ID", Encryption.Decrypt(value(soap, "userID"), key));
        assertEquals("0", value(soap, "resultType"));
        // whole recorded blocks of 2048 samples less the 1000 dropped, in 160-sample frames of 38
        // bytes, the last one padded and sent once
        byte[] speex = Base64.getDecoder().decode(value(soap, "data"));
        assertEquals(0, speex.length % 38);
        // Example: two blocks are 4096 samples, less 1000 gives 3096, which needs 20 frames (the
        // last padded), 760 bytes; 20 * 160 + 1000 = 4200, and 4200 % 2048 = 104, under 160.
        assertTrue((speex.length / 38 * 160 + 1000) % 2048 < 160);
    }

    @Test
    public void recognizerSaysWhenNothingMatchesOrTheServiceIsUnreachable() throws Exception {
        TestHost.device();
        microphone();
        BusActivity bus = BusTest.busTab();
        final List<String> heard = new ArrayList<String>();
        new AudioRecognizeUtil(bus, text -> heard.add(text));
        Dialog mic = ShadowDialog.getLatestDialog();
        // a caller somewhere without places in the service's data
        AudioRecoderAPI.setRecognizeParams(AudioRecoderAPI.KEY_POI_LOCATION, ",,310000");
        // Waits for a dialog other than the mic dialog, which is the failure dialog.
        TestHost.waitFor("the failure", () -> ShadowDialog.getLatestDialog() != mic);
        final AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("识别失败,请选择：", shadowOf(failed).getTitle());
        // The mic dialog switches to a retry text.
        assertTrue(TestHost.texts(mic.getWindow().getDecorView()).contains("出错啦，请再说一次..."));
        // The negative button closes the failure dialog.
        failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestHost.waitFor("the failure to close", () -> !failed.isShowing());

        // Restores the location that has matches, so the next failure comes only from the
        // unreachable proxy.
        AudioRecoderAPI.setRecognizeParams(AudioRecoderAPI.KEY_POI_LOCATION, ",,110000");
        unreachable();
        new AudioRecognizeUtil(bus, text -> heard.add(text));
        // A lost network gives a toast rather than a dialog, and the callback is never called.
        TestHost.waitFor("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("网络错误,请检查网络后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }
}
