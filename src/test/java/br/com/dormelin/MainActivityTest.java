/*
 * Robolectric tests of the screens. They cover MainActivity's schedule list and video button, the
 * alarm going off through both services MainActivity starts, ProgramacaoAdapter's highlight of the
 * current programme, and the Video activity's player. Each test starts from
 * DespertadorTest.setUpDispositivo, so weekdays are named in pt-BR and LocalBroadcastManager
 * belongs to the test's application.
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
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        DespertadorTest.setUpDispositivo();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void mostraAProgramacaoDoArquivo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        RecyclerView lista = activity.findViewById(R.id.recycler_programacao);
        // The expected five entries and first name come from res/raw/programacao.json.
        // findViewHolderForAdapterPosition gives null for a row not yet laid out, and setup() has
        // run the layout.
        assertEquals(5, lista.getAdapter().getItemCount());
        ProgramacaoAdapter.ProgramacaoViewHolder primeira = (ProgramacaoAdapter.ProgramacaoViewHolder) lista.findViewHolderForAdapterPosition(0);
        assertEquals("Bom Dia Dormelin", primeira.programacao.getText().toString());
    }

    @Test
    public void botaoAbreOVideo() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.button_video).performClick();

        assertEquals(Video.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmeDeHojeTocaPorCadaServicoQueAAppComeca() throws Exception {
        DespertadorTest.esperarComecoDoMinuto();
        DespertadorTest.guardar(app, 0, "true", true, "true");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() ran onCreate, which queued both startService calls. This builds and starts the
        // two services from that queue.
        List<Service> servicos = DespertadorTest.iniciarServicos(app);

        DespertadorTest.esperarTick(3500);

        // MyService's "player" reached MainActivity's AlarmReceiver.
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(Video.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Within the first 3.5 s Video must start only once. That leaves the queue empty for the
        // check after the AlarmManager alarm fires.
        assertNull(shadowOf(app).getNextStartedActivity());
        // ServiceNoDelay's alarm goes off in the manifest's AlarmReceiver.
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarmManager.fireAlarm(alarmManager.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Video.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        for (Service servicoIniciado : servicos) {
            servicoIniciado.onDestroy();
        }
        main.destroy();
        // After onDestroy of the services and of MainActivity, the most recently created wake lock
        // must be released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private List<ProgramacaoAdapter.ProgramacaoViewHolder> ligar(String dia, String hoje) {
        ArrayList<ProgramacaoItens> itens = new ArrayList<>();
        itens.add(new ProgramacaoItens("Bom Dia Dormelin", "06:00", "João Silva", "android.resource://br.com.dormelin/drawable/locutor"));
        itens.add(new ProgramacaoItens("Manhã Sertaneja", "09:00", "Maria Souza", "android.resource://br.com.dormelin/drawable/locutor"));
        ProgramacaoAdapter adapter = new ProgramacaoAdapter(app, itens, dia);
        // Written after construction, so binding uses the day name this test chose.
        adapter.day = hoje;
        List<ProgramacaoAdapter.ProgramacaoViewHolder> linhas = new ArrayList<>();
        for (int i = 0; i < itens.size(); i++) {
            // A bare FrameLayout serves as parent with viewType 0. Each item gets its own holder,
            // so no binding overwrites another.
            ProgramacaoAdapter.ProgramacaoViewHolder linha = adapter.onCreateViewHolder(new FrameLayout(app), 0);
            adapter.onBindViewHolder(linha, i);
            linhas.add(linha);
        }
        return linhas;
    }

    @Test
    public void adapterMarcaSoOProgramaAtualDaListaDeHoje() throws Exception {
        // Today is a Friday, then a Saturday, as SimpleDateFormat names them.
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        // EEEE gives the full weekday name in the default locale, pt-BR here.
        String sexta = new SimpleDateFormat("EEEE").format(formato.parse("2026-12-11"));
        String sabado = new SimpleDateFormat("EEEE").format(formato.parse("2026-12-12"));
        // commit writes synchronously, so the value is in place before any binding reads it.
        // "09:00" matches the second item's start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("CURRENT_PROGRAMATION_START_TIME", "09:00").commit();

        List<ProgramacaoAdapter.ProgramacaoViewHolder> linhas = ligar("6", sexta);
        assertEquals("Manhã Sertaneja", linhas.get(1).programacao.getText().toString());
        assertEquals("Maria Souza", linhas.get(1).locutor.getText().toString());
        assertEquals("09:00", linhas.get(1).inicio.getText().toString());
        assertNull(linhas.get(0).bg.getBackground());
        // Only the row whose start equals the stored time is expected to be highlighted, when dia
        // "6" agrees with a Friday name. The first row gets no background at all.
        assertEquals(app.getResources().getColor(R.color.verd), ((ColorDrawable) linhas.get(1).bg.getBackground()).getColor());

        // With dia "7" and a Saturday name the same row is highlighted. "7" with the Friday name
        // leaves every row plain, so dia and day must agree.
        assertTrue(ligar("7", sabado).get(1).bg.getBackground() instanceof ColorDrawable);
        for (ProgramacaoAdapter.ProgramacaoViewHolder linha : ligar("7", sexta)) {
            assertNull(linha.bg.getBackground());
        }
    }

    @Test
    public void videoCarregaOPlayerComLinkVideoEFechaAoPausar() {
        ActivityController<Video> controller = Robolectric.buildActivity(Video.class).setup();
        WebView webView = controller.get().findViewById(R.id.webview);

        // The loaded URL is the player address followed by the LINK_VIDEO string resource, and
        // JavaScript must be on.
        assertEquals("https://tv.streamhost.example/player/" + app.getString(R.string.LINK_VIDEO), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Pausing alone is expected to finish the activity.
        controller.pause();
        assertTrue(controller.get().isFinishing());
    }
}
