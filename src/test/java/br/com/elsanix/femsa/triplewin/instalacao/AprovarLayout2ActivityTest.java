/*
 * Tests step 2 of the layout approval for service 104, reached through passo2, which finishes step
 * 1 with no comment. The main test draws a signature with synthetic touch events and goes through
 * the storage permission request and the gallery pick for the term file. It then enters an e-mail,
 * confirms and finalizes. Finally it reads the service back from the server: situacao "5", the
 * e-mail, the term's exact bytes, and a PNG signature with a black pixel on the drawn stroke. The
 * other tests check the total formatted as currency and that nothing is sent without the
 * confirmation box.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.util.MyDrawView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The pt-rBR qualifier makes the total print as "R$ 1.385,00". Native graphics make the drawn
 * signature real pixels, which the server check reads back.
 */
@Config(qualifiers = "pt-rBR")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AprovarLayout2ActivityTest extends Lista {
    /** Service 104 through step 1 (Finalizar with no comment) to step 2. */
    private static AprovarLayout2Activity passo2() {
        AprovarLayout1Activity passo1 = abrir(PROSPECTOR, 0, "Padaria Pão Quente", AprovarLayout1Activity.class);
        click(passo1.findViewById(R.id.button_finalizar));
        return openNext(passo1, AprovarLayout2Activity.class);
    }

    /**
     * Dispatches straight to the drawing view, with down time and event time both set to now and
     * meta state 0.
     */
    private static void tocar(MyDrawView v, int acao, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, acao, x, y, 0));
    }

    @Test
    public void assinaAnexaEAprova() throws Exception {
        AprovarLayout2Activity tela = passo2();
        ViewGroup assinatura = tela.findViewById(R.id.assinatura);
        // The drawing view is taken as the last child of the assinatura container.
        MyDrawView desenho = (MyDrawView) assinatura.getChildAt(assinatura.getChildCount() - 1);
        tocar(desenho, MotionEvent.ACTION_DOWN, 20, 20);
        tocar(desenho, MotionEvent.ACTION_MOVE, 120, 90);
        tocar(desenho, MotionEvent.ACTION_UP, 200, 40);

        File foto = picture("termo.png");
        shadowOf(tela.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // READ_EXTERNAL_STORAGE is granted beforehand, so the request must list exactly
        // PERMISSIONS. After grantPermissions(), the second click and ok() lead to the gallery
        // intent that next(tela) returns.
        click(tela.findViewById(R.id.button_upload_email)); // asks for the two missing permissions first
        assertArrayEquals(PERMISSIONS, shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        grantPermissions();
        click(tela.findViewById(R.id.button_upload_email));
        ok();
        Intent galeria = next(tela);
        // a picture with no file path behind it isn't taken; one from Downloads is found by its path
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.nuvem/fotos/1")));
        assertEquals(View.GONE, tela.findViewById(R.id.textView_upload_email).getVisibility());
        shadowOf(tela).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(downloadsDocument(foto)));
        assertEquals(foto.getName(), text(tela, R.id.textView_upload_email));

        ((TextView) tela.findViewById(R.id.editText_aprovar_email)).setText("ana@paoquente.com.br");
        click(tela.findViewById(R.id.checkBox_aprovar_confirmacao));
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Parabéns.: Seus dados foram atualizados com sucesso!", alert());
        ok();
        assertEquals(InstalListaClientesActivity.class.getName(), next(tela).getComponent().getClassName());

        JSONObject s = server.servico("wws", "104");
        assertEquals("5", s.getString("situacao"));
        assertEquals("ana@paoquente.com.br", s.getString("email"));
        // The term is compared byte for byte with the picked file, so any change to the file on
        // its way to the server fails here.
        assertArrayEquals(Files.readAllBytes(foto.toPath()), download(s.getString("termo")));
        URLConnection png = new URL(s.getString("assinatura")).openConnection();
        assertEquals("image/png", png.getContentType());
        try (InputStream in = png.getInputStream()) {
            // (70,55) is the midpoint of that stroke: (20+120)/2 = 70 and (20+90)/2 = 55.
            // 0xff000000 is opaque black.
            assertEquals(0xff000000, ImageIO.read(in).getRGB(70, 55)); // on the stroke (20,20)-(120,90)
        }
    }

    @Test
    public void totalSomaQuantidadeVezesValorDosMateriaisQueridos() throws Exception {
        JSONObject cluster = server.servico("wws", "104").getJSONObject("cluster");
        // Worked total: 350.00 + 3 × 45.00 + 900.00 = 350 + 135 + 900 = 1385.00. The 4 given to
        // the optional row leaves it unchanged.
        cluster.getJSONArray("materiais_obrigatorios").getJSONObject(1).put("quantidade", "3");
        JSONArray opcionais = cluster.getJSONArray("materiais_nao_obrigatorios");
        opcionais.getJSONObject(1).put("quantidade", "4"); // 14, not wanted
        // 11: 1 x 350.00, 12: 3 x 45.00, 15: 1 x 900.00
        assertEquals("R$ 1.385,00", text(passo2(), R.id.textView_aprovar_valor_texto));
    }

    @Test
    public void semConfirmacaoNadaEEnviado() throws Exception {
        AprovarLayout2Activity tela = passo2();
        // Without the confirmation box, situacao stays at the "4" left by step 1 and assinatura
        // stays empty, so the signature is not sent either.
        click(tela.findViewById(R.id.button_finalizar));
        assertEquals("Atenção!: Você precisa aceitar a confirmação das informações para finalizar esta etapa. ", alert());
        assertEquals("4", server.servico("wws", "104").getString("situacao"));
        assertEquals("", server.servico("wws", "104").getString("assinatura"));
    }
}
