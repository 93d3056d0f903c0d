/*
 * Drives the equalizer end to end through the player and equalizer screens, then checks
 * EQController directly. DeviceEqualizer replaces the platform Equalizer with a five-band device
 * whose presets write real band levels, so the sliders, the stored settings and the device can be
 * compared. The play helper taps a station, waits through PlayTest's session shadows until it
 * plays, and then waits until EQController's audioSessionId equals the service's, which is when
 * stored state has reached the new session. Values written through AppSettings in one step are
 * what later sessions read.
 */
package com.synonex.equalizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.EQActivity;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.player.PlayTest;
import ru.lanneria.radio.player.service.PlayerService;

/** The equalizer from the player screen, and EQController's stored-level and session rules. */
@RunWith(HostRunner.class)
@Config(shadows = {EqualizerTest.DeviceEqualizer.class, PlayTest.SessionService.class, PlayTest.SessionController.class,
        PlayTest.SessionControls.class}, qualifiers = "h800dp")
public class EqualizerTest {

    @Test
    public void equalizerFromPlayerScreenIsStoredAndAppliedToTheNextStationsSession() {
        MainActivity main = AppHost.launch();
        play(main, 2, 3);
        main.findViewById(R.id.info_button).performClick();
        ActivityController<PlayerActivity> player =
                Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ImageButton eqButton = player.get().findViewById(R.id.eq_button);
        // Before the equalizer is used, the player's button shows the default icon; the active
        // icon is checked after the equalizer has been switched on.
        assertEquals(R.drawable.ic_nav_bar_eq_default, shadowOf(eqButton.getDrawable()).getCreatedFromResId());

        eqButton.performClick();
        // The player is paused while EQActivity covers it, so its later resume follows the normal
        // lifecycle order and refreshes the button.
        player.pause();
        EQActivity eq = Robolectric.buildActivity(EQActivity.class, shadowOf(player.get()).getNextStartedActivity())
                .setup().get();
        Equalizer device = EQController.Companion.getInstance().getEq();
        // Preset rows stay disabled until the switch turns the equalizer on, so a preset can only
        // be chosen while it is enabled.
        assertFalse(row(eq, "Rock").isEnabled());
        eq.findViewById(R.id.eq_switch).performClick();
        assertTrue(device.getEnabled());
        assertTrue(row(eq, "Rock").isEnabled());

        // A built-in preset: the device sets its levels and the sliders follow (offsets from -1500).
        row(eq, "Rock").performClick();
        // Rock is row 1 of LEVELS: band 0 is 500 mB, giving progress 500 + 1500 = 2000; band 2 is
        // -100 mB, giving -100 + 1500 = 1400.
        assertEquals(500, device.getBandLevel((short) 0));
        assertEquals(2000, slider(eq, 0).getProgress());
        assertEquals(1400, slider(eq, 2).getProgress());

        // A user's move of a band: stored and applied, and the manual preset is selected.
        slider(eq, 2).onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(50, device.getBandLevel((short) 2));
        // The stored value is the progress, not the millibel level: 50 + 1500 = 1550, kept under
        // the band key "2".
        assertEquals(1550, AppSettings.INSTANCE.getSettingList(eq, "settings_eq_band_level").optInt("2"));
        assertTrue(row(eq, eq.getString(R.string.manual_preset_name)).isChecked());
        assertFalse(row(eq, "Rock").isChecked());

        eq.findViewById(R.id.back_button).performClick();
        assertTrue(eq.isFinishing());
        player.resume();
        // The active icon shows because the equalizer is now enabled.
        assertEquals(R.drawable.ic_nav_bar_eq_active, shadowOf(eqButton.getDrawable()).getCreatedFromResId());

        // Another station plays through a new audio session: the stored state is applied to it.
        play(main, 3, 4);
        Equalizer attached = EQController.Companion.getInstance().getEq();
        assertTrue(attached.getEnabled());
        assertEquals(500, attached.getBandLevel((short) 0));
        assertEquals(50, attached.getBandLevel((short) 2));

        // A station whose only link is an .m3u playlist, then one whose first link is dead: the
        // equalizer ends on the session of the player that plays.
        play(main, 1, 2);
        play(main, 0, 1);
    }

    @Test
    public void storedLevelsAreOffsetsFromTheMinimumAndFollowEachNewSession() {
        Context context = RuntimeEnvironment.getApplication();
        EQController controller = EQController.Companion.getInstance();
        // With the equalizer enabled and only band "1" stored at 1800, a new session gets band 1
        // at 1800 - 1500 = 300 mB, while band 3, never stored, keeps 0.
        AppSettings.INSTANCE.setSetting(context, "settings_eq_enabled", true);
        AppSettings.INSTANCE.addSettingToList(context, "1", 1800);

        // true means an Equalizer now exists for session 7.
        assertTrue(controller.setAudioSessionId(7));
        Equalizer first = controller.getEq();
        assertEquals(300, first.getBandLevel((short) 1));
        assertEquals(0, first.getBandLevel((short) 3));
        assertTrue(first.getEnabled());
        // The same session keeps its equalizer.
        assertTrue(controller.setAudioSessionId(7));
        // Repeating the same id keeps the existing object rather than building a new one.
        assertSame(first, controller.getEq());

        // An equalizer that cannot be built: false, and the same session is tried again later.
        controller.setEnabled(false);
        // The flag makes the shadow throw while the band count is read, so the controller reports
        // false and holds no equalizer; it is reset in finally because it is static and would
        // outlive this test.
        DeviceEqualizer.unavailable = true;
        try {
            assertFalse(controller.setAudioSessionId(8));
            assertNull(controller.getEq());
        } finally {
            DeviceEqualizer.unavailable = false;
        }
        // The failed id 8 was not kept as current, so the same id now builds a new equalizer.
        assertTrue(controller.setAudioSessionId(8));
        assertNotSame(first, controller.getEq());
        assertFalse(controller.getEq().getEnabled());
        // Band 1 still comes from the stored 1800.
        assertEquals(300, controller.getEq().getBandLevel((short) 1));
    }

    /**
     * Taps the station in the launcher's grid and waits until the service plays it and the
     * equalizer is on the session of the player that plays.
     */
    private static void play(MainActivity main, int position, long aid) {
        // The service and its media controller only arrive through the connection callback, so
        // they are held in AtomicReferences that the waits below read.
        AtomicReference<PlayerService> service = new AtomicReference<>();
        AtomicReference<MediaControllerCompat> controller = new AtomicReference<>();
        main.addServiceConnectListener(connected -> {
            service.set(connected);
            controller.set(new MediaControllerCompat(main, connected.getMediaSessionToken()));
        });
        PlayTest.shownStations(main).getChildAt(position).performClick();
        PlayTest.awaitPlaying(controller, aid);
        // 0 is excluded because the service reports 0 until a player has a session, which could
        // match a controller that also still holds 0; the controller's field is read by
        // reflection.
        AppHost.idleUntil(() -> service.get().getAudioSessionId() != 0 && service.get().getAudioSessionId()
                == (int) ReflectionHelpers.getField(EQController.Companion.getInstance(), "audioSessionId"));
    }

    // Depth-first search for a view with both this id and exactly this text. The id is tested
    // first, so the TextView cast only applies to views carrying that id. Returns null if nothing
    // matches.
    private static View find(View root, int id, String text) {
        if (root.getId() == id && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RadioButton row(EQActivity eq, String preset) {
        // The looper is idled first so that pending list updates have produced their rows before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();
        return (RadioButton) find(eq.findViewById(R.id.list_preset), R.id.preset_name, preset);
    }

    private static SeekBar slider(EQActivity eq, int band) {
        // Each band is a child row of view_eq, with the SeekBar as its second child; the band
        // index is the row index.
        return (SeekBar) ((ViewGroup) ((ViewGroup) eq.findViewById(R.id.view_eq)).getChildAt(band)).getChildAt(1);
    }

    /**
     * The device's equalizer: 5 bands from -1500 to 1500 mB and three presets that set the band
     * levels when used.
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        /**
         * When set, reading the band count throws, as it would on a device without an equalizer.
         */
        static volatile boolean unavailable;
        private static final String[] PRESETS = {"Normal", "Rock", "Jazz"};
        /**
         * One row per preset in PRESETS order and one level per band, in mB.
         */
        private static final short[][] LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}, {400, 200, -200, 200, 500}};
        /**
         * Centre frequencies in milliHertz, the unit Equalizer reports them in, one per band.
         */
        private static final int[] CENTRES = {60_000, 230_000, 910_000, 3_600_000, 14_000_000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // duplicate leaves the caller's buffer untouched. The first int is the parameter id;
            // the second, when present, is a band or preset index.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            // Parameters without an argument are only 4 bytes long, so the argument falls back to
            // 0.
            int argument = p.limit() > 4 ? p.getInt(4) : 0;
            switch (p.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    if (unavailable) {
                        throw new UnsupportedOperationException("no equalizer");
                    }
                    return super.getDefaultParameter(parameter);
                case Equalizer.PARAM_LEVEL_RANGE:
                    // Each buffer is flipped so the reader sees exactly the written bytes,
                    // starting at position 0.
                    return Optional.of(buffer(4).putShort((short) -1500).putShort((short) 1500).flip());
                case Equalizer.PARAM_CENTER_FREQ:
                    return Optional.of(buffer(4).putInt(CENTRES[argument]).flip());
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    return Optional.of(buffer(2).putShort((short) PRESETS.length).flip());
                case Equalizer.PARAM_BAND_LEVEL:
                    // Every band starts at 0 mB until a preset or a set call changes it.
                    return Optional.of(buffer(2).putShort((short) 0).flip());
                case Equalizer.PARAM_GET_PRESET_NAME:
                    // Preset names are NUL-terminated ISO-8859-1 strings.
                    return Optional.of(ByteBuffer.wrap((PRESETS[argument] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
                default:
                    return super.getDefaultParameter(parameter);
            }
        }

        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
            // Choosing a preset first writes that preset's five levels through the parent (an
            // 8-byte id-plus-band parameter with a 2-byte value), so a later getBandLevel returns
            // them.
            if (p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
                for (int band = 0; band < CENTRES.length; band++) {
                    super.native_setParameter(8, buffer(8).putInt(Equalizer.PARAM_BAND_LEVEL).putInt(band).array(),
                            2, buffer(2).putShort(LEVELS[preset][band]).array());
                }
            }
            // Every call, including the preset choice itself, also reaches ShadowEqualizer.
            return super.native_setParameter(psize, param, vsize, value);
        }

        /**
         * Native byte order matches the way Equalizer packs its parameters.
         */
        private static ByteBuffer buffer(int size) {
            return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        }
    }
}
