/*
 * Runs as a program through main, or as a JUnit test, with MainActivity built against the app's
 * real layouts and resources. The screen is captured after two looper idles around a one-second
 * wall-clock wait. The alarm path reuses DespertadorTest's helpers in the same order as
 * MainActivityTest. It fires at most one scheduled alarm, then prints the vibrator state and every
 * activity that was started.
 */
package br.com.dormelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app in its host here, Robolectric, on a device set to pt-BR: builds MainActivity,
 * prints the visible views with their ids and texts and writes the screen to target/tela.png.
 * With -Dalarme=true it first stores an alarm for every day at the current minute, then runs the
 * services that MainActivity started, as the device would, and prints what the alarm did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    public static void main(String[] args) {
        // Runs this class's one test under the Robolectric runner and prints each failure's stack
        // trace. Exits 0 only when every test passed.
        Result result = JUnitCore.runClasses(IniciarApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void iniciar() throws Exception {
        DespertadorTest.setUpDispositivo();
        Application app = RuntimeEnvironment.getApplication();
        // True only when the system property alarme equals "true", ignoring case. An absent
        // property or any other value skips the alarm steps.
        boolean alarme = Boolean.getBoolean("alarme");
        if (alarme) {
            // Stored for the current minute, active today, with vibration.
            DespertadorTest.guardar(app, 0, "true", true, "true");
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets a frame draw, so that Picasso loads the photos, and then delivers them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View tela = activity.getWindow().getDecorView();
        mostrar(tela, "");
        // Sized to the decor view as laid out, then the whole view tree is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bitmap));
        // A relative path, so the file lands in a target folder under the working directory, which
        // must already exist.
        try (FileOutputStream out = new FileOutputStream("target/tela.png")) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("tela: target/tela.png");
        if (!alarme) {
            return;
        }

        for (Service servico : DespertadorTest.iniciarServicos(app)) {
            System.out.println("servico: " + servico.getClass().getSimpleName());
        }
        DespertadorTest.esperarTick(3500);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm agendado = shadowOf(alarmManager).peekNextScheduledAlarm();
        // Null when nothing was scheduled. Otherwise firing sends the alarm's PendingIntent, and
        // the idle delivers it to AlarmReceiver.
        if (agendado != null) {
            shadowOf(alarmManager).fireAlarm(agendado);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("vibrou: " + shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        Intent aberta;
        // getNextStartedActivity removes each intent it returns, so every start is printed once,
        // oldest first.
        while ((aberta = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("aberta: " + aberta.getComponent().getShortClassName());
        }
    }

    private static void mostrar(View view, String recuo) {
        // GONE and INVISIBLE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String texto = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text is not printed, but its children are still visited,
        // two spaces deeper per level.
        if (!id.isEmpty() || !texto.isEmpty()) {
            System.out.println(recuo + view.getClass().getSimpleName() + " " + id + texto);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                mostrar(((ViewGroup) view).getChildAt(i), recuo + "  ");
            }
        }
    }
}
