package br.com.dormelin;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

/**
 * The app's start: today's programme schedule, the two alarm services, the receiver of MyService's
 * "player" alarm and the button that opens the video stream.
 */
public class MainActivity extends AppCompatActivity {

    AlarmReceiver alarmReceiver = new AlarmReceiver();
    ServiceNoDelay mServiceNoDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Today's day as the adapter reads it: "1" Sunday to "7" Saturday.
        String dia = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        RecyclerView recyclerView = findViewById(R.id.recycler_programacao);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The schedule is read on the main thread inside onCreate, so a broken file stops the
        // activity from starting.
        recyclerView.setAdapter(new ProgramacaoAdapter(this, lerProgramacao(), dia));

        // The Context constructor takes the wake lock, released in onDestroy; the system builds
        // the running instance.
        mServiceNoDelay = new ServiceNoDelay(this);
        startService(new Intent(this, mServiceNoDelay.getClass()));
        // MyService must also cope with a null intent or an intent without this action;
        // DespertadorTest starts it both ways.
        startService(new Intent(this, MyService.class).setAction("despertador"));

        // This receiver only hears "player" while this activity lives. ServiceNoDelay's
        // AlarmManager alarm goes to the AlarmReceiver declared in the manifest.
        LocalBroadcastManager.getInstance(this).registerReceiver(alarmReceiver, new IntentFilter("player"));

        findViewById(R.id.button_video).setOnClickListener(v -> startActivity(new Intent(this, Video.class)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(alarmReceiver);
        mServiceNoDelay.wl.release();
        super.onDestroy();
    }

    /**
     * The schedule that ships with the app in res/raw/programacao.json.
     */
    private ArrayList<ProgramacaoItens> lerProgramacao() {
        ArrayList<ProgramacaoItens> itens = new ArrayList<>();
        try (InputStream in = getResources().openRawResource(R.raw.programacao)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token. An empty file makes next() throw NoSuchElementException out of
            // this method.
            JSONArray programas = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < programas.length(); i++) {
                JSONObject p = programas.getJSONObject(i);
                // getString throws JSONException when a key is absent, so every entry needs all
                // four keys.
                itens.add(new ProgramacaoItens(p.getString("PRO_NAME"), p.getString("PRG_INICIO"),
                        p.getString("LOC_NOME"), p.getString("LOC_FOTO")));
            }
        } catch (java.io.IOException | JSONException e) {
            // The file ships with the app, so a read or parse failure stops onCreate rather than
            // showing an empty list.
            throw new IllegalStateException(e);
        }
        return itens;
    }
}
