/*
 * Shows the installation services returned by the server as a list that the user narrows with
 * stage buttons and a text search, and opens a detail screen for a tapped service. load() posts
 * the stored key to the role-specific data endpoint and keeps the parsed reply in jObject. list()
 * rebuilds both list containers from that cached object using the shared filtro, etapa and busca
 * fields, so filter and search changes need no network request. Tapping a row calls editarServico,
 * which fetches the service, saves the raw reply under "json" in the "UserInfo" preferences and
 * starts an activity chosen by the "cli" role and the item's situacao. A revisit modal sends the
 * typed matricula to buscaServico, and onResume calls load(), so the list is fetched again
 * whenever the screen returns to the front.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.elsanix.femsa.triplewin.MainActivity;
import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the drawer's item listener, so drawer menu taps arrive in onNavigationItemSelected
 * on this same instance.
 */
public class InstalListaClientesActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Last reply parsed by load(), including a reply whose status is false, since it is assigned
     * before the status is checked. It stays null until the first parse succeeds, and list() shows
     * nothing while it is null or has no "servicos" array.
     */
    private JSONObject jObject;
    /**
     * Stage filter read by list(). 0 keeps every situacao and also fills the concluded section;
     * any other value is compared as text with each item's "situacao", so filtro 5 matches "5".
     * The buttons set 0, 1, 2, 3, 4, 5, 6 or 10, and 10 also makes editarServico use the revisit
     * endpoint.
     */
    private Integer filtro = 0;
    private Integer etapa = 0;
    /**
     * Search text from the search box. An empty string turns the text test off; otherwise an item
     * passes when its nome, its matricula or its joined address contains this text, ignoring case.
     */
    private String busca = "";

    /**
     * Wires the toolbar, the drawer, the stage buttons, the search box, the revisit modal and
     * pull-to-refresh. It requests no data itself, because onResume, which follows onCreate, calls
     * load().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_i_listaclientes);

        // Installs a thread policy that permits everything, so StrictMode reports nothing when
        // disk or network work runs on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The "UserInfo" preferences supply the "cli" role used to build endpoint names and to
        // pick which items and screens apply, and the "key" sent with every request.
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toggle ties the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match whether the drawer is currently open.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // All nine stage buttons follow one pattern: the tapped button gets a white background and
        // its "preto" icon, the other eight get a transparent background and their "vermelho"
        // icon, the title changes, filtro (and for three buttons etapa) is set, and list() redraws
        // from the cached jObject.
        final ImageView imageView_todos = findViewById(R.id.imageView_todos);
        final ImageView imageView_briefing = findViewById(R.id.imageView_briefing);
        final ImageView imageView_visitatecnica = findViewById(R.id.imageView_visitatecnica);
        final ImageView imageView_layout = findViewById(R.id.imageView_layout);
        final ImageView imageView_aprovalayout = findViewById(R.id.imageView_aprovalayout);
        final ImageView imageView_agendarinstalacao = findViewById(R.id.imageView_agendarinstalacao);
        final ImageView imageView_instalar = findViewById(R.id.imageView_instalar);
        final ImageView imageView_validar = findViewById(R.id.imageView_validar);
        final ImageView imageView_revisitar = findViewById(R.id.imageView_revisitar);
        final TextView textView_lista_titulo = findViewById(R.id.textView_lista_titulo);
        final ImageView imageView_lista_adicionar = findViewById(R.id.imageView_lista_adicionar);

        // The title and the search box take turns in the same spot; the search button's handler
        // decides which to show by reading this visibility.
        textView_lista_titulo.setVisibility(View.VISIBLE);

        // Resets both filtro and etapa to 0, which is also the state right after onCreate, so this
        // shows every stage plus the concluded section.
        imageView_todos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_todos.setImageResource(R.drawable.ic_todos_preto);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                // The add button belongs to the revisit view: only the revisitar handler makes it
                // visible, and every other stage handler hides it again.
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Clientes");
                filtro = 0;
                etapa = 0;
                list();
            }
        });

        // The fornecedor role does not get the briefing and revisit buttons. Their listeners are
        // still attached below, but a hidden view receives no taps.
        if (settings.getString("cli", "").equals("fornecedor")) {
            imageView_briefing.setVisibility(View.GONE);
            imageView_revisitar.setVisibility(View.GONE);
        }

        // filtro 1 keeps situacao "1" items, but list() shows those only for the prospector role,
        // so for other roles this view stays empty.
        imageView_briefing.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_preto);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Briefing");
                filtro = 1;
                list();
            }
        });

        // filtro 2 keeps situacao "2" items, and list() puts a date header above each run of items
        // that share the same "data" value.
        imageView_visitatecnica.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_preto);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Visita Técnica");
                filtro = 2;
                list();
            }
        });

        // filtro 3 keeps situacao "3" items, which list() always shows when they match the search.
        imageView_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_layout.setImageResource(R.drawable.ic_layout_preto);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Criação de Layout");
                filtro = 3;
                list();
            }
        });

        // filtro 4 keeps situacao "4" items, which list() always shows when they match the search.
        imageView_aprovalayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_preto);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Aprovação de Layout");
                filtro = 4;
                list();
            }
        });

        // filtro 5 with etapa 1 lists situacao "5" items for which checkAgenda is false, meaning
        // no entry in "agenda_instalacao" has a non-empty "periodo".
        imageView_agendarinstalacao.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_preto);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Agendar Instalação");
                filtro = 5;
                etapa = 1;
                list();
            }
        });

        // Same filtro as agendar, but etapa 2 keeps only the situacao "5" items that checkAgenda
        // accepts, and list() adds date headers to this view.
        imageView_instalar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_preto);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Instalação");
                filtro = 5;
                etapa = 2;
                list();
            }
        });

        // filtro 6 keeps situacao "6" items, which list() always shows when they match the search.
        imageView_validar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_validar.setImageResource(R.drawable.ic_validar_preto);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_vermelho);
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Validação");
                filtro = 6;
                list();
            }
        });

        // filtro 10 shows situacao "10" items (for prospector only), reveals the add button that
        // opens the revisit modal, and sends taps on rows to the revisit endpoint in
        // editarServico.
        imageView_revisitar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                imageView_todos.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_briefing.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_briefing.setImageResource(R.drawable.ic_briefing_vermelho);
                imageView_visitatecnica.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_visitatecnica.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                imageView_layout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_layout.setImageResource(R.drawable.ic_layout_vermelho);
                imageView_aprovalayout.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_aprovalayout.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                imageView_agendarinstalacao.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_agendarinstalacao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#00000000"));
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);
                imageView_revisitar.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_revisitar.setImageResource(R.drawable.ic_revisitar_preto);
                imageView_lista_adicionar.setVisibility(View.VISIBLE);
                textView_lista_titulo.setText("Revisitas");
                filtro = 10;
                list();
            }
        });

        // Hidden at start; the search button below swaps it in place of the title.
        final EditText editText_lista_busca = findViewById(R.id.editText_lista_busca);
        editText_lista_busca.setVisibility(View.GONE);

        // Each tap flips between title and search box. The field is made focusable only while it
        // is visible, and toggleSoftInput opens or closes the keyboard to match. Hiding the box
        // does not clear busca, so the list stays filtered by the last text typed.
        ImageView imageView_lista_busca = findViewById(R.id.imageView_lista_busca);
        imageView_lista_busca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (textView_lista_titulo.getVisibility() == View.VISIBLE) {
                    textView_lista_titulo.setVisibility(View.INVISIBLE);
                    editText_lista_busca.setVisibility(View.VISIBLE);
                    editText_lista_busca.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    textView_lista_titulo.setVisibility(View.VISIBLE);
                    editText_lista_busca.setVisibility(View.GONE);
                    editText_lista_busca.setFocusableInTouchMode(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                }
            }
        });

        // Every change to the text stores it in busca and redraws the list from the cached
        // jObject, so searching sends no request.
        editText_lista_busca.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                busca = editText_lista_busca.getText().toString();
                list();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // The modal overlay and its inner panel; the overlay's visibility is also checked by
        // onBackPressed.
        final ConstraintLayout constraintLayout_modal_revisitas = findViewById(R.id.constraintLayout_modal_revisitas);
        final ConstraintLayout constraintLayout_modal_revisitas_fundo = findViewById(R.id.constraintLayout_modal_revisitas_fundo);

        // Opens the modal. A tap on the overlay closes it, and the empty listener on the inner
        // panel makes that panel consume its own taps, so touches on the panel do not reach the
        // overlay and close it. The listeners are set again on each open.
        imageView_lista_adicionar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                constraintLayout_modal_revisitas.setVisibility(View.VISIBLE);
                constraintLayout_modal_revisitas.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        constraintLayout_modal_revisitas.setVisibility(View.GONE);
                    }
                });
                constraintLayout_modal_revisitas_fundo.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
            }
        });

        // Asks the server about the typed matricula once the text is longer than 4 characters.
        // Typing "12345" sends the first request and each further change sends another; clearing
        // the field sends none.
        EditText editText_modal_revisitas_matricula = findViewById(R.id.editText_modal_revisitas_matricula);
        editText_modal_revisitas_matricula.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 4) {
                    buscaServico(s.toString());
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Pull-to-refresh fetches the list again. load() returns at once because the request runs
        // in the background, so the spinner is stopped right away and load's progress dialog shows
        // the wait instead.
        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
               load();
               swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Runs after onCreate and whenever the user comes back from a detail screen, so the list
     * reflects changes made there.
     */
    protected void onResume() {
        super.onResume();
        load();
    }

    /**
     * Back closes things in order: an open drawer first, then a visible revisit modal, and only
     * after that leaves the screen.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            ConstraintLayout constraintLayout_modal_revisitas = findViewById(R.id.constraintLayout_modal_revisitas);
            if (constraintLayout_modal_revisitas.getVisibility() == View.VISIBLE) {
                constraintLayout_modal_revisitas.setVisibility(View.GONE);
            } else {
                // With no fragment on the back stack, back goes to MainActivity with acao "sair"
                // instead of simply finishing this activity.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    Intent itmain = new Intent(InstalListaClientesActivity.this, MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                    // MainActivity in the task, this one included, and brings that instance to the
                    // front.
                    itmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    itmain.putExtra("acao", "sair");
                    startActivityForResult(itmain, 0);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Routes drawer items through MainActivity with an "acao" extra. Whatever the item, the drawer
     * is closed and true is returned so the item counts as handled.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_sair) {
            // Logout blanks the stored "usu", "sen" and "aut" values; "key" and "cli" are left as
            // they are.
            SharedPreferences sharedPrefs = getSharedPreferences("UserInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("usu", "");
            editor.putString("sen", "");
            editor.putString("aut", "");
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so MainActivity sees the blank values when it reads them.
            editor.apply();
            Intent itmain = new Intent(InstalListaClientesActivity.this, MainActivity.class);
            itmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itmain.putExtra("acao", "logout");
            startActivityForResult(itmain, 0);
        } else if (id == R.id.nav_manutencao) {
            Intent itmain = new Intent(InstalListaClientesActivity.this, MainActivity.class);
            itmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itmain.putExtra("acao", "manutencao");
            startActivityForResult(itmain, 0);
        } else if (id == R.id.nav_instalacao) {
            Intent itmain = new Intent(InstalListaClientesActivity.this, MainActivity.class);
            itmain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            itmain.putExtra("acao", "instalacao");
            startActivityForResult(itmain, 0);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Rebuilds the screen from jObject's "servicos" array in server order. The first pass fills
     * the main list using filtro, etapa, the role and busca; when filtro is 0 a second pass fills
     * the concluded list with situacao "7" and "8" items. The same jObject item is handed to each
     * row's handlers.
     */
    private void list() {
        LinearLayout listView_lista = findViewById(R.id.listView_lista);
        // Both containers are emptied first because list() runs again after every filter tap,
        // keystroke and load; without this each call would append another copy of the rows.
        if (listView_lista.getChildCount() > 0) {
            listView_lista.removeAllViews();
        }
        LinearLayout listView_lista2 = findViewById(R.id.listView_lista2);
        if (listView_lista2.getChildCount() > 0) {
            listView_lista2.removeAllViews();
        }
        // With no data yet, or a reply lacking "servicos", the containers stay empty and the
        // concluded section keeps its current visibility.
        if (jObject != null && jObject.has("servicos")) {
            try {
                JSONArray jArray = jObject.getJSONArray("servicos");
                Integer len = jArray.length();
                // strdata remembers the "data" of the last header added. It starts as "", so the
                // first item that qualifies for a header gets one unless its own "data" is "".
                String strdata = "";
                for (int i = 0; i < len; i++) {
                    final JSONObject jsonObject_item = (JSONObject) jArray.get(i);
                    // The address test joins rua, numero, bairro and cidade with single spaces, so
                    // with rua "Rua A", numero "10" and bairro "Centro" the search "a 10 cen"
                    // matches. getString throws when a key is missing, which stops the whole
                    // rebuild at that item.
                    if (busca.equals("") || (jsonObject_item.getString("nome").toLowerCase().contains(busca.toLowerCase()) || jsonObject_item.getString("matricula").toLowerCase().contains(busca.toLowerCase()) || (jsonObject_item.getString("rua") + " " + jsonObject_item.getString("numero") + " " + jsonObject_item.getString("bairro") + " " + jsonObject_item.getString("cidade")).toLowerCase().contains(busca.toLowerCase()))) {
                        // filtro.toString() turns the Integer into text, so filtro 10 matches "10"
                        // but not "1".
                        if (filtro == 0 || jsonObject_item.getString("situacao").equals(filtro.toString())) {
                            SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            // Which situacao values may appear: "1" for prospector only; "2", "3",
                            // "4" and "6" always; "5" under filtro 0, or with etapa 1 and no
                            // agenda period, or with etapa 2 and an agenda period; "10" for
                            // prospector under filtro 10 only. "7" and "8" never pass and go to
                            // the concluded list instead.
                            if ((jsonObject_item.getString("situacao").equals("1") && settings.getString("cli", "").equals("prospector")) ||
                                    jsonObject_item.getString("situacao").equals("2") ||
                                    jsonObject_item.getString("situacao").equals("3") ||
                                    jsonObject_item.getString("situacao").equals("4") ||
                                    (jsonObject_item.getString("situacao").equals("5") && etapa == 1 && !checkAgenda(jsonObject_item)) ||
                                    (jsonObject_item.getString("situacao").equals("5") && filtro == 0) ||
                                    (jsonObject_item.getString("situacao").equals("5") && etapa == 2 && checkAgenda(jsonObject_item)) ||
                                    (jsonObject_item.getString("situacao").equals("5") && filtro == 0) ||
                                    jsonObject_item.getString("situacao").equals("6") ||
                                    (jsonObject_item.getString("situacao").equals("10") && settings.getString("cli", "").equals("prospector") && filtro == 10)) {
                                // cabeçalho de data sempre que a data muda em relação ao item anterior
                                if (((filtro == 0 && jsonObject_item.getString("situacao").equals("2")) ||
                                        (filtro == 0 && jsonObject_item.getString("situacao").equals("5") && etapa == 2) ||
                                        filtro == 2 ||
                                        filtro == 10 ||
                                        (filtro == 5 && etapa == 2)) && !jsonObject_item.getString("data").equals(strdata)) {
                                    // Headers go into the visit, revisit and installing views and
                                    // above situacao "2" items in the full view. For consecutive
                                    // qualifying items with data A, A, B the list gets header A,
                                    // two rows, header B, one row; an unsorted sequence A, B, A
                                    // gets three headers.
                                    final View viewData = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_data, listView_lista, false);
                                    final TextView textView_lista_data = viewData.findViewById(R.id.textView_lista_data);
                                    textView_lista_data.setText(jsonObject_item.getString("data"));
                                    listView_lista.addView(viewData);
                                    strdata = jsonObject_item.getString("data");
                                }

                                // Inflating with the parent but attachToRoot false gives the row
                                // the container's layout parameters while leaving the adding to
                                // addView once the row is filled in.
                                View listaclientes_item = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_item, listView_lista, false);
                                ImageView imageView_lista_bloco1_icone = listaclientes_item.findViewById(R.id.imageView_lista_bloco1_icone);
                                // The icon follows situacao. A "5" item shown under filtro 0 has
                                // etapa 0, which matches neither branch, so it keeps the layout's
                                // default icon.
                                if (jsonObject_item.getString("situacao").equals("1")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_briefing_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("2")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_visitatecnica_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("3")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_layout_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("4")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_aprovalayout_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("5")) {
                                    if (etapa == 1) {
                                        imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_agendar_vermelho);
                                    } else if (etapa == 2) {
                                        imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_instalar_vermelho);
                                    }
                                } else if (jsonObject_item.getString("situacao").equals("6")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_validar_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("7")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_concluido_verde);
                                } else if (jsonObject_item.getString("situacao").equals("8")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_recusado_vermelho);
                                } else if (jsonObject_item.getString("situacao").equals("10")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_revisitar_vermelho);
                                }
                                TextView textView_lista_label_titulo = listaclientes_item.findViewById(R.id.textView_lista_label_titulo);
                                textView_lista_label_titulo.setText(jsonObject_item.getString("nome"));
                                TextView textView_lista_label_codigo = listaclientes_item.findViewById(R.id.textView_lista_label_codigo);
                                textView_lista_label_codigo.setText(jsonObject_item.getString("matricula"));
                                TextView textView_lista_label_endereco1 = listaclientes_item.findViewById(R.id.textView_lista_label_endereco1);
                                // The first line shows canal and subcanal in doubly reduced text,
                                // then a line break and the street with its number; the second
                                // text view shows bairro/cidade.
                                textView_lista_label_endereco1.setText(Html.fromHtml("<small><small>" + jsonObject_item.getString("canal") + " - " + jsonObject_item.getString("subcanal") + "</small></small><br>" + jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero")));
                                TextView textView_lista_label_endereco2 = listaclientes_item.findViewById(R.id.textView_lista_label_endereco2);
                                textView_lista_label_endereco2.setText(jsonObject_item.getString("bairro") + "/" + jsonObject_item.getString("cidade"));
                                // Copied into final locals because the anonymous listeners below
                                // can only capture final or effectively final variables.
                                final String id_servico = jsonObject_item.getString("id");
                                final String situacao = jsonObject_item.getString("situacao");
                                ConstraintLayout constraintLayout_item = listaclientes_item.findViewById(R.id.constraintLayout_item);
                                // Tapping the row opens the service; the JSON item is passed so
                                // editarServico can run checkAgenda on the same data the row was
                                // drawn from.
                                constraintLayout_item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        editarServico(id_servico, situacao, jsonObject_item);
                                    }
                                });
                                // The info icon shows the item's "info" text in a dialog; if the
                                // key is missing only a stack trace is printed and nothing is
                                // shown.
                                ImageView imageView_lista_bloco3_info = listaclientes_item.findViewById(R.id.imageView_lista_bloco3_info);
                                imageView_lista_bloco3_info.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Alerta("Informações", jsonObject_item.getString("info"));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                                // The address is encoded into a geo URI with query text, for
                                // example "geo:0,0?q=Rua%20A%2C%2010%2C%20Centro%2C%20..." and
                                // handed to any app that handles ACTION_VIEW on geo URIs.
                                final String endereco = jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") + ", " + jsonObject_item.getString("bairro") + ", " + jsonObject_item.getString("cidade");
                                ImageView imageView_lista_bloco3_mapa = listaclientes_item.findViewById(R.id.imageView_lista_bloco3_mapa);
                                imageView_lista_bloco3_mapa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        startActivity(mapIntent);
                                    }
                                });
                                listView_lista.addView(listaclientes_item);
                            }
                        }
                    }
                }
                // The concluded heading and list appear only in the full view; any other filtro
                // hides both.
                final TextView textView_lista_concluidos = findViewById(R.id.textView_lista_concluidos);
                if (filtro == 0) {
                    textView_lista_concluidos.setVisibility(View.VISIBLE);
                    listView_lista2.setVisibility(View.VISIBLE);
                    // Second pass over the same array with the same search test but without the
                    // role, etapa or date-header rules, so every matching "7" or "8" item is
                    // listed here.
                    for (int i = 0; i < len; i++) {
                        final JSONObject jsonObject_item = (JSONObject) jArray.get(i);
                        if (busca.equals("") || jsonObject_item.getString("nome").toLowerCase().contains(busca.toLowerCase()) || jsonObject_item.getString("matricula").toLowerCase().contains(busca.toLowerCase()) || (jsonObject_item.getString("rua") + " " + jsonObject_item.getString("numero") + " " + jsonObject_item.getString("bairro") + " " + jsonObject_item.getString("cidade")).toLowerCase().contains(busca.toLowerCase())) {
                            if (jsonObject_item.getString("situacao").equals("7") || jsonObject_item.getString("situacao").equals("8")) {
                                // Rows are built the same way as in the first pass, only with the
                                // fixed concluded or refused icon and added to listView_lista2.
                                View listaclientes_item = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_item, listView_lista2, false);
                                ImageView imageView_lista_bloco1_icone = listaclientes_item.findViewById(R.id.imageView_lista_bloco1_icone);
                                if (jsonObject_item.getString("situacao").equals("7")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_concluido_verde);
                                } else if (jsonObject_item.getString("situacao").equals("8")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_recusado_vermelho);
                                }
                                TextView textView_lista_label_titulo = listaclientes_item.findViewById(R.id.textView_lista_label_titulo);
                                textView_lista_label_titulo.setText(jsonObject_item.getString("nome"));
                                TextView textView_lista_label_codigo = listaclientes_item.findViewById(R.id.textView_lista_label_codigo);
                                textView_lista_label_codigo.setText(jsonObject_item.getString("matricula"));
                                TextView textView_lista_label_endereco1 = listaclientes_item.findViewById(R.id.textView_lista_label_endereco1);
                                textView_lista_label_endereco1.setText(Html.fromHtml("<small><small>" + jsonObject_item.getString("canal") + " - " + jsonObject_item.getString("subcanal") + "</small></small><br>" + jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero")));
                                TextView textView_lista_label_endereco2 = listaclientes_item.findViewById(R.id.textView_lista_label_endereco2);
                                textView_lista_label_endereco2.setText(jsonObject_item.getString("bairro") + "/" + jsonObject_item.getString("cidade"));
                                final String id_servico = jsonObject_item.getString("id");
                                final String situacao = jsonObject_item.getString("situacao");
                                ConstraintLayout constraintLayout_item = listaclientes_item.findViewById(R.id.constraintLayout_item);
                                constraintLayout_item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View arg0) {
                                        editarServico(id_servico, situacao, jsonObject_item);
                                    }
                                });
                                ImageView imageView_lista_bloco3_info = listaclientes_item.findViewById(R.id.imageView_lista_bloco3_info);
                                imageView_lista_bloco3_info.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            Alerta("Informações", jsonObject_item.getString("info"));
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                        }
                                    }
                                });
                                final String endereco = jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") + ", " + jsonObject_item.getString("bairro") + ", " + jsonObject_item.getString("cidade");
                                ImageView imageView_lista_bloco3_mapa = listaclientes_item.findViewById(R.id.imageView_lista_bloco3_mapa);
                                imageView_lista_bloco3_mapa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        startActivity(mapIntent);
                                    }
                                });
                                listView_lista2.addView(listaclientes_item);
                            }
                        }
                    }
                } else {
                    textView_lista_concluidos.setVisibility(View.GONE);
                    listView_lista2.setVisibility(View.GONE);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Fetches the service list by posting "key" to HTTPSERVER + "/wws/ws." + cli + ".dados.php".
     * On success it stores the raw reply under "json", keeps the parsed object in jObject and
     * calls list(); each failure shows a dialog with its own numbered title.
     */
    public void load() {
        final ProgressDialog progress = new ProgressDialog(this);
        // The dialog is not shown when the activity is already finishing. setContentView comes
        // after show() because the dialog builds its own layout when first shown, which would
        // replace a layout set earlier.
        if (!isFinishing()) progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // executeOnExecutor with the thread pool lets this request run alongside those started by
        // editarServico or buscaServico instead of waiting behind them on the default serial
        // executor.
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... urls) {
                List<String> respostas = null;
                try {
                    HttpUpload httpUpload = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".dados.php", "UTF-8");
                    httpUpload.addFormField("key", settings.getString("key", ""));
                    // Only the first entry of the returned list is used as the reply body.
                    respostas = httpUpload.finish();
                } catch (IOException e) {
                    // On an I/O failure the activity is finished and respostas stays null, so
                    // onPostExecute receives null and takes the "Erro Conexão (1)" branch.
                    finish();
                }
                if (respostas == null) {
                    return null;
                }
                return respostas.get(0);
            }

            // Runs on the main thread. The branches in order: empty or null reply gives (1); text
            // that does not parse gives (4); no "status" key gives (3); status false shows "erro"
            // if present, else (2); status true saves the reply and redraws.
            protected void onPostExecute(String resposta) {
                if (resposta != null && !resposta.equals("")) {
                    // Cleared before parsing, so a reply that does not parse leaves jObject null;
                    // the rows already on screen stay until the next list() call.
                    jObject = null;
                    try {
                        jObject = new JSONObject(resposta);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status") == false) {
                                if (jObject.has("erro")) {
                                    Alerta("Alerta", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // The raw reply is also kept under "json" in the preferences, the
                                // same key that editarServico and buscaServico overwrite with
                                // their own replies.
                                SharedPreferences.Editor editor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
                                editor.putString("json", resposta);
                                editor.apply();
                                list();
                            }
                        } else {
                            Alerta("Erro Conexão (3)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }
                // Every branch, including the caught parse failure, reaches this line, so the
                // non-cancelable dialog is always removed once a reply is handled.
                progress.dismiss();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Posts "key" and the service "id", using the revisit endpoint when filtro is 10 and the data
     * endpoint otherwise. On success the reply is saved under "json" and a screen is chosen from
     * the role and situacao, with the id passed as the "servico" extra.
     */
    public void editarServico(final String id_servico, final String situacao, final JSONObject jsonObject_item) {
        final ProgressDialog progress = new ProgressDialog(this);
        if (!isFinishing()) progress.show();
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... urls) {
                List<String> respostas = null;
                try {
                    HttpUpload httpUpload;
                    if (filtro == 10) {
                        httpUpload = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".10.revisitar.novo.php", "UTF-8");
                    } else {
                        httpUpload = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".dados.php", "UTF-8");
                    }
                    httpUpload.addFormField("key", settings.getString("key", ""));
                    httpUpload.addFormField("id", id_servico);
                    respostas = httpUpload.finish();
                } catch (IOException e) {
                    finish();
                }
                if (respostas == null) {
                    return null;
                }
                return respostas.get(0);
            }

            protected void onPostExecute(String resposta) {
                if (resposta != null && !resposta.equals("")) {
                    // The local name hides the field of the same name for the rest of this method.
                    final JSONObject jObject; // this reply only: the field keeps the list that list() shows
                    try {
                        jObject = new JSONObject(resposta);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status") == false) {
                                if (jObject.has("erro")) {
                                    Alerta("Alerta", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // The preferences are fetched again here and shadow the outer
                                // settings; both read the same "UserInfo" file.
                                Intent i = null;

                                SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putString("json", resposta);
                                editor.apply();

                                // For fornecedor, "2" opens VisitaTecnicaActivity, "3"
                                // CriarLayoutActivity, and "5" InstalacaoActivity only when
                                // checkAgenda is true and etapa is 2. For example, a scheduled "5"
                                // item tapped in the full view, where etapa is 0, opens
                                // FinalizadoActivity. The other listed values open
                                // FinalizadoActivity.
                                if (settings.getString("cli", "").equals("fornecedor")) {
                                    if (situacao.equals("1")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("2")) {
                                        i = new Intent(InstalListaClientesActivity.this, VisitaTecnicaActivity.class);
                                    } else if (situacao.equals("3")) {
                                        i = new Intent(InstalListaClientesActivity.this, CriarLayoutActivity.class);
                                    } else if (situacao.equals("4")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("5")) {
                                        if (checkAgenda(jsonObject_item) && etapa == 2) {
                                            i = new Intent(InstalListaClientesActivity.this, InstalacaoActivity.class);
                                        } else {
                                            i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                        }
                                    } else if (situacao.equals("6")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("7")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("8")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    }
                                    i.putExtra("servico", id_servico);
                                    startActivity(i);
                                } else if (settings.getString("cli", "").equals("prospector")) {
                                    if (situacao.equals("1")) {
                                        i = new Intent(InstalListaClientesActivity.this, BriefingActivity.class);
                                    } else if (situacao.equals("2")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("3")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("4")) {
                                        i = new Intent(InstalListaClientesActivity.this, AprovarLayout1Activity.class);
                                    } else if (situacao.equals("5")) {
                                        if (!checkAgenda(jsonObject_item) && etapa == 1) {
                                            i = new Intent(InstalListaClientesActivity.this, InstalacaoAgendaActivity.class);
                                        } else {
                                            i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                        }
                                    } else if (situacao.equals("6")) {
                                        i = new Intent(InstalListaClientesActivity.this, ValidacaoActivity.class);
                                    } else if (situacao.equals("7")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("8")) {
                                        i = new Intent(InstalListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if (situacao.equals("10")) {
                                        i = new Intent(InstalListaClientesActivity.this, RevisitasFinalizadoActivity.class);
                                    }
                                    i.putExtra("servico", id_servico);
                                    startActivity(i);
                                }
                            }
                        } else {
                            Alerta("Erro Conexão (3)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }
                progress.dismiss();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the typed matricula on the revisit endpoint by posting "key" and "busca". The
     * parameter hides the busca field, so the list search text is neither read nor changed. No
     * progress dialog is shown, because this runs on each keystroke past four characters.
     */
    public void buscaServico(final String busca) {
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... urls) {
                List<String> respostas = null;
                try {
                    HttpUpload httpUpload = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".10.revisitar.novo.php", "UTF-8");
                    httpUpload.addFormField("key", settings.getString("key", ""));
                    httpUpload.addFormField("busca", busca);
                    respostas = httpUpload.finish();
                } catch (IOException e) {
                    finish();
                }
                if (respostas == null) {
                    return null;
                }
                return respostas.get(0);
            }

            protected void onPostExecute(String resposta) {
                if (resposta != null && !resposta.equals("")) {
                    final JSONObject jObject; // this reply only: the field keeps the list that list() shows
                    // The modal's confirm button is enabled and given a working listener only
                    // after a successful lookup, and is disabled again on a reported error.
                    final Button button_modal_bottom = findViewById(R.id.button_modal_bottom);
                    try {
                        jObject = new JSONObject(resposta);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status") == false) {
                                if (jObject.has("erro")) {
                                    // A reported error is written into the modal's name line
                                    // rather than shown as a dialog, and the button's listener is
                                    // replaced with an empty one.
                                    TextView textView_modal_revisitas_razaosocial = findViewById(R.id.textView_modal_revisitas_razaosocial);
                                    textView_modal_revisitas_razaosocial.setText(jObject.getString("erro"));
                                    button_modal_bottom.setEnabled(false);
                                    button_modal_bottom.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View arg0) {
                                        }
                                    });
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                                }
                            } else {
                                // The successful lookup reply is saved under "json" before the
                                // user continues.
                                SharedPreferences.Editor editor = getSharedPreferences("UserInfo", MODE_PRIVATE).edit();
                                editor.putString("json", resposta);
                                editor.apply();
                                final TextView textView_modal_revisitas_razaosocial = findViewById(R.id.textView_modal_revisitas_razaosocial);
                                textView_modal_revisitas_razaosocial.setText(jObject.getString("razaosocial"));
                                // A successful lookup shows "razaosocial" and arms the button.
                                button_modal_bottom.setEnabled(true);
                                button_modal_bottom.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View arg0) {
                                        ConstraintLayout constraintLayout_modal_revisitas = findViewById(R.id.constraintLayout_modal_revisitas);
                                        // Confirming hides the modal, clears both modal fields and
                                        // opens RevisitasActivity. Clearing the matricula fires
                                        // its TextWatcher with length 0, which is not over 4, so
                                        // no new lookup is sent.
                                        constraintLayout_modal_revisitas.setVisibility(View.INVISIBLE);
                                        EditText editText_modal_revisitas_matricula = findViewById(R.id.editText_modal_revisitas_matricula);
                                        editText_modal_revisitas_matricula.setText("");
                                        textView_modal_revisitas_razaosocial.setText("");
                                        Intent i = new Intent(InstalListaClientesActivity.this, RevisitasActivity.class);
                                        startActivity(i);
                                    }
                                });
                            }
                        } else {
                            Alerta("Erro Conexão (3)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Alerta("Erro Conexão (4)", "Temporariamente fora de serviço. Tente novamente mais tarde");
                    }
                } else {
                    Alerta("Erro Conexão (1)", "Erro ao conectar no servidor!");
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns true when at least one entry of "agenda_instalacao" has a non-empty "periodo". A
     * missing key or an empty array gives false; for [{"periodo":""},{"periodo":"X"}] the second
     * entry sets true. If an entry lacks "periodo" the loop stops and the value found so far is
     * returned.
     */
    private boolean checkAgenda(JSONObject jsonObject_servico) {
        boolean check = false;
        if (jsonObject_servico.has("agenda_instalacao")) {
            try {
                JSONArray jArray = jsonObject_servico.getJSONArray("agenda_instalacao");
                Integer len = jArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject_item = (JSONObject) jArray.get(i);
                    if (!jsonObject_item.getString("periodo").isEmpty()) {
                        check = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return check;
    }

    /**
     * Shows a modal message dialog bound to this activity. The OK button's listener is empty, and
     * pressing a positive button dismisses the dialog by default.
     */
    private void Alerta(String titulo, String texto) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(texto);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

}
