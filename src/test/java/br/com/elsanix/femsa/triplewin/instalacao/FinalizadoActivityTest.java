/*
 * Checks the read-only summary shown for services in other stages. icone reads which drawable
 * resource the status header was built from. textos joins one TextView per row, so a whole list is
 * compared as one string. Service 108 must show validated quantities, photo titles, the signature
 * and a term link that opens with ACTION_VIEW. Other rows show their own status icon and
 * quantities, with the term or the signature hidden. A slow signature server must not hold up the
 * screen.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.elsanix.femsa.triplewin.R;

import org.junit.Test;
import java.net.ServerSocket;
import org.robolectric.Robolectric;

public class FinalizadoActivityTest extends Lista {
    private static int icone(Activity tela) {
        // getCreatedFromResId is Robolectric's record of the resource id the drawable came from,
        // so icons are compared by id, not by pixels.
        return shadowOf(((ImageView) tela.findViewById(R.id.imageView_cabec_status)).getDrawable()).getCreatedFromResId();
    }

    /** Each row's text of that view, joined by "|" (the rows of a list, or of a row's photo list). */
    private static String textos(View lista, int id) {
        StringBuilder b = new StringBuilder();
        // The separator goes before every row but the first: three rows give "a|b|c" and an empty
        // list gives "".
        for (int i = 0; i < ((ViewGroup) lista).getChildCount(); i++)
            b.append(i > 0 ? "|" : "").append(((TextView) ((ViewGroup) lista).getChildAt(i).findViewById(id)).getText());
        return b.toString();
    }

    @Test
    public void concluidoMostraValidadosFotosAssinaturaETermo() throws Exception {
        // 12 was asked for twice and validated once
        server.servico("wws", "108").getJSONObject("cluster").getJSONArray("materiais_obrigatorios").getJSONObject(1).put("quantidade_valida", "1");
        FinalizadoActivity tela = abrir(PROSPECTOR, 0, "Supermercado Estrela", FinalizadoActivity.class);
        assertEquals(R.drawable.ic_concluido_verde, icone(tela));
        View lista = tela.findViewById(R.id.listView_lista);
        assertEquals("Placa de fachada|Adesivo de porta|Cardápio de parede", textos(lista, R.id.textView_finalizado_material));
        assertEquals("1|1|1", textos(lista, R.id.textView_finalizado_quantidade));
        // Each summary row holds its own listView_lista of photos, so it is looked up inside row
        // 0, not in the activity.
        View fotos = ((ViewGroup) lista).getChildAt(0).findViewById(R.id.listView_lista);
        assertEquals("ANTES|VALIDAÇÃO", textos(fotos, R.id.textView_finalizado_lista_titulo));
        ImageView assinatura = tela.findViewById(R.id.imageView_finalizado_assinatura);
        assertEquals(View.VISIBLE, assinatura.getVisibility());
        assertNotNull(assinatura.getDrawable());
        click(tela.findViewById(R.id.textView_finalizado_termo));
        Intent termo = next(tela);
        assertEquals(Intent.ACTION_VIEW, termo.getAction());
        assertEquals("https://app-server.example/arquivos/foto.png", termo.getDataString());
    }

    @Test
    public void iconeEQuantidadesPorEtapa() throws Exception {
        Activity lista = login(PROSPECTOR, "prosp123", InstalListaClientesActivity.class);
        FinalizadoActivity agendar = openRow(lista, "Restaurante Tempero Caseiro", FinalizadoActivity.class);
        assertEquals(R.drawable.ic_agendar_vermelho, icone(agendar));
        assertEquals("1|2|1", textos(agendar.findViewById(R.id.listView_lista), R.id.textView_finalizado_quantidade));
        assertEquals(View.GONE, agendar.findViewById(R.id.textView_finalizado_termo).getVisibility());
        FinalizadoActivity recusado = openRow(lista, "Pastelaria Tio Sam", FinalizadoActivity.class);
        assertEquals(R.drawable.ic_recusado_vermelho, icone(recusado));
        // The refused service lists a single row with quantity "0" and hides the signature.
        assertEquals("0", textos(recusado.findViewById(R.id.listView_lista), R.id.textView_finalizado_quantidade));
        assertEquals(View.GONE, recusado.findViewById(R.id.imageView_finalizado_assinatura).getVisibility());
    }

    @Test
    public void assinaturaLentaNaoPrendeATela() throws Exception {
        try (ServerSocket lento = slowServer()) {
            server.servico("wws", "108").put("assinatura", "http://127.0.0.1:" + lento.getLocalPort() + "/assinatura.png");
            Activity lista = login(PROSPECTOR, "prosp123", InstalListaClientesActivity.class);
            FinalizadoActivity tela = Robolectric.buildActivity(FinalizadoActivity.class, clickRow(lista, "Supermercado Estrela")).setup().get();
            assertFalse("the screen waited for the signature", lento.isClosed());
            // The header title is already filled while the signature download is still waiting on
            // the open socket.
            assertEquals("Supermercado Estrela", text(tela, R.id.textView_cabec_titulo));
        }
        // settle() runs the remaining queued work once the slow socket has been closed.
        settle();
    }
}
