/*
 * Shows the services stored as JSON under "json" in the "UserInfo" preferences. For each material
 * whose "quero" is "1" it shows a row with an editable comment, the photos already on the server
 * and a button to attach new pictures. Comment edits go straight into the parsed JSON tree, and
 * picked files are queued in filesUploads, so the send steps read the same objects the screen
 * changed. Pressing finish resets Status to "3" and starts a chain: finalizarServico sends the
 * comments, then finalizarServico2 the pictures, then finalizarServico3 the final status, each
 * started from the previous one's onPostExecute. A picture pick depends on the upload button's
 * click, which stores the target material and photo list that onActivityResult and addUpload use.
 */
package br.com.elsanix.femsa.triplewin.instalacao;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.elsanix.femsa.triplewin.BuildConfig;
import br.com.elsanix.femsa.triplewin.R;
import br.com.elsanix.femsa.triplewin.manutencao.Files2Upload;
import br.com.elsanix.femsa.triplewin.services.HttpUpload;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Technical visit (fornecedor, situacao 2): a comment and photos ("ANTES") for each material the client wants.
 */
public class VisitaTecnicaActivity extends AppCompatActivity {
	/**
	 * Both material lists are walked in this order, when building the screen and when sending, so
	 * the "materiais_obrigatorios" rows and requests come first.
	 */
	private static final String[] LISTAS = {"materiais_obrigatorios", "materiais_nao_obrigatorios"};
	private String json;
	/**
	 * Parsed once in onCreate and kept; the material objects inside it hold the edited comments,
	 * and finalizarServico walks this same tree to send them.
	 */
	private JSONObject jObject;
	// Status sent to the server: "3" when everything was sent, "2" when some call failed
	private String Status = "3";
	/**
	 * Each pass of the onCreate loop overwrites it, so with several services it ends as the last
	 * one's id, and every request sends it.
	 */
	private Integer id;

	/**
	 * Request codes that onActivityResult uses to tell a camera shot from a gallery pick.
	 */
	protected static final int CAMERA_REQUEST = 0;
	protected static final int GALLERY_PICTURE = 1;
	private Intent pictureActionIntent = null;
	/**
	 * Absolute path of the file the camera was told to write; setImageUri sets it just before the
	 * camera starts, and it is read back when the camera returns.
	 */
	private String imgPath;
	/**
	 * Paths from the most recent pick, filled from index 0; addUpload reads entries 0 through
	 * arquivo_qtd.
	 */
	private String[] arquivo_url = new String[100];
	private Integer arquivo_qtd = 0;
	/**
	 * Every picture queued on this screen, in pick order; each row keeps its index into this list,
	 * and finalizarServico2 sends the entries that are neither sent nor deleted.
	 */
	private ArrayList<Files2Upload> filesUploads = new ArrayList<>();
	/**
	 * Material id and photo list of the upload button pressed last; addUpload tags and shows new
	 * pictures with these two.
	 */
	private String id_material_upload;
	private LinearLayout listView_lista_upload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_m_instalacao);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());

		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		json = settings.getString("json", "");
		// With no saved JSON the default empty string fails to parse, and the screen closes at
		// once.
		try {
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
				// Each entry rewrites the same header views, listeners and list, so only the last
				// service stays on screen.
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
							// Reset before each attempt, so a retry after a partial send can
							// report full success again.
							Status = "3";
							finalizarServico();
						}
					});

					if (!servico.isNull("cluster")) {
						JSONObject cluster;
						cluster = servico.getJSONObject("cluster");
						LinearLayout listView_lista = findViewById(R.id.listView_lista);
						// Clearing first keeps rows of an earlier build out of the list.
						if (listView_lista.getChildCount() > 0) {
							listView_lista.removeAllViews();
						}
						for (String lista : LISTAS) {
							if (cluster.has(lista)) {
								try {
									JSONArray materiais;
									materiais = cluster.getJSONArray(lista);
									Integer lenght_material = materiais.length();
									for (int i = 0; i < lenght_material; i++) {
										final JSONObject material = (JSONObject) materiais.get(i);
										// Only materials the client asked for get a row, and the
										// same test decides which comments finalizarServico sends.
										if (material.getString("quero").equals("1")) {
											View convertView = LayoutInflater.from(this).inflate(R.layout.activity_i_visitatecnica_item, listView_lista, false);
											((TextView) convertView.findViewById(R.id.textView_visitatecnica_material)).setText(material.getString("nome"));
											((TextView) convertView.findViewById(R.id.textView_visitatecnica_codigo)).setText("");
											final EditText editText_visitatecnica_comentario_texto = convertView.findViewById(R.id.editText_visitatecnica_comentario_texto);
											editText_visitatecnica_comentario_texto.setText(material.getString("comentario_2"));
											editText_visitatecnica_comentario_texto.addTextChangedListener(new TextWatcher() {
												@Override
												public void onTextChanged(CharSequence s, int start, int before, int count) {
													try {
														// material is the very object held inside jObject,
														// so each keystroke updates the comment that
														// finalizarServico will later send, with no separate
														// save step.
														material.put("comentario_2", editText_visitatecnica_comentario_texto.getText().toString());
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}

												@Override
												public void beforeTextChanged(CharSequence s, int start, int count, int after) {
												}

												@Override
												public void afterTextChanged(Editable s) {
												}
											});
											// FOTOS
											LinearLayout listView_lista_fotos = convertView.findViewById(R.id.listView_lista);
											if (listView_lista_fotos.getChildCount() > 0) {
												listView_lista_fotos.removeAllViews();
											}
											if (material.has("fotos")) {
												try {
													JSONArray fotos;
													JSONObject foto;
													fotos = material.getJSONArray("fotos");
													Integer lenght_foto = fotos.length();
													for (int ii = 0; ii < lenght_foto; ii++) {
														foto = (JSONObject) fotos.get(ii);
														View convertView_foto = LayoutInflater.from(this).inflate(R.layout.activity_m_instalacao_foto, listView_lista_fotos, false);
														((TextView) convertView_foto.findViewById(R.id.textView_instalacao_lista_arquivo)).setText(foto.getString("nome"));
														TextView textView_instalacao_lista_excluir = convertView_foto.findViewById(R.id.textView_instalacao_lista_excluir);
														// Photos already on the server can't be removed from
														// this screen, so their delete label is hidden.
														textView_instalacao_lista_excluir.setVisibility(View.GONE);
														final String file_url = foto.getString("arquivo");
														ConstraintLayout constraintLayout_item = convertView_foto.findViewById(R.id.constraintLayout_item);
														constraintLayout_item.setOnClickListener(new View.OnClickListener() {
															@Override
															public void onClick(View v) {
																// Opens the stored file URL in whatever app handles
																// it; with no such app the exception is caught and
																// the tap does nothing.
																Uri uri = Uri.parse(file_url);
																Intent i = new Intent(Intent.ACTION_VIEW, uri);
																try {
																	startActivity(i);
																} catch (ActivityNotFoundException e) {
																	e.printStackTrace();
																}
															}
														});
														listView_lista_fotos.addView(convertView_foto);
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
											// FOTOS
											final String id_material = material.getString("id");
											// Captured per row so the click below knows which
											// material and which photo list the new pictures
											// belong to.
											final LinearLayout lista_upload = listView_lista_fotos;
											Button button_visitatecnica_upload = convertView.findViewById(R.id.button_visitatecnica_upload);
											button_visitatecnica_upload.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// If any of the three permissions is missing, this
													// click only requests them, with code 123, and opens
													// no picker; the user has to press again after
													// granting.
													if (ContextCompat.checkSelfPermission(VisitaTecnicaActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(VisitaTecnicaActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(VisitaTecnicaActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
														ActivityCompat.requestPermissions(VisitaTecnicaActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
													} else {
														// Kept in fields because the picked files arrive
														// later, in onActivityResult, which has no other way
														// to know the material.
														id_material_upload = id_material;
														listView_lista_upload = lista_upload;
														AlertDialog.Builder alert = new AlertDialog.Builder(VisitaTecnicaActivity.this);
														alert.setTitle("Selecione o dispositivo:");
														alert.setMessage("Você quer anexar um arquivo de:");
														alert.setPositiveButton("Galeria", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																// EXTRA_ALLOW_MULTIPLE lets the picker return
																// several images as ClipData instead of a single
																// Uri, which are the two cases onActivityResult
																// handles.
																pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
																pictureActionIntent.setType("image/*");
																pictureActionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
																startActivityForResult(Intent.createChooser(pictureActionIntent, "Selecione a Foto"), GALLERY_PICTURE);
															}
														});
														alert.setNeutralButton("Câmera", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
																// setImageUri chooses the output file and records
																// its path in imgPath before the camera starts,
																// since the camera result brings no path back here.
																pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri());
																startActivityForResult(pictureActionIntent, CAMERA_REQUEST);
															}
														});
														alert.show();
													}
												}
											});
											listView_lista.addView(convertView);
										}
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
		// Keeps the keyboard closed when the screen opens, even though the rows contain text
		// fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public void finalizarServico() {
		final ProgressDialog progress = new ProgressDialog(this);
		// The dialog is shown only while the activity isn't finishing.
		if (!VisitaTecnicaActivity.this.isFinishing()) {
			progress.show();
		}
		progress.setCancelable(false);
		progress.setContentView(R.layout.progressdialog);
		final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				// Chains to the picture step, whose dialog appears before this one is dismissed.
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
							// Only the current service's materials are sent, matched against the
							// id set in onCreate.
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
													if (material.getString("quero").equals("1")) {
														List<String> response = null;
														try {
															// One request per wanted material, carrying its
															// comment; the URL is built from the "cli"
															// preference.
															HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".2.visitatecnica.materiais.php", "UTF-8");
															multipart.addFormField("key", settings.getString("key", ""));
															multipart.addFormField("id", id.toString());
															multipart.addFormField("material", material.getString("id"));
															multipart.addFormField("comentario", material.getString("comentario_2"));
															response = multipart.finish();
														} catch (IOException e) {
															e.printStackTrace();
														}
														// response stays null when finish throws and is then
														// passed to HttpUpload.enviado; any call it rejects
														// lowers Status, and the loop goes on with the next
														// material.
														if (!HttpUpload.enviado(response)) {
															Status = "2";
														}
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
				// The returned value is ignored; onPostExecute only moves on to the next step.
				return "ok";
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void finalizarServico2() {
		final ProgressDialog progress = new ProgressDialog(this);
		if (!VisitaTecnicaActivity.this.isFinishing()) {
			progress.show();
		}
		progress.setCancelable(false);
		progress.setContentView(R.layout.progressdialog);
		final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				finalizarServico3();
				progress.dismiss();
			}

			@Override
			protected String doInBackground(Void... params) {
				for (Files2Upload f : filesUploads) {
					// Files the user deleted are skipped, and files marked sent by an earlier
					// attempt aren't sent again, so a retry after a partial send resends only what
					// failed.
					if (!f.getSend() && !f.getDelete()) {
						List<String> response = null;
						try {
							HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".2.visitatecnica.materiais.imagens.php", "UTF-8");
							multipart.addFormField("key", settings.getString("key", ""));
							multipart.addFormField("id", id.toString());
							multipart.addFormField("material", f.getMaterial());
							// getName holds the local path stored at pick time, so the file is
							// read from disk only when it is sent.
							multipart.addFilePart("upload", new File(f.getName()));
							response = multipart.finish();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (HttpUpload.enviado(response)) {
							// Marked so the next press of finish skips it.
							f.setSend();
						} else {
							Status = "2";
						}
					}
				}
				return "ok";
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void finalizarServico3() {
		final ProgressDialog progress = new ProgressDialog(this);
		if (!VisitaTecnicaActivity.this.isFinishing()) {
			progress.show();
		}
		progress.setCancelable(false);
		progress.setContentView(R.layout.progressdialog);
		final SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPostExecute(String result) {
				// Outcome order: no reply or an empty one shows (1); a reply that can't be read as
				// JSON with a boolean status shows (4); no "status" key shows (3); status false
				// shows the server's "erro" or (2); status true reports full or partial success
				// from Status.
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
								// Only a full send closes the screen; after a partial one it stays
								// open so finish can be pressed again.
								if (Status.equals("3")) {
									AlertDialog.Builder alert = new AlertDialog.Builder(VisitaTecnicaActivity.this);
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
					HttpUpload multipart = new HttpUpload(BuildConfig.HTTPSERVER + "/wws/ws." + settings.getString("cli", "") + ".2.visitatecnica.dados.php", "UTF-8");
					multipart.addFormField("key", settings.getString("key", ""));
					multipart.addFormField("id", id.toString());
					// Sends "3" or "2" depending on whether every earlier call of this run was
					// accepted.
					multipart.addFormField("status", Status);
					response = multipart.finish();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only the first element of the response is returned, and onPostExecute parses it
				// as JSON; it is null when the request threw.
				return response != null ? response.get(0) : null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Turns a gallery or camera result into paths in arquivo_url and a last index in
		// arquivo_qtd, then hands them to addUpload; results that aren't RESULT_OK are ignored.
		if (requestCode == GALLERY_PICTURE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.getData() == null) {
						// When several images are picked, getData is null and the images come as
						// ClipData.
						ClipData clipData = data.getClipData();
						if (clipData != null) {
							// Example: three picked images fill indices 0 to 2, and the decrement
							// below leaves arquivo_qtd at 2; an empty ClipData leaves it at -1, so
							// addUpload adds nothing.
							arquivo_qtd = 0;
							for (int i = 0; i < clipData.getItemCount(); i++) {
								Uri uri = clipData.getItemAt(i).getUri();
								// InstalacaoActivity.getRealPathFromURI turns each content Uri
								// into a path that finalizarServico2 later opens as a File.
								arquivo_url[arquivo_qtd] = br.com.elsanix.femsa.triplewin.manutencao.InstalacaoActivity.getRealPathFromURI(this, uri);
								arquivo_qtd++;
							}
							// arquivo_qtd holds the index of the last selected file
							arquivo_qtd--;
						}
					} else {
						arquivo_url[0] = br.com.elsanix.femsa.triplewin.manutencao.InstalacaoActivity.getRealPathFromURI(this, data.getData());
						arquivo_qtd = 0;
					}
					addUpload();
				}
			}
		} else if (requestCode == CAMERA_REQUEST) {
			if (resultCode == RESULT_OK) {
				// The camera wrote to the file chosen in setImageUri, so its recorded path is the
				// only result.
				arquivo_url[0] = imgPath;
				arquivo_qtd = 0;
				addUpload();
			}
		}
	}

	public void addUpload() {
		// The bound is inclusive because arquivo_qtd is an index, not a count.
		for (int i = 0; i <= arquivo_qtd; ++i) {
			if (arquivo_url[i] == null) {
				continue; // no file path for this picture
			}
			Files2Upload file = new Files2Upload();
			file.setName(arquivo_url[i]);
			file.setMaterial(id_material_upload);
			filesUploads.add(file);
			// The row shows only the part after the last "/", so "/storage/DCIM/image1.png" is
			// listed as "image1.png".
			final View convertView = LayoutInflater.from(this).inflate(R.layout.activity_m_instalacao_foto, listView_lista_upload, false);
			((TextView) convertView.findViewById(R.id.textView_instalacao_lista_arquivo)).setText(arquivo_url[i].substring(arquivo_url[i].lastIndexOf("/") + 1));
			// The entry's position in filesUploads; entries are only appended and never removed,
			// so this index stays valid for the delete click.
			final int indiceUpload = filesUploads.size() - 1;
			convertView.findViewById(R.id.textView_instalacao_lista_excluir).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting only flags the entry and hides the row, which is the label's
					// grandparent, so no index in the list shifts; finalizarServico2 then skips
					// the entry.
					filesUploads.get(indiceUpload).setDelete();
					((ConstraintLayout) v.getParent().getParent()).setVisibility(View.GONE);
				}
			});
			listView_lista_upload.addView(convertView);
		}
	}

	public Uri setImageUri() {
		// Naming by the current millisecond gives each shot its own file under DCIM in external
		// storage.
		File file = new File(Environment.getExternalStorageDirectory() + "/DCIM/", "image" + new Date().getTime() + ".png");
		Uri imgUri = Uri.fromFile(file);
		this.imgPath = file.getAbsolutePath();
		return imgUri;
	}

	/**
	 * Shows a plain dialog whose OK button only closes it.
	 */
	private void Alerta(String titulo, String mensagem) {
		AlertDialog.Builder alert = new AlertDialog.Builder(VisitaTecnicaActivity.this);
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
		// The up arrow in the action bar closes the screen.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
