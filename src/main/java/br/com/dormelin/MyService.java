/*
 * Runs a background service that checks the stored alarms every 3 seconds. When an active alarm's
 * weekday flag and its HH:mm time match the current moment, it sends a local "player" broadcast
 * carrying that alarm's vibrate setting. onStartCommand is the entry point: commands that carry an
 * action first disable the keyguard, then every command calls startTimer. startTimer cancels the
 * old Timer, builds a fresh TimerTask through initializeTimerTask and schedules it. Each run
 * reloads all alarms from DespertadorDAO and keeps a latch per list index in alarmes_disparados.
 * onTaskRemoved starts the service again with an intent that has no action.
 */
package br.com.dormelin;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyService extends Service {

    /**
     * This instance is cancelled and replaced each time startTimer runs; the polling runs on the
     * Timer that startTimer created last.
     */
    private Timer timer = new Timer();
    /**
     * Counts timer runs; it goes up by one at the start of each run and starts again from 0
     * whenever the service object is recreated.
     */
    public int counter=0;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    Context context;
    Intent getAlarmed;
    PowerManager.WakeLock wl;

    String TAG = "wakes";

    /**
     * Rebuilt on every timer run as an explicit intent aimed at AlarmReceiver.
     */
    Intent intentr;

    /**
     * Latch of the alarm being checked, taken from and kept back in alarmes_disparados. A matching
     * minute is seen about 20 times at a 3-second period, and this flag keeps it to one broadcast.
     */
    private boolean is_alarm = false;

    /**
     * Every alarm's latch, by its place in the list, kept across timer runs.
     */
    private Map<Integer, Boolean> alarmes_disparados = new HashMap<>();

    private MainActivity main;

    /**
     * Both are replaced on every timer run, so changes to the stored alarms are picked up within
     * one 3-second period.
     */
    DespertadorDAO despertadorDAO;
    List<Data_Despertador> data_despertador;

    SharedPreferences.Editor editor;
    SharedPreferences pref;

    /**
     * Call this to (re)start polling. Cancelling first means repeated calls never leave two timers
     * running side by side. A cancelled Timer can't accept new tasks, so a new one is created. A
     * TimerTask that has already been scheduled can't be scheduled again, so initializeTimerTask
     * must build a fresh one before schedule reads the timerTask field.
     */
    public void startTimer() {

        timer.cancel();
        timer = new Timer();

        initializeTimerTask();

        // The first run comes after 3000 ms and then every 3000 ms. java.util.Timer.schedule with
        // a period is fixed-delay, so a slow run pushes later runs back rather than making them
        // bunch up.
        timer.schedule(timerTask, 3000, 3000);

    }

    /**
     * The system creates the service through this no-argument constructor; all setup happens in
     * onStartCommand and the timer task.
     */
    public MyService() {
    }



    /**
     * Only the started form of the service is used; any bind request ends in this exception
     * instead of returning a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Every path returns START_STICKY. If the process is killed, the system recreates the service
     * and calls this method again, which restarts the timer.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a START_STICKY restart the system can deliver a null intent. That case, and an
        // intent with no action, starts the timer without touching the keyguard.
        if (intent == null || intent.getAction() == null) {
            startTimer();
            return START_STICKY;
        }

        // Every command that carries an action turns off the lock screen through this lock.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock keyguardLock = keyguardManager.newKeyguardLock("IN");
        keyguardLock.disableKeyguard();

        // Every command with an action reaches this line; startTimer cancels the previous timer, so
        // one timer polls however many commands arrive.
        startTimer();
        return START_STICKY;
    }

    /**
     * Builds the task that startTimer schedules and stores it in timerTask; it does not schedule
     * anything itself. Calling it alone leaves the running Timer on its previous task.
     */
    public void initializeTimerTask() {


        timerTask = new TimerTask() {

            public void run() {
                counter++;
                // "HH:mm" gives a 24-hour, zero-padded time such as "07:05". The equality test
                // below therefore matches only when getHora returns exactly that form; "7:05" or
                // "07:05:00" never match.
                DateFormat dateFormat = new SimpleDateFormat("HH:mm");
                alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                intentr = new Intent(getApplicationContext(), AlarmReceiver.class);
                // A new DAO and a full reload of every alarm happen on each run. List positions
                // are the keys of alarmes_disparados, so deleting or reordering alarms shifts
                // which stored latch each alarm reads.
                despertadorDAO = new DespertadorDAO(getApplicationContext());
                data_despertador = despertadorDAO.obterTodos();
                // A single Date feeds both the time string and the weekday name, so the two can't
                // disagree when a run falls on the stroke of midnight.
                Date date = new Date();
                String strDate = dateFormat.format(date);
                // Full weekday name in Brazilian Portuguese whatever the device's language, e.g.
                // "quarta-feira". The branches below match Portuguese spellings, with and without
                // "-feira" and with and without accents.
                String day = new SimpleDateFormat("EEEE", new Locale("pt", "BR")).format(date);
                // Checks each alarm against the current weekday name and time, broadcasting "player" once per match
                for (int x = 0; x < data_despertador.size(); x++) {
                    // A missing entry, on the first run or for a new index, reads as false,
                    // because Boolean.TRUE.equals(null) is false.
                    is_alarm = Boolean.TRUE.equals(alarmes_disparados.get(x));
                    try {
                        Log.e("joao", "ok " + day + " - " + strDate + " --- " + data_despertador.get(x).getHora());
                        // Only one branch runs per call, chosen by day. Each branch checks that
                        // the alarm is active, then its flag for that weekday, then the time.
                        // Flags are compared with the text "true", so a null flag throws
                        // NullPointerException and lands in the catch below.
                        if (day.equals("segunda-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSegunda().equals("true")) {
                                    // Example: alarm "07:00", latch false. The first run within
                                    // 07:00 sends one broadcast and sets the latch to true. The
                                    // other runs in that minute skip it. The first run at 07:01
                                    // takes the else branch and clears the latch for the next
                                    // matching day.
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            // Sent through LocalBroadcastManager, so only
                                            // receivers registered inside this app's process for
                                            // the action "player" get it.
                                            Intent intent = new Intent("player");
                                            // The alarm's getVibrar value is passed through as the
                                            // "vibrate" extra without change, for the receiver to
                                            // read.
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("segunda")){
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSegunda().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("terca-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getTerca().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("terca")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getTerca().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("terça-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getTerca().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("terça")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getTerca().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("quarta-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getQuarta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("quarta")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getQuarta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("quinta-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getQuinta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("quinta")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                Log.e("passou", "passouxTTTT");
                                if (data_despertador.get(x).getQuinta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("sexta-feira")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSexta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("sexta")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSexta().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("sabado")) {
                            // Saturday and Sunday have no "-feira" form, so Saturday gets only an
                            // accented and an unaccented branch, and Sunday a single one.
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSabado().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("sábado")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getSabado().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        } else if (day.equals("domingo")) {
                            if (data_despertador.get(x).getIs_active().equals("true")) {
                                if (data_despertador.get(x).getDomingo().equals("true")) {
                                    if (strDate.equals(data_despertador.get(x).getHora())) {
                                        if (is_alarm == false) {
                                            Log.e("alarm", "dispara alarme");
                                            Intent intent = new Intent("player");
                                            intent.putExtra("vibrate", data_despertador.get(x).getVibrar());
                                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                                            is_alarm = true;
                                        }
                                    } else {
                                        is_alarm = false;
                                    }
                                }
                            }
                        }

                    }catch (Exception ex){
                        // Catching here keeps an exception from leaving run(); with
                        // java.util.Timer that would end the timer thread and stop all polling.
                        // The failing alarm is skipped for this run and the loop goes on to the
                        // next index.
                        Log.e("alarm", "alarme " + x + " ignorado", ex);
                    }
                    // Written after every alarm, even after an exception or when no branch
                    // matched. An inactive alarm, an unticked weekday, or a day name no branch
                    // matches leaves the latch as it was read.
                    alarmes_disparados.put(x, is_alarm);
                }

            }
        };
    }

    /**
     * Set by initializeTimerTask and read by startTimer; null until the first call to startTimer.
     */
    private TimerTask timerTask;

    /**
     * Called when the user removes the app's task. The restart intent has no action, so
     * onStartCommand only restarts the timer and leaves the keyguard alone.
     */
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        // Naming this package keeps the start intent from resolving to any other app's component.
        restartServiceIntent.setPackage(getPackageName());
        startService(restartServiceIntent);
        super.onTaskRemoved(rootIntent);
    }
}
