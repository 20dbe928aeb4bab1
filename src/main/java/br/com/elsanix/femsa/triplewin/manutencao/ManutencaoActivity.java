/*
 * Shows the services stored as JSON under "json" in the "UserInfo" preferences and lists every
 * material of both lists with a radio toggle for maintenance, then sends the choices to the server
 * in two chained background steps. The toggle writes "1" or "2" into the material's own object
 * inside the parsed tree, and finalizarServico walks that same tree to post one request per
 * material. Pressing finish resets Status to "2", and any rejected material lowers it to "1".
 * finalizarServico2, started from the first step's onPostExecute, sends that status and reports
 * the server's answer.
 */
package br.com.elsanix.femsa.triplewin.manutencao;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManutencaoActivity extends AppCompatActivity {
	/**
	 * Lists walked in this order both when drawing rows and when sending.
	 */
	private static final String[] LISTAS = {"materiais_obrigatorios", "materiais_nao_obrigatorios"};
	private String json;
	/**
	 * Parsed once in onCreate; the toggles change the material objects inside it, and
	 * finalizarServico reads them back from here.
	 */
	private JSONObject jObject;
	// Status sent to the server: "2" when everything was sent, "1" when some material failed
	private String Status = "2";
	/**
	 * Each pass of the onCreate loop overwrites it, so it ends as the last service's id, and every
	 * request sends it.
	 */
	private Integer id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m_instalacao);

		// Lifts StrictMode's main-thread checks and replaces the VM policy with one that checks
		// nothing.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		json = settings.getString("json", "");
		try {
			// A missing "json" preference defaults to an empty string, which fails to parse, so
			// the screen closes.
			jObject = new JSONObject(json);
		} catch (JSONException e) {
			e.printStackTrace();
			finish();
			return;
		}

		if (jObject.has("servicos")) {
			JSONArray servicos;
			try {
				servicos = jObject.getJSONArray("servicos");
				Integer lenght = servicos.length();
				// Each entry rewrites the same header, listeners and list, leaving only the last
				// service on screen.
				for (int t = 0; t < lenght; t++) {
					final JSONObject servico = (JSONObject) servicos.get(t);
					id = servico.getInt("id");
					((TextView) findViewById(R.id.textView_cabec_titulo)).setText(servico.getString("nome"));
					((TextView) findViewById(R.id.textView_cabec_codigo)).setText(servico.getString("matricula"));
					((TextView) findViewById(R.id.textView_cabec_endereco1)).setText(servico.getString("rua") + ", " + servico.getString("numero"));
					((TextView) findViewById(R.id.textView_cabec_endereco2)).setText(servico.getString("bairro") + "/" + servico.getString("cidade"));
					findViewById(R.id.imageView_cabec_info).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Alerta("Informações", servico.getString("info"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
					findViewById(R.id.button_finalizar).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reset on each press so a retry after a partial send can report full
							// success.
							Status = "2";
							finalizarServico();
						}
					});

					if (!servico.isNull("cluster")) {
						JSONObject cluster;
						cluster = servico.getJSONObject("cluster");
						LinearLayout listView_lista = findViewById(R.id.listView_lista);
						if (listView_lista.getChildCount() > 0) {
							listView_lista.removeAllViews();
						}
						for (String lista : LISTAS) {
							if (cluster.has(lista)) {
								try {
									JSONArray materiais;
									materiais = cluster.getJSONArray(lista);
									Integer lenght_material = materiais.length();
									// Every material gets a row here; unlike the technical visit
									// screen, there is no "quero" filter.
									for (int i = 0; i < lenght_material; i++) {
										final JSONObject material = (JSONObject) materiais.get(i);
										View convertView = LayoutInflater.from(this).inflate(R.layout.activity_m_manutencao_item, listView_lista, false);
										((TextView) convertView.findViewById(R.id.textView_manutencao_material)).setText(material.getString("nome"));
										((TextView) convertView.findViewById(R.id.textView_manutencao_codigo)).setText("");
										final ImageView imageView_manutencao_manutencao = convertView.findViewById(R.id.imageView_manutencao_manutencao);
										// "1" shows the radio as on; any other value shows it off,
										// and the first tap then sets "1".
										if (material.getString("manutencao").equals("1")) {
											imageView_manutencao_manutencao.setImageResource(R.drawable.ic_radio_on);
										} else {
											imageView_manutencao_manutencao.setImageResource(R.drawable.ic_radio_off);
										}
										imageView_manutencao_manutencao.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												try {
													// Flips between "1" and "2" in the material object
													// itself, so finalizarServico sends the latest
													// choice with no separate save step.
													if (material.getString("manutencao").equals("1")) {
														imageView_manutencao_manutencao.setImageResource(R.drawable.ic_radio_off);
														material.put("manutencao", "2");
													} else {
														imageView_manutencao_manutencao.setImageResource(R.drawable.ic_radio_on);
														material.put("manutencao", "1");
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										});
										listView_lista.addView(convertView);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void finalizarServico() {
		final ProgressDialog progress = new ProgressDialog(this);
		// The dialog is shown only while the activity isn't finishing.
		if (!ManutencaoActivity.this.isFinishing()) {
			progress.show();
		}
		progress.setCancelable(false);
		progress.setContentView(R.layout.progressdialog);
		final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				// Moves on to the status step whatever happened here, since failures are carried
				// only in Status.
				finalizarServico2();
				progress.dismiss();
			}

			@Override
			protected String doInBackground(Void... params) {
				if (jObject.has("servicos")) {
					JSONObject servico;
					try {
						JSONArray servicos;
						JSONObject cluster;
						servicos = jObject.getJSONArray("servicos");
						Integer lenght = servicos.length();
						for (int t = 0; t < lenght; t++) {
							servico = (JSONObject) servicos.get(t);
							// Only materials of the service whose id matches the one set in
							// onCreate are sent.
							if (servico.getInt("id") == id) {
								if (!servico.isNull("cluster")) {
									cluster = servico.getJSONObject("cluster");
									for (String lista : LISTAS) {
										if (cluster.has(lista)) {
											try {
												JSONArray materiais;
												JSONObject material;
												materiais = cluster.getJSONArray(lista);
												Integer lenght_material = materiais.length();
												for (int i = 0; i < lenght_material; i++) {
													material = (JSONObject) materiais.get(i);
													// One request per material with its current
													// "manutencao" value; response stays null if finish
													// throws and is then passed to HttpUpload.enviado,
													// and anything it rejects sets Status to "1" while
													// the loop goes on.
													List<String> response = null;
													try {
														HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".1.manutencao.materiais.php", "UTF-8");
														multipart.addFormField("key", settings.getString("key", ""));
														multipart.addFormField("id", id.toString());
														multipart.addFormField("material", material.getString("id"));
														multipart.addFormField("manutencao", material.getString("manutencao"));
														response = multipart.finish();
													} catch (IOException e) {
														e.printStackTrace();
													}
													if (!HttpUpload.enviado(response)) {
														Status = "1";
													}
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// onPostExecute ignores this value.
				return "ok";
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void finalizarServico2() {
		final ProgressDialog progress = new ProgressDialog(this);
		if (!ManutencaoActivity.this.isFinishing()) {
			progress.show();
		}
		progress.setCancelable(false);
		progress.setContentView(R.layout.progressdialog);
		final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				// No reply or an empty one shows (1); a reply that can't be read as JSON with a
				// boolean status shows (4); no "status" key shows (3); status false shows the
				// server's "erro" or (2); status true reports full or partial success from Status.
				if (result != null && !result.equals("")) {
					JSONObject j;
					try {
						j = new JSONObject(result);
						if (j.has("status")) {
							if (!j.getBoolean("status")) {
								if (j.has("erro")) {
									Alerta("Alerta", j.getString("erro"));
								} else {
									Alerta("Erro Conexão (2)", "Temporariamente fora de serviço. Tente novamente mais tarde");
								}
							} else {
								// Only a full send closes the screen; a partial one leaves it open
								// so finish can be pressed again.
								if (Status.equals("2")) {
									AlertDialog.Builder alert = new AlertDialog.Builder(ManutencaoActivity.this);
									alert.setTitle("Parabéns.");
									alert.setMessage("Seus dados foram atualizados com sucesso!");
									alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									});
									alert.show();
								} else {
									Alerta("Atenção!", "Seus dados foram atualizados parcialmente, algumas informações/arquivos não foram enviadas! Verifique sua internet e tente novamente!");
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

			@Override
			protected String doInBackground(Void... params) {
				List<String> response = null;
				try {
					HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wwm/ws." + settings.getString("cli", "") + ".1.manutencao.dados.php", "UTF-8");
					multipart.addFormField("key", settings.getString("key", ""));
					multipart.addFormField("id", id.toString());
					// Sends "2" or "1" depending on whether every material request of this run was
					// accepted.
					multipart.addFormField("status", Status);
					response = multipart.finish();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only the first element of the response is parsed in onPostExecute; it is null
				// when the request threw.
				return response != null ? response.get(0) : null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Plain dialog whose OK button only dismisses it.
	 */
	private void Alerta(String titulo, String mensagem) {
		AlertDialog.Builder alert = new AlertDialog.Builder(ManutencaoActivity.this);
		alert.setTitle(titulo);
		alert.setMessage(mensagem);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		alert.create().show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar's up arrow closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
