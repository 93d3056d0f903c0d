package ru.lanneria.radio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.activities.BaseActivity;
import ru.lanneria.radio.activities.EQActivity;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.activities.WakeUpAndSleepTimerActivity;
import ru.lanneria.radio.player.service.PlayerService;
import ru.lanneria.radio.utility.mediastylepalette.MediaNotificationProcessor;

// Temporary check by a helper; removed after the run.
@RunWith(HostRunner.class)
public class ZzScratchScreensCheck {
    @Test
    public void launcher() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        TabLayout tabs = a.findViewById(R.id.tabs);
        ViewPager pager = a.findViewById(R.id.pager);
        AppHost.idleUntil(() -> tabs.getTabCount() >= 5);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) sb.append(tabs.getTabAt(i).getText()).append('|');
        System.out.println("TABS " + sb + " current=" + pager.getCurrentItem());
        assertSame(a, BaseActivity.getActiveActivity());
        assertEquals("Популярные", tabs.getTabAt(pager.getCurrentItem()).getText().toString());
        // rotation keeps pages
        c.recreate();
        MainActivity b = c.get();
        TabLayout tabs2 = b.findViewById(R.id.tabs);
        AppHost.idleUntil(() -> tabs2.getTabCount() >= 5);
        System.out.println("AFTER RECREATE current=" + ((ViewPager) b.findViewById(R.id.pager)).getCurrentItem()
                + " fragments=" + b.getSupportFragmentManager().getFragments());

        // service binding
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(b, PlayerService.class), service.onBind(null));
        AtomicReference<PlayerService> got = new AtomicReference<>();
        b.addServiceConnectListener(got::set);
        b.bindToPlayerServiceIfRunning();
        AppHost.idleUntil(() -> got.get() != null);
        AtomicReference<PlayerService> again = new AtomicReference<>();
        b.addServiceConnectListener(again::set);
        assertSame(got.get(), again.get());
    }

    @Test
    public void play() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idleUntil(() -> {
            android.database.Cursor cur = a.getContentResolver().query(ru.lanneria.radio.data.RadioDataContract.Station.getStationsByCategoryUri(-2), null, null, null, null);
            boolean ok = cur != null && cur.getCount() > 0; if (cur != null) cur.close(); return ok; });
        android.database.Cursor cur = a.getContentResolver().query(ru.lanneria.radio.data.RadioDataContract.Station.getStationsByCategoryUri(-2), null, null, null, null);
        cur.moveToFirst();
        ru.lanneria.radio.models.Station st = new ru.lanneria.radio.models.Station(cur);
        AtomicReference<PlayerService> got = new AtomicReference<>();
        a.addServiceConnectListener(got::set);
        a.playStation(st, -2);
        AppHost.idleUntil(() -> got.get() != null);
        android.support.v4.media.session.MediaControllerCompat mc = new android.support.v4.media.session.MediaControllerCompat(a, got.get().getMediaSessionToken());
        AppHost.idleUntil(() -> mc.getPlaybackState() != null && mc.getPlaybackState().getState() == android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING);
        System.out.println("PLAYING station=" + mc.getMetadata().getLong(PlayerService.METADATA_KEY_STATION_ID) + " want " + st.aid + " running=" + PlayerService.isServiceRunning());
    }

    @Test
    public void purchase() {
        AtomicInteger n = new AtomicInteger();
        RadioPlusController.getInstance().addListener(n::incrementAndGet);
        RadioPlusController.getInstance().restorePurchases();
        assertFalse(RadioPlusController.getInstance().isPurchased());
        assertNull(RadioPlusController.getInstance().getPriceText());
        billing.stub.BillingClient.simulatePurchase();
        assertTrue(RadioPlusController.getInstance().isPurchased());
        assertEquals(1, n.get());
    }

    @Test
    public void otherScreens() {
        EQActivity eq = Robolectric.buildActivity(EQActivity.class).setup().get();
        androidx.appcompat.widget.SwitchCompat sw = eq.findViewById(R.id.eq_switch);
        sw.setChecked(!sw.isChecked());
        System.out.println("EQ enabled=" + com.synonex.equalizer.EQController.Companion.getInstance().isEnabled() + " sw=" + sw.isChecked());
        Robolectric.buildActivity(WakeUpAndSleepTimerActivity.class).setup();
        Robolectric.buildActivity(com.synonex.alarmtimer.ui.WakeUpAlarmActivity.class).setup();

        Bitmap bmp = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(240, 230, 200));
        AtomicReference<MediaNotificationProcessor> p = new AtomicReference<>();
        new MediaNotificationProcessor(RuntimeEnvironment.getApplication()).getPaletteAsync(p::set, bmp);
        AppHost.idleUntil(() -> p.get() != null);
        System.out.printf("PALETTE bg=%08x p=%08x s=%08x light=%b%n", p.get().getBackgroundColor(), p.get().getPrimaryTextColor(), p.get().getSecondaryTextColor(), p.get().isLight());
    }
}
