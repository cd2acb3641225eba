/*
 * Robolectric tests of the alarm chain on a simulated pt-BR device. Rows are written straight into
 * the DespertadorDAO table, ServiceNoDelay and MyService are run through their timer ticks, and
 * the tests check what reached AlarmManager, the local "player" broadcast, AlarmReceiver and
 * Restarter. The static helpers are shared with MainActivityTest and IniciarApp. setUpDispositivo
 * must run before the application's LocalBroadcastManager is first used. esperarComecoDoMinuto
 * goes before guardar when a check needs the stored minute to still be current while the ticks
 * run.
 */
package br.com.dormelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DespertadorTest {

    /**
     * Ordered as Calendar.DAY_OF_WEEK minus one. SUNDAY is 1, so index 0 is "domingo", and a
     * Wednesday (4) gives index 3, "quarta".
     */
    static final String[] DIAS = {"domingo", "segunda", "terca", "quarta", "quinta", "sexta", "sabado"};

    Application app;

    @Before
    public void setUp() throws Exception {
        setUpDispositivo();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * A pt-BR device, and a LocalBroadcastManager of this test's application: its singleton would
     * otherwise outlive the test that made it.
     */
    static void setUpDispositivo() throws Exception {
        Locale.setDefault(new Locale("pt", "BR"));
        // The singleton sits in a private static field. Setting it to null, with a null receiver,
        // makes the next getInstance build a new manager for the current application.
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
    }

    /** Stores an alarm for the minute that comes minutos from now, on every day, today only if hoje. */
    static void guardar(Context context, int minutos, String ativo, boolean hoje, String vibrar) {
        ContentValues linha = new ContentValues();
        for (String dia : DIAS) {
            linha.put(dia, "true");
        }
        // Every day is first set to "true", then today's column is overwritten from hoje. So hoje
        // false leaves the alarm on the other six days only.
        linha.put(DIAS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1], String.valueOf(hoje));
        // Formatted in the default time zone, 24-hour: at 10:59:30, minutos 1 gives "11:00" and
        // minutos -1 gives "10:58".
        linha.put("hora", new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutos * 60000L)));
        // A null ativo is stored as SQL NULL and read back as null: a row that is neither "true"
        // nor "false".
        linha.put("is_active", ativo);
        linha.put("vibrar", vibrar);
        DespertadorDAO despertadorDAO = new DespertadorDAO(context);
        despertadorDAO.getWritableDatabase().insert(DespertadorDAO.TABELA, null, linha);
        despertadorDAO.close();
    }

    /** MyService's ticks, 3 and 6 s after its start, must fall in the alarm's minute. */
    static void esperarComecoDoMinuto() throws InterruptedException {
        // Returns only during seconds 0 to 49. Second 49 plus the longest wait used after it, 6.5
        // s, gives 55.5 s, so the minute has not yet turned.
        while (LocalTime.now().getSecond() >= 50) {
            Thread.sleep(500);
        }
    }

    /** Builds and starts the services that the app asked for, as the device would. */
    static List<Service> iniciarServicos(Application app) throws ClassNotFoundException {
        List<Service> servicos = new ArrayList<>();
        Intent servico;
        // Drains the shadow's queue of startService intents until it gives null. Each one is built
        // from the class named in its component, then created and given start id 1. A class that
        // is not a Service makes asSubclass throw.
        while ((servico = shadowOf(app).getNextStartedService()) != null) {
            servicos.add(Robolectric.buildService(Class.forName(servico.getComponent().getClassName())
                    .asSubclass(Service.class), servico).create().startCommand(0, 1).get());
        }
        return servicos;
    }

    /** Runs the timers past their first tick and delivers what they posted to the main thread. */
    static void esperarTick(long millis) throws InterruptedException {
        // The wait is wall-clock time, not looper time. The idle that follows runs what the ticks
        // posted to the main thread.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarmesDepoisDoTick() throws InterruptedException {
        // Destroyed after the first tick. The list read afterwards holds whatever that tick left
        // scheduled in AlarmManager's shadow.
        ServiceController<ServiceNoDelay> servico = Robolectric.buildService(ServiceNoDelay.class).create().startCommand(0, 1);
        esperarTick(3500);
        servico.destroy();
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    @Test
    public void serviceNoDelayAgendaAlarmReceiverComVibrar() throws Exception {
        // Both rows are active today and do not vibrate, one for this minute and one for the next.
        // Exactly one wake-up alarm aimed at AlarmReceiver is expected, with the row's vibrar text
        // as its "vibrate" extra.
        guardar(app, 0, "true", true, "false");
        guardar(app, 1, "true", true, "false");

        List<ShadowAlarmManager.ScheduledAlarm> alarmes = alarmesDepoisDoTick();

        assertEquals(1, alarmes.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmes.get(0).type);
        Intent intent = shadowOf(alarmes.get(0).operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("false", intent.getStringExtra("vibrate"));
    }

    @Test
    public void serviceNoDelayIgnoraInativoOuDeOutroDia() throws Exception {
        // Each row fails one condition at both the current and the next minute: it is inactive, or
        // today's flag is false. So nothing may be scheduled.
        guardar(app, 0, "false", true, "true");
        guardar(app, 0, "true", false, "true");
        guardar(app, 1, "false", true, "true");
        guardar(app, 1, "true", false, "true");

        assertTrue(alarmesDepoisDoTick().isEmpty());
    }

    @Test
    public void serviceNoDelayAgendaCadaAlarmeUmaVezEmQualquerIdioma() throws Exception {
        // An English default locale in place of setUp's pt-BR. Both rows share the minute, but
        // only the second has is_active "true".
        Locale.setDefault(Locale.US);
        esperarComecoDoMinuto();
        guardar(app, 0, null, true, "true");
        guardar(app, 0, "true", true, "true");
        // Started again, as MainActivity does each time it is created.
        ServiceController<ServiceNoDelay> servico = Robolectric.buildService(ServiceNoDelay.class).create().startCommand(0, 1).startCommand(0, 2);
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        esperarTick(3500);
        // Two starts and two rows still give one alarm. After it fires, the tick 3 s later in the
        // same minute must not schedule it again, and counter is expected at 2.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        esperarTick(3000);
        servico.destroy();

        assertTrue(alarmManager.getScheduledAlarms().isEmpty());
        assertEquals(2, servico.get().counter);
    }

    @Test
    public void myServiceEnviaPlayerUmaVezPorAlarmeMesmoSemAcao() throws Exception {
        Locale.setDefault(Locale.US);
        esperarComecoDoMinuto();
        guardar(app, 0, null, true, "true");
        guardar(app, 0, "true", true, "true");
        guardar(app, -1, "true", true, "false");
        guardar(app, 0, "true", true, "false");
        List<String> recebidos = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                recebidos.add(intent.getStringExtra("vibrate"));
            }
        }, new IntentFilter("player"));

        // Restarted by the system with no intent, then by onTaskRemoved with no action.
        ServiceController<MyService> servico = Robolectric.buildService(MyService.class).create();
        // Called directly so the service sees a null intent. The startCommand after it passes the
        // controller's intent, which has no action.
        servico.get().onStartCommand(null, 0, 1);
        servico.startCommand(0, 2);
        esperarTick(6500);

        // Only the two active rows at the current minute send "player". Each sends once across
        // both ticks, in stored order. The inactive row and the previous minute's row are skipped.
        assertEquals(List.of("true", "false"), recebidos);
        assertEquals(2, servico.get().counter);
    }

    @Test
    public void alarmReceiverVibraSoComTrueEAbreVideo() {
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

        new AlarmReceiver().onReceive(app, new Intent().putExtra("vibrate", "false"));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(Video.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        new AlarmReceiver().onReceive(app, new Intent().putExtra("vibrate", "true"));
        assertTrue(shadowOf(vibrator).isVibrating());
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Video.class.getName(), video.getComponent().getClassName());
        // An Application context is not an activity, so starting Video from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((video.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void destruirServiceNoDelayReiniciaPeloRestarter() {
        // Idling the main looper after the destroy delivers the restart broadcast to Restarter.
        // Exactly one ServiceNoDelay start must follow.
        Robolectric.buildService(ServiceNoDelay.class).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(ServiceNoDelay.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void obterTodosDevolveAsLinhasGuardadas() {
        guardar(app, 0, "true", true, "true");
        guardar(app, 1, "false", false, "false");

        // Rows come back in insertion order, with the "false" flags read as plain text.
        List<Data_Despertador> todos = new DespertadorDAO(app).obterTodos();

        assertEquals(2, todos.size());
        assertEquals("true", todos.get(0).getVibrar());
        assertEquals("false", todos.get(1).getIs_active());
        assertEquals("false", todos.get(1).getVibrar());
    }
}
