package com.welbebex.android.qbook;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.welbebex.android.qbook.TKW0001.R;
import com.welbebex.android.qbook.activities.RecordActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.time.Duration;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TryRecordG2 {
    static void p(String s, RecordActivity a) {
        System.out.println("G2 " + s + " scale=" + ValueAnimator.getDurationScale() + " c3=" + a.findViewById(R.id.countdown3).getVisibility()
            + "/" + a.findViewById(R.id.countdown3).getAlpha() + " c2=" + a.findViewById(R.id.countdown2).getVisibility()
            + " c1=" + a.findViewById(R.id.countdown1).getVisibility() + " stop=" + a.findViewById(R.id.stopBtn).getVisibility()
            + " t=" + android.os.SystemClock.uptimeMillis());
    }
    @Test public void countdown() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class);
        ActivityController<RecordActivity> rc = Robolectric.buildActivity(RecordActivity.class, i);
        rc.create(); p("create", rc.get());
        rc.start(); p("start", rc.get());
        rc.resume(); p("resume", rc.get());
        rc.visible(); p("visible", rc.get());
        for (int k = 0; k < 8; k++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); p("+500", rc.get()); }
    }
}
