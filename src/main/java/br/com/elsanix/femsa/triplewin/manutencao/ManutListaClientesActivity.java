/*
 * Shows a searchable, filterable list of service records fetched from the server, and lets the
 * user open a record or start a new one from a registration number. Each onResume calls load(),
 * which posts the stored key to a data endpoint chosen by the "cli" profile, keeps the parsed
 * reply in jObject and calls list(). list() rebuilds both row containers from jObject using the
 * shared filtro and busca fields; the filter icons and the search box change those fields and call
 * list() again without any network request. Tapping a row runs editarServico, which refetches that
 * record and opens a screen chosen by profile and situacao. The add modal sends the typed
 * registration to buscaServico, whose successful reply arms the modal button to call novoServico.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
 * Activity that owns the drawer, the filter bar, the two row containers and the "new service"
 * modal; it implements the navigation listener so onCreate can pass itself to the NavigationView
 * and route menu taps to onNavigationItemSelected.
 */
public class ManutListaClientesActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Parsed reply of the last load(), shared by load() and list(); it is null until the first
     * reply parses, and list() draws rows only when it holds a "servicos" array, so a reply
     * carrying just status and erro leaves both lists empty.
     */
    private JSONObject jObject;

    /**
     * Compared as text with each item's situacao in list(), so filtro 5 keeps only items whose
     * situacao is "5"; 0 skips that comparison and also turns on the second, finished list.
     */
    private Integer filtro = 0; // 0 = Todos / 1 = Manutenção / 3 = Orçamento / 5 = Agendar / 6 = Instalar / 7 = Validar
    /**
     * Search text from the list search box, matched case-insensitively as a substring; the empty
     * string matches every item, so list() then filters only by filtro.
     */
    private String busca = "";

    /**
     * Wires every view and listener but makes no request; the first data arrives from load() in
     * onResume, which Android runs after onCreate, so a filter tapped before that reply draws
     * nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_listaclientes);

        // Replaces this thread's StrictMode policy with one that permits every operation, so
        // StrictMode reports no disk or network access made on the main thread while this activity
        // runs.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Preferences file shared with the rest of the app; its "cli" entry holds the user
        // profile, which this class compares with "fornecedor" and "prospector" and also splices
        // into every endpoint path.
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Links the toolbar's navigation icon to the drawer so tapping it opens and closes the
        // drawer; syncState then sets the icon to match the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        final NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        final ImageView imageView_todos = findViewById(R.id.imageView_todos);
        final ImageView imageView_manutencao = findViewById(R.id.imageView_manutencao);
        final ImageView imageView_orcamento = findViewById(R.id.imageView_orcamento);
        final ImageView imageView_agendarmanutencao = findViewById(R.id.imageView_agendarmanutencao);
        final ImageView imageView_instalar = findViewById(R.id.imageView_instalar);
        final ImageView imageView_validar = findViewById(R.id.imageView_validar);
        final TextView textView_lista_titulo = findViewById(R.id.textView_lista_titulo);
        final ImageView imageView_lista_adicionar = findViewById(R.id.imageView_lista_adicionar);
        // Initial header state matches filtro 0: the title is shown and the add icon is hidden,
        // since only the Manutenção filter exposes it.
        textView_lista_titulo.setVisibility(View.VISIBLE);
        imageView_lista_adicionar.setVisibility(View.GONE);

        // Each of the six filter listeners follows the same pattern: the tapped icon gets a white
        // background and its black drawable, the other five go back to transparent with red
        // drawables, then the title, the add icon and filtro are set and list() redraws from the
        // cached jObject. A new filter icon has to be reset inside every one of these handlers or
        // two icons will look selected.
        imageView_todos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_todos.setImageResource(R.drawable.ic_todos_preto);
                imageView_manutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_vermelho);
                imageView_orcamento.setBackgroundColor(Color.TRANSPARENT);
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_vermelho);
                imageView_agendarmanutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.TRANSPARENT);
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.TRANSPARENT);
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);

                // The add icon is hidden here and in every other handler except Manutenção, so the
                // new-service modal can only be opened while filtro is 1.
                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Clientes");

                // Setting filtro to 0 also makes list() draw date headers before situacao 6 rows
                // and fill the finished list with situacao 8 and 9.
                filtro = 0;
                list();
            }
        });
        // The Manutenção filter is hidden for the fornecedor profile; list() likewise draws
        // situacao 1 and 2 rows only for prospector, so that filter would show nothing for this
        // profile.
        if ( settings.getString("cli", "").equals("fornecedor") ) {
            imageView_manutencao.setVisibility(View.GONE);
        }
        imageView_manutencao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.TRANSPARENT);
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_manutencao.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_preto);
                imageView_orcamento.setBackgroundColor(Color.TRANSPARENT);
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_vermelho);
                imageView_agendarmanutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.TRANSPARENT);
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.TRANSPARENT);
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);

                // The only handler that reveals the add icon, which opens the modal whose
                // registration field drives buscaServico and novoServico.
                imageView_lista_adicionar.setVisibility(View.VISIBLE);
                textView_lista_titulo.setText("Manutenção");

                filtro = 1;
                list();
            }
        });
        imageView_orcamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.TRANSPARENT);
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_manutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_vermelho);
                imageView_orcamento.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_preto);
                imageView_agendarmanutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.TRANSPARENT);
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.TRANSPARENT);
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);

                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Orçamento");

                // Orçamento matches only situacao "3"; items with situacao "4" share its icon in
                // the list but appear only under filtro 0.
                filtro = 3;
                list();
            }
        });
        imageView_agendarmanutencao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.TRANSPARENT);
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_manutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_vermelho);
                imageView_orcamento.setBackgroundColor(Color.TRANSPARENT);
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_vermelho);
                imageView_agendarmanutencao.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_preto);
                imageView_instalar.setBackgroundColor(Color.TRANSPARENT);
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.TRANSPARENT);
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);

                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Agendamento");

                // Agendamento lists only items whose situacao equals "5".
                filtro = 5;
                list();
            }
        });
        imageView_instalar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.TRANSPARENT);
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_manutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_vermelho);
                imageView_orcamento.setBackgroundColor(Color.TRANSPARENT);
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_vermelho);
                imageView_agendarmanutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_instalar.setImageResource(R.drawable.ic_instalar_preto);
                imageView_validar.setBackgroundColor(Color.TRANSPARENT);
                imageView_validar.setImageResource(R.drawable.ic_validar_vermelho);

                imageView_lista_adicionar.setVisibility(View.GONE);
                // Execução matches situacao "6"; with filtro 6 list() groups every row under date
                // headers taken from each item's "data" key.
                textView_lista_titulo.setText("Execução");

                filtro = 6;
                list();
            }
        });
        imageView_validar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageView_todos.setBackgroundColor(Color.TRANSPARENT);
                imageView_todos.setImageResource(R.drawable.ic_todos_vermelho);
                imageView_manutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_manutencao.setImageResource(R.drawable.ic_manutencao_vermelho);
                imageView_orcamento.setBackgroundColor(Color.TRANSPARENT);
                imageView_orcamento.setImageResource(R.drawable.ic_orcamento_vermelho);
                imageView_agendarmanutencao.setBackgroundColor(Color.TRANSPARENT);
                imageView_agendarmanutencao.setImageResource(R.drawable.ic_agendar_vermelho);
                imageView_instalar.setBackgroundColor(Color.TRANSPARENT);
                imageView_instalar.setImageResource(R.drawable.ic_instalar_vermelho);
                imageView_validar.setBackgroundColor(Color.parseColor("#ffffff"));
                imageView_validar.setImageResource(R.drawable.ic_validar_preto);

                imageView_lista_adicionar.setVisibility(View.GONE);
                textView_lista_titulo.setText("Validação");

                // Validação matches situacao "7", which for the prospector profile editarServico
                // routes to ValidacaoActivity.
                filtro = 7;
                list();
            }
        });

        // The search box starts hidden; the search icon swaps it with the title, using the title's
        // visibility as the open or closed state.
        final EditText editText_lista_busca = findViewById(R.id.editText_lista_busca);
        editText_lista_busca.setVisibility(View.GONE);
        ImageView imageView_lista_busca = findViewById(R.id.imageView_lista_busca);
        imageView_lista_busca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening sets the title INVISIBLE rather than GONE, so it keeps its space in the
                // header while the box is shown in its place.
                if (textView_lista_titulo.getVisibility() == View.VISIBLE) {
                    textView_lista_titulo.setVisibility(View.INVISIBLE);
                    editText_lista_busca.setVisibility(View.VISIBLE);
                    editText_lista_busca.setFocusableInTouchMode(true);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED brings up the keyboard even though the box has not been tapped;
                    // the close branch toggles it with HIDE_IMPLICIT_ONLY. Closing does not clear
                    // the box, so busca keeps filtering the list after the box is hidden.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
                } else {
                    textView_lista_titulo.setVisibility(View.VISIBLE);
                    editText_lista_busca.setVisibility(View.GONE);
                    editText_lista_busca.setFocusableInTouchMode(false);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
                }
            }
        });
        editText_lista_busca.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke copies the whole box text into busca and rebuilds both lists
                // from jObject; no request is sent, so the search only covers records already
                // loaded.
                busca = editText_lista_busca.getText().toString();
                list();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The outer layout is the full-screen overlay of the new-service modal and the inner one
        // is its content panel.
        final ConstraintLayout constraintLayout_modal_novo = findViewById(R.id.constraintLayout_modal_novo);
        final ConstraintLayout constraintLayout_modal_novo_fundo = findViewById(R.id.constraintLayout_modal_novo_fundo);
        imageView_lista_adicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are set again on each open; a tap on the overlay outside the content
                // panel hides the modal, and onBackPressed also closes it while it is VISIBLE.
                constraintLayout_modal_novo.setVisibility(View.VISIBLE);
                constraintLayout_modal_novo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        constraintLayout_modal_novo.setVisibility(View.GONE);
                    }
                });
                // Consumes clicks on the modal content so they don't close the modal
                constraintLayout_modal_novo_fundo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
        });

        final EditText editText_modal_novo_matricula = findViewById(R.id.editText_modal_novo_matricula);
        // A lookup starts on each change while the text is longer than four characters, so typing
        // "123456" sends one request at "12345" and another at "123456". Shorter text sends
        // nothing and leaves the previous result and button state in place. Each lookup is its own
        // task on a thread pool, so the label and button reflect whichever reply is handled last.
        editText_modal_novo_matricula.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 4 ) {
                    buscaServico(s.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        // load() shows its own blocking progress dialog and returns before the reply arrives, so
        // the swipe spinner is cleared at once instead of when the list is redrawn.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load();
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Reloads the list every time the activity returns to the foreground, including after the
     * detail screens opened by editarServico and novoServico, so changes made there show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        load();
    }

    /**
     * Back is handled in order: an open drawer closes first, then a VISIBLE modal is hidden, and
     * only then does the activity leave. An INVISIBLE modal, as novoServico leaves it, counts as
     * closed.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            ConstraintLayout modal = findViewById(R.id.constraintLayout_modal_novo);
            if ( modal.getVisibility() == View.VISIBLE ) {
                modal.setVisibility(View.GONE);
            } else {
                if ( getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    // With an empty fragment back stack, MainActivity is started with acao "sair";
                    // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                    // MainActivity in the task, including this one, and delivers the intent to it.
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("acao", "sair");
                    startActivityForResult(intent, 0);
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Drawer menu routing: every handled item returns to MainActivity with CLEAR_TOP and an "acao"
     * extra naming what MainActivity should do next.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_sair) {
            // Logout blanks only "usu", "sen" and "aut"; the "key", "cli" and "json" entries stay
            // in the preferences file.
            SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putString("usu", "");
            editor.putString("sen", "");
            editor.putString("aut", "");
            editor.apply();

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("acao", "logout");
            startActivityForResult(intent, 0);
        } else if (id == R.id.nav_manutencao) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("acao", "manutencao");
            startActivityForResult(intent, 0);
        } else if (id == R.id.nav_instalacao) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("acao", "instalacao");
            startActivityForResult(intent, 0);
        }
        // The drawer is closed for every item, including ids none of the branches match, and
        // returning true marks the tapped item as selected.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Rebuilds the screen from jObject: listView_lista gets the rows that pass search, filter and
     * profile checks, and with filtro 0 listView_lista2 gets the finished records. Both containers
     * are emptied first, so repeated calls from filters, search or load() never duplicate rows.
     */
    private void list() {
        LinearLayout listaLayout = findViewById(R.id.listView_lista);
        if ( listaLayout.getChildCount() > 0 ) {
            listaLayout.removeAllViews();
        }
        LinearLayout listaLayout2 = findViewById(R.id.listView_lista2);
        if ( listaLayout2.getChildCount() > 0 ) {
            listaLayout2.removeAllViews();
        }

        // Without a parsed reply or a "servicos" array both containers stay empty, which is what
        // the user sees before the first load() completes.
        if (jObject != null && jObject.has("servicos")) {
            try {
                JSONArray jsonArray = jObject.getJSONArray("servicos");
                Integer size = jsonArray.length();

                // Holds the date of the last header drawn; a header is added only when an item's
                // date differs from it, so rows must come grouped by date. Dates A, A, B, A
                // produce headers A, B, A.
                String data = "";
                for ( int i = 0; i < size; i++ ) {
                    final JSONObject jsonObject_item = (JSONObject) jsonArray.get(i);
                    // An item matches when busca is empty or is a lowercase substring of nome,
                    // matricula, or rua, numero, bairro and cidade joined by spaces; for rua "Av
                    // Brasil", numero "100", bairro "Centro" the joined text is "av brasil 100
                    // centro ...", so "100 centro" matches. Each item must carry these keys:
                    // getString throws JSONException on a missing one, which ends both loops at
                    // the catch below with only the rows drawn so far.
                    if ( busca.equals("") || jsonObject_item.getString("nome").toLowerCase().contains(busca.toLowerCase()) || jsonObject_item.getString("matricula").toLowerCase().contains(busca.toLowerCase()) || (jsonObject_item.getString("rua") + " " + jsonObject_item.getString("numero") + " " + jsonObject_item.getString("bairro") + " " + jsonObject_item.getString("cidade")).toLowerCase().contains(busca.toLowerCase()) ) {
                        // filtro 0 accepts every situacao; otherwise the item's situacao string
                        // must equal filtro's digits, for example "3" for filtro 3.
                        if (filtro == 0 || jsonObject_item.getString("situacao").equals(filtro.toString()) ) {
                            // Read per item but not per change: the profile check below uses the
                            // "cli" value stored at the time list() runs.
                            SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                            // Situations 1 and 2 are only listed for prospectors; 8 and 9 go to the finished list
                            if ( (jsonObject_item.getString("situacao").equals("1") || jsonObject_item.getString("situacao").equals("2")) && settings.getString("cli", "").equals("prospector") || jsonObject_item.getString("situacao").equals("3") || jsonObject_item.getString("situacao").equals("4") || jsonObject_item.getString("situacao").equals("5") || jsonObject_item.getString("situacao").equals("6") || jsonObject_item.getString("situacao").equals("7") ) {
                                // Headers appear before situacao 6 rows under filtro 0 and before
                                // every row under filtro 6. data is not updated for other rows, so
                                // under filtro 0 a situacao 6 row whose date equals the previous
                                // situacao 6 row gets no header even when other rows lie between
                                // them.
                                if ((filtro == 0 && jsonObject_item.getString("situacao").equals("6")) || (filtro == 6)) {
                                    if (!jsonObject_item.getString("data").equals(data)) {
                                        View criaLayout = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_data, listaLayout, false);
                                        TextView textView_lista_data = criaLayout.findViewById(R.id.textView_lista_data);
                                        textView_lista_data.setText(jsonObject_item.getString("data"));

                                        listaLayout.addView(criaLayout);

                                        data = jsonObject_item.getString("data");
                                    }
                                }

                                // Inflated with the container as parent but not attached, so the
                                // row gets the container's layout parameters and is appended at
                                // the end once its fields and listeners are set.
                                View criaLayout = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_item, listaLayout, false);

                                ImageView imageView_lista_bloco1_icone = criaLayout.findViewById(R.id.imageView_lista_bloco1_icone);
                                // The row icon reuses the filter bar's red drawables: situacao 2
                                // shares the maintenance icon, 4 shares the budget icon, and 8 and
                                // 9 get the completed and refused icons.
                                if ( jsonObject_item.getString("situacao").equals("1") || jsonObject_item.getString("situacao").equals("2") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_manutencao_vermelho);
                                } else if ( jsonObject_item.getString("situacao").equals("3") || jsonObject_item.getString("situacao").equals("4") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_orcamento_vermelho);
                                } else if ( jsonObject_item.getString("situacao").equals("5") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_agendar_vermelho);
                                } else if ( jsonObject_item.getString("situacao").equals("6") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_instalar_vermelho);
                                } else if ( jsonObject_item.getString("situacao").equals("7") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_validar_vermelho);
                                } else if ( jsonObject_item.getString("situacao").equals("8") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_concluido_verde);
                                } else if ( jsonObject_item.getString("situacao").equals("9") ) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_recusado_vermelho);
                                }

                                TextView textView_lista_label_titulo = criaLayout.findViewById(R.id.textView_lista_label_titulo);
                                textView_lista_label_titulo.setText(jsonObject_item.getString("nome"));

                                TextView textView_lista_label_codigo = criaLayout.findViewById(R.id.textView_lista_label_codigo);
                                textView_lista_label_codigo.setText(jsonObject_item.getString("matricula"));

                                TextView textView_lista_label_endereco1 = criaLayout.findViewById(R.id.textView_lista_label_endereco1);
                                // Html.fromHtml renders canal and subcanal two sizes smaller on
                                // their own line, then the street and number below them.
                                textView_lista_label_endereco1.setText(Html.fromHtml("<small><small>" + jsonObject_item.getString("canal") + " - " + jsonObject_item.getString("subcanal") + "</small></small><br>" + jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero")));

                                TextView textView_lista_label_endereco2 = criaLayout.findViewById(R.id.textView_lista_label_endereco2);
                                textView_lista_label_endereco2.setText(jsonObject_item.getString("bairro") + "/" + jsonObject_item.getString("cidade"));

                                // Copied into finals so the click listener, which runs later, uses
                                // this row's id and situacao rather than the loop's last values.
                                final String id_servico = jsonObject_item.getString("id");
                                final String situacao = jsonObject_item.getString("situacao");

                                ConstraintLayout constraintLayout_item = criaLayout.findViewById(R.id.constraintLayout_item);
                                constraintLayout_item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping a row does not open a screen directly:
                                        // editarServico first refetches the record and picks the
                                        // screen only after a successful reply.
                                        editarServico(id_servico, situacao, jsonObject_item);
                                    }
                                });

                                ImageView imageView_lista_bloco3_info = criaLayout.findViewById(R.id.imageView_lista_bloco3_info);
                                imageView_lista_bloco3_info.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            // The "info" text is read when the icon is tapped; a
                                            // missing key only logs the JSONException and shows no
                                            // dialog.
                                            Alerta("Informações", jsonObject_item.getString("info"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                // Full address joined with commas; for the map intent it is
                                // escaped with Uri.encode and passed as the q parameter of a geo
                                // URI with 0,0 coordinates, which asks a map app to search for
                                // that address.
                                final String endereco = jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") + ", " + jsonObject_item.getString("bairro") + ", " + jsonObject_item.getString("cidade");
                                ImageView imageView_lista_bloco3_mapa = criaLayout.findViewById(R.id.imageView_lista_bloco3_mapa);
                                imageView_lista_bloco3_mapa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        startActivity(mapIntent);
                                    }
                                });

                                listaLayout.addView(criaLayout);
                            }
                        }
                    }
                }

                // The finished section is shown only under filtro 0; any other filter hides both
                // its title and its container.
                TextView textView_lista_concluidos = findViewById(R.id.textView_lista_concluidos);
                if (filtro == 0) {
                    textView_lista_concluidos.setVisibility(View.VISIBLE);
                    listaLayout2.setVisibility(View.VISIBLE);

                    // Second pass over the same array: the search test is repeated, but filtro and
                    // the profile check are skipped and only situacao 8 and 9 rows are drawn,
                    // without date headers.
                    for (int i = 0; i < size; i++) {
                        final JSONObject jsonObject_item = (JSONObject) jsonArray.get(i);
                        if (busca.equals("") || jsonObject_item.getString("nome").toLowerCase().contains(busca.toLowerCase()) || jsonObject_item.getString("matricula").toLowerCase().contains(busca.toLowerCase()) || (jsonObject_item.getString("rua") + " " + jsonObject_item.getString("numero") + " " + jsonObject_item.getString("bairro") + " " + jsonObject_item.getString("cidade")).toLowerCase().contains(busca.toLowerCase())) {
                            if (jsonObject_item.getString("situacao").equals("8") || jsonObject_item.getString("situacao").equals("9")) {
                                View criaLayout = LayoutInflater.from(this).inflate(R.layout.activity_i_listaclientes_item, listaLayout2, false);

                                ImageView imageView_lista_bloco1_icone = criaLayout.findViewById(R.id.imageView_lista_bloco1_icone);
                                if (jsonObject_item.getString("situacao").equals("8")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_concluido_verde);
                                } else if (jsonObject_item.getString("situacao").equals("9")) {
                                    imageView_lista_bloco1_icone.setImageResource(R.drawable.ic_recusado_vermelho);
                                }

                                TextView textView_lista_label_titulo = criaLayout.findViewById(R.id.textView_lista_label_titulo);
                                textView_lista_label_titulo.setText(jsonObject_item.getString("nome"));

                                TextView textView_lista_label_codigo = criaLayout.findViewById(R.id.textView_lista_label_codigo);
                                textView_lista_label_codigo.setText(jsonObject_item.getString("matricula"));

                                TextView textView_lista_label_endereco1 = criaLayout.findViewById(R.id.textView_lista_label_endereco1);
                                textView_lista_label_endereco1.setText(Html.fromHtml("<small><small>" + jsonObject_item.getString("canal") + " - " + jsonObject_item.getString("subcanal") + "</small></small><br>" + jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero")));

                                TextView textView_lista_label_endereco2 = criaLayout.findViewById(R.id.textView_lista_label_endereco2);
                                textView_lista_label_endereco2.setText(jsonObject_item.getString("bairro") + "/" + jsonObject_item.getString("cidade"));

                                final String id_servico = jsonObject_item.getString("id");
                                final String situacao = jsonObject_item.getString("situacao");

                                ConstraintLayout constraintLayout_item = criaLayout.findViewById(R.id.constraintLayout_item);
                                constraintLayout_item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Finished rows open through editarServico too; both
                                        // profiles route situacao 8 and 9 to FinalizadoActivity.
                                        editarServico(id_servico, situacao, jsonObject_item);
                                    }
                                });

                                ImageView imageView_lista_bloco3_info = criaLayout.findViewById(R.id.imageView_lista_bloco3_info);
                                imageView_lista_bloco3_info.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            Alerta("Informações", jsonObject_item.getString("info"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                                final String endereco = jsonObject_item.getString("rua") + ", " + jsonObject_item.getString("numero") + ", " + jsonObject_item.getString("bairro") + ", " + jsonObject_item.getString("cidade");
                                ImageView imageView_lista_bloco3_mapa = criaLayout.findViewById(R.id.imageView_lista_bloco3_mapa);
                                imageView_lista_bloco3_mapa.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(endereco));
                                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                        startActivity(mapIntent);
                                    }
                                });

                                listaLayout2.addView(criaLayout);
                            }
                        }
                    }

                } else {
                    // Hidden rather than just emptied, so the "finished" title does not stay on
                    // screen above an empty container.
                    textView_lista_concluidos.setVisibility(View.GONE);
                    listaLayout2.setVisibility(View.GONE);
                }
            } catch ( JSONException error ) {
                // One catch covers both loops, so the first malformed item stops the drawing of
                // every row after it.
                error.printStackTrace();
            }
        }
    }

    /**
     * Fetches the full record list: the stored key is posted to HTTPSERVER plus "/wwm/ws." + cli +
     * ".dados.php", so cli "prospector" targets ".../wwm/ws.prospector.dados.php". The reply
     * replaces jObject and, when its status is true, list() redraws the screen.
     */
    public void load() {
        final ProgressDialog progress = new ProgressDialog(this);
        // The dialog is shown only while the activity is not finishing, and it is made
        // non-cancelable so it stays until onPostExecute dismisses it on every path.
        if ( ! isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        // THREAD_POOL_EXECUTOR runs this request in parallel with the other tasks of this class
        // instead of queuing them on the serial default executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                HttpUpload httpMultipart = null;
                List<String> response = null;

                try {
                    // HttpUpload sends a form request with the key field; the text passed to
                    // onPostExecute is the first element of the list returned by finish().
                    httpMultipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".dados.php", "UTF-8");
                    httpMultipart.addFormField("key", settings.getString("key", ""));

                    response = httpMultipart.finish();
                } catch (IOException e) {
                    // On IOException the activity is finished and response stays null, so
                    // onPostExecute reports "Erro Conexão (1)".
                    finish();
                }

                return response != null ? response.get(0) : null;
            }

            @Override
            protected void onPostExecute(String response) {
                // Failure stages map to distinct titles: null or empty reply gives (1), a reply
                // that does not parse gives (4), one without "status" gives (3), and status false
                // gives the server's "erro" text or (2) when it has none.
                if ( response != null && ! response.equals("") ) {
                    // Cleared before parsing so a reply that fails to parse leaves jObject null
                    // instead of keeping the previous list; later filter or search taps then draw
                    // nothing until a load() succeeds.
                    jObject = null;
                    try {
                        jObject = new JSONObject(response);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status")) {
                                final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                final SharedPreferences.Editor editor = settings.edit();
                                // The raw reply is cached under "json"; editarServico and
                                // novoServico overwrite the same entry with their own successful
                                // replies, so it holds whichever reply succeeded last.
                                editor.putString("json", response);
                                editor.apply();

                                list();
                            } else {
                                if (jObject.has("erro")) {
                                    Alerta("Alerta", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
                // Runs after every branch, including the error dialogs, so the blocking dialog
                // never outlives the request.
                progress.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Posts the key and the row's id to the same data endpoint as load(), then, on status true,
     * caches the reply under "json" and opens a screen chosen by profile and situacao, passing
     * only the id as the "servico" extra. jObject and the list on screen are left untouched.
     */
    public void editarServico(final String id_servico, final String situacao, final JSONObject object) {
        final ProgressDialog progress = new ProgressDialog(this);
        if ( ! isFinishing()) {
            progress.show();
        }
        progress.setCancelable(false);
        progress.setContentView(R.layout.progressdialog);

        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                HttpUpload httpMultipart = null;
                List<String> response = null;

                try {
                    httpMultipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".dados.php", "UTF-8");
                    httpMultipart.addFormField("key", settings.getString("key", ""));
                    httpMultipart.addFormField("id", id_servico);

                    response = httpMultipart.finish();
                } catch (IOException e) {
                    finish();
                }

                return response != null ? response.get(0) : null;
            }

            @Override
            protected void onPostExecute(String response) {
                if ( response != null && ! response.equals("") ) {
                    final JSONObject jObject; // this reply only: the field keeps the list that list() shows
                    try {
                        jObject = new JSONObject(response);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status")) {
                                final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                final SharedPreferences.Editor editor = settings.edit();
                                editor.putString("json", response);
                                editor.apply();

                                // Routing for fornecedor: situacao 3 opens OrcamentoActivity, 5
                                // AgendaActivity, 6 InstalacaoActivity and every other value from
                                // 1 to 9 FinalizadoActivity. Any profile other than fornecedor or
                                // prospector caches the reply but opens no screen.
                                if (settings.getString("cli", "").equals("fornecedor")) {
                                    Intent intent = null;
                                    if ( situacao.equals("1") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("2") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("3") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, OrcamentoActivity.class);
                                    } else if ( situacao.equals("4") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("5") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, AgendaActivity.class);
                                    } else if ( situacao.equals("6") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, InstalacaoActivity.class);
                                    } else if ( situacao.equals("7") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("8") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("9") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    }
                                    // Each branch assumes situacao is one of "1" through "9", the
                                    // values list() can draw.
                                    intent.putExtra("servico", id_servico);
                                    startActivity(intent);
                                } else if ( settings.getString("cli", "").equals("prospector") ) {
                                    Intent intent = null;
                                    if ( situacao.equals("1") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, ManutencaoActivity.class);
                                    } else if ( situacao.equals("2") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("3") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("4") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("5") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("6") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("7") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, ValidacaoActivity.class);
                                    } else if ( situacao.equals("8") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    } else if ( situacao.equals("9") ) {
                                        intent = new Intent(ManutListaClientesActivity.this, FinalizadoActivity.class);
                                    }
                                    intent.putExtra("servico", id_servico);
                                    startActivity(intent);
                                }
                            } else {
                                if (jObject.has("erro")) {
                                    Alerta("Alerta", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
                // Dismissed after the routing or error dialog, on success and failure alike.
                progress.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up a registration typed in the modal; the busca parameter is that registration and
     * hides the busca field, which keeps holding the list search text. A successful reply fills
     * the company label and arms the modal button with this reply's id.
     */
    public void buscaServico(final String busca) {
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                HttpUpload httpMultipart = null;
                List<String> response = null;

                try {
                    // Posts the key and the typed text to HTTPSERVER plus "/wwm/ws." + cli +
                    // ".1.manutencao.busca.php".
                    httpMultipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".1.manutencao.busca.php", "UTF-8");
                    httpMultipart.addFormField("key", settings.getString("key", ""));
                    httpMultipart.addFormField("busca", busca);

                    response = httpMultipart.finish();
                } catch (IOException e) {
                    finish();
                }

                return response != null ? response.get(0) : null;
            }

            @Override
            protected void onPostExecute(String response) {
                if ( response != null && ! response.equals("") ) {
                    final JSONObject jObject; // this reply only: the field keeps the list that list() shows
                    // Looked up outside the try because both the success and the server-error
                    // branch change this button.
                    final Button button_modal_bottom = findViewById(R.id.button_modal_bottom);
                    try {
                        jObject = new JSONObject(response);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status")) {
                                TextView textView_modal_novo_razaosocial = findViewById(R.id.textView_modal_novo_razaosocial);
                                textView_modal_novo_razaosocial.setText(jObject.getString("razaosocial"));

                                // The listener captures this reply's jObject, so pressing the
                                // button creates the service for the record this lookup returned,
                                // even if the field has changed since.
                                button_modal_bottom.setEnabled(true);
                                button_modal_bottom.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            novoServico(jObject.getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                if (jObject.has("erro")) {
                                    TextView textView_modal_novo_razaosocial = findViewById(R.id.textView_modal_novo_razaosocial);
                                    // A server-side "erro" here is shown in the modal's label
                                    // rather than in a dialog, and the button is disabled with an
                                    // empty listener so an earlier lookup's id cannot be sent.
                                    textView_modal_novo_razaosocial.setText(jObject.getString("erro"));

                                    button_modal_bottom.setEnabled(false);
                                    button_modal_bottom.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Creates a new maintenance service for the id returned by buscaServico by posting it to
     * ".1.manutencao.novo.php". On status true the reply is cached under "json", the modal is
     * reset and ManutencaoActivity opens with no extras.
     */
    public void novoServico(final String id) {
        final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                HttpUpload httpMultipart = null;
                List<String> response = null;

                try {
                    httpMultipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".1.manutencao.novo.php", "UTF-8");
                    httpMultipart.addFormField("key", settings.getString("key", ""));
                    httpMultipart.addFormField("id", id);

                    response = httpMultipart.finish();
                } catch (IOException e) {
                    finish();
                }

                return response != null ? response.get(0) : null;
            }

            @Override
            protected void onPostExecute(String response) {
                if ( response != null && ! response.equals("") ) {
                    final JSONObject jObject; // this reply only: the field keeps the list that list() shows
                    try {
                        jObject = new JSONObject(response);
                        if (jObject.has("status")) {
                            if (jObject.getBoolean("status")) {
                                SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                final SharedPreferences.Editor editor = settings.edit();
                                editor.putString("json", response);
                                editor.apply();

                                ConstraintLayout constraintLayout_modal_novo = findViewById(R.id.constraintLayout_modal_novo);
                                // INVISIBLE rather than GONE; onBackPressed treats anything but
                                // VISIBLE as closed, and the add icon sets it back to VISIBLE on
                                // the next open.
                                constraintLayout_modal_novo.setVisibility(View.INVISIBLE);

                                EditText editText_modal_novo_matricula = findViewById(R.id.editText_modal_novo_matricula);
                                // Clearing the field fires its TextWatcher with an empty string,
                                // which is not longer than four characters, so no new lookup is
                                // sent.
                                editText_modal_novo_matricula.setText("");

                                TextView textView_modal_novo_razaosocial = findViewById(R.id.textView_modal_novo_razaosocial);
                                textView_modal_novo_razaosocial.setText("");

                                final Intent intent = new Intent(ManutListaClientesActivity.this, ManutencaoActivity.class);
                                startActivity(intent);
                            } else {
                                if (jObject.has("erro")) {
                                    // Server errors from creation use the title "Erro!" instead of
                                    // the "Alerta" title load() and editarServico use for the same
                                    // case.
                                    Alerta("Erro!", jObject.getString("erro"));
                                } else {
                                    Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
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
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a modal message with a single OK button; the button's listener does nothing, so the
     * dialog's default dismiss-on-click closes it. It is called from onPostExecute and click
     * handlers, all on the main thread.
     */
    private void Alerta(String titulo, String aviso) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titulo);
        builder.setMessage(aviso);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
