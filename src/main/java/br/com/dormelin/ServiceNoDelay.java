/*
 * Runs a started service that, every three seconds on a Timer thread, reloads all stored alarms
 * through DespertadorDAO. For each active alarm whose weekday flag and HH:mm time match now, it
 * sets an AlarmManager wakeup that broadcasts to AlarmReceiver about three seconds later, with
 * that alarm's vibrate value. onStartCommand calls startTimer, which stops any earlier Timer,
 * builds a fresh TimerTask through initializeTimerTask and schedules it; onDestroy sends a
 * broadcast and then stops the Timer. The ultimo_disparo map lives as long as the service object
 * and keeps each alarm to one scheduling per calendar minute.
 */
package br.com.dormelin;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Apart from the Timer objects, the fields are filled either by the Context constructor or anew by
 * each tick, so they hold the latest tick's objects rather than per-alarm state.
 */
public class ServiceNoDelay extends Service {

    /**
     * Counts timer ticks since this service object was created; startTimer does not reset it.
     */
    public int counter = 0;
    /**
     * At most one Timer is kept here: startTimer cancels and replaces it, and stoptimertask
     * cancels it and sets it to null.
     */
    private Timer timer;
    /**
     * Rebuilt by initializeTimerTask before each schedule call, because a TimerTask that has been
     * scheduled once cannot be scheduled again.
     */
    private TimerTask timerTask;
    /**
     * Used as the tag of the wake lock created in the Context constructor.
     */
    String TAG = "wakes";
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Partial wake lock, acquired in the Context constructor, that keeps the CPU running while the
     * screen may be off.
     */
    PowerManager.WakeLock wl;
    /**
     * Both are overwritten on every tick; pendingIntent holds the last one built.
     */
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    DespertadorDAO despertadorDAO;
    /**
     * Replaced by a full reload from the DAO on each tick, so added or edited alarms are seen
     * within about three seconds; a position in this list is also the key into ultimo_disparo.
     */
    List<Data_Despertador> data_despertador;
    /**
     * intentr is a new explicit Intent for AlarmReceiver on each tick and carries only the vibrate
     * extra of the last matched alarm.
     */
    Intent intentr, getAlarmed;
    /**
     * For each alarm, by its place in the list, the date and minute it was last scheduled, so the
     * about 20 ticks of its minute schedule it once.
     */
    Map<Integer, String> ultimo_disparo = new HashMap<>();

    /**
     * Android creates services through this no-argument constructor; it leaves context, wl, pref
     * and editor unset.
     */
    public ServiceNoDelay() {
    }

    /**
     * Sets up a partial wake lock and the default shared preferences from the given Context; it
     * does not start the timer, which only onStartCommand or a direct startTimer call does.
     */
    public ServiceNoDelay(Context context) {
        super();
        this.context = context;
        Log.i("HERE", "here service created!");

        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);
        // acquire with no timeout holds the lock until it is released.
        wl.acquire();

        pref = PreferenceManager.getDefaultSharedPreferences( this.context);
        editor = pref.edit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only through start commands.
        return null;
    }

    /**
     * Every start command calls startTimer, which cancels the Timer of an earlier start first, so
     * one Timer ticks however often the service is started.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        startTimer();
        // START_STICKY asks the system to recreate the service after killing it and to call
        // onStartCommand again, possibly with a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        // The broadcast goes out before the timer is stopped; it reaches only receivers registered
        // for exactly this action string.
        Intent broadcastIntent = new Intent("ac.in.ActivityRecognition.RestartSensor");
        sendBroadcast(broadcastIntent);
        // Without this the Timer's thread would keep ticking and scheduling alarms after the
        // service is destroyed.
        stoptimertask();
    }

    public void startTimer() {

        // Cancelling first keeps two Timers from ticking side by side and scheduling each alarm
        // twice.
        stoptimertask();
        timer = new Timer();
        initializeTimerTask();
        // The first run comes after 3000 ms, then runs repeat 3000 ms after the previous one
        // started (fixed delay), so a slow tick pushes later ticks back rather than bunching them
        // up.
        timer.schedule(timerTask, 3000, 3*1000);
    }

    public void initializeTimerTask() {
        // Every tick: reload the alarms and fire the ones matching the current weekday and time
        timerTask = new TimerTask() {
            public void run() {

                    counter++;

                    // HH:mm is 24-hour and zero-padded, so 7:05 pm becomes 19:05; getHora must be
                    // stored in exactly this form or the alarm never matches.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
                    intentr = new Intent(getApplicationContext(),
                            AlarmReceiver.class);

                    // Each tick makes a new DAO and loads every alarm, on the Timer's own thread,
                    // not the main thread; with an empty list the loop body never runs and nothing
                    // is scheduled.
                    despertadorDAO = new DespertadorDAO(getApplicationContext());
                    data_despertador = despertadorDAO.obterTodos();

                    Date date = new Date();
                    // currentTime and minuto come from the same Date, so the compared time and the
                    // minute key agree even when a tick falls on a minute boundary; minuto adds
                    // day, month and year so the same HH:mm on another day is a new key.
                    String currentTime = sdf.format(date);
                    String minuto = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(date);

                    // The weekday name is always taken in Brazilian Portuguese, whatever the
                    // device's language, since the comparisons below match Portuguese names.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE", new Locale("pt", "BR"));

                    String dia_semana = dateFormat.format(date);
                    Log.e("tester", "ok");

                    // Any exception thrown inside this block, including from a null getter result,
                    // is logged and skips that alarm; the others are still checked.
                    for (int iii = 0; iii < data_despertador.size(); iii++) {
                        try {

                            Log.e("tester", "ok " + currentTime);
                            // The else chain compares dia_semana with two spellings per weekday,
                            // four for terca, and runs the first branch that is equal. Each branch
                            // reads the flag getter of its own day, getSegunda for segunda,
                            // getTerca for terca, and so on. Since dia_semana is fixed for the
                            // tick, at most one branch runs per alarm.
                            if (dia_semana.equals("segunda-feira")) {
                                if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSegunda().equals("true")) {
                                    // Order matters: the time test comes first, so put runs only
                                    // in the matching minute. put stores minuto and returns the
                                    // value held before for this position; if that equals minuto,
                                    // the alarm was already scheduled this minute and is skipped.
                                    // At 07:30 the first tick gets null back and schedules, the
                                    // later ticks of 07:30 get the same string back and skip, and
                                    // at 07:31 the time no longer matches.
                                    if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                        // The extra goes on the one shared intentr, so when two
                                        // alarms match on the same tick the vibrate value of the
                                        // later one is what gets sent.
                                        intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                        // Request code 0 with the same Intent yields an equal
                                        // PendingIntent on every match, with this alarm's extras,
                                        // so a second alarm of the same minute replaces the
                                        // pending one rather than adding another.
                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                        // ELAPSED_REALTIME_WAKEUP counts time since boot, sleep
                                        // included, and wakes the device; set is inexact from API
                                        // 19 on, so delivery can come somewhat later than 3000 ms.
                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000,pendingIntent);

                                    }
                                }
                            } else {
                            // Same test as the segunda-feira branch, for the shorter spelling.
                            if (dia_semana.equals("segunda")) {
                                if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSegunda().equals("true")) {
                                    if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                        intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000,pendingIntent);

                                    }
                                }
                            } else {
                                // terca is tried four ways: without and with the cedilla, each
                                // with and without -feira; all four read getTerca.
                                if (dia_semana.equals("terca-feira")) {
                                    if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getTerca().equals("true")) {
                                        if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                            intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000,pendingIntent);

                                        }
                                    }
                                } else {
                                    if (dia_semana.equals("terca")) {
                                        if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getTerca().equals("true")) {
                                            if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                            }
                                        }
                                    } else {
                                        if (dia_semana.equals("terça-feira")) {
                                            if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getTerca().equals("true")) {
                                                if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                    intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                }
                                            }
                                        } else {
                                            if (dia_semana.equals("terça")) {
                                                if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getTerca().equals("true")) {
                                                    if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                        intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                    }
                                                }
                                            } else {

                                                // On this day is_active, hora and currentTime are
                                                // logged for every alarm before the active check, so
                                                // inactive alarms are logged too.
                                                if (dia_semana.equals("quarta-feira")) {
                                                    Log.e("data_despertador",data_despertador.get(iii).getIs_active()+"x");
                                                    Log.e("data_despertador",data_despertador.get(iii).getHora()+"x");
                                                    Log.e("data_despertador",currentTime+"x");
                                                    if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getQuarta().equals("true")) {
                                                        if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                            intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                        }
                                                    }
                                                } else {
                                                    // Same logging and test as the quarta-feira branch,
                                                    // for the shorter spelling.
                                                    if (dia_semana.equals("quarta")) {
                                                        Log.e("data_despertador",data_despertador.get(iii).getIs_active()+"");
                                                        Log.e("data_despertador",data_despertador.get(iii).getHora()+"");
                                                        Log.e("data_despertador",currentTime+"");
                                                        if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getQuarta().equals("true")) {
                                                            if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                            }
                                                        }
                                                    } else {
                                                        // Same rule as the other days, split into two ifs;
                                                        // the log between them runs for every active alarm,
                                                        // whatever its quinta flag.
                                                        if (dia_semana.equals("quinta-feira")) {
                                                            if (data_despertador.get(iii).getIs_active().equals("true")) {
                                                                Log.e("passou", "passouxTTTT");
                                                                if (data_despertador.get(iii).getQuinta().equals("true")) {
                                                                    if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                        intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // Same split test as the quinta-feira branch, for
                                                            // the shorter spelling.
                                                            if (dia_semana.equals("quinta")) {
                                                                if (data_despertador.get(iii).getIs_active().equals("true")) {
                                                                    Log.e("passou", "passouxTTTT");
                                                                    if (data_despertador.get(iii).getQuinta().equals("true")) {
                                                                        if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                            intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                // sexta is tried with -feira here and without it in
                                                                // the next branch; both read getSexta.
                                                                if (dia_semana.equals("sexta-feira")) {
                                                                    if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSexta().equals("true")) {
                                                                        if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                            intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                                        }
                                                                    }
                                                                } else {
                                                                    if (dia_semana.equals("sexta")) {
                                                                        if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSexta().equals("true")) {
                                                                            if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                                intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                                pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                                            }
                                                                        }
                                                                    } else {
                                                                        // sabado is tried without and then with the accent;
                                                                        // both read getSabado.
                                                                        if (dia_semana.equals("sabado")) {
                                                                            if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSabado().equals("true")) {
                                                                                if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                                    intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                                                }
                                                                            }
                                                                        } else {
                                                                            if (dia_semana.equals("sábado")) {
                                                                                if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getSabado().equals("true")) {
                                                                                    if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                                        intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                                        pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                                                    }
                                                                                }
                                                                            } else {
                                                                                // Last test of the chain; it has no else, so any
                                                                                // other dia_semana value schedules nothing on this
                                                                                // tick.
                                                                                if (dia_semana.equals("domingo")) {
                                                                                    if (data_despertador.get(iii).getIs_active().equals("true") && data_despertador.get(iii).getDomingo().equals("true")) {
                                                                                        if (currentTime.equals(data_despertador.get(iii).getHora()) && !minuto.equals(ultimo_disparo.put(iii, minuto))) {

                                                                                            intentr.putExtra("vibrate", data_despertador.get(iii).getVibrar());

                                                                                            pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intentr, PendingIntent.FLAG_UPDATE_CURRENT);
                                                                                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 3000, pendingIntent);

                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        }catch(Exception e){
                            // The logged index is the alarm's list position, which is also its key
                            // in ultimo_disparo.
                            Log.e("tester", "alarme " + iii + " ignorado", e);
                        }
                    }
            }
        };
    }

    /**
     * Can be called when no Timer exists; cancel stops future ticks but lets a tick that is
     * already running finish.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            // Setting null lets the check above skip a second cancel, and startTimer always makes
            // a new Timer because a cancelled one cannot schedule again.
            timer = null;
        }
    }



}
